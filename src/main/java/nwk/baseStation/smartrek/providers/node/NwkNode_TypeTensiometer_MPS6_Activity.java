/*
 * Shows one MPS6 tensiometer node: a gauge with tension, temperature, battery and RSSI, plus
 * wheel-and-dialog editors for poll rate, zero offset, and the low and high tension and
 * temperature thresholds. onCreate builds the editors once and binds each to a field of the node
 * held in the inherited mNode. transferToWidgets repeatedly copies the cursor row and node fields
 * into those editors and into a key/value map for the gauge. Each user edit goes the other way:
 * the node field is written and transferToDB(2) is called. The Options menu adds zero calibration
 * and a factory reset of the zero offset.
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
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Duration;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Pressure;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Temperature;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;
import nwk.baseStation.smartrek.sensors.displayV2.UnitScaleProp;

/**
 * Uses mNode, mCursor, isReadOnly, transferToDB and the start-activity helpers from
 * NwkNodeActivityLong; mNode is always cast to NwkNode_TypeTensiometer_MPS6.
 */
public class NwkNode_TypeTensiometer_MPS6_Activity 
                               extends NwkNodeActivityLong
{
	/*
	 * Tension/Temp Thresholds
	 */
	public static final float TEMPERATURETHRESHOLD_MIN = -40.f;
	/**
	 * With the minimum above, these bound the temperature threshold dialog and wheel, both in
	 * degrees Celsius. The wheel stops at either end and the value is clamped.
	 */
	public static final float TEMPERATURETHRESHOLD_MAX = 60.f;

	/**
	 * Bounds for the low and high tension thresholds in centibar. They also set the wheel step,
	 * computed in onCreate as (MAX-MIN)/5000 = 20 cbar per 10000 units of wheel angle.
	 */
	public static final float TENSIONTHRESHOLD_MIN = 0.f;
	public static final float TENSIONTHRESHOLD_MAX = 100000.f;

	/**
	 * Range of the zero-offset editor in centibar. In setConfigCalibZero the maximum is also the
	 * magnitude at which a measured reading needs confirmation before it becomes the zero.
	 */
	public static final float ZEROCALIB_MIN = 0.f;
	public static final float ZEROCALIB_MAX = 100000.f;
	
	/**
	 * Poll rate counts steps of 15 seconds, so 1..60 means 15..900 s, the same range the poll-rate
	 * dialog accepts.
	 */
	public static final int POLLRATE_MIN = 1;
	public static final int POLLRATE_MAX = 60;	
	
	/**
	 * Internal units come from the base tensiometer type, so the scale below is computed in that
	 * node's pressure unit.
	 */
	private static final Unit<Temperature> unit_internal_temperature = NwkNode_TypeTensiometer.UNIT_TEMPERATURE;
	private static final Unit<Pressure> unit_internal_pressure = NwkNode_TypeTensiometer.UNIT_PRESSURECBAR;
		
	/**
	 * Centibar scale for the gauge. Its fifth argument is the span from 0 to 1000 cbar, converted
	 * to the internal pressure unit by subtracting the two converted endpoints.
	 */
	private static final UnitScaleProp p_unitScaleProp_cbar = 
			new UnitScaleProp(ZEROCALIB_MIN,ZEROCALIB_MAX,TENSIONTHRESHOLD_MIN,TENSIONTHRESHOLD_MAX - TENSIONTHRESHOLD_MIN,
					5,
					(Float)Measure.valueOf(1000f, SI.CENTI(NonSI.BAR)).to(unit_internal_pressure).getValue() - 
					(Float)Measure.valueOf(0f, SI.CENTI(NonSI.BAR)).to(unit_internal_pressure).getValue(),
					5);
	
	/**
	 * Celsius scale for the gauge, spanning the same -40..60 range as the temperature thresholds.
	 */
	private static final UnitScaleProp t_unitScaleProp_C = 
			new UnitScaleProp(TEMPERATURETHRESHOLD_MIN,TEMPERATURETHRESHOLD_MAX,
					TEMPERATURETHRESHOLD_MIN,TEMPERATURETHRESHOLD_MAX,
					2,
					1,
					5);
	
	/**
	 * Fahrenheit scale. -40 and 140 °F are the same temperatures as -40 and 60 °C, so both scales
	 * cover one physical range.
	 */
	private static final UnitScaleProp t_unitScaleProp_F = 
			new UnitScaleProp(TEMPERATURETHRESHOLD_MIN,  140,
					TEMPERATURETHRESHOLD_MIN, 140,
					2,
					2,
					5);		

	static boolean dbgFlag = false;

	/**
	 * Picks the Fahrenheit scale only when the global unit bundle's temperature unit equals
	 * NonSI.FAHRENHEIT. Any other unit falls back to the Celsius scale.
	 */
	private static UnitScaleProp getTemperatureDisplayUnit()
	{
		UnitScaleProp ret;
		if( NwkGlobals.getUnitBundle().temperature.equals(NonSI.FAHRENHEIT) )
		{
			ret = t_unitScaleProp_F;
		}
		else
		{
			ret = t_unitScaleProp_C;
		}
		return ret;
	}

	/**
	 * The gauge index is ignored; every gauge uses the centibar scale.
	 */
	private static UnitScaleProp getTensionDisplayUnit(int gauge)
	{
		UnitScaleProp ret = p_unitScaleProp_cbar;
		return ret;
	}
	
	/**
	 * Created in onCreate and used by every later callback. transferToWidgets and onDestroy
	 * dereference it without a null check, so onCreate must have run first.
	 */
	Sensors_displayView sensorsDisplay;

	/**
	 * Poll-rate editor. It shows seconds, while the node field it edits stores steps of 15 s.
	 */
	ParameterSetView_Duration mParamSet_poll_rate;

	/**
	 * Zero-offset and tension-threshold editors, all using centibar as their internal unit.
	 */
	ParameterSetView_Pressure mParamSet_tensionZeroOffset;
	ParameterSetView_Pressure mParamSet_tensionThreshold_lo;
	ParameterSetView_Pressure mParamSet_tensionThreshold_hi;
    
	/**
	 * Temperature-threshold editors. Their wheels and transferToWidgets work in Celsius.
	 */
	ParameterSetView_Temperature mParamSet_temperatureThreshold_hi;
	ParameterSetView_Temperature mParamSet_temperatureThreshold_lo;;
	
	/**
	 * Clamps val into [min, max]. Example: capThreshold(-5, 0, 10) gives 0, and 12 gives 10. The
	 * max test runs second, so if min > max the result is max.
	 */
	public float capThreshold(float val,float min, float max)
	{
		float ret = val;
		if( ret < min )
		{
			ret = min;
		}
		if( ret > max )
		{
			ret = max;
		}		
		return ret;
	}
	
	/**
	 * True when val lies outside [min, max]. The bounds themselves count as inside, so 0 within
	 * [0, 60] is not an overflow. The wheel listeners use this to stop the wheel before clamping.
	 */
	public boolean isThresholdOverflow(float val,float min, float max)
	{
		boolean ret = false;		
		if( val < min )
		{
			ret = true;
		}
		if( val > max )
		{
			ret = true;
		}		
		return ret;
	}	
		
	// ###############################################
    // Menu related definitions
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu items
		
		if( isReadOnly() == false )
		{		
		    // Read-only screens inflate no items, but true is still returned to Android.
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.node_typepressuregauge_menu, menu);
		}
	    return true;
	}
	
   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
	    // Handles the three menu items. Anything else goes to the superclass.
	    switch (item.getItemId()) 
	    {	    
            case R.id.node_typepressuregauge_menu_setZero:
            	prepareConfigCalibZero();
                return true;   
                
            case R.id.node_typepressuregauge_menu_factoryReset:
            	setConfigCalibResetFactory();
                return true;
                
            case R.id.node_typepressuregauge_menu_more:
            	genericMaintenanceMenuDialog();
                return true;
                	            	            
	        default:
	            // If we got here, something unrecognized was selected
	            return super.onOptionsItemSelected(item);
	    }
	}	
    
    /**
     * Sets the zero offset to the negative of a pressure. With ask true the node's current tension
     * reading is used and defaultPressure is ignored. With ask false defaultPressure is used with
     * no range check. Example: a reading of 3.5 cbar stores -3.5 and shows it in a toast.
     */
    @Override
	void setConfigCalibZero(boolean ask,final double defaultPressure)
	{
    	if( mNode != null )
    	{
    		final NwkNode_TypeTensiometer_MPS6 tmpNode = (NwkNode_TypeTensiometer_MPS6)mNode;    		
    		double tmpPressure = defaultPressure;
    		
    		if( ask == true )
    		{
    			// The live reading replaces the default only on the interactive path.
    			tmpPressure = tmpNode.mTension.toDouble();
    		}
    		
    		final double pressure = tmpPressure;
    		
    		boolean proceed = true;
       		
       		// A reading whose magnitude is at least ZEROCALIB_MAX is not applied now. The user is
       		// asked instead, and the rest of this call does nothing.
       		if( Math.abs(pressure) >= ZEROCALIB_MAX && ask == true )
       		{
       			proceed = false;

	            NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib, 
	            			getResources().getString(R.string.dlg_pressurezerocalib_toohigh), 
	            			new Runnable()
	            			{
								@Override
								public void run() 
								{
						       		// Confirming calls this method again with ask false and the
						       		// captured reading, so the range check is skipped on that
						       		// pass.
						       		setConfigCalibZero(false,pressure);									
								}
	            			}, 
	            			new Runnable()
	            			{
								@Override
								public void run() 
								{
									String msg = getResources().getString(R.string.dlg_calib_canceled);
									Toast.makeText(NwkNode_TypeTensiometer_MPS6_Activity.this, msg, Toast.LENGTH_LONG).show();
								}
	            			}
	            			);           			           			
       		}
       		
			if( proceed == true )
			{
       			// Zero calibration cancels the present reading, so the stored offset is its
       			// negation.
       			double sensorZeroOffset = -pressure;
       			
				tmpNode.mCalibZero.fromDouble(sensorZeroOffset);
				// Writes the edited node field back, the same call every editor in this activity
				// uses after changing the node.
				transferToDB(2);
				
				String msg = new StringBuffer().append(getResources().getString(R.string.dlg_pressurezerocalib_newzero)).
						append(sensorZeroOffset).
						append(" ").
						append(getResources().getString(R.string.dlg_pressurecalib_cbar)).toString();
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
			
    	}
	}	
    
	/**
	 * Restores only mCalibZero to the value a newly constructed node has, and only after the user
	 * confirms. Other settings are left unchanged.
	 */
	void setConfigCalibResetFactory()
	{
    	if( mNode != null )
    	{
    		final NwkNode_TypeTensiometer_MPS6 tmpNode = (NwkNode_TypeTensiometer_MPS6)mNode;    		

    		String msg = getResources().getString(R.string.dlg_pressureresetfactory_question);
            
            NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib, msg, 
            		new Runnable()
            		{
						@Override
						public void run() 
						{
							// A fresh node is built just to read its default zero offset.
							NwkNode_TypeTensiometer_MPS6 defaultNode = new NwkNode_TypeTensiometer_MPS6();
							
							tmpNode.mCalibZero.fromDouble(defaultNode.mCalibZero.toDouble());
							
							transferToDB(2);
							
							Toast.makeText(NwkNode_TypeTensiometer_MPS6_Activity.this, 
		            			  getResources().getString(R.string.dlg_pressureresetfactory_ok), Toast.LENGTH_SHORT)
								  .show();
						}
            		}, 
            		new Runnable()
            		{
						@Override
						public void run() 
						{
							String msg = getResources().getString(R.string.dlg_calib_canceled);
							Toast.makeText(NwkNode_TypeTensiometer_MPS6_Activity.this, msg, Toast.LENGTH_LONG).show();						
						}
            		}
            		);
    	}
	}
	
	// ===============================================================================
	// ===============================================================================		
		
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {    	
        super.onCreate(savedInstanceState);
 
        // The gauge view is added to this layout's sensors_display_main_view container further
        // down.
        setContentView(R.layout.sensors_display);
		
		// Registers the root view with the debug client under the class name. onDestroy
		// unregisters it with a container built from the same arguments.
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(),getClass().getSimpleName()));		
				
        // Get a handle to parent layout
        LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_main_view);
  
        //Create the sensors display and set its 
        //layout params        
        sensorsDisplay = new Sensors_displayView(getApplicationContext(), 28);
        // The gauge fills its parent container in both directions.
        LinearLayout.LayoutParams lpSensorsDisplay =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        sensorsDisplay.setLayoutParams(lpSensorsDisplay);
        
        // Both threshold indicators on the display are turned off.
        sensorsDisplay.showThresholdIndicator(false);
        sensorsDisplay.showThreshold2Indicator(false);
        
        ((GaugeView)sensorsDisplay.pressureWidget).setEnabled(isReadOnly() == false);
        
        ((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(false);
        
 
        // Display buttons for the node log, script editor and menu only forward to the activity.
        // The script button's active state follows the script-changed listener below.
        sensorsDisplay.setNodeLogButtonCallback( new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				startNodeLogActivity();
			}
		}
        );
        
        // Lights the script button when a script exists for this node.
        setOnScriptChangedListener( new NwkNodeActivity.OnScriptChangedListener() {
			
			@Override
			public void onScriptChanged(boolean scriptExists, String scriptStr) {
				sensorsDisplay.setScriptButtonActive(scriptExists);				
			}
		});
        
        sensorsDisplay.setScriptButtonCallback( new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				startScriptEditorActivity();
			}
		}
        );
        
        // Opens the same Options menu, so a read-only screen shows no items here either.
        sensorsDisplay.setMenuButtonCallback( new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        openOptionsMenu();
			}
		}
        );
         
        {
        	// All editor widgets are created before the binding arrays below capture them.
        	mParamSet_poll_rate = 
                    new ParameterSetView_Duration(this);  
            

            mParamSet_tensionZeroOffset = 
                    new ParameterSetView_Pressure(this);
                               
            mParamSet_tensionThreshold_lo = 
                    new ParameterSetView_Pressure(this);           										
            
            mParamSet_tensionThreshold_hi = 
                    new ParameterSetView_Pressure(this);
                    

            mParamSet_temperatureThreshold_hi = 
                    new ParameterSetView_Temperature(this); 	
        	
        	mParamSet_temperatureThreshold_lo=
                    new ParameterSetView_Temperature(this); 	
                            
            // Each holder pairs an editor with its title resource and the node field it writes.
            // The field is null when mNode is null, and every listener then skips the write.
            class ParamSetVarsDuration
            {
            	ParameterSetView_Duration param;
            	int titleID;
            	NwkNodeDat_Number number;
            	
            	ParamSetVarsDuration(ParameterSetView_Duration param,int titleID,NwkNodeDat_Number number)
            	{
            		this.param = param;
            		this.titleID = titleID;
            		this.number = number;
            	}
            }
            
            // The node field is read once here. Later edits write to that same field object.
            ParamSetVarsDuration[] paramPollRateArray = 
            	{
            		new ParamSetVarsDuration(mParamSet_poll_rate,
            				R.string.paramview_pollrate,
            				(mNode != null) ? ((NwkNode_TypeTensiometer_MPS6)mNode).mRequestUpdateRate : null)
            	};
            
            // Same pairing as above, for centibar pressure editors.
            class ParamSetVars
            {
            	ParameterSetView_Pressure param;
            	int titleID;
            	NwkNodeDat_Number number;
            	
            	ParamSetVars(ParameterSetView_Pressure param,int titleID,NwkNodeDat_Number number)
            	{
            		this.param = param;
            		this.titleID = titleID;
            		this.number = number;
            	}
            }
            
            // Low and high tension thresholds share one listener setup in the loop further down.
            ParamSetVars[] paramTensionThresholdArray = 
            	{
            		new ParamSetVars(mParamSet_tensionThreshold_lo,
            				R.string.paramview_tension_threshold_lo,(mNode != null) ? ((NwkNode_TypeTensiometer_MPS6)mNode).mTensionThresholdLo : null),
            		new ParamSetVars(mParamSet_tensionThreshold_hi,
            				R.string.paramview_tension_threshold_hi,(mNode != null) ? ((NwkNode_TypeTensiometer_MPS6)mNode).mTensionThresholdHi : null)
            	};
            
            // The zero offset sits in its own array because its dialog stores the typed value
            // directly.
            ParamSetVars[] paramZeroArray = 
            	{
            		new ParamSetVars(mParamSet_tensionZeroOffset,
            				R.string.paramview_pressure_zero_offset,(mNode != null) ? ((NwkNode_TypeTensiometer_MPS6)mNode).mCalibZero : null)            		
            	};   
            
            // Same pairing as above, for temperature editors.
            class ParamSetVarsTemp
            {
            	ParameterSetView_Temperature param;
            	int titleID;
            	NwkNodeDat_Number number;
            	
            	ParamSetVarsTemp(ParameterSetView_Temperature param,int titleID,NwkNodeDat_Number number)
            	{
            		this.param = param;
            		this.titleID = titleID;
            		this.number = number;
            	}
            }
            
            // Low and high temperature thresholds, configured together in the last loop.
            ParamSetVarsTemp[] paramTemp = 
            	{
            		new ParamSetVarsTemp(mParamSet_temperatureThreshold_lo,
            				R.string.paramview_temperature_threshold_lo,(mNode!=null) ? ((NwkNode_TypeTensiometer_MPS6)mNode).mTempThresholdLo : null),
            		new ParamSetVarsTemp(mParamSet_temperatureThreshold_hi,
            				R.string.paramview_temperature_threshold_hi,(mNode!=null) ? ((NwkNode_TypeTensiometer_MPS6)mNode).mTempThresholdHi : null)
            	};
            
            // The poll rate is stored in units of 15 seconds
            for( final ParamSetVarsDuration paramSet : paramPollRateArray )
            {            	
            	// The dialog accepts 15 to 900 seconds and stores seconds/15. For example, 300 s is
            	// stored as 20.
            	paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, 15.0, 900.0, 
                		new NwkDialog.OnNewDoubleInputListener()
                		{
           					@Override
           					public void onNewDoubleInput(double val) 
           					{
           						if( paramSet.number != null )
           						{
           							// Seconds become 15 s steps here, so 900 s is stored as 60.
           							paramSet.number.fromDouble( (val) / 15.0);
           							transferToDB(2);
           						}
           					}
                		});
                
                paramSet.param.set7SegProperties(5,0);
                paramSet.param.setEnabled(isReadOnly() == false);
                // The editor shows the globally chosen duration unit but keeps its value in
                // seconds, which the wheel and transferToWidgets rely on.
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().duration);
                paramSet.param.setInternalUnit(SI.SECOND);
                paramSet.param.setTitle(paramSet.titleID);
                sensorsDisplay.addParameterSetView(paramSet.param);                                        
                
                                               
                // The wheel edits in 15 s steps. The widget updates live and the node is written
                // only in onStop.
                paramSet.param.setOnWheelChangeListener(
             		   new SideWheelView.OnChangeListener() 
                		{
         					@Override
         					public void onChange(int angle10000, float diffAngle10000, float velAngle10000) 
         					{
          						float currentPollRate;
         						
          						// Reads the current value in seconds and turns it into steps.
          						// Example: 300 s gives 20.
          						currentPollRate = (Float)paramSet.param.getValue().to(SI.SECOND).getValue() / 15.f;
         						         						
          						// Each 10000 units of wheel angle moves 15 steps. Example:
          						// diffAngle10000 = 2000 adds 3 steps, or 45 s.
          						currentPollRate += ( (float)diffAngle10000 * 15.f ) / 10000.f;

         						// Passing either end halts the wheel, and the value is then
         						// clamped so it stays between 15 and 900 s.
         						if( isThresholdOverflow(currentPollRate, POLLRATE_MIN, POLLRATE_MAX) == true )
         						{
         							paramSet.param.stopWheel();
         						}
   
         						currentPollRate = capThreshold(currentPollRate, POLLRATE_MIN, POLLRATE_MAX);         						
         						
         						// Steps go back to seconds for display. The value is not rounded,
         						// so it may fall between steps.
         						paramSet.param.setValue(Measure.valueOf(15.f * (float)currentPollRate, SI.SECOND));         													
          					}

         					@Override
         					public void onStop(int angle10000) 
         					{
         						if( paramSet.number != null )
         						{
         							// On release, the displayed seconds are turned into steps and
         							// saved. This is the only place a wheel edit reaches the node.
         							float tmpVal = ( (Float)paramSet.param.getValue().to(SI.SECOND).getValue() / 15.f);
         							paramSet.number.fromDouble( tmpVal );
         							transferToDB(2);
         						}
         					}
                		}
                    );
            }

            for( final ParamSetVars paramSet : paramZeroArray )
            {            	
            	// The zero offset's dialog is limited to the ZEROCALIB range, and the typed
            	// centibar value is stored unchanged.
            	paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, ZEROCALIB_MIN, ZEROCALIB_MAX, 
                		new NwkDialog.OnNewDoubleInputListener()
                		{
           					@Override
           					public void onNewDoubleInput(double val) 
           					{
           						if( paramSet.number != null )
           						{
           							paramSet.number.fromDouble(val);
           							
           							transferToDB(2);
           						}
           					}
                		});
                
                paramSet.param.set7SegProperties(7,1);
                paramSet.param.setEnabled(isReadOnly() == false);
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressureTensio);
                paramSet.param.setInternalUnit(SI.CENTI(NonSI.BAR));
                paramSet.param.setTitle(paramSet.titleID);
                sensorsDisplay.addParameterSetView(paramSet.param);                                        
                
                // Edits the zero offset live in centibar and persists it on stop, with the same
                // stop-and-clamp pattern as the poll rate.
                paramSet.param.setOnWheelChangeListener(
             		   new SideWheelView.OnChangeListener() 
                		{
         					@Override
         					public void onChange(int angle10000, float diffAngle10000, float velAngle10000) 
         					{
          						float currentZeroCalib;
         						currentZeroCalib = (Float)paramSet.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
         						
          						// 20 cbar per 10000 units of wheel angle. Example: diffAngle10000
          						// = 500 adds 1 cbar.
          						currentZeroCalib += ( 20.f * (float)diffAngle10000 ) / 10000.f;

         						if( isThresholdOverflow(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX) == true )
         						{
         							paramSet.param.stopWheel();
         						}
   
         						currentZeroCalib = capThreshold(currentZeroCalib,ZEROCALIB_MIN,ZEROCALIB_MAX);         						
         						
         						paramSet.param.setValue(Measure.valueOf(currentZeroCalib, SI.CENTI(NonSI.BAR)));         													
          					}

         					@Override
         					public void onStop(int angle10000) 
         					{
         						if( paramSet.number != null )
         						{
         							float tmpVal = (Float)paramSet.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
         							paramSet.number.fromDouble( tmpVal );
         							transferToDB(2);
         						}
         					}
                		}
                    );
            }
            
            for( final ParamSetVars paramSet : paramTensionThresholdArray )
            {            	
            	// The dialog is limited to the tension threshold range. This listener saves the
            	// value shown in the editor, converted to centibar, rather than the double it is
            	// passed.
            	paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, TENSIONTHRESHOLD_MIN, TENSIONTHRESHOLD_MAX, 
                		new NwkDialog.OnNewDoubleInputListener()
                		{
           					@Override
           					public void onNewDoubleInput(double val) 
           					{
           						if( paramSet.number != null )
           						{
 	       	        				float tmpVal = (Float)paramSet.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
	       	        				paramSet.number.fromDouble( tmpVal );
	       	        				transferToDB(2);
           						}
           					}
                		});
                
                paramSet.param.set7SegProperties(7,1);
                paramSet.param.setEnabled(isReadOnly() == false);
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressureTensio);               
                paramSet.param.setInternalUnit(SI.CENTI(NonSI.BAR));
                paramSet.param.setTitle(paramSet.titleID);
                sensorsDisplay.addParameterSetView(paramSet.param);                                        
                                
                // Wheel editing of a tension threshold. The step is derived from the range below.
                paramSet.param.setOnWheelChangeListener(
             		   new SideWheelView.OnChangeListener() 
                		{
         					@Override
         					public void onChange(int angle10000, float diffAngle10000, float velAngle10000) 
         					{
          						float currentErrorThreshold;         						
         						currentErrorThreshold = (Float)paramSet.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
         						
          						// (100000 - 0) / 5000 = 20, so this is also 20 cbar per 10000
          						// units of wheel angle.
          						currentErrorThreshold += ( (float)diffAngle10000 * ((float)( (TENSIONTHRESHOLD_MAX-TENSIONTHRESHOLD_MIN) / 5000 )) ) / 10000.f;

         						if( isThresholdOverflow(currentErrorThreshold, TENSIONTHRESHOLD_MIN, TENSIONTHRESHOLD_MAX) == true )
         						{
         							paramSet.param.stopWheel();
         						}
   
         						// Clamped to 0..100000 cbar after the overflow check has stopped
         						// the wheel.
         						currentErrorThreshold = capThreshold(currentErrorThreshold, TENSIONTHRESHOLD_MIN, TENSIONTHRESHOLD_MAX);         						
         						
         						paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, SI.CENTI(NonSI.BAR)));         													
          					}

         					@Override
         					public void onStop(int angle10000) 
         					{
         						if( paramSet.number != null )
         						{
         	        				float tmpVal = (Float)paramSet.param.getValue().to(SI.CENTI(NonSI.BAR)).getValue();
         	        				paramSet.number.fromDouble( tmpVal );
         	        				transferToDB(2);
         						}	
         					}
                		}
                    );
            }

            for( final ParamSetVarsTemp paramSet : paramTemp )
            {            	
            	// Temperature thresholds go through the same dialog and wheel flow, bounded to
            	// -40..60.
            	paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX, 
                		new NwkDialog.OnNewDoubleInputListener()
                		{
           					@Override
           					public void onNewDoubleInput(double val) 
           					{
           						if( paramSet.number != null )
           						{
           							paramSet.number.fromDouble(val);
           							transferToDB(2);
           						}
           					}
                		});
                
                paramSet.param.set7SegProperties(5,1);
                paramSet.param.setEnabled(isReadOnly() == false);
                // Only the display unit is set for temperature. The wheel below reads and writes
                // the value in Celsius.
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);	
                paramSet.param.setTitle(paramSet.titleID);
                sensorsDisplay.addParameterSetView(paramSet.param);                                        
                
                paramSet.param.setOnWheelChangeListener(
             		   new SideWheelView.OnChangeListener() 
                		{
         					@Override
         					public void onChange(int angle10000, float diffAngle10000, float velAngle10000) 
         					{
          						float currentErrorThreshold;
         						
          						// Reads in Celsius whatever the display unit is, so the step and
          						// bounds stay in Celsius.
          						currentErrorThreshold = (Float)paramSet.param.getValue().to(SI.CELSIUS).getValue();
         						         						
          						// 20 degrees Celsius per 10000 units of wheel angle. Example:
          						// diffAngle10000 = 250 adds 0.5 °C.
          						currentErrorThreshold += ( 20.f * (float)diffAngle10000 ) / 10000.f;

         						if( isThresholdOverflow(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX) == true )
         						{
         							paramSet.param.stopWheel();
         						}
   
         						currentErrorThreshold = capThreshold(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX);         						
         						
         						paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, SI.CELSIUS));         													
          					}

         					@Override
         					public void onStop(int angle10000) 
         					{
         						if( paramSet.number != null )
         						{
         							// Saves the released value in Celsius, which is the unit
         							// transferToWidgets uses to read it back.
         							float tmpVal = (Float)paramSet.param.getValue().to(SI.CELSIUS).getValue();
         							paramSet.number.fromDouble( tmpVal );
         							transferToDB(2);
         						}	
         					}
                		}
                    );
            }
        }

        // Added only after every editor is registered with the display.
        main.addView(sensorsDisplay);
 
        // Applies the display settings after the view is in the layout, then turns on the RSSI
        // indicator.
        sensorsDisplay.SetSensorsDisplayParams();
        sensorsDisplay.showRSSIIndicator(true);
    }
	
    /**
     * Resets the gauge's pressure digits to 5, which transferToWidgets may have raised to 8. It
     * also unregisters the debug view and releases the display.
     */
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();

		( (GaugeView)sensorsDisplay.pressureWidget).setDefaultNumDigitPressure(5);
		
        // Builds a new container from the same root view and class name as the one registered in
        // onCreate.
        NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(),getClass().getSimpleName()));
    	
        sensorsDisplay.onDestroy();
    }
    
    @Override
    public void onPause() 
    {
    	super.onPause();
    }
    
    @Override
    public void onResume()
    {	    	
        super.onResume();
    }
    
    /**
     * Refreshes the screen from the node and the first cursor row. Nothing happens if the cursor
     * is null or empty. A map of named values is built and handed to the display in one
     * setSensorCfg call at the end.
     */
    @Override protected void transferToWidgets() 
    {
        super.transferToWidgets();
        
        // moveToFirst also positions the cursor for the column reads below.
        if (mCursor != null && mCursor.moveToFirst())
        {                   
            HashMap<String, Object> myMap = new HashMap<String, Object>();
            
            NwkNode_TypeTensiometer_MPS6 tmpNode = (NwkNode_TypeTensiometer_MPS6)mNode;

	        /*
	         * Extract name
	         */
            String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
            if (name != null) 
            {
                myMap.put("nameGauge", name);
            }
            
            // Any nonzero special status turns on the gauge's external lighting. Status 1 also
            // replaces the RSSI further down.
            boolean extLight = tmpNode.getSpecialStatus() != 0 ? true : false;
            ((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(extLight);
               
            String rawStatus = tmpNode.createStatusString();
            if( rawStatus != null )
            {
	            /*
	             * Extract status
	             */		        
		        int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
		        // The status ID picks a statusFlag. Only 0 to 3 put the key; any other ID leaves
		        // it out of the map, though the message is still set.
		        int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);
	            myMap.put("msg",getResources().getString(statusMsgID));
		        
			    switch(statusID)
			    {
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
            
            // Readings of 1000 or more switch the gauge to 8 pressure digits. Nothing here sets it
            // back to 5 for smaller readings; only onDestroy does.
            if( tmpNode.getData1Shortcut().toDouble() >= 1000.d )
            {
                ( (GaugeView)sensorsDisplay.pressureWidget).setDefaultNumDigitPressure(8);
            }

		    ((GaugeView)sensorsDisplay.pressureWidget).setDisplayUnits(NwkGlobals.getUnitBundle().pressureTensio,NwkGlobals.getUnitBundle().temperature,getTensionDisplayUnit(1),getTemperatureDisplayUnit());
            		    
            /*
             * Extract first parameter
             */
            if( tmpNode.getData1Shortcut() != null )
            {
                // Values go into the map as floats.
                myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());
            }
            
            /*
             * Extract second parameter
             */
            if( tmpNode.getData2Shortcut() != null )
            {
                myMap.put("data2", (float)tmpNode.getData2Shortcut().toDouble());
            }
            
            // An editor whose wheel is moving is not overwritten, so a refresh cannot undo a drag
            // in progress. Its map key is also left out for that refresh.
            if( mParamSet_poll_rate.isWheelMoving() == false )
            {
            	// Stored steps are turned back into seconds. Example: 20 steps shows 300 s.
            	mParamSet_poll_rate.setValue(Measure.valueOf((float)tmpNode.mRequestUpdateRate.toDouble() * 15.f, SI.SECOND));
            }
            
                         
            if( mParamSet_tensionThreshold_lo.isWheelMoving() == false )
            {
            	mParamSet_tensionThreshold_lo.setValue(Measure.valueOf((float)tmpNode.mTensionThresholdLo.toDouble(), SI.CENTI(NonSI.BAR)));
            	
        	    // The low tension threshold goes into the map under "threshold".
        	    myMap.put("threshold", (float) tmpNode.mTensionThresholdLo.toDouble());
            }
            
            if( mParamSet_tensionThreshold_hi.isWheelMoving() == false )
            {
            	mParamSet_tensionThreshold_hi.setValue(Measure.valueOf((float)tmpNode.mTensionThresholdHi.toDouble(), SI.CENTI(NonSI.BAR)));
            	
        	    // The high tension threshold uses "threshold2". The temperature thresholds use
        	    // "threshold3" and "threshold4" below.
        	    myMap.put("threshold2", (float) tmpNode.mTensionThresholdHi.toDouble());
            }
                    
            if( mParamSet_tensionZeroOffset.isWheelMoving() == false )
            {
            	// The zero offset updates only its editor and adds nothing to the map.
            	mParamSet_tensionZeroOffset.setValue(Measure.valueOf((float)tmpNode.mCalibZero.toDouble(), SI.CENTI(NonSI.BAR)));
            }

            if( mParamSet_temperatureThreshold_lo.isWheelMoving() == false )
            {
            	// Node temperature thresholds are read as Celsius, matching the unit the wheel
            	// saves them in.
            	mParamSet_temperatureThreshold_lo.setValue(Measure.valueOf((float)tmpNode.mTempThresholdLo.toDouble(), SI.CELSIUS));
            	
        	    myMap.put("threshold3", (float) tmpNode.mTempThresholdLo.toDouble());
            }
            
            if( mParamSet_temperatureThreshold_hi.isWheelMoving() == false )
            {
            	mParamSet_temperatureThreshold_hi.setValue(Measure.valueOf((float)tmpNode.mTempThresholdHi.toDouble(), SI.CELSIUS));
            	
        	    myMap.put("threshold4", (float) tmpNode.mTempThresholdHi.toDouble());
            }
            
            // A fixed value, not read from the node.
            myMap.put("thresholdDerivative", 0.2f);            
      
            /*
             * Extract mac
             */
            String mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
            if (mac != null) 
            {
                // Cursor columns are looked up by name, and getColumnIndexOrThrow throws if a
                // column is missing. Null MAC or serial values leave their keys out of the map.
                myMap.put("MACaddress", mac);
            } 

            /*
             * Extract serial 
             */
            String serial = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
            if (serial != null) 
            {
                myMap.put("serialNo", serial);
            }
            
            /*
             * Extract network group id
             */		            
            myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());            

            /*
             * Extract channel number
             */		            
            myMap.put("channelId",NwkGlobals.RF.getDefaultCh());
            
            /*
             * Extract battery
             */		            
            myMap.put("batteryLevelPercent", (float)tmpNode.mPower.toDouble());
            // Battery percent and voltage are both taken from the node, not from the cursor.
            myMap.put("batteryLevelVolt", (float)tmpNode.mVoltage.toDouble());

            
            /* Extract rssi */ 
            if( tmpNode.getSpecialStatus() == 1 )
            {
            	// When the special status is 1, the fixed value -666 is sent instead of the node's
            	// RSSI.
            	myMap.put("rssi", -666);
            }
            else
            {
            	myMap.put("rssi", tmpNode.getRSSI());
            }
            
            /* Extract enable flags */
            final int alarmmask = 1;	            
            // The enable flags are always the constant alarm mask 1.
            int tmpVal = alarmmask;
            myMap.put("enableFlags", tmpVal);	
            
            // The map is the only way the gauge receives the values gathered above.
            sensorsDisplay.setSensorCfg(myMap);
            
            // The temperature indicator is shown or hidden on each refresh, according to whether
            // the node reports a valid temperature.
            sensorsDisplay.showTemperatureIndicator( tmpNode.isTemperatureValid() );
        }
    }  
    
}
