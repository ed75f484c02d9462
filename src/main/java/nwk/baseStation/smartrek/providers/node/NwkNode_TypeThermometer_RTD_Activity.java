/*
 * Screen for one RTD thermometer node. It shows the node's live data on a sensors display and lets
 * the user edit three values: a zero offset and a high and a low temperature threshold. Each value
 * can be set either through a seven-segment input dialog or by turning a side wheel. A change is
 * written into the node's number field and then saved with transferToDB(2). transferToWidgets
 * copies the cursor row and the node fields into a key/value map for the display, and it relies on
 * the parameter views that onCreate creates. The options menu offers zero calibration, factory
 * reset and a maintenance dialog.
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
import javax.measure.unit.SI;

import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Temperature;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;

public class NwkNode_TypeThermometer_RTD_Activity extends NwkNodeActivityLong {

	/**
	 * Range of the zero offset in degrees Celsius. Both the input dialog and the wheel handler
	 * keep the value inside it.
	 */
	public static final float ZEROCALIB_MAX = +20;
	public static final float ZEROCALIB_MIN = -20;

	/**
	 * Range of the high and low thresholds in degrees Celsius, used the same way as the zero
	 * offset range.
	 */
	public static final float TEMPERATURETHRESHOLD_MAX = +100;
	public static final float TEMPERATURETHRESHOLD_MIN = -100;

	static boolean dbgFlag = false;
	
	ParameterSetView_Temperature mParamSet_temperatureZeroOffset;
	ParameterSetView_Temperature mParamSet_temperatureThreshold_hi;
	ParameterSetView_Temperature mParamSet_temperatureThreshold_lo;
	Sensors_displayView sensorsDisplay;
	
	/**
	 * Returns true only when val lies strictly outside [min, max], so the end points count as in
	 * range. For example, 20 with max 20 gives false, and 20.05 gives true.
	 */
	public boolean isThresholdOverflow(float val, float min, float max){
		boolean ret = false;

		if(val < min){ret = true;}
		if(val > max){ret = true;}

		return ret;
	}
	
	/**
	 * Clamps val into [min, max]. For example, 23.4 with [-20, 20] becomes 20. A NaN fails both
	 * comparisons and is returned unchanged.
	 */
	public float capThreshold(float val, float min, float max){
		if (val < min){val = min;}
		if (val > max){val = max;}
		
		return val;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In read-only mode no items are inflated, but returning true still lets the menu open
		// empty.
		if(isReadOnly()==false){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.node_typepressuregauge_menu, menu);
		}
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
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
	        return super.onOptionsItemSelected(item);
	    }
	}	
	
	@Override
	void setConfigCalibZero(boolean ask, final double defaultTemperatureRaw){
		// Without a node nothing happens, not even a toast.
		if (mNode!=null){
			final NwkNode_TypeThermometer_RTD tmpNode = (NwkNode_TypeThermometer_RTD)mNode;
			
			double tmpTemperatureRaw = defaultTemperatureRaw;
			if (ask == true){
				tmpTemperatureRaw = tmpNode.mTemperature.toDouble();
			}
			final double temperatureRaw = tmpTemperatureRaw;
			
			// Check if raw temperature value is 100 or more in magnitude
			boolean proceed=true;
			// With ask false, as in the dialog's yes branch, a large value is saved without a
			// prompt.
			if (Math.abs(temperatureRaw)>=100){
				if (ask==true){
					proceed = false;
					// Raw temperature value is too high. Ask for confirmation
					NwkDialog.Dlg_StdYesNo(	this,
											R.drawable.null_drawable, 
											R.string.dlg_calib,
					getResources().getString(R.string.dlg_temperaturezerocalib_toohigh),
					new Runnable(){@Override
					public void run(){
						// Re-enters with ask false, so the magnitude check no longer blocks and
						// the same reading is saved.
						setConfigCalibZero(false, temperatureRaw);
					}
					}, new Runnable(){@Override
					public void run(){
						String msg = getResources().getString(R.string.dlg_calib_canceled);
						Toast.makeText(NwkNode_TypeThermometer_RTD_Activity.this, msg, Toast.LENGTH_LONG).show();
					}
					});
				}
			}
			// When proceed is false the dialog is still pending, and any save happens later from
			// its yes callback.
			if (proceed==true){
				// Compute and save new offset.
				double zeroOffset = -temperatureRaw; 
				tmpNode.mCalibZero.fromDouble(zeroOffset);
				transferToDB(2);
				// Display toast to notify user the offset has been updated
				String msg = (new StringBuffer()).append(getResources().getString(R.string.dlg_pressurezerocalib_newzero))
												.append(zeroOffset)
												.append(" ")
												.append(getResources().getString(R.string.dlg_temperaturecalib_C)).toString();
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
				

		}
	}

	/**
	 * Asks for confirmation first. On yes, only the zero offset is reset, to the value of a
	 * freshly built default node; the thresholds keep their values.
	 */
	void setConfigCalibResetFactory(){
		if (mNode!=null){
			final NwkNode_TypeThermometer_RTD tmpNode = (NwkNode_TypeThermometer_RTD)mNode;
			
			// Confirm factory calibration reset
			String msg = getResources().getString(R.string.dlg_pressureresetfactory_question);
			NwkDialog.Dlg_StdYesNo(	this,
									R.drawable.null_drawable, 
									R.string.dlg_calib,
									msg,
					new Runnable(){@Override
					public void run(){
						// Reset calibration to factory default values
						NwkNode_TypeThermometer_RTD defaultNode = new NwkNode_TypeThermometer_RTD();
						tmpNode.mCalibZero.fromDouble(defaultNode.mCalibZero.toDouble());
						transferToDB(2);
						// Display toast to notify user calibration has been reset 
						Toast.makeText(	NwkNode_TypeThermometer_RTD_Activity.this, 
										getResources().getString(R.string.dlg_pressureresetfactory_ok),
										Toast.LENGTH_SHORT).show();
					}
					}, new Runnable(){@Override
					public void run(){
						String msg = getResources().getString(R.string.dlg_calib_canceled);
						Toast.makeText(NwkNode_TypeThermometer_RTD_Activity.this, msg, Toast.LENGTH_LONG).show();
					}
					});	
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensors_display);

        // Register view to debug client
        NwkDebugClient.ViewMapper.registerView(
        		new ViewContainer(findViewById(android.R.id.content).getRootView(),
        						  NwkNode_TypeThermometer_RTD_Activity.this.getClass().getSimpleName())
        );
        
		final LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_main_view);
		// The display fills the main layout and receives the parameter views added below.
		sensorsDisplay = new Sensors_displayView(getApplicationContext(), 2);
		final LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);

		sensorsDisplay.showThresholdIndicator(false);
		sensorsDisplay.showThreshold2Indicator(false);
						
		// The thermometer widget, the parameter views and the menu items all follow isReadOnly, so
		// a read-only screen cannot start edits.
		sensorsDisplay.thermometerWidget.setEnabled(!isReadOnly());

		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startNodeLogActivity();
			}
		});

	    // Keeps the script button's active state in step with whether a script exists for the
	    // node.
	    setOnScriptChangedListener(new NwkNodeActivity.OnScriptChangedListener(){
			@Override
			public void onScriptChanged(boolean scriptExists, String scriptStr) {
				sensorsDisplay.setScriptButtonActive(scriptExists);
			}});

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
		
		// The views are created before the arrays below so that each array entry holds the same
		// objects as these fields, which transferToWidgets later updates.
		mParamSet_temperatureZeroOffset = new ParameterSetView_Temperature(this);
		mParamSet_temperatureThreshold_hi = new ParameterSetView_Temperature(this);
		mParamSet_temperatureThreshold_lo = new ParameterSetView_Temperature(this);
		
		// Ties a parameter view to its title and to the node field it writes. The field is null
		// when mNode is null, and then edits change only the view.
		class ParamSetVarsTemp{
			ParameterSetView_Temperature param;
			int titleID;
			NwkNodeDat_Number number;
			
			ParamSetVarsTemp(ParameterSetView_Temperature param, int titleID, NwkNodeDat_Number number){
				this.param = param;
				this.titleID = titleID;
				this.number = number;
			}
		};

		// Split into two groups because the zero offset and the thresholds use different ranges
		// and different wheel scaling.
		ParamSetVarsTemp[] paramZeroArray = {
			new ParamSetVarsTemp(mParamSet_temperatureZeroOffset, R.string.paramview_temperature_zero_offset, mNode!=null?((NwkNode_TypeThermometer_RTD)mNode).mCalibZero:null), 
		},
		
		paramTemp = {
			new ParamSetVarsTemp(mParamSet_temperatureThreshold_hi, R.string.paramview_temperature_threshold_hi, mNode!=null?((NwkNode_TypeThermometer_RTD)mNode).mTempThresholdHi:null), 
			new ParamSetVarsTemp(mParamSet_temperatureThreshold_lo, R.string.paramview_temperature_threshold_lo, mNode!=null?((NwkNode_TypeThermometer_RTD)mNode).mTempThresholdLo:null)
		};

		for (final ParamSetVarsTemp paramSet : paramZeroArray) {
			
			// The dialog limits typed values to the zero offset range. A value it accepts is
			// written and saved at once.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, ZEROCALIB_MIN,ZEROCALIB_MAX, new NwkDialog.OnNewDoubleInputListener() {
				
				@Override
				public void onNewDoubleInput(double val) {
					if(paramSet.number != null){
						paramSet.number.fromDouble(val);
						transferToDB(2);
					}
				}
				
			});
			paramSet.param.set7SegProperties(5, 1);
			
			paramSet.param.setEnabled(!isReadOnly());
			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);
			paramSet.param.setTitle(paramSet.titleID);

			sensorsDisplay.addParameterSetView(paramSet.param);

			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
				
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					// Note: factor "2" is here for finer adjustments
					float currentZeroCalib = paramSet.param.getValue().to(SI.CELSIUS).getValue().floatValue();
					currentZeroCalib = currentZeroCalib + 2*diffAngle10000/10000;
					
					// The wheel is stopped once a step would leave the range, and the value is
					// then clamped. For example, 19.95 + 0.1 = 20.05 stops the wheel and shows 20.
					if(isThresholdOverflow(currentZeroCalib,ZEROCALIB_MIN,ZEROCALIB_MAX) == true){
						paramSet.param.stopWheel();
					}
					
					currentZeroCalib = capThreshold(currentZeroCalib,ZEROCALIB_MIN,ZEROCALIB_MAX);
					 
					// During rotation only the view changes; the node and the database are updated
					// in onStop.
					paramSet.param.setValue(Measure.valueOf((float)(currentZeroCalib),SI.CELSIUS));
				}

				@Override
				public void onStop(int angle10000) {
					if(paramSet.number != null){
						float tmpVal = paramSet.param.getValue().to(SI.CELSIUS).getValue().floatValue(); 
						paramSet.number.fromDouble(tmpVal);
						transferToDB(2);
					}
				}
			});
		}

		for (final ParamSetVarsTemp paramSet : paramTemp) {
			
			// The same pattern as the zero offset loop, but over the ±100 °C threshold range.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {
				
				@Override
				public void onNewDoubleInput(double val) {
					if(paramSet.number != null){
						paramSet.number.fromDouble(val);
						transferToDB(2);
					}
				}
				
			});
			paramSet.param.set7SegProperties(5, 1);
			
			paramSet.param.setEnabled(!isReadOnly());
			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);
			// Sets Celsius as the internal unit, while values are shown in the global display
			// unit.
			paramSet.param.setInternalUnit(SI.CELSIUS);
			paramSet.param.setTitle(paramSet.titleID);

			sensorsDisplay.addParameterSetView(paramSet.param);

			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
				
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					// Note: factor "20" scales the wheel movement to the threshold range
					float currentErrorThreshold = paramSet.param.getValue().to(SI.CELSIUS).getValue().floatValue();
					// With the factor 20, a diffAngle10000 of 500 moves the threshold by
					// 20*500/10000 = 1.0 °C, ten times the zero offset step.
					currentErrorThreshold = currentErrorThreshold + 20*diffAngle10000/10000;
											
					if(isThresholdOverflow(currentErrorThreshold,TEMPERATURETHRESHOLD_MIN,TEMPERATURETHRESHOLD_MAX) == true){
						paramSet.param.stopWheel();
					}
					currentErrorThreshold = capThreshold(currentErrorThreshold,TEMPERATURETHRESHOLD_MIN,TEMPERATURETHRESHOLD_MAX);
					
					paramSet.param.setValue(Measure.valueOf((float)currentErrorThreshold,SI.CELSIUS));
				}

				@Override
				public void onStop(int angle10000) {
					if(paramSet.number != null){
						float tmpVal = paramSet.param.getValue().to(SI.CELSIUS).getValue().floatValue(); 
						paramSet.number.fromDouble(tmpVal);
						transferToDB(2);
					}
				}
			});
		}
		
		// The display is added only after all three parameter views are attached to it.
		main.addView(sensorsDisplay);
		sensorsDisplay.SetSensorsDisplayParams();

		sensorsDisplay.showRSSIIndicator(true);
	
	}

	@Override
	public void onDestroy() {
		// Unregisters with a container built the same way as in onCreate, from the same root view
		// and class name.
		super.onDestroy();
        // Unregister view from debug client
        NwkDebugClient.ViewMapper.unregisterView(
        		new ViewContainer(findViewById(android.R.id.content).getRootView(),
        						  NwkNode_TypeThermometer_RTD_Activity.this.getClass().getSimpleName())
        );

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
		
		// A null or empty cursor leaves every widget as it was.
		if(mCursor != null){
			if(mCursor.moveToFirst()==true){
				final NwkNode_TypeThermometer_RTD tmpNode = (NwkNode_TypeThermometer_RTD)mNode;
				HashMap<String, Object> myMap = new HashMap<String, Object>();
	            String name, mac, serial;
	            
	         
	            name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
	            if(name != null){
	            	myMap.put("nameGauge", name);
	            }	
	            
	            // The status string gives both a message resource and a status id. Only ids 0 to 3
	            // set "statusFlag"; any other id leaves that key out.
	            String rawStatus = tmpNode.createStatusString();
	            if(rawStatus != null){
	            	int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
	            	int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);

	            	myMap.put("msg", getResources().getString(statusMsgID));
	            	switch(statusID){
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
	            
	            sensorsDisplay.thermometerWidget.setDisplayUnits(NwkGlobals.getUnitBundle());
	            
	            if(tmpNode.getData1Shortcut() != null){
	            	myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());
	            }
	            
	            if(tmpNode.getData2Shortcut() != null){
	            	myMap.put("data2", (float)tmpNode.getData2Shortcut().toDouble());
	            }

	            // A view whose wheel is turning is not overwritten, so a refresh cannot undo a
	            // value the user is still dragging.
	            if(!mParamSet_temperatureZeroOffset.isWheelMoving()){
	            	mParamSet_temperatureZeroOffset.setValue(Measure.valueOf((float)tmpNode.mCalibZero.toDouble(), SI.CELSIUS));
	            }

	            if(!mParamSet_temperatureThreshold_hi.isWheelMoving()){
	            	mParamSet_temperatureThreshold_hi.setValue(Measure.valueOf((float)tmpNode.mTempThresholdHi.toDouble(),SI.CELSIUS));
	            }
	            if(!mParamSet_temperatureThreshold_lo.isWheelMoving()){
	            	mParamSet_temperatureThreshold_lo.setValue(Measure.valueOf((float)tmpNode.mTempThresholdLo.toDouble(),SI.CELSIUS));
	            }
	            
	            myMap.put("thresholdDerivative", 0.2f);

	            
	            
	            mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
	            if(mac != null){
	            	myMap.put("MACaddress", mac);
	            }
	            
	            serial = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
	            if(serial != null){
	            	myMap.put("serialNo", serial);
	            }
	            
	            // The network and channel come from global RF defaults, not from the node's row.
	            myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
	            myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
	            myMap.put("batteryLevelPercent", (float)tmpNode.mPower.toDouble());
	            myMap.put("batteryLevelVolt", (float)tmpNode.mVoltage.toDouble());
	            // A special status of 1 makes the RSSI field show -666 instead of the node's
	            // value.
	            if (tmpNode.getSpecialStatus()==1){
	            	// For "Non initialized" nodes we display -666 as RSSI
	            	myMap.put("rssi", -666); 
	            }else{
	            	myMap.put("rssi", tmpNode.getRSSI());
	            }
	            {
	            	int enableFlagsCombo = 1;
			    	myMap.put("enableFlags", enableFlagsCombo);
	            }
	            
	            sensorsDisplay.setSensorCfg(myMap);
	            // The temperature indicator is shown only when the node reports a valid
	            // temperature.
	            sensorsDisplay.showTemperatureIndicator(tmpNode.isTemperatureValid());
			}
		}
	}	

}
