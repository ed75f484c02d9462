/*
 * Shows one pressure node on a gauge display. It lets the user edit the node's two pressure
 * thresholds, its zero offset and its high and low temperature thresholds, and run zero
 * calibration. Edits come from a seven-segment input dialog or from a side wheel. The wheel only
 * moves the panel's value while it spins, and writes the value into the node's number field when
 * it stops; transferToDB(2) then pushes the node. Zero calibration stores the negated raw pressure
 * as the offset, for the shown node or for every provider row of type 40. transferToWidgets
 * refreshes the gauge and panels from mNode and mCursor, but skips any panel whose wheel is moving
 * so a refresh cannot overwrite an edit in progress.
 */
package nwk.baseStation.smartrek.providers.node;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.measure.Measure;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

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

/**
 * mNode, mCursor, isReadOnly, transferToDB, updateNodeToDB and calibAvailable are not declared
 * here, so they come from the NwkNodeActivityLong chain; every write path in this class ends in
 * one of the two DB calls.
 */
public class NwkNode_TypePressureSimple_Activity extends NwkNodeActivityLong
{
    /**
     * Root display view, built in onCreate and added to the main layout. transferToWidgets feeds
     * it a key/value map, and onDestroy releases it.
     */
    Sensors_displayView sensorsDisplay;

    /**
     * Editable panels created in onCreate. transferToWidgets checks isWheelMoving on each one
     * before it overwrites the panel's value from the node.
     */
    ParameterSetView_Pressure mParamSet_pressureThreshold_error;
    ParameterSetView_Pressure mParamSet_pressureThreshold_error2;
    ParameterSetView_Pressure mParamSet_pressureZeroOffset;
    ParameterSetView_Temperature mParamSet_temperatureThreshold_hi;
    ParameterSetView_Temperature mParamSet_temperatureThreshold_lo;


    /**
     * Range for both pressure thresholds. It is passed to the input dialog and used by the wheel
     * handlers, which work in inches of mercury.
     */
    public static final float PRESSURETHRESHOLD_MAX = 31.0f;
    public static final float PRESSURETHRESHOLD_MIN = -20.0f;

    /**
     * Clamps val into [min, max]. The max check runs last, so 35 with -20..31 gives 31 and -25
     * gives -20.
     */
    public float capThreshold(float val, float min, float max) 
	{
		if (val < min)
			val = min;
		if (val > max)
			val = max;
		return val;
	}


    /**
     * True only for values strictly outside the range; a value exactly at a bound is not an
     * overflow. For example, 31.0 gives false and 31.01 gives true against a max of 31.
     */
    public boolean isThresholdOverflow(float val, float min, float max) 
	{
		boolean ret=false;
		if (val < min)
			ret = true;
		if (val > max)
			ret = true;
		return ret;
	}


	/**
	 * Limits for the two temperature thresholds. The wheel handlers compare them against the panel
	 * value converted to Celsius.
	 */
	public static final float TEMPERATURETHRESHOLD_MAX = 100.0f;
	public static final float TEMPERATURETHRESHOLD_MIN = -99.0f;

	/**
	 * Limits for the zero offset, in inches of mercury on the wheel. They match
	 * MAX_EXPECTED_ZERO_OFFSET in magnitude.
	 */
	public static final float ZEROCALIB_MAX = 1.0f;
	public static final float ZEROCALIB_MIN = -1.0f;

	/**
	 * Gauge pressure scales, one for inches of mercury and one for bar.
	 * getPressureNegativeDisplayUnit chooses between them.
	 */
	private static final UnitScaleProp p_unitScaleProp_negative_inhg = new UnitScaleProp(0,30,0,30,1,1f,5);
	private static final UnitScaleProp p_unitScaleProp_negative_bar = new UnitScaleProp(0,1,0,1,1,0.05f,4);

    /**
     * Gauge temperature scales, chosen by getTemperatureDisplayUnit.
     */
    private static final UnitScaleProp t_unitScaleProp_C = new UnitScaleProp(-10,50,-10,50,2,1f,5);
    private static final UnitScaleProp t_unitScaleProp_F = new UnitScaleProp(15,120,15,120,2,2f,5);

    static boolean dbgFlag = false;
	/**
	 * Log tag for the calibration methods; transferToWidgets logs under its own tag.
	 */
	static final String TAG = "CALIBZERO";

    /**
     * Picks the Fahrenheit scale only when the global temperature unit equals FAHRENHEIT; every
     * other unit falls back to the Celsius scale.
     */
    private static UnitScaleProp getTemperatureDisplayUnit()
    {
        UnitScaleProp ret;
    	if (NwkGlobals.getUnitBundle().temperature.equals(NonSI.FAHRENHEIT))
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
     * The result depends only on the global pressure unit. INCH_OF_MERCURY gets the inch scale,
     * and any other unit, bar or not, gets the bar scale.
     */
    private static UnitScaleProp getPressureNegativeDisplayUnit(int gauge)
    {
        UnitScaleProp ret;

            if (NwkGlobals.getUnitBundle().pressure.equals(NonSI.INCH_OF_MERCURY))
            {
            	ret = p_unitScaleProp_negative_inhg;
            }
            else
			{
            	ret = p_unitScaleProp_negative_bar;
			}

        return ret;
    }

    
	/**
	 * In read-only mode no items are inflated, yet true is still returned, so the menu button
	 * opens an empty menu.
	 */
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {
		if (!isReadOnly())
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.node_typepressure_menu, menu);
		}
        return true;
	 }
    

    /**
     * Routes the four calibration and maintenance items; any other id goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
    	
	        case R.id.node_typepressure_menu_setZero:
					prepareConfigCalibZero();
	            return true;

	        case R.id.node_typepressure_menu_setZeroForAll:
					prepareConfigCalibZeroForAllTypePressureNodes();
	            return true;

	        case R.id.node_typepressure_menu_more:
					genericMaintenanceMenuDialog();
	    	    return true;
	    	    
	        case R.id.node_typepressure_menu_factoryReset:
					setConfigCalibResetFactory();
	    	    return true;
	    	    
	
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * First of two confirmation steps for calibrating every pressure node. Yes opens the second
     * dialog; No only shows a canceled toast and changes nothing.
     */
    void prepareConfigCalibZeroForAllTypePressureNodes()
    {
    	//zeroCalibration...
    	NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib,
        	getResources().getString(R.string.dlg_start_calib_question),
        	new Runnable()
	        {
	                public void run()
	                {
	                	setConfigCalibZeroForAllTypePressureNodes();
	                }
	        },
	        new Runnable()
	        {
	                public void run()
	                {
	                		String msg = getResources().getString(R.string.dlg_calib_canceled);
	         	       	 	Toast.makeText(NwkNode_TypePressureSimple_Activity.this, msg, Toast.LENGTH_LONG).show();
	                }
	        });

    	return;
    }


    /**
     * Second step. The first (Yes) callback passes false, so nodes with too-high readings are
     * skipped. The second passes true, so those nodes get the limited offset of magnitude 1.0.
     */
    void setConfigCalibZeroForAllTypePressureNodes()
    {
    	//zeroCalibration...
    	NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib_ignoreTooHigh,
        	getResources().getString(R.string.dlg_pressurezerocalib_ignoretoohigh),
        	new Runnable()
	        {
	                public void run()
	                {
	                	boolean pSetHighValuesAnyway = false;
	                	setConfigCalibZeroForAllTypePressureNodesOp(pSetHighValuesAnyway);
	                }
	        },
	        new Runnable()
	        {
	                public void run()
	                {
	                	boolean pSetHighValuesAnyway = true;
	                	setConfigCalibZeroForAllTypePressureNodesOp(pSetHighValuesAnyway);
		       	       	 
	                }
	        });

    	return;
    }

    /**
     * Walks every provider row of type 40 and rebuilds a node from its type, configuration and
     * data columns. For each node that calibAvailable accepts, it calibrates sensor 1 through the
     * per-node method.
     */
    void setConfigCalibZeroForAllTypePressureNodesOp(boolean pSetHighValuesAnyway)
    {
    	ContentResolver contentResolver;
    	contentResolver = getApplicationContext().getContentResolver();
    	
    	StringBuffer where = new StringBuffer();
    	// node params
		where.append("type").append("=").append(40);

    	Cursor cursor = contentResolver.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where.toString(), null, null);

    	// An empty result makes moveToFirst false, so the loop is skipped and the cursor is only
    	// closed.
    	if (cursor.moveToFirst())
    	{
    		do
    		{
        		int typeId = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        		String configStr = cursor.getString(cursor.getColumnIndexOrThrow("configuration"));
        		String dataStr = cursor.getString(cursor.getColumnIndexOrThrow("data"));
    	        String macStr = cursor.getString(cursor.getColumnIndexOrThrow("mac"));

    	        // The cast holds only if createNode returns this node class for the row's type,
    	        // which the type=40 filter is meant to ensure.
    	        NwkNode_TypePressureSimple node = (NwkNode_TypePressureSimple)NwkSensor.Constants.Type.createNode(typeId);

    	        // Both decodes must run before calibAvailable and the per-node op, because the
    	        // offset is computed from the decoded mPressureRaw.
    	        node.decodeConfigString(configStr);
    	        node.decodeDataString(dataStr);   
    	        
    	        boolean needSilence = false;
    	        boolean calibZeroAvailableOneSensor = calibAvailable(cursor, node, this, needSilence);
    	        
    	        if (calibZeroAvailableOneSensor)
    	        {
            		Log.d(TAG,"--> PS : NwkNode_TypePressureSimple calibZeroAvailable returned true for mac : "+macStr );
		        	// Sensor 1 is the only id the per-node switch handles.
		        	int sensorID = 1;
		        	// The cursor is still on this node's row here. The per-node op relies on that
		        	// when it calls updateNodeToDB, so it must run before moveToNext.
		        	setConfigCalibZeroForAllTypePressureNodesSensorOp(node, macStr, cursor, sensorID, pSetHighValuesAnyway);
    	        }
    	        else
    	        {
            		Log.d(TAG,"--> PS : NwkNode_TypePressureSimple calibZeroAvailable returned false for mac : "+macStr );
    	        }
    		}
    		while (cursor.moveToNext());
        }
        // Closed only after the whole walk, because each per-node write reads the current row
        // through it.
        cursor.close();        
    	
    	return; 	
    } 

    
 	/**
 	 * Limit on the raw reading's magnitude, compared with >=, so a reading of exactly 1.0 already
 	 * counts as too high.
 	 */
 	private static final double MAX_EXPECTED_ZERO_OFFSET = (float)1.0;
    
    /**
     * Computes the offset as the negated raw reading. A raw 0.4 stores -0.4. A raw 1.3 is skipped
     * with a toast naming the MAC when pSetHighValuesAnyway is false, and stores -1.0 when it is
     * true.
     */
    void setConfigCalibZeroForAllTypePressureNodesSensorOp(NwkNode_TypePressureSimple node, String macStr, Cursor cursor, int sensorID, boolean pSetHighValuesAnyway)
    {
		Log.d(TAG,"--> PS : NwkNode_TypePressureSimple : mac : "+macStr+" sensorID : "+sensorID );

		// Any sensor id other than 1 falls through and changes nothing.
		switch (sensorID)
		{
			case 1:
			{
		        double pressureRaw = node.mPressureRaw.toDouble();
		    	double zeroOffset = (-pressureRaw);
		    	
		    	// offsets out of the expected range are limited
		        if (Math.abs(pressureRaw) >= MAX_EXPECTED_ZERO_OFFSET )
		        {
		    		// Any reading with magnitude 1.0 or more stores 1.0 of the opposite sign. For
		    		// example, raw 2.5 gives -1.0 and raw -2.5 gives 1.0.
		    		zeroOffset = -Math.copySign(1.0, pressureRaw);
		        }
		        
		        // On the skip path the node and its row stay untouched; only a toast reports the
		        // MAC.
		        if (!pSetHighValuesAnyway && !(Math.abs(pressureRaw) < MAX_EXPECTED_ZERO_OFFSET))
		        {
	    			Log.d(TAG,"--> PS : NwkNode_TypePressureSimple_Activity.setConfigCalibZeroForAllTypePressureNodesSensorOp : too high forget");
		    		String msg = String.format(getResources().getString(R.string.dlg_calib_mac_canceled), macStr);
		    		
		    		Toast.makeText(this, msg , Toast.LENGTH_LONG).show();
		        }
		        else
		    	{
	      			Log.d(TAG,"--> PS : NwkNode_TypePressureSimple_Activity.setConfigCalibZeroForAllTypePressureNodesSensorOp : set anyway");
	        		if (sensorID == 1)
	        		{
	        			node.mCalibZero.fromDouble(zeroOffset);
	        		}
	                // Writes through the caller's cursor, so the row written is the one currently
	                // under it.
	                updateNodeToDB(cursor, node, 2);
		    	}

				break;
			}
		}

		return;
    }
    
    
    
    
	
	/**
	 * With ask true it reads the live reading and asks before limiting one that is too high. With
	 * ask false it stores the negation of defaultValueRaw with no limit, so a caller passing 2.0
	 * gets -2.0. If mNode is null, nothing happens.
	 */
	@Override
     void setConfigCalibZero(boolean ask, double defaultValueRaw)
	{
		if (mNode != null)
		{
	    	//zeroCalibration...
	    	final NwkNode_TypePressureSimple tmpNode  = (NwkNode_TypePressureSimple)mNode;

	        double pressureRaw;
	        // Fixed at 1, so the pressure branch below is the one taken.
	        int sensorCounter=1; //pressure sensor only
	        
	        if (ask)
	        {
		    	pressureRaw = tmpNode.mPressureRaw.toDouble();
	        }
	        else
	        {
	        	pressureRaw = defaultValueRaw;
		    	
	        }
	        
	        Log.d(TAG,"--> PS : NwkNode_TypePressureSimple_Activity.setConfigCalibZero : pressureRaw : "+pressureRaw );
	        
	        boolean proceed = true;

			if (sensorCounter == 1) //PressureSensor only
			{
		        if (Math.abs(pressureRaw) >= MAX_EXPECTED_ZERO_OFFSET )
		        {
		            Log.d(TAG,"--> PS : NwkNode_TypePressureSimple.MAX_EXPECTED_ZERO_OFFSET : sensorCounter : "+sensorCounter+" pressureRaw : "+pressureRaw );
		            
		            if (ask)
		            {
			            // Nothing is stored now. The dialog's Yes button re-enters with ask false
			            // and raw 1.0 of the reading's sign, which stores the offset -1.0 (1.0 for
			            // a negative reading). Because ask is false on
			            // re-entry, the dialog cannot open a second time.
			            proceed = false;

			            NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib, 
	                            getResources().getString(R.string.dlg_pressurezerocalib_toohigh),
	                            new Runnable()
		                {
		                        public void run()
		                        {
		                        	// The sign comes from the reading when Yes is tapped, not from
		                        	// when the dialog opened.
		                        	setConfigCalibZero(false, Math.copySign(MAX_EXPECTED_ZERO_OFFSET, tmpNode.mPressureRaw.toDouble()));
		                        }
		                },
		                new Runnable()
		                {
		                        public void run()
		                        {
		                        		String msg = getResources().getString(R.string.dlg_calib_canceled);
		         	       	 	Toast.makeText(NwkNode_TypePressureSimple_Activity.this, msg, Toast.LENGTH_LONG).show();

		                        }
		                });
		            }
		        }
		        
		        // Example: ask true with a reading of 0.3 stores -0.3, pushes the node and shows
		        // the new zero in a toast.
		        if (proceed)
		        {
		        	double zeroOffset = (-pressureRaw);
		        	tmpNode.mCalibZero.fromDouble(zeroOffset);
		    		
		    		//Config pushed to DB
		    		Log.d(TAG,"--> PS : NwkNode_TypePressureSimple_Activity.setConfigCalibZero : proceed with : " +zeroOffset );
		    		transferToDB(2);
					
	    		   	// The toast shows the offset at full double precision, followed by a unit
	    		   	// label from resources.
	    		   	String msg = new StringBuffer().append(getResources().getString(R.string.dlg_pressurezerocalib_newzero)).append(zeroOffset).append(" ").append(getResources().getString(R.string.dlg_pressurecalib_inhg)).toString();
	    		   	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		        }
			}
			else
			{
				// The final holder lets the anonymous callbacks set the flag; each callback sets
				// it and reads it back at once.
				final AtomicBoolean ignore = new AtomicBoolean(false);
				
				 // Yes passes ignore true to setSensorConfigCalibZero and No passes false;
				 // defaultValueRaw is handed on, though that method reads the live value.
				 NwkDialog.Dlg_StdYesNo(NwkNode_TypePressureSimple_Activity.this, R.drawable.null_drawable, R.string.dlg_calib_ignoreTooHigh, 
                 getResources().getString(R.string.dlg_pressurezerocalib_ignoretoohigh),
                 new Runnable()
                 {
                         public void run()
                         {
     			            Log.d(TAG,"--> PS : NwkNode_TypePressureSimple_Activity.setConfigCalibZero : ignore : " );
     			            ignore.set(true);
                 			setSensorConfigCalibZero(defaultValueRaw, tmpNode, 1, ignore.get());
                         }
                 },
                 new Runnable()
                 {
                         public void run()
                         {
     			            Log.d(TAG,"--> PS : NwkNode_TypePressureSimple_Activity.setConfigCalibZero : do not ignore : " );
     			            ignore.set(false);
                 			setSensorConfigCalibZero(defaultValueRaw, tmpNode, 1, ignore.get());
 	         	       	 
                         }
                 });
			}
			
			
		}
		
		return;
	}

    
    /**
     * Uses the live reading, not defaultPressureRaw. For a reading at or beyond 1.0 in magnitude,
     * ignore true leaves the calibration unchanged. Otherwise the reading is clamped to 1.0 of its
     * sign, so the stored offset is -1.0 (1.0 for a negative reading).
     */
    void setSensorConfigCalibZero(double defaultPressureRaw, NwkNode_TypePressureSimple tmpNode, int sensorID, boolean ignore)
    {
		// Only sensor id 1 does anything; other ids return with no change.
		if (sensorID==1)
		{
			double tmpPressureRaw = (double)tmpNode.mPressureRaw.toDouble();
			double pressureRaw = tmpPressureRaw;
		    Log.d(TAG,"--> PS : NwkNode_TypePressureSimple_Activity.setSensorConfigCalibZero : sensorID : "+sensorID+" pressureRaw : "+pressureRaw );
			
			boolean proceed = true;
	        if (Math.abs(pressureRaw) >= MAX_EXPECTED_ZERO_OFFSET )
	        {

	                if (ignore)
	                	proceed = false;
	                else
	                {
	                	// limit to the maximum expected offset
	                	pressureRaw = Math.copySign(MAX_EXPECTED_ZERO_OFFSET, pressureRaw);
	                }
					

	        }
	        
	        // Example: a reading of 0.5 stores -0.5 whatever ignore is. Unlike setConfigCalibZero,
	        // no toast confirms the write.
	        if (proceed)
	        {
	        	double zeroOffset = (-pressureRaw);
			    Log.d(TAG,"--> PS : NwkNode_TypePressureSimple_Activity.setSensorConfigCalibZero : proceed : sensorID : "+sensorID+" pressureRaw : "+zeroOffset );
	        	if (sensorID == 1)
	        	{
	            	tmpNode.mCalibZero.fromDouble(zeroOffset);
	        	}
	        	
	    		//Config pushed to DB
	    		transferToDB(2);
	        }
			
		}
		
		return;
    }
    

    /**
     * Asks before resetting. Yes replaces only mCalibZero with the value a freshly built node
     * carries, leaving the thresholds as they are, then pushes the node and shows a short toast.
     * If mNode is null, no dialog opens.
     */
    void setConfigCalibResetFactory()
	{
		if (mNode != null)
		{
			final NwkNode_TypePressureSimple tmpNode = (NwkNode_TypePressureSimple)mNode;

	    	//reset the zero calibration to factory value
			String msg = getResources().getString(R.string.dlg_pressureresetfactory_question);
	    	NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib, 
	    			msg, 
	                new Runnable()
		        {
		                public void run()
		                {
		                	// Built at tap time only so its default zero offset can be read.
		                	NwkNode_TypePressureSimple defaultNode = new NwkNode_TypePressureSimple();
		    	        	
		                	tmpNode.mCalibZero.fromDouble(defaultNode.mCalibZero.toDouble());
		    		        transferToDB(2);
		    		        
		    		    	String msg = NwkNode_TypePressureSimple_Activity.this.getResources().getString(R.string.dlg_pressureresetfactory_ok);
		    				Toast.makeText(NwkNode_TypePressureSimple_Activity.this, msg, Toast.LENGTH_SHORT).show();

		                }
		            },
	            new Runnable()
		        {
		                public void run()
		                {
		                		String msg = getResources().getString(R.string.dlg_calib_canceled);
		         	       	 	Toast.makeText(NwkNode_TypePressureSimple_Activity.this, msg, Toast.LENGTH_LONG).show();
		                }
		        }
	        );
		}
		
		return;
	}

    
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
	

	    // The layout must be set before findViewById, or the root view and main container lookups
	    // would find nothing.
	    setContentView(R.layout.sensors_display);
		// Registers the root view under the simple class name; onDestroy unregisters with a
		// container built from the same two values.
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));

		LinearLayout main =(LinearLayout)findViewById(R.id.sensors_display_main_view);
		
		// 40 is the same node type the calibrate-all query filters on.
		sensorsDisplay = new Sensors_displayView(getApplicationContext(), 40);
     
        LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        sensorsDisplay.setLayoutParams(lpSensorsDisplay); 
        
    	// Both threshold indicators start hidden.
    	sensorsDisplay.showThresholdIndicator(false);
		sensorsDisplay.showThreshold2Indicator(false);
		
		
        ((GaugeView)sensorsDisplay.pressureWidget).setEnabled(!isReadOnly());

        ((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(false);

		//here are set custom callbacks for the bottom menu buttons
		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() 
		{
	        public void onClick(View v) 
	        {
	        	NwkNode_TypePressureSimple_Activity.this.startNodeLogActivity();
	        }
	    });  
		
		// Keeps the script button's active state in step with whether the node has a script.
		setOnScriptChangedListener(new NwkNodeActivity.OnScriptChangedListener() 
		{
	        public void onScriptChanged(boolean scriptExists, String scriptStr) 
	        {
	        	sensorsDisplay.setScriptButtonActive(scriptExists);
	        }
	    });  
		
		sensorsDisplay.setScriptButtonCallback(new View.OnClickListener() 
		{
	        public void onClick(View v) 
	        {
	        	NwkNode_TypePressureSimple_Activity.this.startScriptEditorActivity();
	        }
	    });  		
	     	
		// The on-screen menu button opens the same options menu as the hardware key, so it is
		// empty in read-only mode.
		sensorsDisplay.setMenuButtonCallback(new View.OnClickListener() 
		{
	        public void onClick(View v) 
	        {
	        	openOptionsMenu();
	        	
	        }
	    });  		
		
        // The panels must exist before the arrays below capture them.
        mParamSet_pressureThreshold_error = new ParameterSetView_Pressure(this);
        mParamSet_pressureThreshold_error2 = new ParameterSetView_Pressure(this);
        mParamSet_pressureZeroOffset = new ParameterSetView_Pressure(this);
        mParamSet_temperatureThreshold_hi = new ParameterSetView_Temperature(this);
        mParamSet_temperatureThreshold_lo = new ParameterSetView_Temperature(this);

        // Ties one pressure panel to its title string and the node field its edits are written
        // into.
        class ParamSetVars
        {
        	ParameterSetView_Pressure param;
        	int titleID;
        	NwkNodeDat_Number number;
        	
        	ParamSetVars(ParameterSetView_Pressure param, int titleID, NwkNodeDat_Number number)
        	{
        		this.param=param;
        		this.titleID = titleID;
        		this.number= number;
        	}
        }
        
        final ParamSetVars paramErrorArray[] = new ParamSetVars[2];
        // The node fields are captured once, here. If mNode is null at this point, number stays
        // null and the panel's edits are shown but never stored. Slot 0 maps to mMinPressure and
        // slot 1 to mMaxPressure.
        paramErrorArray[0] = new ParamSetVars(mParamSet_pressureThreshold_error, R.string.paramview_pressuresimple_threshold_error, (mNode != null)?((NwkNode_TypePressureSimple)mNode).mMinPressure:null);
        paramErrorArray[1] = new ParamSetVars(mParamSet_pressureThreshold_error2, R.string.paramview_pressuresimple_threshold_error_2, (mNode != null)?((NwkNode_TypePressureSimple)mNode).mMaxPressure:null);

        final ParamSetVars paramZeroArray[] = new ParamSetVars[1];
        // The zero offset panel edits the same mCalibZero field that calibration writes.
        paramZeroArray[0] = new ParamSetVars(mParamSet_pressureZeroOffset, R.string.paramview_pressure_zero_offset	, (mNode != null)?((NwkNode_TypePressureSimple)mNode).mCalibZero:null);

        // Same pairing for temperature panels, kept separate because their panel type differs.
        class ParamSetVarsTemp
        {
        	ParameterSetView_Temperature param;
        	int titleID;
        	NwkNodeDat_Number number;
        	
        	ParamSetVarsTemp(ParameterSetView_Temperature param, int titleID, NwkNodeDat_Number number)
        	{
        		this.param=param;
        		this.titleID = titleID;
        		this.number= number;
        	}
        }
        
        final ParamSetVarsTemp paramTemp[] = new ParamSetVarsTemp[2];
        // The high panel maps to mTempThresholdHi and the low panel to mTempThresholdLo.
        paramTemp[0] = new ParamSetVarsTemp(mParamSet_temperatureThreshold_hi, R.string.paramview_temperature_threshold_hi, (mNode != null)?((NwkNode_TypePressureSimple)mNode).mTempThresholdHi:null);
        paramTemp[1] = new ParamSetVarsTemp(mParamSet_temperatureThreshold_lo, R.string.paramview_temperature_threshold_lo, (mNode != null)?((NwkNode_TypePressureSimple)mNode).mTempThresholdLo:null);

        //do for error
        for (final ParamSetVars paramSet: paramErrorArray)
        {
        	// Typed input is limited to -20..31 by the dialog, then stored and pushed at once.
        	paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, (double)PRESSURETHRESHOLD_MIN, (double)PRESSURETHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener(){
                public void onNewDoubleInput(double val)
                {
                	if (paramSet.number != null)
                	{
                		paramSet.number.fromDouble(val);
                		transferToDB(2);
                	}
                }
        		});
            paramSet.param.set7SegProperties(5,1);
            paramSet.param.setEnabled(!isReadOnly());
            // The panel shows the global pressure unit, while the handlers below read and write in
            // inches of mercury.
            paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressure);
            paramSet.param.setTitle(paramSet.titleID);
            sensorsDisplay.addParameterSetView(paramSet.param);
            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
				
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {

					// The cast needs a Float-backed measure; setValue below always stores a float
					// measure.
					float currentErrorThreshold = (Float)paramSet.param.getValue().to(NonSI.INCH_OF_MERCURY).getValue();
					
					
					// Each 10000 units of wheel angle add 20 inHg. For example, a value of 10 with
					// a diff of 2500 becomes 15.
					currentErrorThreshold += (float)(20.0f*diffAngle10000)/10000.0f;
					
					// At a limit the wheel is stopped and the value clamped. For example, 29 with
					// a diff of 5000 gives 39, which stops the wheel and shows 31.
					if (isThresholdOverflow(currentErrorThreshold, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX))
					{
						paramSet.param.stopWheel();
					}
					currentErrorThreshold = capThreshold(currentErrorThreshold, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX);

					// Only the panel changes while the wheel spins; the node field is untouched
					// until onStop.
					paramSet.param.setValue( Measure.valueOf(currentErrorThreshold, NonSI.INCH_OF_MERCURY));
	
				}
				
				@Override
				public void onStop(int angle10000) {
		          	// On stop the panel's value, converted to inches of mercury, is written once
		          	// into the node field and pushed.
		          	if (paramSet.number != null)
		        	{
						float tmpVal = (Float)paramSet.param.getValue().to(NonSI.INCH_OF_MERCURY).getValue();
						paramSet.number.fromDouble(tmpVal);

		                transferToDB(2);
		        	}

					
				}
			});

        }
        //do for error end
        
        //do for zeroOffset
        for (final ParamSetVars paramSet: paramZeroArray)
        {
        	// Typed offsets are limited to -1..1 before they are stored.
        	paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, (double)ZEROCALIB_MIN, (double)ZEROCALIB_MAX, new NwkDialog.OnNewDoubleInputListener(){
                public void onNewDoubleInput(double val)
                {
                	if (paramSet.number != null)
                	{
                		paramSet.number.fromDouble(val);
                		transferToDB(2);
                	}
                }
        		});
            paramSet.param.set7SegProperties(5,3);
            paramSet.param.setEnabled(!isReadOnly());
            paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressure);
            paramSet.param.setTitle(paramSet.titleID);
            sensorsDisplay.addParameterSetView(paramSet.param);
            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
				
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {

					float currentZeroCalib = (Float)paramSet.param.getValue().to(NonSI.INCH_OF_MERCURY).getValue();

					// Finer step than the thresholds: 10000 angle units add 0.2. For example, 0.5
					// with a diff of 5000 becomes 0.6.
					currentZeroCalib += (float)(0.2f*diffAngle10000)/10000.0f;

					if (isThresholdOverflow(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX))
					{
						paramSet.param.stopWheel();
					}
					// A spin past either limit stops the wheel and leaves the value at the limit.
					currentZeroCalib = capThreshold(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX);

					paramSet.param.setValue( Measure.valueOf(currentZeroCalib, NonSI.INCH_OF_MERCURY));
	
				}
				
				@Override
				public void onStop(int angle10000) {
		          	if (paramSet.number != null)
		        	{
						float tmpVal = (Float)paramSet.param.getValue().to(NonSI.INCH_OF_MERCURY).getValue();
						// The stored offset is the clamped panel value in inches of mercury.
						paramSet.number.fromDouble(tmpVal);

		                transferToDB(2);
		        	}

					
				}
			});

        }
        //do for zeroOffset end
        
        //do for temperature
        for (final ParamSetVarsTemp paramSet: paramTemp)
        {
        	// Typed temperatures are limited to -99..100.
        	paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, (double)TEMPERATURETHRESHOLD_MIN, (double)TEMPERATURETHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener(){
                public void onNewDoubleInput(double val)
                {
                	if (paramSet.number != null)
                	{
                		paramSet.number.fromDouble(val);
                		transferToDB(2);
                	}
                }
        		});
            paramSet.param.set7SegProperties(5,1);
            paramSet.param.setEnabled(!isReadOnly());
            // Shown in the global temperature unit; the handlers below work in Celsius.
            paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);
            paramSet.param.setTitle(paramSet.titleID);
            sensorsDisplay.addParameterSetView(paramSet.param);
            
            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
				
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {

					float currentErrorThreshold = (Float)paramSet.param.getValue().to(SI.CELSIUS).getValue();
					
					// Each 10000 units of wheel angle add 20 degrees Celsius.
					currentErrorThreshold += (float)(20.0f*diffAngle10000)/10000.0f;
					
					if (isThresholdOverflow(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX))
					{
						paramSet.param.stopWheel();
					}
					// Clamped to -99..100 Celsius, whatever unit is shown.
					currentErrorThreshold = capThreshold(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX);

					paramSet.param.setValue( Measure.valueOf(currentErrorThreshold, SI.CELSIUS));
	
				}
				
				@Override
				public void onStop(int angle10000) {
		          	if (paramSet.number != null)
		        	{
						float tmpVal = (Float)paramSet.param.getValue().to(SI.CELSIUS).getValue();
						// The node field receives Celsius.
						paramSet.number.fromDouble(tmpVal);

		                transferToDB(2);
		        	}

					
				}
			});

        }
        //do for temperature end
	    
		main.addView(sensorsDisplay);
     	// Display parameters are applied only after the view has joined the layout.
     	sensorsDisplay.SetSensorsDisplayParams();
        sensorsDisplay.showRSSIIndicator(true); // shows signal strength meter
        
	}
	

	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
		// Unregisters with a container built from the same root view and class name used at
		// registration.
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));
	    
	    // Released after the base teardown.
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
	 * Runs the base refresh first, then only when a cursor with a row exists. It builds a
	 * key/value map for the display, and keys whose source is null or whose panel wheel is moving
	 * are left out of it.
	 */
	@Override
	protected void transferToWidgets()
	{
		super.transferToWidgets();
	    
	    if ((mCursor != null) &&(mCursor.moveToFirst()))
		{
			NwkNode_TypePressureSimple tmpNode;
	    	// The cast assumes mNode is set and of this node class whenever the cursor has a row.
	    	tmpNode = (NwkNode_TypePressureSimple)mNode;



	    	HashMap<String, Object> myMap = new HashMap<String, Object>();
            

    		
            //apply gauge specific settings
            String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
            if (name != null)
            	myMap.put("nameGauge", name);

    		//external light automatic
    		boolean extLight;
    		// Any nonzero special status turns external lighting on; the RSSI handling below
    		// reacts only to a status of exactly 1.
    		if (((NwkNode_TypePressureSimple)tmpNode).getSpecialStatus()!= 0)
    		{
    			extLight = true;
    		}
    		else
    			extLight = false;
    		((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(extLight);
    		
            final String rawStatus = ((NwkNode_TypePressureSimple)tmpNode).createStatusString();
            
     		Log.d("NwkNodeActivity", "--> transferToWidgets : rawStatus : "+rawStatus);      

            // A null status string leaves both msg and statusFlag out of the map.
            if (rawStatus != null)
            {
            	int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
            	int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);
            	
            	myMap.put("msg", getResources().getString(statusMsgID));
            	
		        // Only status ids 0 through 3 produce a statusFlag entry; any other id leaves the
		        // key absent.
		        switch (statusID) 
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
		            	
		            default:
		            	break;
		        }	
		        
            }


	        
            ((GaugeView)sensorsDisplay.pressureWidget).setDisplayUnits(NwkGlobals.getUnitBundle().pressure,
			 				NwkGlobals.getUnitBundle().temperature
			 			,getPressureNegativeDisplayUnit(1) //flag for pressure sensor node, uses '1' to make unit with negative range
                        ,getTemperatureDisplayUnit());

	        	
	        	// Each data value is added only when its shortcut exists.
	        	if (tmpNode.getData1Shortcut() != null)
	            {
	            	 myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());
	         	        	
	            }
	        	if (tmpNode.getData2Shortcut() != null)
	            {
	            	 myMap.put("data2", (float)tmpNode.getData2Shortcut().toDouble());
	         	        	
	            }
				// While the user spins this wheel, both the panel and the map's threshold key are
				// left alone, so a refresh cannot undo the edit.
				if (!mParamSet_pressureThreshold_error.isWheelMoving())
				{
	        		mParamSet_pressureThreshold_error.setValue(
	    					Measure.valueOf((float)tmpNode.mMinPressure.toDouble(), NonSI.INCH_OF_MERCURY)
	    					);
					
		        	 myMap.put("threshold", (float)tmpNode.mMinPressure.toDouble());
		        	
				}
				
				// Same guard for the second threshold and the threshold2 key.
				if (!mParamSet_pressureThreshold_error2.isWheelMoving())
				{
	        		mParamSet_pressureThreshold_error2.setValue(
	    					Measure.valueOf((float)tmpNode.mMaxPressure.toDouble(), NonSI.INCH_OF_MERCURY)
	    					);
					
					 myMap.put("threshold2", (float)tmpNode.mMaxPressure.toDouble());
		        	
				}
				
				// The zero offset has a panel but no gauge key.
				if (!mParamSet_pressureZeroOffset.isWheelMoving())
				{
	        		mParamSet_pressureZeroOffset.setValue(
	    					Measure.valueOf((float)tmpNode.mCalibZero.toDouble(), NonSI.INCH_OF_MERCURY)
	    					);
				
				}
				
				// Temperature thresholds only update their panels; nothing is added to the map.
				if (!mParamSet_temperatureThreshold_hi.isWheelMoving())
				{
	        		mParamSet_temperatureThreshold_hi.setValue(
	    					Measure.valueOf((float)tmpNode.mTempThresholdHi.toDouble(), SI.CELSIUS)
	    					);
					
				}
				
				if (!mParamSet_temperatureThreshold_lo.isWheelMoving())
				{
	        		mParamSet_temperatureThreshold_lo.setValue(
	    					Measure.valueOf((float)tmpNode.mTempThresholdLo.toDouble(), SI.CELSIUS)
	    					);
	        	
				}
	            
	            // Sent as a constant on every refresh.
	            myMap.put("thresholdDerivative", 0.2f);

	            String mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
	            if (mac != null)
	            	myMap.put("MACaddress", mac);
	        	
	            String serial = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
	            if (serial != null)
	            	myMap.put("serialNo", serial);
		        
	            // Network and channel come from the global RF defaults, not from the node's row.
	            myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
	            myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
	            myMap.put("batteryLevelPercent", (float)tmpNode.mPower.toDouble());
	            myMap.put("batteryLevelVolt", (float)tmpNode.mVoltage.toDouble());
	            
	            // With a special status of 1, the fixed value -666 is sent instead of the node's
	            // RSSI; a status of 2 turns lighting on but still sends the real RSSI.
	            if (tmpNode.getSpecialStatus() == 1)
	            {
	            	myMap.put("rssi", -666);
	            }
	            else
	            {
	            	myMap.put("rssi", tmpNode.getRSSI());
	            }
	            
	            // Sets the display from the finished map.
	            sensorsDisplay.setSensorCfg(myMap);

	            // The temperature indicator is shown only when the node reports a valid
	            // temperature.
	            sensorsDisplay.showTemperatureIndicator(tmpNode.isTemperatureValid());

		}
	
	}

}
