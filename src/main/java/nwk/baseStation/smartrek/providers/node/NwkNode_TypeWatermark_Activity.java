/*
 * Displays and edits the settings of a node with up to three tension gauges and a temperature
 * reading. onCreate builds one Sensors_displayView, inverts its three gauge widgets, and adds
 * parameter views for six tension thresholds, three zero offsets and two temperature thresholds.
 * Each parameter view is bound to a number field of the current node (mNode) and writes that field
 * back through transferToDB(2). transferToWidgets works in the other direction: it copies the node
 * and the cursor row into a key/value map for setSensorCfg, and refreshes each parameter view
 * whose wheel is idle. Zero calibration and factory reset rewrite the node's calib-zero fields; a
 * zero calibration with a large reading asks for confirmation first.
 */
package nwk.baseStation.smartrek.providers.node;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;

import javax.measure.Measure;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Temperature;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.GaugeView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Pressure;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Temperature;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;
import nwk.baseStation.smartrek.sensors.displayV2.UnitScaleProp;

public class NwkNode_TypeWatermark_Activity extends NwkNodeActivityLong {
	
	static boolean dbgFlag = false;
	
	/**
	 * Upper limit for the six tension thresholds in centibar. Both the 7-segment dialog and the
	 * wheel clamp to it, and the wheel uses a literal 0 as its lower limit.
	 */
	public static final float PRESSURETHRESHOLD_MAX = 200;
	public static final float PRESSURETHRESHOLD_MIN = 0;
	
	/**
	 * Zero offsets are limited to the range -2..2 centibar. The dialog range and the wheel clamp
	 * both use these values.
	 */
	public static final float ZEROCALIB_MAX = 2;
	public static final float ZEROCALIB_MIN = -2;
	
	/**
	 * The internal units are taken from the node class, so the scale below stays consistent with
	 * the node's stored values.
	 */
	private static final Unit<Temperature> unit_internal_temperature = NwkNode_TypeWatermark.UNIT_TEMPERATURE;
	private static final Unit<Pressure> unit_internal_pressure = NwkNode_TypeWatermark.UNIT_PRESSURECBAR;
	
	/**
	 * Temperature thresholds are kept in degrees Celsius within -99..100. The wheel handler
	 * repeats these bounds as literals.
	 */
	public static final float TEMPERATURETHRESHOLD_MAX = 100;
	public static final float TEMPERATURETHRESHOLD_MIN = -99;
	
	private static final UnitScaleProp p_unitScaleProp_inHG = new UnitScaleProp(-30,30,-30, 30,1,2f, 5);
	private static final UnitScaleProp p_unitScaleProp_inHG_pm60 = new UnitScaleProp(-125,125,-125, 125,1,10f, 5);
	private static final UnitScaleProp p_unitScaleProp_bar = new UnitScaleProp(-5,5,-5, 5,1,0.5f, 5);
	/**
	 * The step argument is the width of 5 centibar in the internal pressure unit, found by
	 * converting 5 cbar and 0 cbar and subtracting. If the internal unit is itself centibar, the
	 * step is 5.
	 */
	private static final UnitScaleProp p_unitScaleProp_cbar = new UnitScaleProp(0,200,0, 200,2, 
			((Float) Measure.valueOf(5f, SI.CENTI(NonSI.BAR)).to(unit_internal_pressure).getValue()) - 
			((Float) Measure.valueOf(0f, SI.CENTI(NonSI.BAR)).to(unit_internal_pressure).getValue()),
			5);
	private static final UnitScaleProp p_unitScaleProp_psi = new UnitScaleProp(0,60,0, 60,1,2f, 5);
	private static final UnitScaleProp t_unitScaleProp_C = new UnitScaleProp(-10,50,-10, 50,2,1f, 5);
	private static final UnitScaleProp t_unitScaleProp_F = new UnitScaleProp(15,120,15, 120,2,2f, 5);
	
	/**
	 * Views 1 to 3 edit the maximum tension of gauges 1 to 3. Views 4 to 6 edit the minimum
	 * tension of the same gauges (see paramError in onCreate).
	 */
	ParameterSetView_Pressure mParamSet_pressureThreshold_error;
	ParameterSetView_Pressure mParamSet_pressureThreshold_error2;
	ParameterSetView_Pressure mParamSet_pressureThreshold_error3;
	ParameterSetView_Pressure mParamSet_pressureThreshold_error4;
	ParameterSetView_Pressure mParamSet_pressureThreshold_error5;
	ParameterSetView_Pressure mParamSet_pressureThreshold_error6;
	/**
	 * One zero-offset editor per gauge. The second and third editors are hidden in
	 * transferToWidgets when their gauge is not visible.
	 */
	ParameterSetView_Pressure mParamSet_pressureZeroOffset;
	ParameterSetView_Pressure mParamSet_pressureZeroOffset2;
	ParameterSetView_Pressure mParamSet_pressureZeroOffset3;
	
	ParameterSetView_Temperature mParamSet_temperatureThreshold_hi;
	ParameterSetView_Temperature mParamSet_temperatureThreshold_lo;
	
	/**
	 * Created in onCreate and used by every later callback, so onDestroy and transferToWidgets
	 * assume onCreate has already run.
	 */
	Sensors_displayView sensorsDisplay;
	
	/**
	 * Returns the Fahrenheit scale only when the global temperature unit equals FAHRENHEIT. Any
	 * other unit falls back to the Celsius scale.
	 */
	private static UnitScaleProp getTemperatureDisplayUnit(){
		UnitScaleProp ret;
		if(NwkGlobals.getUnitBundle().temperature.equals(NonSI.FAHRENHEIT)){
			ret = t_unitScaleProp_F;
		}else{ // Celsius
			ret = t_unitScaleProp_C;
		}
		return ret;
	}
	
	/**
	 * The gauge number is not consulted, so gauges 1, 2 and 3 all get the centibar scale.
	 */
	private static UnitScaleProp getPressureDisplayUnit(int gauge){
		UnitScaleProp ret = p_unitScaleProp_cbar;
		return ret;
	}
	
	private static UnitScaleProp getPressurePositiveDisplayUnit(int gauge){
		UnitScaleProp ret = p_unitScaleProp_cbar;
		return ret;
	}
	
	/**
	 * Clamps val into [min, max]. For example, 205 with bounds 0..200 gives 200, and -0.5 with
	 * bounds 0..200 gives 0. Values inside the range are returned unchanged.
	 */
	public float capThreshold(float val, float min, float max){
		if(val < min) val = min;
		if(val > max) val = max;		
		return val;
	}
	
	/**
	 * Reports true only when val lies strictly outside [min, max], so a value exactly on a bound
	 * is not an overflow. The wheel handlers call it before capThreshold, because after capping
	 * the value would always be in range.
	 */
	public boolean isThresholdOverflow(float val, float min, float max){
		boolean ret = false;
		if(val < min) ret = true;
		if(val > max) ret = true;
		return ret;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In read-only mode no items are inflated. The method still returns true, so the menu
		// opens empty.
		if (!isReadOnly()){
			// Inflate the menu items for use in the action bar
			MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.node_typepressuregauge_menu, menu);
		}
	    return true;
	}
	
	
	  /**
	   * Maps the three inflated items to zero calibration, the generic maintenance dialog and
	   * factory reset. Any other id is passed to the superclass.
	   */
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle presses on the action bar items
	        switch (item.getItemId()) {
	        case R.id.node_typepressuregauge_menu_setZero:
	        	prepareConfigCalibZero();
	            return true;
	        case R.id.node_typepressuregauge_menu_more:
	        	genericMaintenanceMenuDialog();
	            return true;
	        case R.id.node_typepressuregauge_menu_factoryReset:
	        	setConfigCalibResetFactory();
	            return true;	        
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }
	
	/**
	 * Sets each gauge's zero offset to the negated tension reading, so that the current reading
	 * becomes zero. For example, a reading of 3.2 stores -3.2. When ask is false, only gauge 1 is
	 * written, using defaultPressureRaw, because p2en and p3en stay false. When ask is true and
	 * gauge 1 reads 5 or more in magnitude (e.g. 6.0), the offsets are written only if the user
	 * confirms. Nothing happens when no node is loaded.
	 */
	@Override
	void setConfigCalibZero(final boolean ask, double defaultPressureRaw){
		if(this.mNode != null){
			final NwkNode_TypeWatermark tmpNode = (NwkNode_TypeWatermark) this.mNode;

			// Starts every gauge at the caller's default. These values are replaced below only
			// when ask is true.
			double tmpPressureRaw = defaultPressureRaw;
			double tmpPressureRaw2 = defaultPressureRaw;
			double tmpPressureRaw3 = defaultPressureRaw;
			
			boolean p2en = false;
			boolean p3en = false;
			
			// when asking, the current tension readings are taken as the zero reference
			if(ask){
				tmpPressureRaw = tmpNode.mTension1.toDouble();
				// second and third gauge only when present
				if(NwkNode_TypeWatermark.isTensionGaugeVisible(tmpNode.mResistance2)){
					tmpPressureRaw2 = tmpNode.mTension2.toDouble();
					p2en = true;
				}
				if(NwkNode_TypeWatermark.isTensionGaugeVisible(tmpNode.mResistance3)){
					tmpPressureRaw3 = tmpNode.mTension3.toDouble();
					p3en = true;
				}
			}
			// Final copies are needed because the anonymous Runnable below captures these values.
			final double pressureRaw1 = tmpPressureRaw;
			final double pressureRaw2 = tmpPressureRaw2;
			final double pressureRaw3 = tmpPressureRaw3;
			final boolean p2flag = p2en;
			final boolean p3flag = p3en;
			boolean proceed = true;
			
			// If too high, popUp confirmation dialog...
			if(Math.abs(pressureRaw1) >= 5 && ask){
				// Clearing proceed skips the direct path below, so the offsets are written only by
				// the Yes runnable. The dialog call does not wait for an answer.
				proceed = false;
				String string = getResources().getString(R.string.dlg_pressurezerocalib_toohigh);
				NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib, 
						string, 
						new Runnable() {

									public void run() 
									{
										tmpNode.mCalibZero1.fromDouble(-pressureRaw1);
										
										if(p2flag){
											tmpNode.mCalibZero2.fromDouble(-pressureRaw2);
										}
										
										if(p3flag){
											tmpNode.mCalibZero3.fromDouble(-pressureRaw3);
										}
										
										// Persists the updated offsets the same way every editor
										// in this class does.
										transferToDB(2);
										
										// The message shows only gauge 1's new offset, followed by
										// the centibar unit string.
										String msg = getResources().getString(R.string.dlg_pressurezerocalib_newzero)
											+ (-pressureRaw1) + " " + getResources().getString(R.string.dlg_pressurecalib_cbar);
										Toast.makeText(NwkNode_TypeWatermark_Activity.this, msg, Toast.LENGTH_LONG).show();
									}
								},
								new Runnable() 
								{
									public void run() 
									{
										String msg = getResources().getString(R.string.dlg_calib_canceled);
										Toast.makeText(NwkNode_TypeWatermark_Activity.this, msg, Toast.LENGTH_LONG).show();
									}
								}
							);
				
			}
		
			// Reached when the reading is below the limit or when ask is false. The same writes
			// and toast as the Yes branch run at once, without asking.
			if(proceed){
				double zeroOffset = - pressureRaw1;
				tmpNode.mCalibZero1.fromDouble(zeroOffset);
				
				if(p2flag){
					zeroOffset = - pressureRaw2;
					tmpNode.mCalibZero2.fromDouble(zeroOffset);					
				}
				
				if(p3flag){
					zeroOffset = - pressureRaw3;
					tmpNode.mCalibZero3.fromDouble(zeroOffset);
				}
				
				transferToDB(2);
				
				
				String msg = getResources().getString(R.string.dlg_pressurezerocalib_newzero)
					+ (-pressureRaw1) + " " + getResources().getString(R.string.dlg_pressurecalib_cbar);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * After the user confirms, restores all three zero offsets to the defaults of a newly
	 * constructed node. Thresholds and other fields are left as they are. Cancelling only shows a
	 * toast.
	 */
	void setConfigCalibResetFactory(){
		if(this.mNode != null){
			final NwkNode_TypeWatermark tmpNode = (NwkNode_TypeWatermark) this.mNode;
			
			// popUp confirmation dialog...
			String string = getResources().getString(R.string.dlg_pressureresetfactory_question);
			NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib, 
					string, 
					new Runnable() {

								public void run() 
								{
									// A fresh node instance supplies the default offsets, so this
									// reset follows whatever the node constructor sets.
									NwkNode_TypeWatermark defaultNode = new NwkNode_TypeWatermark();
									
									tmpNode.mCalibZero1.fromDouble(defaultNode.mCalibZero1.toDouble());
									tmpNode.mCalibZero2.fromDouble(defaultNode.mCalibZero2.toDouble());
									tmpNode.mCalibZero3.fromDouble(defaultNode.mCalibZero3.toDouble());
									
									transferToDB(2);									
									
									Toast.makeText(NwkNode_TypeWatermark_Activity.this, 
											getResources().getString(R.string.dlg_pressureresetfactory_ok),
											Toast.LENGTH_SHORT)
									.show();
								}
							},
							new Runnable() 
							{
								public void run() 
								{
									String msg = getResources().getString(R.string.dlg_calib_canceled);
									Toast.makeText(NwkNode_TypeWatermark_Activity.this, msg, Toast.LENGTH_LONG).show();
								}
							}
						);				
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass runs first because mNode, which the ParamSetVars arrays read below, must
		// already be loaded to bind the editors. If it is null, the editors display values but
		// store nothing.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sensors_display);
		NwkDebugClient.ViewMapper.registerView(new ViewContainer( findViewById(android.R.id.content).getRootView() ,this.getClass().getSimpleName()));

		
		LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_main_view);

		// The display view owns the three gauge widgets and hosts every parameter view added
		// below.
		sensorsDisplay = new Sensors_displayView(getApplicationContext() , 10);
		LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);
	
		((GaugeView)sensorsDisplay.pressureWidget).setInverseFlag(true);
		((GaugeView)sensorsDisplay.pressureWidget2).setInverseFlag(true);
		((GaugeView)sensorsDisplay.pressureWidget3).setInverseFlag(true);
		
		
		// Both threshold indicators are turned off. The thresholds are still passed in the config
		// map by transferToWidgets.
		sensorsDisplay.showThresholdIndicator(false);
		sensorsDisplay.showThreshold2Indicator(false);
		
		((GaugeView)sensorsDisplay.pressureWidget).setEnabled(!isReadOnly());
		((GaugeView)sensorsDisplay.pressureWidget2).setEnabled(!isReadOnly());
		((GaugeView)sensorsDisplay.pressureWidget3).setEnabled(!isReadOnly());
		
		
		((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(false);
		((GaugeView)sensorsDisplay.pressureWidget2).enableExternalLighting(false);
		((GaugeView)sensorsDisplay.pressureWidget3).enableExternalLighting(false);
		
		
		
		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				startNodeLogActivity();
			}
		});
		
		// The script button's active state follows whether a script exists. The button's click
		// action is set just below.
		setOnScriptChangedListener(new NwkNodeActivity.OnScriptChangedListener(){
			@Override
			public void onScriptChanged(final boolean scriptExists,final String scriptStr) 
			{
				sensorsDisplay.setScriptButtonActive(scriptExists);
			}
		});		
				
		sensorsDisplay.setScriptButtonCallback(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				startScriptEditorActivity();
			}
		});
		
		sensorsDisplay.setMenuButtonCallback(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				openOptionsMenu();
			}
		});		
		
		
		mParamSet_pressureThreshold_error = new ParameterSetView_Pressure(this);
		mParamSet_pressureThreshold_error2 = new ParameterSetView_Pressure(this);
		mParamSet_pressureThreshold_error3 = new ParameterSetView_Pressure(this);
		
		mParamSet_pressureThreshold_error4 = new ParameterSetView_Pressure(this);
		mParamSet_pressureThreshold_error5 = new ParameterSetView_Pressure(this);
		mParamSet_pressureThreshold_error6 = new ParameterSetView_Pressure(this);
		
		mParamSet_pressureZeroOffset = new ParameterSetView_Pressure(this);
		mParamSet_pressureZeroOffset2 = new ParameterSetView_Pressure(this);
		mParamSet_pressureZeroOffset3 = new ParameterSetView_Pressure(this);
		
		mParamSet_temperatureThreshold_hi = new ParameterSetView_Temperature(this);
		mParamSet_temperatureThreshold_lo = new ParameterSetView_Temperature(this);
		
		// Local holder that binds an editor view to its title string and to the node field it
		// persists. When mNode is null, number is null and the callbacks skip saving.
		class ParamSetVars{
			ParameterSetView_Pressure param;
			int titleID;
			NwkNodeDat_Number number;
			
			ParamSetVars(ParameterSetView_Pressure p, int id, NwkNodeDat_Number n)
			{ param = p; titleID = id; number = n;}
			
		}
		
		// The order matters only for pairing: each entry links one of the six threshold views to
		// its max or min tension field.
		ParamSetVars paramError[] = {
				new ParamSetVars(
						mParamSet_pressureThreshold_error,
						R.string.paramview_soiltension_threshold_error_1,
						(mNode != null) ? ((NwkNode_TypeWatermark) mNode).mMaxTension1 : null
						),
				new ParamSetVars(
						mParamSet_pressureThreshold_error2,
						R.string.paramview_soiltension_threshold_error_2,
						(mNode != null) ? ((NwkNode_TypeWatermark) mNode).mMaxTension2 : null
						),
				new ParamSetVars(
						mParamSet_pressureThreshold_error3,
						R.string.paramview_soiltension_threshold_error_3,
						(mNode != null) ? ((NwkNode_TypeWatermark) mNode).mMaxTension3 : null
						),
						
						new ParamSetVars(
								mParamSet_pressureThreshold_error4,
								R.string.paramview_soiltension_threshold_error_4,
								(mNode != null) ? ((NwkNode_TypeWatermark) mNode).mMinTension1 : null
								),
						new ParamSetVars(
								mParamSet_pressureThreshold_error5,
								R.string.paramview_soiltension_threshold_error_5,
								(mNode != null) ? ((NwkNode_TypeWatermark) mNode).mMinTension2 : null
								),
				new ParamSetVars(
						mParamSet_pressureThreshold_error6,
						R.string.paramview_soiltension_threshold_error_6,
						(mNode != null) ? ((NwkNode_TypeWatermark) mNode).mMinTension3 : null
								)		
						
		};					
					
		ParamSetVars paramZero[] = {
				new ParamSetVars(
						mParamSet_pressureZeroOffset,
						R.string.paramview_pressure_zero_offset,
						(mNode != null) ? ((NwkNode_TypeWatermark) mNode).mCalibZero1 : null
						),
				new ParamSetVars(
						mParamSet_pressureZeroOffset2,
						R.string.paramview_pressure_zero_offset_2,
						(mNode != null) ? ((NwkNode_TypeWatermark) mNode).mCalibZero2 : null
						),				
				new ParamSetVars(
						mParamSet_pressureZeroOffset3,
						R.string.paramview_pressure_zero_offset_3,
						(mNode != null) ? ((NwkNode_TypeWatermark) mNode).mCalibZero3 : null
						)						
		};
		
		class ParamSetVarsTemp{
			ParameterSetView_Temperature param;
			int titleID;
			NwkNodeDat_Number number;
			
			ParamSetVarsTemp(ParameterSetView_Temperature p, int id, NwkNodeDat_Number n)
			{ param = p; titleID = id; number = n;}
			
		}
		
		ParamSetVarsTemp paramTemp[] = {
				new ParamSetVarsTemp(
						mParamSet_temperatureThreshold_hi,
						R.string.paramview_temperature_threshold_hi,
						(mNode != null) ? ((NwkNode_TypeWatermark)mNode).mTempThresholdHi : null
						),
				new ParamSetVarsTemp(
						mParamSet_temperatureThreshold_lo,
						R.string.paramview_temperature_threshold_lo,
						(mNode != null) ? ((NwkNode_TypeWatermark)mNode).mTempThresholdLo : null
						)							
		};
		
				
					
				// For each threshold: the tap dialog accepts 0..200, values are shown in the
				// global tension unit and stored in centibar, and the wheel adjusts the value live
				// and saves it when it stops.
				for(ParamSetVars param : paramError){
					param.param.set7SegDefaultOnClickListener(
							param.titleID,
							0,
							PRESSURETHRESHOLD_MAX, 
							new NwkDialog.OnNewDoubleInputListener() {
								@Override
								public void onNewDoubleInput(double d) {
									if(param.number != null){
										// This stores the value the view now holds, read back in
										// centibar, rather than the dialog argument d.
										float tmpVal = (Float) param.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
										param.number.fromDouble(tmpVal);
										transferToDB(2);											
									}
									
									
								}});
					// The editor gets a 6-digit, 1-decimal 7-segment format; the zero editors use
					// 3 digits and the temperature editors 5.
					param.param.set7SegProperties(6, 1);					
					
					
					param.param.setEnabled(!isReadOnly());
					
					param.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressureTensio);
					param.param.setInternalUnit(SI.CENTI(NonSI.BAR));
					param.param.setTitle(param.titleID);					
					
					sensorsDisplay.addParameterSetView(param.param);
					
					param.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {		
						@Override
						public void onChange(int angle10000,float dAngle10000,float vAngle10000) {
							
							float currentErrorThreshold = (Float) param.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
							// A full 10000-unit turn adds 20 cbar. For example, at 195 a 5000 step
							// gives 205: the wheel is stopped and the value is capped to 200.
							currentErrorThreshold += 20f * dAngle10000 / 10000.0f;
							
							if(isThresholdOverflow(currentErrorThreshold, 0,PRESSURETHRESHOLD_MAX)){
								param.param.stopWheel();
							}
										
							currentErrorThreshold = capThreshold(currentErrorThreshold, 0,PRESSURETHRESHOLD_MAX);

							param.param.setValue(Measure.valueOf(currentErrorThreshold, SI.CENTI(NonSI.BAR)));								
						}

						@Override
						public void onStop(int stoppedAngle) {
							// Saving happens only when the wheel stops, so a drag produces one
							// database write instead of one per change.
							if(param.number != null){
								float tmpVal = (Float) param.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
								param.number.fromDouble(tmpVal);
								transferToDB(2);												
							}				
						}

					});						
}
				
				// Zero-offset editors are built the same way as the threshold editors, but within
				// -2..2 and with a finer wheel step.
				for(ParamSetVars param : paramZero){
					param.param.set7SegDefaultOnClickListener(
							param.titleID,
							ZEROCALIB_MIN,
							ZEROCALIB_MAX, new NwkDialog.OnNewDoubleInputListener() {
								@Override
								public void onNewDoubleInput(double d) {
									if(param.number != null){
										// Unlike the threshold dialog, this stores the dialog
										// value d directly.
										param.number.fromDouble(d);
										transferToDB(2);											
									}									
								}});
					
					param.param.set7SegProperties(3, 1);
					param.param.setEnabled(!isReadOnly());
					
					param.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressureTensio);
					param.param.setInternalUnit(SI.CENTI(NonSI.BAR));
					
					param.param.setTitle(param.titleID);	
					
					sensorsDisplay.addParameterSetView(param.param);
					
					param.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {		
						@Override
						public void onChange(int angle10000,float dAngle10000,float vAngle10000) {
							
							float currentZeroCalib = (Float) param.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
							// A full 10000-unit turn adds 0.2 cbar. For example, at 1.9 a full
							// turn gives 2.1, which stops the wheel and is capped to 2.
							currentZeroCalib += 0.2f * dAngle10000 / 10000.0f;
							
							if(isThresholdOverflow(currentZeroCalib, ZEROCALIB_MIN,ZEROCALIB_MAX)) param.param.stopWheel();
										
							currentZeroCalib = capThreshold(currentZeroCalib, ZEROCALIB_MIN,ZEROCALIB_MAX);

							param.param.setValue(Measure.valueOf(currentZeroCalib, SI.CENTI(NonSI.BAR)));								
						}

						@Override
						public void onStop(int stoppedAngle) {
							if(param.number != null){
								float tmpVal = (Float) param.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
								param.number.fromDouble(tmpVal);
								transferToDB(2);												
							}				
						}

					});						
			}
				
				// Temperature editors set no internal unit. Their wheel and saving work in
				// Celsius, while the display uses the global temperature unit.
				for(ParamSetVarsTemp param : paramTemp){
					param.param.set7SegDefaultOnClickListener(
							param.titleID,
							TEMPERATURETHRESHOLD_MIN,
							TEMPERATURETHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {
								@Override
								public void onNewDoubleInput(double d) {
									if(param.number != null){
										param.number.fromDouble(d);
										transferToDB(2);											
									}									
								}});
					
					param.param.set7SegProperties(5, 1);
					param.param.setEnabled(!isReadOnly());
					
					param.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);
					
					param.param.setTitle(param.titleID);	
					
					sensorsDisplay.addParameterSetView(param.param);
					
					param.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {		
						@Override
						public void onChange(int angle10000,float dAngle10000,float vAngle10000) {
							
							float currentErrorThreshold = (Float) param.param.getValue().to(SI.CELSIUS).getValue();
							// A full 10000-unit turn moves 20 degrees Celsius, clamped to
							// -99..100.
							currentErrorThreshold += 20f * dAngle10000 / 10000.0f;
							
							if(isThresholdOverflow(currentErrorThreshold, -99,100)) param.param.stopWheel();
										
							currentErrorThreshold = capThreshold(currentErrorThreshold, -99,100);

							param.param.setValue(Measure.valueOf(currentErrorThreshold, SI.CELSIUS));								
						}

						@Override
						public void onStop(int stoppedAngle) {
							if(param.number != null){
								float tmpVal = (Float) param.param.getValue().to(SI.CELSIUS).getValue();
								param.number.fromDouble(tmpVal);
								transferToDB(2);												
							}				
						}

					});						
			}
		
		// The display is attached and configured only after all parameter views have been added to
		// it.
		main.addView(sensorsDisplay);
		sensorsDisplay.SetSensorsDisplayParams();
		sensorsDisplay.showRSSIIndicator(true);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters with a new ViewContainer built the same way as at registration, from the
		// root view and the class's simple name.
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer( findViewById(android.R.id.content).getRootView() ,this.getClass().getSimpleName()));
		// Relies on sensorsDisplay having been created in onCreate.
		sensorsDisplay.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Copies the first cursor row and the node into the map given to setSensorCfg. It does nothing
	 * when the cursor is null or empty.
	 */
	@Override
	protected void transferToWidgets() {		
		super.transferToWidgets();
		
		if (mCursor != null && mCursor.moveToFirst()) {
			NwkNode_TypeWatermark tmpNode = (NwkNode_TypeWatermark) mNode;
			HashMap<String, Object> myMap = new HashMap<String, Object>();
			
			String name = mCursor.getString(mCursor
					.getColumnIndexOrThrow("name"));
			if (name != null) {
				myMap.put("nameGauge", name);
			}
			
			// Any nonzero special status turns on external lighting for all three gauges.
			boolean extLight = (tmpNode.getSpecialStatus() != 0); 

			
			((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(extLight);
			((GaugeView)sensorsDisplay.pressureWidget2).enableExternalLighting(extLight);
			((GaugeView)sensorsDisplay.pressureWidget3).enableExternalLighting(extLight);
			
			
			
			
			String rawStatus = tmpNode.createStatusString();
			if(rawStatus != null){
				
				int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
				int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);
				myMap.put("msg", getResources().getString(statusMsgID));
				// Only status ids 0 to 3 set statusFlag. Any other id leaves the key absent, while
				// msg is still set.
				switch(statusID){
					case 0: myMap.put("statusFlag", 0); break;
					case 1: myMap.put("statusFlag", 1); break;
					case 2: myMap.put("statusFlag", 2); break;
					case 3: myMap.put("statusFlag", 3); break;
				}				
				
			}
			
			
			((GaugeView)sensorsDisplay.pressureWidget).setDisplayUnits(
					NwkGlobals.getUnitBundle().pressureTensio, 
					NwkGlobals.getUnitBundle().temperature, 
					getPressureDisplayUnit(1), 
					getTemperatureDisplayUnit());
			
			((GaugeView)sensorsDisplay.pressureWidget2).setDisplayUnits(
					NwkGlobals.getUnitBundle().pressureTensio, 
					NwkGlobals.getUnitBundle().temperature, 
					getPressureDisplayUnit(2), 
					getTemperatureDisplayUnit());
			
			((GaugeView)sensorsDisplay.pressureWidget3).setDisplayUnits(
					NwkGlobals.getUnitBundle().pressureTensio, 
					NwkGlobals.getUnitBundle().temperature, 
					getPressureDisplayUnit(3), 
					getTemperatureDisplayUnit());			
			
			// Each data key is added only when its shortcut exists, so a missing reading leaves
			// the key out of the map.
			if(tmpNode.getData1Shortcut() != null) myMap.put("data1", (float) ((tmpNode.getData1Shortcut()).toDouble()));
			if(tmpNode.getData2Shortcut() != null) myMap.put("data2", (float) ((tmpNode.getData2Shortcut()).toDouble()));
			
			// Views whose wheel is moving are not overwritten, so a refresh does not fight an
			// ongoing drag. The matching threshold key is also left out of the map while that
			// wheel moves.
			if(!mParamSet_pressureThreshold_error.isWheelMoving()){
				mParamSet_pressureThreshold_error.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mMaxTension1).toDouble()),
								SI.CENTI(NonSI.BAR)));
				myMap.put("threshold", (float) (((tmpNode.mMaxTension1)).toDouble()));
			}
			
			if(!mParamSet_pressureThreshold_error2.isWheelMoving()){
				mParamSet_pressureThreshold_error2.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mMaxTension2).toDouble()),
								SI.CENTI(NonSI.BAR)));				
							
				myMap.put("threshold2", (float) tmpNode.mMaxTension2.toDouble());
				
			}	
			
			if(!mParamSet_pressureThreshold_error3.isWheelMoving()){
				mParamSet_pressureThreshold_error3.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mMaxTension3).toDouble()),
								SI.CENTI(NonSI.BAR)));					
				
				myMap.put("threshold3", (float) (tmpNode.mMaxTension3.toDouble()));
				
			}		
			
			// Minimum ...
			
			if(!mParamSet_pressureThreshold_error4.isWheelMoving()){
				mParamSet_pressureThreshold_error4.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mMinTension1).toDouble()),
								SI.CENTI(NonSI.BAR)));
				myMap.put("threshold4", (float) (((tmpNode.mMinTension1)).toDouble()));
			}
			
			if(!mParamSet_pressureThreshold_error5.isWheelMoving()){
				mParamSet_pressureThreshold_error5.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mMinTension2).toDouble()),
								SI.CENTI(NonSI.BAR)));				
							
				myMap.put("threshold5", (float) (tmpNode.mMinTension2).toDouble());
				
			}	
			
			if(!mParamSet_pressureThreshold_error6.isWheelMoving()){
				mParamSet_pressureThreshold_error6.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mMinTension3).toDouble()),
								SI.CENTI(NonSI.BAR)));					
				
				myMap.put("threshold6", (float) ((tmpNode.mMinTension3).toDouble()));
				
			}						
			
			if(!mParamSet_pressureZeroOffset.isWheelMoving()){
				mParamSet_pressureZeroOffset.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mCalibZero1).toDouble()),
								SI.CENTI(NonSI.BAR)));
			}
			
			if(!mParamSet_pressureZeroOffset2.isWheelMoving()){
				
				mParamSet_pressureZeroOffset2.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mCalibZero2).toDouble()),
								SI.CENTI(NonSI.BAR)));				
			}		
			
			if(!mParamSet_pressureZeroOffset3.isWheelMoving()){
				mParamSet_pressureZeroOffset3.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mCalibZero3).toDouble()),
								SI.CENTI(NonSI.BAR)));					
			}			
			
			if(!mParamSet_temperatureThreshold_hi.isWheelMoving()){
				mParamSet_temperatureThreshold_hi.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mTempThresholdHi).toDouble()),
								SI.CELSIUS));
			}
			
			if(!mParamSet_temperatureThreshold_lo.isWheelMoving()){
				
				mParamSet_temperatureThreshold_lo.setValue(
						Measure.valueOf(
								(float) ((tmpNode.mTempThresholdLo).toDouble()),
								SI.CELSIUS));				
			}		
						
			// A fixed value: the threshold derivative sent to the display is always 0.2.
			myMap.put("thresholdDerivative", 0.2f);
			
			String mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));

			if (mac != null) {
				myMap.put("MACaddress", mac);
			}
			
			String ser = mCursor
					.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
			if (ser != null) {
				myMap.put("serialNo", ser);
			}
			
			// The network and channel come from global RF defaults, not from the cursor row.
			myMap.put("networkId",NwkGlobals.RF.getDefaultNwk());
			myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
			
			myMap.put("batteryLevelPercent", (float) tmpNode.mPower.toDouble()); 
			myMap.put("batteryLevelVolt", (float) tmpNode.mVoltage.toDouble());
	
			// A special status of 1 is sent as rssi -666 so the display shows a broken link. Every
			// other status sends the node's real RSSI.
			if(tmpNode.getSpecialStatus() == 1){
				myMap.put("rssi", -666); // show broken connection
			}else{
				myMap.put("rssi", tmpNode.getRSSI()); // show actual
			}			
			
			boolean p2En = NwkNode_TypeWatermark.isTensionGaugeVisible(tmpNode.mResistance2);
			boolean p3En = NwkNode_TypeWatermark.isTensionGaugeVisible(tmpNode.mResistance3);
			
			// Gauges 2 and 3 send their zero-corrected tension as data3 and data4, and only when
			// the gauge is visible.
			if(p2En) myMap.put("data3", (float) (tmpNode.mTensionZeroCorrected2.toDouble()));
			if(p3En) myMap.put("data4", (float) (tmpNode.mTensionZeroCorrected3.toDouble()));
						
			// The max-threshold and zero-offset editors of a hidden gauge are removed from the
			// layout. The minimum-threshold editor for gauge 1 is always shown.
			mParamSet_pressureThreshold_error2.setVisibility(p2En ? View.VISIBLE : View.GONE);
			mParamSet_pressureZeroOffset2.setVisibility(p2En ? View.VISIBLE : View.GONE);
			
			mParamSet_pressureThreshold_error3.setVisibility(p3En ? View.VISIBLE : View.GONE);
			mParamSet_pressureZeroOffset3.setVisibility(p3En ? View.VISIBLE : View.GONE);
			
			mParamSet_pressureThreshold_error5.setVisibility(p2En ? View.VISIBLE : View.GONE);
			mParamSet_pressureThreshold_error6.setVisibility(p3En ? View.VISIBLE : View.GONE);
			
			// Bit 1 (gauge 1) is always set; 2 and 4 are added for gauges 2 and 3. For example,
			// only gauge 3 visible gives 5, and both visible give 7.
			int enableFlagsCombo = 1;
			if(p2En) enableFlagsCombo |= 2;
			if(p3En) enableFlagsCombo |= 4;
			myMap.put("enableFlags", enableFlagsCombo);
			
			sensorsDisplay.setSensorCfg(myMap);
			// The temperature indicator is shown only when the node reports a valid temperature.
			sensorsDisplay.showTemperatureIndicator(tmpNode.isTemperatureValid());
				
		}		
				
	}	
	
	

}
