/*
 * Shows and edits the settings of one pressure node that can have a second pressure channel and a
 * temperature reading. onCreate builds the display once: it creates parameter views for the low
 * and high pressure thresholds of each channel, two zero offsets and two temperature thresholds.
 * Each view can be set through a dialog or a side wheel, writes into a field of the node and then
 * persists with transferToDB(2). transferToWidgets refreshes everything from the cursor and node:
 * it derives the gauge scale from the sensor's range into the shared static p_unitScaleProp_psi,
 * pushes node values into any view whose wheel is idle, and sends a key/value map to
 * sensorsDisplay.setSensorCfg. The menu offers zero calibration and a factory reset of the first
 * zero offset; read-only mode hides the menu and disables every view.
 */
package nwk.baseStation.smartrek.providers.node;

import android.os.Bundle;
import android.util.Log;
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
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_PressurePositive;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Temperature;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;
import nwk.baseStation.smartrek.sensors.displayV2.UnitScaleProp;
import nwk.baseStation.smartrek.units.NonSICustom;

public class NwkNode_TypePressureAnfield_Activity extends NwkNodeActivityLong{
	
	private static final Unit<Temperature> unit_internal_temperature = NwkNode_TypePressureAnfield.UNIT_TEMPERATURE;
	private static final Unit<Pressure> unit_internal_pressure = NwkNode_TypePressureAnfield.UNIT_PRESSURE;
	
	/**
	 * Static and shared by every instance of this activity; it stays null until transferToWidgets
	 * first builds it from the sensor's scale, so the pressure display-unit getters return null
	 * before that.
	 */
	private static UnitScaleProp p_unitScaleProp_psi = null;
	
	/**
	 * Temperature gauge scales: the same layout arguments, but a Celsius range of -40 to 125 or a
	 * Fahrenheit range of -40 to 260, chosen by getTemperatureDisplayUnit.
	 */
	private static final UnitScaleProp t_unitScaleProp_C = new UnitScaleProp(-40f, 125f, -40f, 125f, 2, 5f, 5);
	private static final UnitScaleProp t_unitScaleProp_F = new UnitScaleProp(-40f, 260f, -40f, 260f, 2, 5f, 5);
	static boolean dbgFlag = false;
	
	/**
	 * Bounds for the zero-offset wheel, in psi; the zero-offset dialog in onCreate is given the
	 * same -2 and 2 as literals.
	 */
	public static final float ZEROCALIB_MIN = -2f;
	public static final float ZEROCALIB_MAX =  2f;
	/**
	 * Instance fields, not constants: transferToWidgets overwrites the pressure pair with the
	 * current sensor's scale, so wheel and cap checks use the latest range.
	 */
	public float PRESSURETHRESHOLD_MIN = -100f;
	public float PRESSURETHRESHOLD_MAX = 1000f;
	public float TEMPERATURETHRESHOLD_MIN = -99f;
	public float TEMPERATURETHRESHOLD_MAX =  100f;
	
	ParameterSetView_Temperature mParamSet_temperatureThreshold_hi;
	ParameterSetView_Temperature mParamSet_temperatureThreshold_lo;
    ParameterSetView_PressurePositive mParamSet_pressureThreshold_error_low;
    ParameterSetView_PressurePositive mParamSet_pressureThreshold_error_low2;
    ParameterSetView_PressurePositive mParamSet_pressureThreshold_error_high;
    ParameterSetView_PressurePositive mParamSet_pressureThreshold_error_high2;
    ParameterSetView_PressurePositive mParamSet_pressureZeroOffset;
    ParameterSetView_PressurePositive mParamSet_pressureZeroOffset2;

    
	Sensors_displayView sensorsDisplay;
	
	/**
	 * Picks the Fahrenheit scale only when the global unit bundle's temperature unit equals
	 * NonSI.FAHRENHEIT; any other unit gets the Celsius scale.
	 */
	private static UnitScaleProp getTemperatureDisplayUnit() {
		UnitScaleProp ret;
		if(NwkGlobals.getUnitBundle().temperature.equals(NonSI.FAHRENHEIT))
			ret = t_unitScaleProp_F;
		else
			ret = t_unitScaleProp_C;
		
		return ret;
	}
	
	/**
	 * The gauge argument does not affect the result; both gauges get the same shared scale.
	 */
	private static UnitScaleProp getPressureDisplayUnit(int gauge) {
		UnitScaleProp ret = p_unitScaleProp_psi;
		return ret;

	}
	
	private static UnitScaleProp getPressurePositiveDisplayUnit(int gauge) {
		UnitScaleProp ret = p_unitScaleProp_psi;
		return ret;

	}
	
	NwkNode_TypePressureAnfield.Anfield mSensor;
		
	/**
	 * Clamps val into [min, max]; for example, 1200 with -100 and 1000 gives 1000, and -150 gives
	 * -100.
	 */
	public float capThreshold(float val, float min, float max) {
		if(val < min) val = min;
		if(val > max) val = max;
		
		return val;
	}
	
	/**
	 * True only when val lies strictly outside [min, max]; a value equal to a bound is not an
	 * overflow.
	 */
	public boolean isThresholdOverflow(float val, float min, float max) {
		boolean ret = false;
		if(val < min) ret = true;
		if(val > max) ret = true;
		return ret;
	}
	
	// rounding to the next lowest multiple of 'mod'
	public float roundMin(int min, int mod) {
		// Java's % keeps the sign of the dividend, so a negative min yields a negative modulo: min
		// -7, mod 5 gives modulo -2 and -7 - (5 - 2) = -10, while min 12 gives 12 - 2 = 10.
		float ret;
		
		int modulo = min % mod;
		
		if(min > 0) ret = min - modulo;
		else if(min < 0) ret = min - (mod + modulo);
		else ret = 0;
		
		return ret;
	}
	
	
	// rounding to the next highest multiple of 'mod'
	public float roundMax(int max, int mod) {
		float ret;
		
		// For max 12 and mod 5, modulo is 2 and the result is 5 - 2 + 12 = 15; with mod 1, modulo
		// is always 0, so max comes back unchanged.
		int modulo = max % mod;
		Log.d("anfield", "max = " + max + " mod = " + mod + " module = " + modulo);
		if(modulo == 0) ret = max;
		else ret = (mod - modulo + max);
			
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In read-only mode no items are inflated, but returning true still lets the menu be
		// shown, empty.
		if(!isReadOnly())
			getMenuInflater().inflate(R.menu.node_typepressuregauge_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the three calibration items here; any other id falls through to the superclass.
		switch (item.getItemId()) {
		case R.id.node_typepressuregauge_menu_factoryReset:
			setConfigCalibResetFactory();
   			return true;
		case R.id.node_typepressuregauge_menu_more:
			genericMaintenanceMenuDialog();
    		return true;
		case R.id.node_typepressuregauge_menu_setZero:
			prepareConfigCalibZero();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	void setConfigCalibZero(boolean ask, final double defaultPressureRaw) {
		if(mNode != null) {
			final NwkNode_TypePressureAnfield tmpNode = (NwkNode_TypePressureAnfield)mNode;
			
			double tmpPressureRaw = defaultPressureRaw;
			if(ask) {
				tmpPressureRaw = tmpNode.mProcessedPressure.toDouble();
			}
				
			final double pressureRaw = tmpPressureRaw;
			
			boolean proceed = true;
			// The dialog is asynchronous, so proceed stays false and this call ends; the yes
			// branch calls back with ask false and the same captured pressure, which then skips
			// this check.
			if(Math.abs(pressureRaw) >= 1f && ask) {
				proceed = false;
				
				NwkDialog.Dlg_StdYesNo(NwkNode_TypePressureAnfield_Activity.this,
						R.drawable.null_drawable, R.string.dlg_calib,
						getResources().getString(R.string.dlg_pressurezerocalib_toohigh),
						new Runnable() {
							@Override
							public void run() {
								setConfigCalibZero(false, pressureRaw);
							}
						}, new Runnable() {
							@Override
							public void run() {
								String msg = getResources().getString(R.string.dlg_calib_canceled);
								Toast.makeText(NwkNode_TypePressureAnfield_Activity.this, msg, Toast.LENGTH_LONG).show();
							}
						});
			}
			if(proceed) {
				// The offset is the negated reading, so that reading becomes zero: a reading of
				// 0.4 stores -0.4, and a confirmed reading of 1.5 stores -1.5.
				double zeroOffset = -pressureRaw;
				
				tmpNode.mCalibZero.fromDouble(zeroOffset);
				transferToDB(2);
				String msg = new StringBuffer()
						.append(getResources().getString(R.string.dlg_pressurezerocalib_newzero))
	        			.append(zeroOffset).append(" ")
	        			.append(getResources().getString(R.string.dlg_pressurecalib_psi)).toString();
				Toast.makeText(NwkNode_TypePressureAnfield_Activity.this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Asks for confirmation first; only the yes branch changes the node.
	 */
	void setConfigCalibResetFactory() {
		if(mNode != null) {
			final NwkNode_TypePressureAnfield tmpNode = (NwkNode_TypePressureAnfield)mNode;
			
			String msg = getResources().getString(R.string.dlg_pressureresetfactory_question);
			
			NwkDialog.Dlg_StdYesNo(NwkNode_TypePressureAnfield_Activity.this,
					R.drawable.null_drawable, R.string.dlg_calib, msg,
					new Runnable() {
						@Override
						public void run() {
    						// A freshly constructed node supplies the default value of the first
    						// zero offset; only mCalibZero is restored, while mCalibZero2 and the
    						// thresholds are left as they are.
    						NwkNode_TypePressureAnfield defaultNode = new NwkNode_TypePressureAnfield();
    						
    						tmpNode.mCalibZero.fromDouble(defaultNode.mCalibZero.toDouble());
    						
    						transferToDB(2);
    						Toast.makeText(NwkNode_TypePressureAnfield_Activity.this,
    								getResources().getString(R.string.dlg_pressureresetfactory_ok),
    								Toast.LENGTH_SHORT).show();
						}
					}, new Runnable() {
						@Override
						public void run() {
							String msg = getResources().getString(R.string.dlg_calib_canceled);
							Toast.makeText(NwkNode_TypePressureAnfield_Activity.this, msg, Toast.LENGTH_LONG).show();
						}
					});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The debug view mapper gets the root view under the class's simple name; onDestroy
		// unregisters a container built the same way.
		setContentView(R.layout.sensors_display);
		NwkDebugClient.ViewMapper.registerView(
				new ViewContainer(findViewById(android.R.id.content).getRootView(), 
						getClass().getSimpleName()));
		
		LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_main_view);		
		
		sensorsDisplay = new Sensors_displayView(getApplicationContext(),
				12);
		LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.MATCH_PARENT,
	            LinearLayout.LayoutParams.MATCH_PARENT
	        );
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);		
		// Threshold indicators start hidden, and external gauge lighting starts off;
		// transferToWidgets turns the lighting on when the node reports a nonzero special status.
		sensorsDisplay.showThresholdIndicator(false);
		sensorsDisplay.showThreshold2Indicator(false);
		
		((GaugeView)sensorsDisplay.pressureWidget).setEnabled(!isReadOnly());
		((GaugeView)sensorsDisplay.pressureWidget2).setEnabled(!isReadOnly());
		
		((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(false);
		((GaugeView)sensorsDisplay.pressureWidget2).enableExternalLighting(false);

		
        sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		startNodeLogActivity();
        	}
        });

        // Keeps the script button's active state in step with whether the node has a script.
        this.setOnScriptChangedListener(new OnScriptChangedListener() {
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

        sensorsDisplay.setMenuButtonCallback(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	openOptionsMenu();
            }
        });
		
        
        
        // Both channels' views are always created and added; transferToWidgets hides the second
        // channel's views when that channel is absent.
        mParamSet_pressureThreshold_error_low = new ParameterSetView_PressurePositive(NwkNode_TypePressureAnfield_Activity.this);
        mParamSet_pressureThreshold_error_low2 = new ParameterSetView_PressurePositive(NwkNode_TypePressureAnfield_Activity.this);
        mParamSet_pressureThreshold_error_high = new ParameterSetView_PressurePositive(NwkNode_TypePressureAnfield_Activity.this);
        mParamSet_pressureThreshold_error_high2 = new ParameterSetView_PressurePositive(NwkNode_TypePressureAnfield_Activity.this);
        mParamSet_pressureZeroOffset = new ParameterSetView_PressurePositive(NwkNode_TypePressureAnfield_Activity.this);
        mParamSet_pressureZeroOffset2 = new ParameterSetView_PressurePositive(NwkNode_TypePressureAnfield_Activity.this);
        mParamSet_temperatureThreshold_hi = new ParameterSetView_Temperature(NwkNode_TypePressureAnfield_Activity.this);
        mParamSet_temperatureThreshold_lo = new ParameterSetView_Temperature(NwkNode_TypePressureAnfield_Activity.this);

        // Pairs a parameter view with its title resource and the node field it edits, so one loop
        // can wire each group; number is null when mNode was not loaded at onCreate, and the
        // callbacks then skip their writes.
        class ParamSetVars {
        	ParameterSetView_PressurePositive param;
        	int titleID;
        	NwkNodeDat_Number number;
        	
        	ParamSetVars(ParameterSetView_PressurePositive param, int titleID, NwkNodeDat_Number number) {
        		this.param = param;
        		this.titleID = titleID;
        		this.number = number;
        	}
        }
        
        
        // Pressure threshold views for both channels, each bound to its node field once here; the
        // bindings do not follow later changes to mNode.
        final ParamSetVars paramErrorArray[] = new ParamSetVars[] {
        		new ParamSetVars(mParamSet_pressureThreshold_error_low,
		        		R.string.paramview_pressure_threshold_error_lo,
		        		(mNode != null) ? ((NwkNode_TypePressureAnfield)mNode).mMinPressure : null
		        		),
		        new ParamSetVars(mParamSet_pressureThreshold_error_low2,
		        		R.string.paramview_pressure_threshold_error_lo2,
		        		(mNode != null) ? ((NwkNode_TypePressureAnfield)mNode).mMinPressure2 : null
		        		),
		        new ParamSetVars(mParamSet_pressureThreshold_error_high,
		        		R.string.paramview_pressure_threshold_error_hi,
		        		(mNode != null) ? ((NwkNode_TypePressureAnfield)mNode).mMaxPressure : null
		        		),
		        new ParamSetVars(mParamSet_pressureThreshold_error_high2,
		        		R.string.paramview_pressure_threshold_error_hi2,
		        		(mNode != null) ? ((NwkNode_TypePressureAnfield)mNode).mMaxPressure2 : null
		        		)
        };
        final ParamSetVars paramZeroArray[] = new ParamSetVars[] {
        		new ParamSetVars(mParamSet_pressureZeroOffset,
		        		R.string.paramview_pressure_zero_offset,
		        		(mNode != null) ? ((NwkNode_TypePressureAnfield)mNode).mCalibZero : null
		        		),
		        new ParamSetVars(mParamSet_pressureZeroOffset2,
		        		R.string.paramview_pressure_zero_offset_2,
		        		(mNode != null) ? ((NwkNode_TypePressureAnfield)mNode).mCalibZero2 : null
		        		),
        };

        class ParamSetVarsTemp {
        	ParameterSetView_Temperature param;
        	int titleID;
        	NwkNodeDat_Number number;
        	
        	ParamSetVarsTemp(ParameterSetView_Temperature param, int titleID, NwkNodeDat_Number number) {
        		this.param = param;
        		this.titleID = titleID;
        		this.number = number;
        	}
        }

        // Temperature threshold views; ParamSetVarsTemp repeats ParamSetVars because the view type
        // differs.
        final ParamSetVarsTemp paramTemp[] = new ParamSetVarsTemp[] {
        		
        		new ParamSetVarsTemp(mParamSet_temperatureThreshold_hi,
		        		R.string.paramview_temperature_threshold_hi,
		        		(mNode != null) ? ((NwkNode_TypePressureAnfield)mNode).mTempThresholdHi : null
		        		),
		        new ParamSetVarsTemp(mParamSet_temperatureThreshold_lo,
		        		R.string.paramview_temperature_threshold_lo,
		        		(mNode != null) ? ((NwkNode_TypePressureAnfield)mNode).mTempThresholdLo : null
		        		),
        };
        
        for(final ParamSetVars paramSet : paramErrorArray) {
        	// The dialog receives the threshold bounds as they stand now, the -100 and 1000
        	// defaults, while the wheel and cap callbacks below read the fields at call time and
        	// so use the sensor's range once transferToWidgets has set it.
        	paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX,
        			new NwkDialog.OnNewDoubleInputListener() {
	   					@Override
	   					public void onNewDoubleInput(double val) {
	   						if(paramSet.number != null) {
		   						// Reads the value back from the view instead of using val, and
		   						// caps it to the current pressure range before it is stored.
		   						paramSet.number.fromDouble(
		   								capThreshold((Float)paramSet.param.getValue().getValue(),
		   												PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX));
		   						transferToDB(2);
	   						}
	   					}
	   				});
        	paramSet.param.set7SegProperties(5, 1);
        	
        	paramSet.param.setEnabled(!isReadOnly());
    		paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressurePositive);
    		paramSet.param.setTitle(paramSet.titleID);
    		sensorsDisplay.addParameterSetView(paramSet.param);
        	
    		paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener(){
    			@Override
    			public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
    		
    				// The wheel adds 20 psi per 10000 units of angle change: a diffAngle10000 of
    				// 5000 adds 10 psi, and -2500 subtracts 5.
    				float currentErrorThreshold = (Float)paramSet.param.getValue().to(NonSICustom.PSI).getValue();
    				currentErrorThreshold += (20f * diffAngle10000 / 10000f);
    				
    				// The wheel is stopped once the raw sum leaves the range, and the value is
    				// then capped, so the view never shows a value outside the bounds.
    				if(isThresholdOverflow(currentErrorThreshold, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX))
    					paramSet.param.stopWheel();
    				
    				currentErrorThreshold = capThreshold(currentErrorThreshold, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX);
    				paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, NonSICustom.PSI));
    				
    			}
    			@Override
    			public void onStop(int angle10000) {
    				if(paramSet.number != null) {
        				float tmpVal = (Float)paramSet.param.getValue().to(NonSICustom.PSI).getValue();
        				paramSet.number.fromDouble(tmpVal);
        				transferToDB(2);
    				}
    			}
    		});
        }

        for(final ParamSetVars paramSet : paramZeroArray) {
        	paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, -2f, 2f,
        			new NwkDialog.OnNewDoubleInputListener() {
	   					@Override
	   					public void onNewDoubleInput(double val) {
	   						if(paramSet.number != null) {
		   						// The value from the dialog is stored as received, without
		   						// capThreshold.
		   						paramSet.number.fromDouble(val);
		   						transferToDB(2);
	   						}
	   					}
	   				});
        	// Three decimals here, where the thresholds use one, since offsets are dialed in
        	// 0.2-psi steps per 10000 angle units.
        	paramSet.param.set7SegProperties(5, 3);
        	
        	paramSet.param.setEnabled(!isReadOnly());
    		paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressurePositive);
        	// Zero-offset views alone get an explicit internal unit of psi; the threshold views
        	// keep their default.
        	paramSet.param.setInternalUnit(NonSICustom.PSI);
    		paramSet.param.setTitle(paramSet.titleID);
    		sensorsDisplay.addParameterSetView(paramSet.param);
        	
    		paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener(){
    			@Override
    			public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
    		
    				float currentZeroCalib = (Float)paramSet.param.getValue().to(NonSICustom.PSI).getValue();
    				
    				// One hundredth of the threshold wheel's rate: a diffAngle10000 of 5000 moves
    				// the offset by 0.1 psi, within the -2 to 2 bounds.
    				currentZeroCalib += (0.2f * diffAngle10000 / 10000f);
    				
    				if(isThresholdOverflow(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX))
    					paramSet.param.stopWheel();
    				
    				currentZeroCalib = capThreshold(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX);
    				paramSet.param.setValue(Measure.valueOf(currentZeroCalib, NonSICustom.PSI));
    				
    			}
    			@Override
    			public void onStop(int angle10000) {
    				if(paramSet.number != null) {
        				float tmpVal = (Float)paramSet.param.getValue().to(NonSICustom.PSI).getValue();
        				paramSet.number.fromDouble(tmpVal);
        				transferToDB(2);
    				}
    			}
    		});
        }

        for(final ParamSetVarsTemp paramSet : paramTemp) {
        	// The temperature bounds are final in practice, since no code here reassigns them, so
        	// the dialog and the wheel agree on -99 to 100.
        	paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX,
        			new NwkDialog.OnNewDoubleInputListener() {
	   					@Override
	   					public void onNewDoubleInput(double val) {
	   						if(paramSet.number != null) {
		   						// Unlike the pressure dialog, this one caps and stores the val
		   						// passed in.
		   						paramSet.number.fromDouble(capThreshold((float)val,
		   												TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX));
		   						transferToDB(2);
	   						}
	   					}
	   				});
        	paramSet.param.set7SegProperties(5, 1);
        	
        	paramSet.param.setEnabled(!isReadOnly());
    		paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);
    		paramSet.param.setTitle(paramSet.titleID);
    		sensorsDisplay.addParameterSetView(paramSet.param);
        	
    		paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener(){
    			@Override
    			public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
    		
    				// Temperature values are handled in Celsius whatever the display unit is; 5000
    				// angle units add 10 °C.
    				float currentErrorThreshold = (Float)paramSet.param.getValue().to(SI.CELSIUS).getValue();
    				
    				currentErrorThreshold += (20f * diffAngle10000 / 10000f);
    				
    				if(isThresholdOverflow(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX))
    					paramSet.param.stopWheel();
    				
    				currentErrorThreshold = capThreshold(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX);
    				paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, SI.CELSIUS));
    				
    			}
    			@Override
    			public void onStop(int angle10000) {
    				if(paramSet.number != null) {
        				float tmpVal = (Float)paramSet.param.getValue().to(SI.CELSIUS).getValue();
        				paramSet.number.fromDouble(tmpVal);
        				transferToDB(2);
    				}
    			}
    		});
        }
        
		
		// The display is added and laid out only after every parameter view has been attached to
		// it.
		main.addView(sensorsDisplay);				
		sensorsDisplay.SetSensorsDisplayParams();
		sensorsDisplay.showRSSIIndicator(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		NwkDebugClient.ViewMapper.unregisterView(
				new ViewContainer(findViewById(android.R.id.content).getRootView(), 
						getClass().getSimpleName()));
		// Unregisters with a new container of the same root view and name, then releases the
		// display's own resources.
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
	
	@Override
	protected void transferToWidgets() {
		super.transferToWidgets();
		String rawStatus;
		int statusMsgID, statusID;
		if (mCursor != null && (mCursor.moveToFirst())) {
			
			NwkNode_TypePressureAnfield tmpNode = (NwkNode_TypePressureAnfield)mNode;
			
			HashMap<String,Object> myMap = new HashMap<String,Object>();
			String name = mCursor.getString(mCursor.getColumnIndexOrThrow(
					"name"	));
			if(name != null)
				myMap.put("nameGauge", name);
			
			
			// Any nonzero special status turns external lighting on for both gauges.
			boolean extLight = tmpNode.getSpecialStatus() != 0;
			((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(extLight);
			((GaugeView)sensorsDisplay.pressureWidget2).enableExternalLighting(extLight);
			
			rawStatus = tmpNode.createStatusString();
			if(rawStatus != null) {				
				// The status string yields a message resource and a status code; only codes 0 to 3
				// set statusFlag, so any other code leaves the key out of the map.
				statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
				statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);
				myMap.put("msg", 					 getResources().getString(statusMsgID));
				
				switch(statusID) {
				case 0:
					myMap.put("statusFlag",           0);
					break;
				case 1:
					myMap.put("statusFlag",           1);
					break;
				case 2:
					myMap.put("statusFlag",           2);
					break;
				case 3:
					myMap.put("statusFlag",           3);
					break;
				}
			}	
			
			// A known sensor replaces the default pressure range with its own scale; otherwise the
			// previous values stay, initially -100 to 1000.
			mSensor = tmpNode.getSensor(tmpNode.mSensorCode);
			if(mSensor != null) {
				PRESSURETHRESHOLD_MAX = mSensor.getScaleMax();
				PRESSURETHRESHOLD_MIN = mSensor.getScaleMin();
			}
			
			
			int bigTicksPerNumber = 2;			
			int nicksPerBigNick = 5;			
			
			
			// The gauge's ends are rounded out to multiples of 5; for a sensor scale of 0 to 300,
			// firstNick is 0 and lastNick is 300.
			float firstNick = roundMin((int)PRESSURETHRESHOLD_MIN, nicksPerBigNick);
			float lastNick = roundMax((int)PRESSURETHRESHOLD_MAX, nicksPerBigNick);
			float firstNumberedNick = firstNick;
			float lastNumberedNick = lastNick;
			// The int cast applies to the span, and /100 is integer division, so a 300-psi span
			// gives 3 psi per nick and a 250-psi span gives 2; roundMax with mod 1 returns the
			// quotient unchanged.
			float unitsPerNick = roundMax((int)(lastNick - firstNick) / 100, 1);
			
			
			// HACK
			if(mSensor != null && mSensor.getSensorCode() == 100) {
				firstNick = -1f;
				lastNick = 15f;
				firstNumberedNick = firstNick;
				lastNumberedNick = lastNick;
				unitsPerNick = 0.1f;
			}
			
			
			// The nick size is converted to the internal unit as the difference between the
			// converted step and the converted zero, so any offset in that conversion cancels and
			// only the scale factor is left. The shared scale has to be built before the
			// setDisplayUnits calls below, which read it through getPressureDisplayUnit.
			p_unitScaleProp_psi = new UnitScaleProp (firstNick, lastNick, firstNumberedNick, lastNumberedNick,
					bigTicksPerNumber,
					((Float)Measure.valueOf(unitsPerNick, NonSICustom.PSI).to(unit_internal_pressure).getValue() -
					 (Float)Measure.valueOf(0f, NonSICustom.PSI).to(unit_internal_pressure).getValue()),
					nicksPerBigNick); 
			((GaugeView)sensorsDisplay.pressureWidget).setDisplayUnits(NwkGlobals.getUnitBundle().pressurePositive,
					NwkGlobals.getUnitBundle().temperature,
					getPressureDisplayUnit(1), getTemperatureDisplayUnit());			
			((GaugeView)sensorsDisplay.pressureWidget2).setDisplayUnits(NwkGlobals.getUnitBundle().pressurePositive,
					NwkGlobals.getUnitBundle().temperature,
					getPressureDisplayUnit(2), getTemperatureDisplayUnit());
			
			if(tmpNode.getData1Shortcut() != null)
				myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());
			if(tmpNode.getData2Shortcut() != null)
				myMap.put("data2", (float)tmpNode.getData2Shortcut().toDouble());
			
			// Second-channel data, views and enable flag all depend on whether the node reports a
			// second raw pressure.
			boolean p2En = !NwkNode_TypePressureAnfield.isPressureSensorNonexistent(tmpNode.mPressureRaw2);
			
			if(p2En) {
				myMap.put("data3", (float)tmpNode.mPressureZeroCorrected2.toDouble());
			}
			
			// Each view is refreshed only while its wheel is idle, so a database refresh cannot
			// fight the user's dial; the threshold map keys are skipped during that time as well.
			if(!mParamSet_pressureThreshold_error_low.isWheelMoving()) {
				mParamSet_pressureThreshold_error_low.setValue(Measure.valueOf((float)tmpNode.mMinPressure.toDouble(),
						NonSICustom.PSI));
				myMap.put("thresholdlow", (float)tmpNode.mMinPressure.toDouble());
			}
			if(!mParamSet_pressureThreshold_error_low2.isWheelMoving()) {
				mParamSet_pressureThreshold_error_low2.setValue(Measure.valueOf((float)tmpNode.mMinPressure2.toDouble(),
						NonSICustom.PSI));
				myMap.put("thresholdlow2", (float)tmpNode.mMinPressure2.toDouble());	
			}
			if(!mParamSet_pressureThreshold_error_high.isWheelMoving()) {
				mParamSet_pressureThreshold_error_high.setValue(Measure.valueOf((float)tmpNode.mMaxPressure.toDouble(),
						NonSICustom.PSI));
				myMap.put("thresholdhigh", (float)tmpNode.mMaxPressure.toDouble());
			}
			if(!mParamSet_pressureThreshold_error_high2.isWheelMoving()) {
				mParamSet_pressureThreshold_error_high2.setValue(Measure.valueOf((float)tmpNode.mMaxPressure2.toDouble(),
						NonSICustom.PSI));
				myMap.put("thresholdhigh2", (float)tmpNode.mMaxPressure2.toDouble());
			}
			if(!mParamSet_pressureZeroOffset.isWheelMoving()) {
				mParamSet_pressureZeroOffset.setValue(Measure.valueOf((float)tmpNode.mCalibZero.toDouble(),
						NonSICustom.PSI));
			}
			if(!mParamSet_pressureZeroOffset2.isWheelMoving()) {
				mParamSet_pressureZeroOffset2.setValue(Measure.valueOf((float)tmpNode.mCalibZero2.toDouble(),
						NonSICustom.PSI));
			}

			if(!mParamSet_temperatureThreshold_hi.isWheelMoving()) {
				mParamSet_temperatureThreshold_hi.setValue(Measure.valueOf((float)tmpNode.mTempThresholdHi.toDouble(),
						SI.CELSIUS));
			}
			if(!mParamSet_temperatureThreshold_lo.isWheelMoving()) {
				mParamSet_temperatureThreshold_lo.setValue(Measure.valueOf((float)tmpNode.mTempThresholdLo.toDouble(),
						SI.CELSIUS));
			}

			myMap.put("thresholdDerivative", 0.2f);
			
			String mac = mCursor.getString(mCursor.getColumnIndexOrThrow(
				"mac"	));
			if(mac != null)		myMap.put("MACaddress",				mac	);
			String serial = mCursor.getString(mCursor.getColumnIndexOrThrow(
					"serialNumber"	));
			if(serial != null)	myMap.put("serialNo",					serial);
			myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
			myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
			myMap.put("batteryLevelPercent", (float)tmpNode.mPower.toDouble());
			myMap.put("batteryLevelVolt", (float)tmpNode.mVoltage.toDouble());
			myMap.put("sensorType", tmpNode.getSensor(tmpNode.mSensorCode));
			// When the special status is exactly 1, a fixed -666 is sent in place of the node's
			// radio signal reading.
			if(tmpNode.getSpecialStatus() == 1)
				myMap.put("rssi", -666);
			else
				myMap.put("rssi", tmpNode.getRSSI());			
			
			if(p2En) {
				myMap.put("data3", (float)tmpNode.mPressureZeroCorrected2.toDouble());
				}
			
			mParamSet_pressureThreshold_error_low2.setVisibility(p2En ? View.VISIBLE : View.GONE);
	        mParamSet_pressureThreshold_error_high2.setVisibility(p2En ? View.VISIBLE : View.GONE);
			mParamSet_pressureZeroOffset2.setVisibility(p2En ? View.VISIBLE : View.GONE);
			// Bit 0 is always set and bit 1 marks the second channel, so one channel gives 1 and
			// two channels give 3.
			int enableFlagsCombo = 1 | (p2En ? 2 : 0);			
			myMap.put("enableFlags", enableFlagsCombo);
			
			// The map goes to the display only after every key has been filled; the temperature
			// indicator then follows the node's temperature validity.
			sensorsDisplay.setSensorCfg(myMap);
			sensorsDisplay.showTemperatureIndicator(tmpNode.isTemperatureValid());
		}
	}
}
