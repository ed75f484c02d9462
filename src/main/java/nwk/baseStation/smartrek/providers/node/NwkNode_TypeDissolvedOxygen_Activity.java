/*
 * Shows one dissolved-oxygen sensor node on a single screen and lets the user edit its settings.
 * onCreate builds a Sensors_displayView with two ConductivityView gauges and eight parameter
 * widgets: poll rate, temperature, pressure and salinity compensation, and high and low thresholds
 * for oxygen concentration and saturation. Each widget edits a field object of the node cast from
 * mNode, through a seven-segment entry dialog or a side wheel, and pushes changes with
 * transferToDB(2). transferToWidgets goes the other way: it reads the cursor row and the node
 * fields into a key/value map for the display, and refreshes widget values unless a wheel is
 * moving. The options menu toggles the measurement modes and compensations, and drives a
 * three-step calibration. Calibration progress is stored in the node's calibration step, polling
 * is set to zero during it, and the previous rate is kept in the static pollRate.
 */
package nwk.baseStation.smartrek.providers.node;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import javax.measure.Measure;
import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.ElectricConductance;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.VolumetricDensity;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.ConductivityView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Concentration;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Conductivity;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Duration;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Percent;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Pressure;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Temperature;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;
import nwk.baseStation.smartrek.sensors.displayV2.UnitScaleProp;

/**
 * Builds on NwkNodeActivityLong, whose mNode, mCursor, isReadOnly and transferToDB are used
 * throughout; mNode is always cast to NwkNode_TypeDissolvedOxygen.
 */
public class NwkNode_TypeDissolvedOxygen_Activity extends NwkNodeActivityLong {
	public static final String TAG = "NwkNode_TypeOxygen";
	/**
	 * Passed as the last argument of the Dlg_StdOK shown after each confirmed calibration step.
	 */
	public static final int
		CALIB_DELAY = 10;
	
	/**
	 * Poll rate bounds in seconds, used by both the entry dialog and the wheel; a wheel value is
	 * then rounded to a multiple of 30 in onStop.
	 */
	public static final int POLLRATE_MIN = 15;
	public static final int POLLRATE_MAX = 1800;

	/**
	 * These bounds also serve the saturation threshold widgets, so both concentration and
	 * saturation thresholds are limited to 0..400 in their internal units.
	 */
	public static final float 
		OXYGENTHRESHOLD_MIN = 0;
	public static final float
		OXYGENTHRESHOLD_MAX = 400;
	/**
	 * Salinity bounds are in unit_sal, temperature bounds in degrees Celsius and pressure bounds
	 * in unit_pres, matching the units each listener reads values in.
	 */
	public final static float 
		SAL_MIN = 0,
		SAL_MAX = 500000f,

		TEMP_MIN = 0,
		TEMP_MAX = 100f,
		PRESS_MIN = 0,
		PRESS_MAX = 2000f;
		
	/**
	 * Rebuilt on every transferToWidgets call before being handed to the gauges; static, so all
	 * instances of this activity share the last scales built.
	 */
	private static UnitScaleProp 
		unitScalePropOxy,
		unitScalePropSat,
		unitScalePropTemp;
	
	/**
	 * Units are taken from the node class and set as the widgets' internal units, so numbers
	 * written into node fields are in these units whatever unit is displayed.
	 */
	@SuppressWarnings("rawtypes")
	private static final Unit<VolumetricDensity>	unit_oxy = NwkNode_TypeDissolvedOxygen.UNIT_OXYGEN;
	@SuppressWarnings("rawtypes")
	private static final Unit<Dimensionless> 		unit_sat = NwkNode_TypeDissolvedOxygen.UNIT_SATURATION;
	@SuppressWarnings("rawtypes")
	private static final Unit<Pressure>				unit_pres = NwkNode_TypeDissolvedOxygen.UNIT_PRESSURE;
	@SuppressWarnings("rawtypes") 
	private static final Unit<ElectricConductance>	unit_sal = NwkNode_TypeDissolvedOxygen.UNIT_SALINITY;
	
	/**
	 * Rate restored when calibration ends or is cancelled. It is static, so it outlives a single
	 * activity instance; it stays 30 if calibration starts while the live rate is already zero and
	 * no rate was saved before.
	 */
	private static int pollRate = 30;
	
	/**
	 * Seconds of poll rate per 10000 units of wheel rotation; the other wheels use a fixed step of
	 * 2 instead.
	 */
	private float diffAngle= 20;
	
	/**
	 * Created in onCreate and used by transferToWidgets and onDestroy, so both rely on onCreate
	 * having run first.
	 */
	Sensors_displayView sensorsDisplay;
	
	//Paramsets	
	ParameterSetView_Concentration mParamSet_oxyThreshold_hi,mParamSet_oxyThreshold_lo;
	ParameterSetView_Percent mParamSet_satThreshold_hi,mParamSet_satThreshold_lo;
	/**
	 * Pressure and salinity compensation widgets are shown only while their compensation flag is
	 * set; onResume and transferToWidgets apply this.
	 */
	ParameterSetView_Temperature mParamSet_oxyTempComp;
	ParameterSetView_Conductivity mParamSet_oxySalComp;
	ParameterSetView_Pressure mParamSet_oxyPressComp;
	ParameterSetView_Duration mParamSet_poll_rate;
	
	/**
	 * Bounds are inclusive, so a value equal to min or max is not an overflow; e.g. 1805 with
	 * 15..1800 gives true. NaN gives false because both comparisons are false.
	 */
	public boolean isThresholdOverflow(float val, float min, float max){
		boolean ret = false;
		
		if(val < min) ret=true;
		if(val > max) ret=true;
		
		return ret;
	}
	
	/**
	 * Clamps to [min, max]; e.g. 1900 with 15..1800 returns 1800 and 10 returns 15. NaN passes
	 * through unchanged because neither comparison holds.
	 */
	public float capThreshold(float val, float min, float max){
		if(val < min) val = min;
		if(val > max) val = max;
		
		return val;
	}
	
	static boolean dbgFlag=false;
	
	/**
	 * In read-only mode no items are inflated, so none of the handlers below can be reached; true
	 * is returned either way.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(!isReadOnly()) getMenuInflater().inflate(R.menu.node_typedo_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true so the base class does not process it again; unknown ids
		// fall through to super.
		switch (item.getItemId()) {
			case R.id.node_typedo_menu_changemode:
				enableWidgetsDialog(); 
				return true;
			case R.id.node_typedo_menu_switchcomp: 
				switchComp();
				return true;
			case R.id.node_typedo_menu_calib: 
				// Pause polling and resume the calibration at its current step
				if(mNode!=null){					
					// Nothing is paused or changed unless calibAvailable agrees.
					if(calibAvailable(mCursor, mNode, getApplicationContext(), true)){
						NwkNode_TypeDissolvedOxygen tmpNode = (NwkNode_TypeDissolvedOxygen)mNode;
						
						// Save the live rate before zeroing it so every exit path can restore it;
						// a resumed calibration finds 0 stored and keeps the rate saved before.
						if (tmpNode.mRequestUpdateRate.toInt() != 0)
							pollRate = tmpNode.mRequestUpdateRate.toInt();
						// The zero rate is persisted before any dialog appears, so it stays in
						// effect however long the dialogs stay open.
						tmpNode.mRequestUpdateRate.fromInt(0);
						transferToDB(2);
						
						// Resumes at the dialog matching the stored step: 0 starts over, 1 asks
						// for the zero point, 2 shows completion; any other value opens no dialog.
						switch(tmpNode.getCalibStep()){
						case 0:
							prepareCalib();
							break;
						case 1:
							setCalibZero();
							break;
						case 2:
							calibComplete();
							break;
						}						
					}					
				}			
				return true;
			case R.id.node_typedo_menu_more:
				genericMaintenanceMenuDialog();
				return true;
			default: 
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Checkbox positions carry meaning: index 0 is dissolved-oxygen mode and index 1 is saturation
	 * mode, matching the order items are added. Cancel leaves flags and widgets untouched.
	 */
	void enableWidgetsDialog() {
			final NwkNode_TypeDissolvedOxygen tmpNode = (NwkNode_TypeDissolvedOxygen)mNode;
			ArrayList<NwkDialog.ItemWithIconCheckbox> list = new ArrayList<NwkDialog.ItemWithIconCheckbox>();
			list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_do_mode_do), tmpNode.mEnableFlag_DO.toBoolean(), null));
			list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_do_mode_ps), tmpNode.mEnableFlag_Sat.toBoolean(), null));
			NwkDialog.displayCheckboxListDialog(this, getResources().getString(R.string.node_typeconductivity_menu_changemode), false, list, new NwkDialog.OnCheckboxListDialogListener(){
				@Override
				public void clickedOK(ArrayList<NwkDialog.ItemWithIconCheckbox> list) {
					// Each flag is written before its visibility calls and before the mask below,
					// so they read the new choice; e.g. oxygen off and saturation on gives mask
					// 0+2 = 2.
					tmpNode.mEnableFlag_DO.fromBoolean(list.get(0).isChecked());
					mParamSet_oxyThreshold_lo.setVisibility(tmpNode.mEnableFlag_DO.toBoolean()?View.VISIBLE:View.GONE);
					mParamSet_oxyThreshold_hi.setVisibility(tmpNode.mEnableFlag_DO.toBoolean()?View.VISIBLE:View.GONE);
					tmpNode.mEnableFlag_Sat.fromBoolean(list.get(1).isChecked());
					mParamSet_satThreshold_hi.setVisibility(tmpNode.mEnableFlag_Sat.toBoolean()?View.VISIBLE:View.GONE);
					mParamSet_satThreshold_lo.setVisibility(tmpNode.mEnableFlag_Sat.toBoolean()?View.VISIBLE:View.GONE);
					// bit 0: dissolved oxygen mode, bit 1: saturation mode
					tmpNode.mEnableFlags.fromInt((tmpNode.mEnableFlag_DO.toBoolean()?1:0)+(tmpNode.mEnableFlag_Sat.toBoolean()?2:0));
					transferToDB(2);
				}
				@Override
				public void clickedCancel() {
				}
			});
	}
	
	/**
	 * Uses the same index convention: 0 is pressure compensation, 1 is salinity compensation.
	 * Widget visibility is not changed here; transferToWidgets and onResume apply it from the
	 * flags.
	 */
	void switchComp() {
		if(mNode!=null){
			final NwkNode_TypeDissolvedOxygen tmpNode = (NwkNode_TypeDissolvedOxygen)mNode;
			
			ArrayList<NwkDialog.ItemWithIconCheckbox> list = new ArrayList<NwkDialog.ItemWithIconCheckbox>();
			list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_do_presscomp), tmpNode.mPressCompFLAG.toBoolean(), null));
			list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_do_salcomp), tmpNode.mSalCompFLAG.toBoolean(), null));
			NwkDialog.displayCheckboxListDialog(this, getResources().getString(R.string.node_typedo_menu_switchcomp), false, list, new NwkDialog.OnCheckboxListDialogListener(){
				@Override
				public void clickedOK(ArrayList<NwkDialog.ItemWithIconCheckbox> list) {
					tmpNode.mPressCompFLAG.fromBoolean(list.get(0).isChecked());
					tmpNode.mSalCompFLAG.fromBoolean(list.get(1).isChecked());
					transferToDB(2);
				}
				@Override
				public void clickedCancel() {
				}
			});
			
		}
  	}
	
	/**
	 * First calibration step, entered with the stored step at 0. OK moves on to setCalibDry;
	 * cancel restores the saved pollRate and persists it, leaving the step untouched.
	 */
	void prepareCalib() {
		if(mNode!=null) {
			final NwkNode_TypeDissolvedOxygen tmpNode = ((NwkNode_TypeDissolvedOxygen)mNode);
			 
			NwkDialog.Dlg_StdOKCancel(this, R.drawable.null_drawable, R.string.dlg_do_title_calib,
					getResources().getString(R.string.dlg_start_calib_question),
				new Runnable() {
					@Override
					public void run() { setCalibDry(); }
				},
				new Runnable() {
					@Override
					public void run() {
						// Polling was zeroed by the menu handler before this dialog, so cancelling
						// has to put the saved rate back.
						tmpNode.mRequestUpdateRate.fromInt(pollRate);		
						transferToDB(2);
						
						String msg = getResources().getString(R.string.dlg_calib_canceled);
						Toast.makeText(NwkNode_TypeDissolvedOxygen_Activity.this, msg, Toast.LENGTH_LONG).show();
					}
				}
			, false);
		}
	}
	
	/**
	 * Dry step. OK advances the stored step to 1 and persists it before the follow-up dialog, so
	 * leaving the screen and reopening calibration from the menu resumes at setCalibZero.
	 */
	void setCalibDry() {
		if(mNode!=null){
			final NwkNode_TypeDissolvedOxygen tmpNode = ((NwkNode_TypeDissolvedOxygen)mNode);
			 
			NwkDialog.Dlg_StdOKCancel(this, R.drawable.null_drawable, R.string.dlg_cond_title_caldry,
					 getResources().getString(R.string.dlg_cond_caldry),
				new Runnable(){
					@Override
					public void run() {
						tmpNode.setCalibStep(1);
						transferToDB(2);
						
						String msg = getResources().getString(R.string.dlg_cond_msg_calib);
						NwkDialog.Dlg_StdOK(NwkNode_TypeDissolvedOxygen_Activity.this, R.drawable.null_drawable, R.string.dlg_cond_title_caldry, msg,
								new NwkDialog.OnStdInputYesNoListener() {
									@Override
									public void onClose(boolean clickedYes, String input) {
										// Declining the follow-up dialog leaves the step at 1, so
										// calibration can be resumed later from the menu.
										if (clickedYes) {
											setCalibZero();
										}
									}
								},
								CALIB_DELAY);
					}
				},				
				new Runnable() {
					@Override
					public void run() {
						String msg = getResources().getString(R.string.dlg_cond_calib_canceled);
						Toast.makeText(NwkNode_TypeDissolvedOxygen_Activity.this, msg, Toast.LENGTH_LONG).show();
						// Cancelling resets the step to 0 and restores the saved poll rate, and
						// one transferToDB persists both.
						tmpNode.setCalibStep(0);
						tmpNode.mRequestUpdateRate.fromInt(NwkNode_TypeDissolvedOxygen_Activity.pollRate);	
						transferToDB(2);
						Log.d("CondIntent", "isCalibrating = " + Boolean.toString(tmpNode.getCalibStep()!=0));
					}
				}				
			, false);
		}
	}

	/**
	 * Zero-point step. OK stores step 2 before the follow-up dialog, so a later menu visit resumes
	 * at calibComplete; cancel resets to step 0 and restores polling as in setCalibDry.
	 */
	void setCalibZero() {
		if(mNode!=null){
			final NwkNode_TypeDissolvedOxygen tmpNode = ((NwkNode_TypeDissolvedOxygen)mNode);
			 
			NwkDialog.Dlg_StdOKCancel(this, R.drawable.null_drawable, R.string.dlg_do_title_calzero,
					 getResources().getString(R.string.dlg_do_calzero),
				new Runnable(){
					@Override
					public void run() {
						tmpNode.setCalibStep(2);
						transferToDB(2);
						
						String msg = getResources().getString(R.string.dlg_cond_msg_calib);
						NwkDialog.Dlg_StdOK(NwkNode_TypeDissolvedOxygen_Activity.this, R.drawable.null_drawable, R.string.dlg_do_calzero, msg,
								new NwkDialog.OnStdInputYesNoListener() {
									@Override
									public void onClose(boolean clickedYes, String input) {
										if (clickedYes) {
											calibComplete();
										}
									}
								},
								CALIB_DELAY);
					}
				},				
				new Runnable() {
					@Override
					public void run() {
						String msg = getResources().getString(R.string.dlg_cond_calib_canceled);
						Toast.makeText(NwkNode_TypeDissolvedOxygen_Activity.this, msg, Toast.LENGTH_LONG).show();
						tmpNode.setCalibStep(0);
						tmpNode.mRequestUpdateRate.fromInt(NwkNode_TypeDissolvedOxygen_Activity.pollRate);	
						transferToDB(2);						
						Log.d("CondIntent", "isCalibrating = " + Boolean.toString(tmpNode.getCalibStep()!=0));
					}
				}				
			, false);
		}
	}
	
	/**
	 * Final step: closing the dialog, whichever button is used, clears the step and restores the
	 * saved poll rate, which ends calibration.
	 */
	void calibComplete() {
		if (mNode!=null) {
			final NwkNode_TypeDissolvedOxygen tmpNode = ((NwkNode_TypeDissolvedOxygen)mNode);

			NwkDialog.Dlg_StdOK(this, R.drawable.null_drawable, R.string.dlg_cond_calib_completed, getResources().getString(R.string.dlg_cond_calib_success),
					new NwkDialog.OnStdInputYesNoListener() {
						@Override
						public void onClose(boolean clickedYes, String input) {
							tmpNode.setCalibStep(0);
							tmpNode.mRequestUpdateRate.fromInt(NwkNode_TypeDissolvedOxygen_Activity.pollRate);	
							transferToDB(2);							
						}
					}
			,false);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view must be set before findViewById; widgets are configured before being
		// added to main, and SetSensorsDisplayParams runs only after the display is attached.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensors_display);
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), this.getClass().getSimpleName()));
		
		LinearLayout main = (LinearLayout)findViewById(R.id.sensors_display_main_view);
		
		sensorsDisplay = new Sensors_displayView(getApplicationContext(), 31);		
		LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);
		
		// Both threshold indicators are hidden; thresholds appear only through the parameter
		// widgets and the map keys sent in transferToWidgets.
		sensorsDisplay.showThresholdIndicator(false);
		sensorsDisplay.showThreshold2Indicator(false);
		

		((ConductivityView) sensorsDisplay.pressureWidget).setEnabled(!isReadOnly());	
		((ConductivityView) sensorsDisplay.pressureWidget).enableExternalLighting(false);
		((ConductivityView) sensorsDisplay.pressureWidget).setDefaultNumDigitConductivity(6);
		((ConductivityView) sensorsDisplay.pressureWidget2).setEnabled(!isReadOnly());	
		((ConductivityView) sensorsDisplay.pressureWidget2).enableExternalLighting(false);
		((ConductivityView) sensorsDisplay.pressureWidget2).setDefaultNumDigitConductivity(6);
		
		// The node-log and script buttons hand off to activities started by the base class.
		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNodeLogActivity();
			}
		});

		// Keeps the script button's active state in step with whether a script exists for this
		// node.
		setOnScriptChangedListener(new NwkNodeActivity.OnScriptChangedListener() {
			@Override
			public void onScriptChanged(boolean scriptExists, String scriptStr) {
				sensorsDisplay.setScriptButtonActive(scriptExists);
			}
		});

		sensorsDisplay.setScriptButtonCallback(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScriptEditorActivity();
			}
		});

		//Paramsets		
		mParamSet_poll_rate = new ParameterSetView_Duration(this);
		// All widgets are created before the holder arrays below, which reference them.
		mParamSet_oxyTempComp = new ParameterSetView_Temperature(this);
		mParamSet_oxySalComp = new ParameterSetView_Conductivity(this);
		mParamSet_oxyPressComp = new ParameterSetView_Pressure(this);
		mParamSet_oxyThreshold_hi = new ParameterSetView_Concentration(this);
		mParamSet_oxyThreshold_lo = new ParameterSetView_Concentration(this);
		mParamSet_satThreshold_hi = new ParameterSetView_Percent(this);
		mParamSet_satThreshold_lo = new ParameterSetView_Percent(this);
		
		
		// Local holder pairing a widget with its title resource and the node field it edits. The
		// field is null when mNode is null at this point, and every listener checks for null, so
		// the widget then changes only on screen.
		class ParamSetVarsDuration {
			ParameterSetView_Duration param;
			int titleID;
			NwkNodeDat_Number number; 
			
			ParamSetVarsDuration(ParameterSetView_Duration param, int titleID, NwkNodeDat_Number number){
				this.param = param; 
				this.titleID =  titleID;
				this.number = number;
			}
		}; 
		
		
		// The node field object is taken once here; the listeners below keep writing to this same
		// object.
		ParamSetVarsDuration[] paramPollRateArray = 
		{	
			 new ParamSetVarsDuration( 	mParamSet_poll_rate,
										R.string.paramview_pollrate,
										mNode!=null?((NwkNode_TypeDissolvedOxygen)mNode).mRequestUpdateRate:null)
		
		};
		
		class ParamSetVarsTemp {
			ParameterSetView_Temperature param;
			int titleID;
			NwkNodeDat_Number number;
			
			ParamSetVarsTemp(ParameterSetView_Temperature param, int titleID, NwkNodeDat_Number number){
				this.param = param; 
				this.titleID =  titleID;
				this.number = number;
			}
		};
		
		//Temperature compensation
		ParamSetVarsTemp[] paramTempArray = 
		{	new ParamSetVarsTemp(	mParamSet_oxyTempComp,
									R.string.paramview_conductivity_temp_comp,
									mNode!=null?((NwkNode_TypeDissolvedOxygen)mNode).mTempComp:null),
		};
		
		class ParamSetVarsSal {
			ParameterSetView_Conductivity param;
			int titleID;
			NwkNodeDat_Number number;
			
			ParamSetVarsSal(ParameterSetView_Conductivity param, int titleID, NwkNodeDat_Number number){
				this.param = param; 
				this.titleID =  titleID;
				this.number = number;
			}
		};
		//Salinity compensation
		ParamSetVarsSal[] paramSalArray = 
		{	new ParamSetVarsSal(	mParamSet_oxySalComp,
				R.string.paramview_do_salinity_comp,
				mNode!=null?((NwkNode_TypeDissolvedOxygen)mNode).mSalComp:null),
		};
		
		
		class ParamSetVarsPress {
			ParameterSetView_Pressure param;
			int titleID;
			NwkNodeDat_Number number;
			
			ParamSetVarsPress(ParameterSetView_Pressure param, int titleID, NwkNodeDat_Number number){
				this.param = param; 
				this.titleID =  titleID;
				this.number = number;
			}
		};
		
		//Pressure compensation
		ParamSetVarsPress[] paramPressArray = 
		{	new ParamSetVarsPress(  mParamSet_oxyPressComp,
				R.string.paramview_do_pressure_comp,
				mNode!=null?((NwkNode_TypeDissolvedOxygen)mNode).mPressComp:null),
		};

		// Threshold holders use NwkNodeDat_FloatSensor fields, unlike the NwkNodeDat_Number fields
		// of the compensation holders.
		class ParamSetVarsOxy {
			ParameterSetView_Concentration param;
			int titleID;
			NwkNodeDat_FloatSensor number;
			
			ParamSetVarsOxy(ParameterSetView_Concentration param, int titleID, NwkNodeDat_FloatSensor number){
				this.param = param; 
				this.titleID =  titleID;
				this.number = number;
			}
		};
		//Oxygen Threshold
		ParamSetVarsOxy[] paramOxy = 
		{ 	new ParamSetVarsOxy( 	mParamSet_oxyThreshold_hi,
									R.string.paramview_oxygen_threshold_hi,
									mNode!=null?((NwkNode_TypeDissolvedOxygen)mNode).mDOThresholdHi:null),
				new ParamSetVarsOxy( 	mParamSet_oxyThreshold_lo,
										R.string.paramview_oxygen_threshold_lo,
										mNode!=null?((NwkNode_TypeDissolvedOxygen)mNode).mDOThresholdLo:null),
		};
		
		class ParamSetVarsSat {
			ParameterSetView_Percent param;
			int titleID;
			NwkNodeDat_FloatSensor number;
			
			ParamSetVarsSat(ParameterSetView_Percent param, int titleID, NwkNodeDat_FloatSensor number){
				this.param = param; 
				this.titleID =  titleID;
				this.number = number;
			}
		};
		//Saturation Threshold
		ParamSetVarsSat[] paramSat = 
		{ 	new ParamSetVarsSat( 	mParamSet_satThreshold_hi,
									R.string.paramview_saturation_threshold_hi,
									mNode!=null?((NwkNode_TypeDissolvedOxygen)mNode).mSatThresholdHi:null),
				new ParamSetVarsSat( 	mParamSet_satThreshold_lo, 
										R.string.paramview_saturation_threshold_lo,
										mNode!=null?((NwkNode_TypeDissolvedOxygen)mNode).mSatThresholdLo:null),
		};
		
		//PollRate
		for(final ParamSetVarsDuration paramSet : paramPollRateArray) {
						
			// The dialog result is written to the node and persisted, but the widget value is not
			// set here; transferToWidgets refreshes it from the node.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, POLLRATE_MIN, POLLRATE_MAX , new NwkDialog.OnNewDoubleInputListener(){
				@Override
				public void onNewDoubleInput(final double val) {
					if (paramSet.number != null) {
						paramSet.number.fromDouble(val);
						
						transferToDB(2);
					}
				}
			});
					
			paramSet.param.set7SegProperties(5,0);
			
			paramSet.param.setEnabled(!isReadOnly());
			// The internal unit is seconds, so getValue().to(SI.SECOND) in the listeners yields
			// seconds whatever duration unit is displayed.
			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().duration);
			paramSet.param.setInternalUnit(SI.SECOND);
			paramSet.param.setTitle(paramSet.titleID);
			sensorsDisplay.addParameterSetView(paramSet.param); 
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener(){
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					//SideWheel derivation
					float currentPollRate = (Float) paramSet.param.getValue().to(SI.SECOND).getValue();
					// Wheel movement becomes seconds: diffAngle10000 = 2500 adds 20*2500/10000 = 5
					// s.
					currentPollRate+=(diffAngle*diffAngle10000)/10000F;
					// The wheel is stopped when the raw value leaves the range and the value is
					// then clamped; e.g. 1795 + 10 = 1805 stops the wheel and shows 1800.
					if(isThresholdOverflow(currentPollRate,POLLRATE_MIN,POLLRATE_MAX)) paramSet.param.stopWheel();
					currentPollRate = capThreshold(currentPollRate,POLLRATE_MIN,POLLRATE_MAX);						

					paramSet.param.setValue((Measure.valueOf(currentPollRate,SI.SECOND)));
				}
				@Override
				public void onStop(int angle10000) {
					if (paramSet.number != null) {
						// Round to the nearest multiple of 30 seconds
						float tmpVal = ((Float)paramSet.param.getValue().to(SI.SECOND).getValue()).intValue();
						// The fraction is dropped by intValue first. Example: 44 gives remainder
						// 14 and becomes 30; 45 gives remainder 15, becomes 75, then 60; 59.9
						// becomes 59, remainder 29, so 60.
						float round = tmpVal%30;
						if(tmpVal%30>=15){
							tmpVal+=30;
						}
						
						tmpVal = tmpVal-round;
						
						// Node and widget both receive the rounded value, so the display matches
						// what is persisted.
						paramSet.number.fromDouble(tmpVal);
						paramSet.param.setValue(Measure.valueOf(tmpVal,SI.SECOND));						
						
						transferToDB(2);
					}
						
				}
			});
		}
		
		//TEMPERATURE
		for( final ParamSetVarsTemp paramSet : paramTempArray) {
			
			// Temperature entry is limited to 0..100 degrees Celsius.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, TEMP_MIN, TEMP_MAX , new NwkDialog.OnNewDoubleInputListener(){
				@Override
				public void onNewDoubleInput(final double val) {
					if (paramSet.number != null) {
						paramSet.number.fromDouble(val);
						
						transferToDB(2);
					}
				}
			});
					
			paramSet.param.set7SegProperties(6,1);
			
			paramSet.param.setEnabled(!isReadOnly());	
			// No internal unit is set here; the listeners convert explicitly with to(SI.CELSIUS).
			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);
			paramSet.param.setTitle(paramSet.titleID);
			sensorsDisplay.addParameterSetView(paramSet.param);
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener(){
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					//SideWheel derivation
					float tmpVal = (Float) paramSet.param.getValue().to(SI.CELSIUS).getValue();
					// 2 degrees per 10000 wheel units; e.g. diffAngle10000 = 5000 adds 1 degree.
					tmpVal+=(2*diffAngle10000)/10000F;
					if(isThresholdOverflow(tmpVal,TEMP_MIN,TEMP_MAX)) paramSet.param.stopWheel();
					tmpVal = capThreshold(tmpVal,TEMP_MIN,TEMP_MAX);
					
					paramSet.param.setValue((Measure.valueOf(tmpVal,SI.CELSIUS)));
				}
				@Override
				public void onStop(int angle10000) {
					if (paramSet.number != null) {
						// Temperature is written to the node and persisted only when the wheel
						// stops; onChange moves just the widget.
						float tmpVal = (float)(Float)paramSet.param.getValue().to(SI.CELSIUS).getValue();						
						paramSet.number.fromDouble(tmpVal);
						
						transferToDB(2);
					}
						
				}
			});
		}
		
		//PRESSURE
		for( final ParamSetVarsPress paramSet : paramPressArray) {
			
			// Unlike the poll rate and temperature dialogs, this one also sets the widget value
			// right away.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, PRESS_MIN, PRESS_MAX , new NwkDialog.OnNewDoubleInputListener(){
				@Override
				public void onNewDoubleInput(final double val) {
					if (paramSet.number != null) {
						paramSet.number.fromDouble(val);
						paramSet.param.setValue((Measure.valueOf((float)val,unit_pres)));	
						
						transferToDB(2);
					}
				}
			});
					
			paramSet.param.set7SegProperties(7,2);
			
			paramSet.param.setEnabled(!isReadOnly());	
			paramSet.param.setDisplayUnit(unit_pres);
			// Display and internal unit are both unit_pres, so values are shown and stored without
			// conversion.
			paramSet.param.setInternalUnit(unit_pres);
			paramSet.param.setTitle(paramSet.titleID);
			sensorsDisplay.addParameterSetView(paramSet.param);
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener(){
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					//SideWheel derivation
					float tmpVal = paramSet.param.getValue().floatValue(unit_pres);
					// 2 pressure units per 10000 wheel units, clamped to 0..2000.
					tmpVal+=(2*diffAngle10000)/10000F;
					if(isThresholdOverflow(tmpVal,PRESS_MIN,PRESS_MAX)) paramSet.param.stopWheel();
					tmpVal = capThreshold(tmpVal,PRESS_MIN,PRESS_MAX);
					
					paramSet.param.setValue((Measure.valueOf(tmpVal,unit_pres)));
				}
				@Override
				public void onStop(int angle10000) {
					if (paramSet.number != null) {
						float tmpVal = (float)(paramSet.param.getValue().floatValue(unit_pres));						
						paramSet.number.fromDouble(tmpVal);
						
						transferToDB(2);
					}
						
				}
			});
		}
		
		//Salinity Compensation
		for( final ParamSetVarsSal paramSet : paramSalArray) {
			
			// Salinity entry is limited to 0..500000 in unit_sal.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, SAL_MIN, SAL_MAX , new NwkDialog.OnNewDoubleInputListener(){
				@Override
				public void onNewDoubleInput(final double val) {
					if (paramSet.number != null) {
						paramSet.number.fromDouble(val);
						paramSet.param.setValue((Measure.valueOf((float)val,unit_sal)));	
						
						transferToDB(2);
					}
				}
			});
					
			paramSet.param.set7SegProperties(6,0);
			
			paramSet.param.setEnabled(!isReadOnly());	
			paramSet.param.setDisplayUnit(unit_sal);
			paramSet.param.setInternalUnit(unit_sal);
			paramSet.param.setTitle(paramSet.titleID);
			sensorsDisplay.addParameterSetView(paramSet.param);
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener(){
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					//SideWheel derivation
					float tmpVal = paramSet.param.getValue().floatValue(unit_sal);
					// Each 10000 wheel units change salinity by 2 unit_sal before clamping.
					tmpVal+=(2*diffAngle10000)/10000F;
					if(isThresholdOverflow(tmpVal,SAL_MIN,SAL_MAX)) paramSet.param.stopWheel();
					tmpVal = capThreshold(tmpVal,SAL_MIN,SAL_MAX);					
					
					paramSet.param.setValue((Measure.valueOf(tmpVal,unit_sal)));
					if (paramSet.number != null) paramSet.number.fromDouble(tmpVal);
					
					transferToDB(2);	
				}
				@Override
				public void onStop(int angle10000) {
					if (paramSet.number != null) {
						float tmpVal = (float)(paramSet.param.getValue().floatValue(unit_sal));						
						paramSet.number.fromDouble(tmpVal);
						paramSet.param.setValue(Measure.valueOf(tmpVal,unit_sal));
						
						transferToDB(2);
					}
						
				}
			});
		}
		
		//Threshold Oxygen
		for( final ParamSetVarsOxy paramSet : paramOxy) {
			
			// Concentration thresholds accept 0..400 in unit_oxy; the dialog sets the widget value
			// as well as the node field.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, OXYGENTHRESHOLD_MIN, OXYGENTHRESHOLD_MAX , new NwkDialog.OnNewDoubleInputListener(){
				@Override
				public void onNewDoubleInput(final double val) {
					if (paramSet.number != null) {
						paramSet.number.fromDouble(val);
						paramSet.param.setValue((Measure.valueOf((float)val,unit_oxy)));
						
						transferToDB(2);
					}
				}
			});
					
			paramSet.param.set7SegProperties(7,2);
			
			paramSet.param.setEnabled(!isReadOnly());	
			// Shown in the global concentration unit but stored in unit_oxy; the listeners read
			// with floatValue(unit_oxy), so stored numbers stay in unit_oxy.
			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().concentration);
			paramSet.param.setInternalUnit(unit_oxy);
			paramSet.param.setTitle(paramSet.titleID);
			sensorsDisplay.addParameterSetView(paramSet.param);
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener(){
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					// The node field follows every wheel step, but transferToDB runs only in
					// onStop.
					float val = paramSet.param.getValue().floatValue(unit_oxy);
					val+=(2*diffAngle10000)/10000F;
					if(isThresholdOverflow(val,OXYGENTHRESHOLD_MIN,OXYGENTHRESHOLD_MAX)) paramSet.param.stopWheel();
					val = capThreshold(val, OXYGENTHRESHOLD_MIN, OXYGENTHRESHOLD_MAX);
					if (paramSet.number != null) paramSet.number.fromDouble(val);	
					paramSet.param.setValue(Measure.valueOf(val,unit_oxy));
				}
				@Override
				public void onStop(int angle10000) {
					if (paramSet.number != null) {
						float tmpVal = (float)(paramSet.param.getValue().floatValue(unit_oxy));						
						paramSet.number.fromDouble(tmpVal);
						paramSet.param.setValue(Measure.valueOf(tmpVal, unit_oxy));
						
						transferToDB(2);
					}
						
				}
			});
		}
		
		
		//Threshold Saturation
		for( final ParamSetVarsSat paramSet : paramSat) {
			
			// Saturation thresholds use the oxygen bounds, so they also accept 0..400 in unit_sat.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, OXYGENTHRESHOLD_MIN, OXYGENTHRESHOLD_MAX , new NwkDialog.OnNewDoubleInputListener(){
				@Override
				public void onNewDoubleInput(final double val) {
					if (paramSet.number != null) {
						paramSet.number.fromDouble(val);
						paramSet.param.setValue((Measure.valueOf((float)val,unit_sat)));
						
						transferToDB(2);
					}
				}
			});
					
			paramSet.param.set7SegProperties(7,2);
			
			paramSet.param.setEnabled(!isReadOnly());	
			// Shown as a percent from the global unit bundle and stored in unit_sat.
			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().percent);
			paramSet.param.setInternalUnit(unit_sat);
			paramSet.param.setTitle(paramSet.titleID);
			sensorsDisplay.addParameterSetView(paramSet.param);
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener(){
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					float val = paramSet.param.getValue().floatValue(unit_sat);
					// Same wheel step and clamping as the oxygen thresholds; the node field
					// changes on each event and is persisted on stop.
					val+=(2*diffAngle10000)/10000F;
					if(isThresholdOverflow(val,OXYGENTHRESHOLD_MIN,OXYGENTHRESHOLD_MAX)) paramSet.param.stopWheel();
					val = capThreshold(val, OXYGENTHRESHOLD_MIN, OXYGENTHRESHOLD_MAX);
					if (paramSet.number != null) paramSet.number.fromDouble(val);	
					paramSet.param.setValue(Measure.valueOf(val,unit_sat));	
				}
				@Override
				public void onStop(int angle10000) {
					if (paramSet.number != null) {
						float tmpVal = (float)(paramSet.param.getValue().floatValue(unit_sat));						
						paramSet.number.fromDouble(tmpVal);
						paramSet.param.setValue(Measure.valueOf(tmpVal, unit_sat));
						
						transferToDB(2);
					}
						
				}
			});
		}
		
		// Attached only after every parameter widget has been added to the display.
		main.addView(sensorsDisplay);
		
		sensorsDisplay.SetSensorsDisplayParams();
		sensorsDisplay.showRSSIIndicator(true);
	}
	
	@Override
	public void onDestroy() {
		// Unregisters from the debug view mapper with a container built the same way as the one
		// registered in onCreate.
		super.onDestroy();
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(), this.getClass().getSimpleName()));
		sensorsDisplay.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		new NwkNode_TypeDissolvedOxygen();
		
		// Without a node the widgets keep their default visibility until transferToWidgets runs.
		if(mNode!=null){
			NwkNode_TypeDissolvedOxygen tmpNode = (NwkNode_TypeDissolvedOxygen)mNode;
			mParamSet_oxyThreshold_lo.setVisibility(tmpNode.mEnableFlag_DO.toBoolean()?View.VISIBLE:View.GONE);
			mParamSet_oxyThreshold_hi.setVisibility(tmpNode.mEnableFlag_DO.toBoolean()?View.VISIBLE:View.GONE);
			mParamSet_satThreshold_lo.setVisibility(tmpNode.mEnableFlag_Sat.toBoolean()?View.VISIBLE:View.GONE);
			mParamSet_satThreshold_hi.setVisibility(tmpNode.mEnableFlag_Sat.toBoolean()?View.VISIBLE:View.GONE);
			mParamSet_oxyPressComp.setVisibility(tmpNode.mPressCompFLAG.toBoolean()?View.VISIBLE:View.GONE);
			mParamSet_oxySalComp.setVisibility(tmpNode.mSalCompFLAG.toBoolean()?View.VISIBLE:View.GONE);
			
		}
	}
	
	@Override
	protected void transferToWidgets() {
		super.transferToWidgets();
		
		// Nothing is refreshed unless the cursor exists and has a first row.
		if ((mCursor != null) && mCursor.moveToFirst()) {
			final NwkNode_TypeDissolvedOxygen tmpNode = (NwkNode_TypeDissolvedOxygen)mNode;
			String s;
			// Keys collected here reach the display only through the single setSensorCfg call at
			// the end.
			HashMap<String, Object> myMap = new HashMap<String, Object>();

			if ((s = mCursor.getString(mCursor.getColumnIndexOrThrow("name"))) != null)
				myMap.put("nameGauge", s);
			if ((s = tmpNode.createStatusString()) != null) {
				// The status string yields a message resource and a status code; only codes 0..3
				// set statusFlag, and any other code leaves that key out of the map.
				int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(s);
				int statusID =    NwkSensor.Constants.Status.fetchStatus(s);
				myMap.put("msg", getResources().getString(statusMsgID));
				switch(statusID) {
					case 0:
						myMap.put("statusFlag", 0);
						break;
					case 1:
						myMap.put("statusFlag", 1);
						break;
					case 2:
						myMap.put("statusFlag", 2);
						break;
					case 3:
						myMap.put("statusFlag", 3);
						break;
				}		
			}
			
			// Scales are reset to the 0..400 defaults on each refresh before being narrowed to fit
			// the current readings.
			unitScalePropOxy = new UnitScaleProp(0, 400, 0, 400, 2, 8, 5);
			unitScalePropSat = new UnitScaleProp(0, 400, 0, 400, 2, 8, 5);
			unitScalePropTemp = new UnitScaleProp(0, 50, 0, 50, 1, 10, 5);
			if (tmpNode.getData1Shortcut() != null)
				myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());
			if (tmpNode.getData2Shortcut() != null) {
				myMap.put("data2", (float)tmpNode.getData2Shortcut().toDouble());
				// The checks run in order and the last match wins: 250 keeps 0..400, 60 gives
				// 0..100, 7.5 gives 0..10, and 0.4 or any negative value gives 0..1.
				if(tmpNode.getData2Shortcut().toDouble()<=100){
					unitScalePropOxy = new UnitScaleProp(0, 100, 0, 100, 2, 2, 5);
				}
				if(tmpNode.getData2Shortcut().toDouble()<=10){
					unitScalePropOxy = new UnitScaleProp(0, 10, 0, 10, 2, .2F, 5);
				}
				if(tmpNode.getData2Shortcut().toDouble()<=1){
					unitScalePropOxy = new UnitScaleProp(0, 1, 0, 1, 2, .02F, 5);
				}
			}
			// The saturation reading goes into data3 and picks its gauge scale by the same
			// cascade.
			if (tmpNode.mSat != null) {
				myMap.put("data3", (float)tmpNode.mSat.toDouble());
				if(tmpNode.mSat.toDouble()<=100){
					unitScalePropSat = new UnitScaleProp(0, 100, 0, 100, 2, 2, 5);
				}
				if(tmpNode.mSat.toDouble()<=10){
					unitScalePropSat = new UnitScaleProp(0, 10, 0, 10, 2, .2F, 5);
				}
				if(tmpNode.mSat.toDouble()<=1){
					unitScalePropSat = new UnitScaleProp(0, 1, 0, 1, 2, .02F, 5);
				}
			}
			((ConductivityView) sensorsDisplay.pressureWidget).setDisplayUnits(unit_oxy, NwkGlobals.getUnitBundle().temperature, unitScalePropOxy, unitScalePropTemp);
			((ConductivityView) sensorsDisplay.pressureWidget2).setDisplayUnits(unit_sat, NwkGlobals.getUnitBundle().temperature, unitScalePropSat, unitScalePropTemp);
			
			// A refresh is skipped while the user turns the wheel, so node data does not overwrite
			// the value being edited; the matching map entry is skipped too.
			if (!mParamSet_poll_rate.isWheelMoving()) {
				mParamSet_poll_rate.setValue(Measure.valueOf((float)tmpNode.mRequestUpdateRate.toDouble(),SI.SECOND));
				myMap.put("pollrate", (float)tmpNode.mRequestUpdateRate.toDouble());
			}
			
			if (!mParamSet_oxyTempComp.isWheelMoving()) {
				mParamSet_oxyTempComp.setValue(Measure.valueOf((float)tmpNode.mTempComp.toDouble(),SI.CELSIUS));
				myMap.put("tempcomp", (float)tmpNode.mTempComp.toDouble());
			}
			
			if (!mParamSet_oxyPressComp.isWheelMoving()) {
				mParamSet_oxyPressComp.setValue(Measure.valueOf((float)tmpNode.mPressComp.toDouble(),unit_pres));
				myMap.put("presscomp", (float) tmpNode.mPressComp.toDouble());
				myMap.put("presscompflag", tmpNode.mPressCompFLAG.toBoolean());
			}
			// Visibility is applied on every refresh, even while the wheel is moving.
			mParamSet_oxyPressComp.setVisibility(tmpNode.mPressCompFLAG.toBoolean()?View.VISIBLE:View.GONE);
			
			if (!mParamSet_oxySalComp.isWheelMoving()) {
				mParamSet_oxySalComp.setValue(Measure.valueOf((float)tmpNode.mSalComp.toDouble(),unit_sal));
				myMap.put("salcomp", (float) tmpNode.mSalComp.toDouble());
				myMap.put("salcompflag", tmpNode.mSalCompFLAG.toBoolean());
			}
			mParamSet_oxySalComp.setVisibility(tmpNode.mSalCompFLAG.toBoolean()?View.VISIBLE:View.GONE);
			
			if (!mParamSet_oxyThreshold_hi.isWheelMoving()) {
				mParamSet_oxyThreshold_hi.setValue(Measure.valueOf((float)tmpNode.mDOThresholdHi.toDouble(),unit_oxy));
				myMap.put("thresholdhigh", (float) tmpNode.mDOThresholdHi.toDouble());
			}
			if (!mParamSet_oxyThreshold_lo.isWheelMoving()) {
				mParamSet_oxyThreshold_lo.setValue(Measure.valueOf((float)tmpNode.mDOThresholdLo.toDouble(),unit_oxy));
				myMap.put("thresholdlow", (float) tmpNode.mDOThresholdLo.toDouble());
			}
			if (!mParamSet_satThreshold_hi.isWheelMoving()) {
				mParamSet_satThreshold_hi.setValue(Measure.valueOf((float)tmpNode.mSatThresholdHi.toDouble(),unit_sat));
				// Map keys: thresholdhigh and thresholdlow carry the oxygen thresholds, while
				// threshold2 and threshold carry the high and low saturation thresholds.
				myMap.put("threshold2", (float) tmpNode.mSatThresholdHi.toDouble());
			}
			if (!mParamSet_satThreshold_lo.isWheelMoving()) {
				mParamSet_satThreshold_lo.setValue(Measure.valueOf((float)tmpNode.mSatThresholdLo.toDouble(),unit_sat));
				myMap.put("threshold", (float) tmpNode.mSatThresholdLo.toDouble());
			}
			
			Log.d("CondIntent", "CalibStep = " + tmpNode.getCalibStep());
			// While a calibration step is stored, every refresh sends the emulate-user-interaction
			// intent.
			if (tmpNode.getCalibStep()!=0) {
				
				Log.d("CondIntent", "Sending intent: " + Boolean.toString(tmpNode.getCalibStep()!=0));
				sendEmulateUserInteractionIntent(this);
			}			
			// A fixed 0.2 is sent on every refresh.
			myMap.put("thresholdDerivative", .2f);
			if ((s = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"))) != null)
				myMap.put("MACaddress", s);
			if ((s = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"))) != null)
				myMap.put("serialNo", s);
			// Network and channel come from the global RF defaults, not from the cursor row.
			myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
			myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
			myMap.put("batteryLevelPercent", (float)tmpNode.mPower.toDouble());
			myMap.put("batteryLevelVolt", (float)tmpNode.mVoltage.toDouble());

			if(tmpNode.getSpecialStatus()==1){
				// special status 1 is passed to the display as rssi -666
				myMap.put("rssi", -666);
			}
			else{				
				myMap.put("rssi", tmpNode.getRSSI());
			}
			// The bit mask written by enableWidgetsDialog: bit 0 for oxygen mode, bit 1 for
			// saturation mode.
			myMap.put("enableFlags", tmpNode.mEnableFlags.toInt());
			
			// The temperature indicator is shown only while isOxygenValid reports a valid reading.
			sensorsDisplay.setSensorCfg(myMap);
			sensorsDisplay.showTemperatureIndicator(tmpNode.isOxygenValid());
		}
	}
}
