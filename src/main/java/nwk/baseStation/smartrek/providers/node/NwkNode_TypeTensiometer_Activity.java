/*
 * Shows one tensiometer node in a Sensors_displayView with up to three pressure gauges and a
 * temperature reading, and lets the user edit three pressure error thresholds, three zero offsets
 * and two temperature thresholds. onCreate builds the display and one parameter view per setting,
 * each wired to a number field of the node held in mNode. An edit from a dialog or a finished
 * wheel turn writes that field and calls transferToDB(2). transferToWidgets, which overrides the
 * parent's hook, copies the cursor row and node values back into the gauges and parameter views.
 * The options menu and the calibration methods change the first channel's zero offset.
 */
package nwk.baseStation.smartrek.providers.node;

import android.os.Bundle;
import android.view.Menu;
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

public class NwkNode_TypeTensiometer_Activity extends NwkNodeActivityLong 
{
	private final static Unit<Temperature> unit_internal_temperature = NwkNode_TypeTensiometer.UNIT_TEMPERATURE;
	private final static Unit<Pressure> unit_internal_pressure = NwkNode_TypeTensiometer.UNIT_PRESSURECBAR;
	
	//Threshold values for the parameter rows
	public final static float PRESSURETHRESHOLD_MAX = 100;
	public final static float PRESSURETHRESHOLD_MIN = -1;
	public final static float TEMPERATURETHRESHOLD_MAX = 100;
	public final static float TEMPERATURETHRESHOLD_MIN = -99;
	/**
	 * Zero offset bounds, in centibar like the pressure thresholds above, since the wheel handlers
	 * convert to CENTI(BAR) before comparing; the temperature bounds are compared in Celsius.
	 */
	public final static float ZEROCALIB_MAX = 3.27f;
	public final static float ZEROCALIB_MIN = -3.27f;
	
	private final static UnitScaleProp p_unitScaleProp_inHG = new UnitScaleProp(-30, 30, -30, 30, 1, 2, 5);
	private final static UnitScaleProp p_unitScaleProp_inHG_pm60 = new UnitScaleProp(-125, 125, -125, 125, 1, 10, 5);
	private final static UnitScaleProp p_unitScaleProp_bar = new UnitScaleProp(-5, 5, -5, 5, 1, 0.5f, 5);
	/**
	 * The sixth argument is the size of one centibar in the internal pressure unit: the converted
	 * value of 1 cbar minus the converted value of 0 cbar, so any offset added by the conversion
	 * cancels out.
	 */
	private final static UnitScaleProp p_unitScaleProp_cbar
		= new UnitScaleProp(0, 100, 0, 100, 2, 
				(float)Measure.valueOf(1.0f, SI.CENTI(NonSI.BAR)).to(unit_internal_pressure).getValue()
				-(float)Measure.valueOf(0.0f, SI.CENTI(NonSI.BAR)).to(unit_internal_pressure).getValue(), 5);
	private final static UnitScaleProp p_unitScaleProp_psi = new UnitScaleProp(0, 60, 0, 60, 1, 2, 5);
	private final static UnitScaleProp t_unitScaleProp_C = new UnitScaleProp(-10, 50, -10, 50, 2, 1, 5);
	private final static UnitScaleProp t_unitScaleProp_F = new UnitScaleProp(15, 120, 15, 120, 2, 2, 5);
	
	static boolean dbgFlag = false;

	/**
	 * retrieve current temperature unit defined in settings.
	 */
	private static UnitScaleProp getTemperatureDisplayUnit()
	{
		UnitScaleProp ret;
		// Any unit other than Fahrenheit in the global unit bundle, Kelvin included, gets the
		// Celsius scale.
		if(NwkGlobals.getUnitBundle().temperature.equals(NonSI.FAHRENHEIT))
		{	ret = t_unitScaleProp_F;
		}
		else
		{	ret = t_unitScaleProp_C;
		}
		return ret;
	}
	
	/**
	 * Returns the same cbar scale whatever gauge number is passed, so all three gauges in
	 * transferToWidgets share one pressure scale.
	 */
	private static UnitScaleProp getPressureDisplayUnit(int gauge)
	{
		UnitScaleProp ret;
		
		ret = p_unitScaleProp_cbar;

		return ret;
	}
	
	/**
	 * calculates current pressure display unit parameters for a non-negative value scale.
	 * @return  the cbar unit parameter set.
	 */
	private static UnitScaleProp getPressurePositiveDisplayUnit(int gauge)
	{
		UnitScaleProp ret;

		ret = p_unitScaleProp_cbar;		
		
		return ret;
	}
	
	//Macro: simple threshold value cap
	public float capThreshold(float val, float min, float max)
	{
		// Clamps val into [min, max], e.g. 105 with (-1, 100) gives 100 and -3 gives -1. If min
		// exceeds max, the second test wins and max is returned. A NaN fails both comparisons and
		// is returned unchanged.
		if(val < min)
		{
			val = min;
		}
		
		if(val > max)
		{
			val = max;
		}		
		
		return val;
	}
	
	//Macro: check for threshold overflow
	public boolean isThresholdOverflow(float val, float min, float max)
	{
		// True only when val lies strictly outside [min, max]; a value equal to a bound is not an
		// overflow, and NaN never is.
		boolean ret = false;
		
		if(val < min)
		{
			ret = true;
		}
		
		if(val > max)
		{
			ret = true;
		}
		
		return ret;
	}
	
	//parameter views
    ParameterSetView_Pressure mParamSet_pressureThreshold_error;
    /**
     * The parameter views are only assigned in onCreate, and transferToWidgets reads them without
     * null checks, so onCreate must run before any refresh.
     */
    ParameterSetView_Pressure mParamSet_pressureThreshold_error2;
    ParameterSetView_Pressure mParamSet_pressureThreshold_error3;
    ParameterSetView_Pressure mParamSet_pressureZeroOffset;
    ParameterSetView_Pressure mParamSet_pressureZeroOffset2;
    ParameterSetView_Pressure mParamSet_pressureZeroOffset3;
    ParameterSetView_Temperature mParamSet_temperatureThreshold_hi;
    ParameterSetView_Temperature mParamSet_temperatureThreshold_lo;
    /**
     * Created in onCreate and released in onDestroy.
     */
    Sensors_displayView sensorsDisplay;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// In read-only mode no menu items are inflated, so calibration and reset cannot be started
		// from the menu; true is still returned.
		if(! isReadOnly())
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.node_typepressuregauge_menu, menu);
		}
		
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
        {
        // Zero calibration goes through prepareConfigCalibZero, which belongs to the parent, and
        // not straight to setConfigCalibZero.
        case R.id.node_typepressuregauge_menu_setZero:
        {	prepareConfigCalibZero();
			return true;
        }
       
        case R.id.node_typepressuregauge_menu_factoryReset:
        {
        	setConfigCalibResetFactory();
        	return true;
        }
        
        case R.id.node_typepressuregauge_menu_more:
        {	
        	genericMaintenanceMenuDialog();
        	return true;
        }
                    
        default: return super.onOptionsItemSelected(item);
        }
	}
	
	
	@Override
	void setConfigCalibZero(boolean ask, double defaultPressureRaw)
	{
		// With no node loaded the method does nothing: no dialog, no toast.
		if(mNode != null)
		{
			NwkNode_TypeTensiometer tmpNode = (NwkNode_TypeTensiometer)mNode;
			
			//when asking, use the node's current raw pressure
			double tmpPressureRaw = defaultPressureRaw;
			// With ask false the caller's value is used; the confirmation dialog below calls back
			// this way so the stored reading is reused.
			if(ask) tmpPressureRaw = tmpNode.mPressureRaw.toDouble();		
			// Copied into a final local so the dialog's Runnable can capture it.
			final double pressureRaw = tmpPressureRaw;
			
			boolean proceed = true;

			// A reading of 5 or more in magnitude needs confirmation. The method then returns
			// without writing: "yes" calls back with ask false, which skips this test and stores
			// the value, "no" only shows a toast. E.g. raw -6 with ask true opens the dialog, and
			// "yes" later stores an offset of 6.
			if(Math.abs(pressureRaw) >= 5.0 && ask)
			{
					proceed = false;
					NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib, getResources().getString(R.string.dlg_pressurezerocalib_toohigh), 
						new Runnable()
						{
							@Override
							public void run() 
							{
								setConfigCalibZero(false, pressureRaw);
							}
						}, 
						new Runnable()
						{

							@Override
							public void run() 
							{
								String msg = getResources().getString(R.string.dlg_calib_canceled);
								Toast.makeText(NwkNode_TypeTensiometer_Activity.this, msg, Toast.LENGTH_LONG).show();		
							}
						}
					);
			}	

			if(proceed)
			{
				// The offset is the negated reading so that the current reading becomes zero, e.g.
				// a raw 2.3 gives an offset of -2.3. Only mCalibZero changes; the second and third
				// channel offsets are left as they are.
				double zeroOffset = - pressureRaw;
				tmpNode.mCalibZero.fromDouble(zeroOffset);
					
				// Persists the node after the change; every write in this class uses argument 2.
				this.transferToDB(2);
				
				// The toast prints the double offset followed by the cbar label string.
				String msg = new StringBuffer().append(getResources().getString(R.string.dlg_pressurezerocalib_newzero))
										   .append(zeroOffset)
										   .append(" ").append(getResources().getString(R.string.dlg_pressurecalib_cbar)).toString();
				
				Toast.makeText(NwkNode_TypeTensiometer_Activity.this, msg, Toast.LENGTH_LONG).show();							
			}
			
		}

	}
	
	/**
	 * asks the user and resets the zero calibration to the factory default value
	 */
	void setConfigCalibResetFactory()
	{
		// With no node loaded nothing is asked or changed.
		if(mNode != null)
		{
			final NwkNode_TypeTensiometer tmpNode = (NwkNode_TypeTensiometer)mNode;
			
			String msg = getResources().getString(R.string.dlg_pressureresetfactory_question);

			NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib, msg, 
					new Runnable()
					{
						@Override
						public void run() 
						{
							//yes pressed
							
							//reset only calibration values, not the current pressure etc.
							NwkNode_TypeTensiometer defaultNode = new NwkNode_TypeTensiometer();
							// A freshly built node supplies the default zero offset, which is
							// copied into the first channel only; thresholds, readings and the
							// other channel offsets keep their current values.
							tmpNode.mCalibZero.fromDouble(defaultNode.mCalibZero.toDouble());
								
							NwkNode_TypeTensiometer_Activity.this.transferToDB(2);
							
							Toast.makeText(NwkNode_TypeTensiometer_Activity.this, NwkNode_TypeTensiometer_Activity.this.getResources().getString(R.string.dlg_pressureresetfactory_ok), Toast.LENGTH_SHORT).show();							
							
						}
					}, 
					new Runnable()
					{
						@Override
						public void run() 
						{
							//no pressed
							
							String msg = getResources().getString(R.string.dlg_calib_canceled);
							Toast.makeText(NwkNode_TypeTensiometer_Activity.this, msg, Toast.LENGTH_LONG).show();		
						}
					}
				);
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		// mNode is read further down when the parameter rows are bound, after this call; if it is
		// still null there, every row gets a null number and edits only change the view.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sensors_display);
		//register the view for Debugging
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));
		
		final LinearLayout main = (LinearLayout)findViewById(R.id.sensors_display_main_view);
		
		//build sensor display
		sensorsDisplay = new Sensors_displayView(getApplicationContext(), 10);
		
		LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);

		((GaugeView)sensorsDisplay.pressureWidget).setInverseFlag(true);
		((GaugeView)sensorsDisplay.pressureWidget2).setInverseFlag(true);
		((GaugeView)sensorsDisplay.pressureWidget3).setInverseFlag(true);
		
		sensorsDisplay.showThresholdIndicator(false);
		sensorsDisplay.showThreshold2Indicator(false);
		
		((GaugeView)sensorsDisplay.pressureWidget).setEnabled(!isReadOnly());
		((GaugeView)sensorsDisplay.pressureWidget2).setEnabled(!isReadOnly());
		((GaugeView)sensorsDisplay.pressureWidget3).setEnabled(!isReadOnly());
	
		((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(false);
		((GaugeView)sensorsDisplay.pressureWidget2).enableExternalLighting(false);
		((GaugeView)sensorsDisplay.pressureWidget3).enableExternalLighting(false);
		
		//set button callbacks
		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//open log activity
				startNodeLogActivity();
			}
		});

		// The script button's active state follows the listener's scriptExists flag.
		setOnScriptChangedListener(new NwkNodeActivity.OnScriptChangedListener()
		{
			@Override
			public void onScriptChanged(boolean scriptExists, String scriptStr) 
			{
				sensorsDisplay.setScriptButtonActive(scriptExists);
			}
		});
		
		sensorsDisplay.setScriptButtonCallback(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//open script editor activity
				startScriptEditorActivity();
			}
		});
		
		sensorsDisplay.setMenuButtonCallback(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				openOptionsMenu();
			}
		});
		
    	mParamSet_pressureThreshold_error = new ParameterSetView_Pressure(this);
    	mParamSet_pressureThreshold_error2 = new ParameterSetView_Pressure(this);
    	mParamSet_pressureThreshold_error3 = new ParameterSetView_Pressure(this);
    	mParamSet_pressureZeroOffset = new ParameterSetView_Pressure(this);
    	mParamSet_pressureZeroOffset2 = new ParameterSetView_Pressure(this);
    	mParamSet_pressureZeroOffset3 = new ParameterSetView_Pressure(this);
    	mParamSet_temperatureThreshold_hi = new ParameterSetView_Temperature(this);
    	mParamSet_temperatureThreshold_lo = new ParameterSetView_Temperature(this);
		
    	// Pairs a pressure parameter view with its title string and the node field it edits; the
    	// temperature rows use the twin class below because their view type differs.
    	class ParamSetVars
    	{
    		ParameterSetView_Pressure param;
    		int titleID;
    		NwkNodeDat_Number number;
    		
    		ParamSetVars(ParameterSetView_Pressure param, int titleID, NwkNodeDat_Number number)
    		{
    			this.param = param;
    			this.titleID = titleID;
    			this.number = number;
    		}
    	}
    	
    	ParamSetVars[] paramErrorArray = new ParamSetVars[3];
    	// Each ternary guards the cast, so a null mNode leaves number null and every listener
    	// below skips its write and database transfer.
    	paramErrorArray[0] = new ParamSetVars(mParamSet_pressureThreshold_error, R.string.paramview_pressure_threshold_error, mNode != null ? ((NwkNode_TypeTensiometer)mNode).mMinPressure : null);
    	paramErrorArray[1] = new ParamSetVars(mParamSet_pressureThreshold_error2, R.string.paramview_pressure_threshold_error_2, mNode != null ? ((NwkNode_TypeTensiometer)mNode).mMinPressure2 : null);
    	paramErrorArray[2] = new ParamSetVars(mParamSet_pressureThreshold_error3, R.string.paramview_pressure_threshold_error_3, mNode != null ? ((NwkNode_TypeTensiometer)mNode).mMinPressure3 : null);
    	
    	ParamSetVars[] paramZeroArray = new ParamSetVars[3];
    	paramZeroArray[0] = new ParamSetVars(mParamSet_pressureZeroOffset, R.string.paramview_pressure_zero_offset, mNode != null ? ((NwkNode_TypeTensiometer)mNode).mCalibZero : null);
    	paramZeroArray[1] = new ParamSetVars(mParamSet_pressureZeroOffset2, R.string.paramview_pressure_zero_offset_2, mNode != null ? ((NwkNode_TypeTensiometer)mNode).mCalibZero2 : null);
    	paramZeroArray[2] = new ParamSetVars(mParamSet_pressureZeroOffset3, R.string.paramview_pressure_zero_offset_3, mNode != null ? ((NwkNode_TypeTensiometer)mNode).mCalibZero3 : null);
    	
    	class ParamSetVarsTemp
    	{
    		ParameterSetView_Temperature param;
    		int titleID;
    		NwkNodeDat_Number number;
    		
    		ParamSetVarsTemp(ParameterSetView_Temperature param, int titleID, NwkNodeDat_Number number)
    		{
    			this.param = param;
    			this.titleID = titleID;
    			this.number = number;
    		}
    	}
    	
    	ParamSetVarsTemp[] paramTemp = new ParamSetVarsTemp[2];
    	paramTemp[0] = new ParamSetVarsTemp(mParamSet_temperatureThreshold_hi, R.string.paramview_temperature_threshold_hi,  mNode != null ? ((NwkNode_TypeTensiometer)mNode).mTempThresholdHi : null);
    	paramTemp[1] = new ParamSetVarsTemp(mParamSet_temperatureThreshold_lo, R.string.paramview_temperature_threshold_lo,  mNode != null ? ((NwkNode_TypeTensiometer)mNode).mTempThresholdLo : null);

    	// Error threshold rows: dialog input is limited to [-1, 100] and the wheel clamps to the
    	// same range.
    	for(final ParamSetVars paramSet: paramErrorArray)
    	{
	        paramSet.param.set7SegDefaultOnClickListener
	        (
	        		paramSet.titleID, 
	        		PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener()
	        		{
	        			@Override
	        			public void onNewDoubleInput(double val) 
	        			{
	        				if(paramSet.number != null)
		        			{
	        					// The stored value is read back from the view and converted to
	        					// centibar, so the node holds centibar whatever display unit is
	        					// shown.
	        					float tmpVal = (float)paramSet.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();    	        				
	        					paramSet.number.fromDouble(tmpVal);
		        				NwkNode_TypeTensiometer_Activity.this.transferToDB(2);
		        			}
						}
	        		}
	        );
	        paramSet.param.set7SegProperties(5, 1);

	        paramSet.param.setEnabled(!isReadOnly());
	        
	        // Shown in the global tensiometer pressure unit while values are held in centibar, the
	        // unit used for every read and write of these rows.
	        paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressureTensio);
			paramSet.param.setInternalUnit(SI.CENTI(NonSI.BAR));
			paramSet.param.setTitle(paramSet.titleID);
	
			sensorsDisplay.addParameterSetView(paramSet.param);
			
			// Wheel sensitivity: the change is wheelFloat times diffAngle10000 divided by 10000,
			// so a diff of 5000 adds 10 cbar.
			final float wheelFloat = 20.0f;
			
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener()
			{
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) 
				{
					float currentErrorThreshold = (float)paramSet.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
	
					// E.g. 95 cbar plus a diff of 5000 gives 105, which overflows, so the wheel is
					// stopped and the value is capped at 100.
					currentErrorThreshold += wheelFloat * (float)diffAngle10000 / 10000.0f;
						
					if(isThresholdOverflow(currentErrorThreshold, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX))
					{	//force the wheel to stop
						paramSet.param.stopWheel();
					}
						
					currentErrorThreshold = capThreshold(currentErrorThreshold, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX);
					// During the turn only the view changes; the node and database are updated
					// once, in onStop.
					paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, SI.CENTI(NonSI.BAR)));
					
					
				}

				@Override
				public void onStop(int angle10000) 
				{
					// Commits the wheel's final value. transferToWidgets skips rows whose wheel is
					// moving, so a refresh cannot overwrite a value being dialled in.
					if(paramSet.number != null)
        			{
    					float tmpVal = (float)paramSet.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();    	        				
    					paramSet.number.fromDouble(tmpVal);
        				NwkNode_TypeTensiometer_Activity.this.transferToDB(2);
        			}						
				}
			}
			);
    	}
		
    	// Zero offset rows use the narrower [-3.27, 3.27] range and a finer wheel.
    	for(final ParamSetVars paramSet: paramZeroArray)
    	{
	        paramSet.param.set7SegDefaultOnClickListener
	        (
	        		paramSet.titleID, 
	        		ZEROCALIB_MIN, ZEROCALIB_MAX, new NwkDialog.OnNewDoubleInputListener()
	        		{
	        			@Override
	        			public void onNewDoubleInput(double val) 
	        			{
	        				if(paramSet.number != null)
		        			{
	        					// Unlike the threshold rows, the dialog's val is stored directly
	        					// and is not read back from the view.
	        					paramSet.number.fromDouble(val);
		        				NwkNode_TypeTensiometer_Activity.this.transferToDB(2);
		        			}
						}
	        		}
	        );
	        paramSet.param.set7SegProperties(5, 3);

	        paramSet.param.setEnabled(!isReadOnly());
	        
	        paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressureTensio);
			paramSet.param.setInternalUnit(SI.CENTI(NonSI.BAR));
			paramSet.param.setTitle(paramSet.titleID);
	
			sensorsDisplay.addParameterSetView(paramSet.param);
			
			// A diff of 5000 changes the offset by 0.2 * 5000 / 10000 = 0.1 cbar.
			final float wheelFloat = 0.2f;
			
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener()
			{
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) 
				{
					float currentZeroCalib = (float)paramSet.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
	
					currentZeroCalib += wheelFloat * (float)diffAngle10000 / 10000.0f;
						
					if(isThresholdOverflow(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX))
					{	//force the wheel to stop
						paramSet.param.stopWheel();
					}
						
					currentZeroCalib = capThreshold(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX);
					paramSet.param.setValue(Measure.valueOf(currentZeroCalib, SI.CENTI(NonSI.BAR)));
					
					
				}

				@Override
				public void onStop(int angle10000) 
				{
					if(paramSet.number != null)
        			{
    					float tmpVal = (float)paramSet.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();    	        				
    					paramSet.number.fromDouble(tmpVal);
        				NwkNode_TypeTensiometer_Activity.this.transferToDB(2);
        			}						
				}
			}
			);
    	}

    	
    	// Temperature threshold rows work like the pressure rows, but in Celsius, with range [-99,
    	// 100]; no internal unit is set, so every read converts explicitly to Celsius.
    	for(final ParamSetVarsTemp paramSet: paramTemp)
    	{
	        paramSet.param.set7SegDefaultOnClickListener
	        (
	        		paramSet.titleID, 
	        		TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener()
	        		{
	        			@Override
	        			public void onNewDoubleInput(double val) 
	        			{
	        				if(paramSet.number != null)
		        			{
	        					// The dialog value is stored as given, without conversion to
	        					// Celsius.
	        					paramSet.number.fromDouble(val);
		        				NwkNode_TypeTensiometer_Activity.this.transferToDB(2);
		        			}
						}
	        		}
	        );
	        paramSet.param.set7SegProperties(5, 1);

	        paramSet.param.setEnabled(!isReadOnly());
	        
	        paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);
	        paramSet.param.setTitle(paramSet.titleID);
	
			sensorsDisplay.addParameterSetView(paramSet.param);
			
			final float wheelFloat = 20.0f;
			
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener()
			{
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) 
				{
					float currentErrorThreshold = (float)paramSet.param.getValue().to(SI.CELSIUS).getValue();
	
					// Same sensitivity as the pressure thresholds: a diff of 5000 moves the
					// threshold by 10 degrees Celsius.
					currentErrorThreshold += wheelFloat * (float)diffAngle10000 / 10000.0f;
						
					if(isThresholdOverflow(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX))
					{	//force the wheel to stop
						paramSet.param.stopWheel();
					}
						
					currentErrorThreshold = capThreshold(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX);
					paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, SI.CELSIUS));
					
				}

				@Override
				public void onStop(int angle10000) 
				{
					if(paramSet.number != null)
        			{
    					float tmpVal = (float)paramSet.param.getValue().to(SI.CELSIUS).getValue();    	        				
    					paramSet.number.fromDouble(tmpVal);
        				NwkNode_TypeTensiometer_Activity.this.transferToDB(2);
        			}					
				}
			}
			);
    	}
		
		//add the sensor display to the parent layout
		main.addView(sensorsDisplay);
		// Called after the display has been added to the layout.
		sensorsDisplay.SetSensorsDisplayParams();
		
		sensorsDisplay.showRSSIIndicator(true);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		//unregister the view for Debugging
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));
		sensorsDisplay.onDestroy();
		
	}
	
	@Override
	public void onPause() 
	{
		// Only forwards to the parent; this class adds no pause handling.
		super.onPause();

	}

	@Override
	public void onResume() 
	{
		// Only forwards to the parent; values reach the widgets through transferToWidgets.
		super.onResume();
	}
	
	@Override
	protected void transferToWidgets()
	{
		// The parent runs first; nothing is pushed unless the cursor has a first row.
		super.transferToWidgets();
		
		if(mCursor != null && mCursor.moveToFirst())
		{
			NwkNode_TypeTensiometer tmpNode = (NwkNode_TypeTensiometer)mNode;
			
			// Collects every display setting under string keys and hands the map to the display in
			// one setSensorCfg call at the end.
			HashMap<String, Object> myMap = new HashMap<String, Object>();
			
			String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
			if(name != null) myMap.put("nameGauge", name);
			
			// Any nonzero special status turns on external lighting for all three gauges; the
			// status value 1 also replaces the RSSI below.
			boolean useExternalLight = tmpNode.getSpecialStatus() != 0;
			((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(useExternalLight);
			((GaugeView)sensorsDisplay.pressureWidget2).enableExternalLighting(useExternalLight);
			((GaugeView)sensorsDisplay.pressureWidget3).enableExternalLighting(useExternalLight);
			
			String rawStatus = tmpNode.createStatusString();
			if(rawStatus != null)
			{
				int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
				int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);

				myMap.put("msg", getResources().getString(statusMsgID));
				
				// Only status codes 0 to 3 are copied as statusFlag; any other code leaves the key
				// out of the map.
				switch(statusID)
				{
				case 0:
				{	myMap.put("statusFlag", 0);
					break;
				}
				case 1:
				{	myMap.put("statusFlag", 1);
					break;
				}
				case 2:
				{	myMap.put("statusFlag", 2);
					break;
				}
				case 3:
				{	myMap.put("statusFlag", 3);
					break;
				}
				}

			}
			
			((GaugeView)sensorsDisplay.pressureWidget).setDisplayUnits(NwkGlobals.getUnitBundle().pressureTensio, NwkGlobals.getUnitBundle().temperature, getPressureDisplayUnit(1), getTemperatureDisplayUnit());
			((GaugeView)sensorsDisplay.pressureWidget2).setDisplayUnits(NwkGlobals.getUnitBundle().pressureTensio, NwkGlobals.getUnitBundle().temperature, getPressureDisplayUnit(2), getTemperatureDisplayUnit());
			((GaugeView)sensorsDisplay.pressureWidget3).setDisplayUnits(NwkGlobals.getUnitBundle().pressureTensio, NwkGlobals.getUnitBundle().temperature, getPressureDisplayUnit(3), getTemperatureDisplayUnit());
		
			
			// The two shortcut values are added only when present, so a missing one leaves data1
			// or data2 out of the map.
			if(tmpNode.getData1Shortcut() != null) myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());
			if(tmpNode.getData2Shortcut() != null) myMap.put("data2", (float)tmpNode.getData2Shortcut().toDouble());
			
			// Rows whose wheel is turning are skipped, so neither the view nor the map's threshold
			// key overwrites the value being dialled; the map then has no threshold for that
			// channel.
			if(!mParamSet_pressureThreshold_error.isWheelMoving()) 
			{
				mParamSet_pressureThreshold_error.setValue(Measure.valueOf((float)tmpNode.mMinPressure.toDouble(), SI.CENTI(NonSI.BAR)));
				myMap.put("threshold", (float)tmpNode.mMinPressure.toDouble());
			}
			
			if(!mParamSet_pressureThreshold_error2.isWheelMoving()) 
			{
				mParamSet_pressureThreshold_error2.setValue(Measure.valueOf((float)tmpNode.mMinPressure2.toDouble(), SI.CENTI(NonSI.BAR)));
				myMap.put("threshold2", (float)tmpNode.mMinPressure2.toDouble());
			}

			if(!mParamSet_pressureThreshold_error3.isWheelMoving()) 
			{
				mParamSet_pressureThreshold_error3.setValue(Measure.valueOf((float)tmpNode.mMinPressure3.toDouble(), SI.CENTI(NonSI.BAR)));
				myMap.put("threshold3", (float)tmpNode.mMinPressure3.toDouble());
			}
			
			if(!mParamSet_pressureZeroOffset.isWheelMoving()) 
			{	mParamSet_pressureZeroOffset.setValue(Measure.valueOf((float)tmpNode.mCalibZero.toDouble(), SI.CENTI(NonSI.BAR)));
			}
			
			if(!mParamSet_pressureZeroOffset2.isWheelMoving()) 
			{	mParamSet_pressureZeroOffset2.setValue(Measure.valueOf((float)tmpNode.mCalibZero2.toDouble(), SI.CENTI(NonSI.BAR)));
			}

			if(!mParamSet_pressureZeroOffset3.isWheelMoving()) 
			{	mParamSet_pressureZeroOffset3.setValue(Measure.valueOf((float)tmpNode.mCalibZero3.toDouble(), SI.CENTI(NonSI.BAR)));
			}
			
			if(!mParamSet_temperatureThreshold_hi.isWheelMoving()) 
			{	mParamSet_temperatureThreshold_hi.setValue(Measure.valueOf((float)tmpNode.mTempThresholdHi.toDouble(), SI.CELSIUS));
			}

			if(!mParamSet_temperatureThreshold_lo.isWheelMoving()) 
			{	mParamSet_temperatureThreshold_lo.setValue(Measure.valueOf((float)tmpNode.mTempThresholdLo.toDouble(), SI.CELSIUS));
			}
			
			// A constant 0.2 is always sent for the threshold derivative.
			myMap.put("thresholdDerivative", 0.2f);

		    String mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
		    if(mac != null) myMap.put("MACaddress", mac);
		    
		    String serial = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
		    if(serial != null) myMap.put("serialNo", serial);
		    
	        myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
	        
	        myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
	        
	        myMap.put("batteryLevelPercent", (float)tmpNode.mPower.toDouble());
		    myMap.put("batteryLevelVolt", (float)tmpNode.mVoltage.toDouble());
		    
			// A special status of exactly 1 sends a fixed -666 instead of the node's RSSI.
			if(tmpNode.getSpecialStatus() == 1)
			{	myMap.put("rssi", -666);
			}
			else 
			{	myMap.put("rssi", tmpNode.getRSSI());
			}
	        
	        // Channels 2 and 3 count as present unless their raw pressure marks the sensor as
	        // nonexistent; their corrected readings and parameter rows appear only when present.
	        boolean p2En = ! NwkNode_TypeTensiometer.isPressureSensorNonexistent(tmpNode.mPressureRaw2);
			boolean p3En = ! NwkNode_TypeTensiometer.isPressureSensorNonexistent(tmpNode.mPressureRaw3);
			
			if(p2En) myMap.put("data3", (float)tmpNode.mPressureZeroCorrected2.toDouble());
	        if(p3En) myMap.put("data4", (float)tmpNode.mPressureZeroCorrected3.toDouble());
	        
			mParamSet_pressureThreshold_error2.setVisibility(p2En ? LinearLayout.VISIBLE: LinearLayout.GONE);
			mParamSet_pressureZeroOffset2.setVisibility(p2En ? LinearLayout.VISIBLE : LinearLayout.GONE);
			mParamSet_pressureThreshold_error3.setVisibility(p3En ? LinearLayout.VISIBLE : LinearLayout.GONE);
			mParamSet_pressureZeroOffset3.setVisibility(p3En ? LinearLayout.VISIBLE : LinearLayout.GONE);
			
			// Bit 1 is always set, bit 2 for channel 2 and bit 4 for channel 3, e.g. channel 3
			// alone gives 5 and both give 7.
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
