/*
 * Lets the user view and edit the settings of a relay node. onCreate builds a display and a set of
 * parameter views, and binds each view to a data field of mNode cast to NwkNode_TypeRelay. Edits
 * arrive from the side wheels, the seven-segment input dialogs, the toggle buttons, the relay
 * channel widget and the menu dialogs. Each edit writes into the node's data objects and then
 * calls transferToDB(2). transferToWidgets reads the cursor and the node back into a HashMap for
 * the display and refreshes each view, showing or hiding it by the node's enable flags. The view
 * fields are assigned only in onCreate, so refreshButtons and transferToWidgets depend on it
 * having run first.
 */
package nwk.baseStation.smartrek.providers.node;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

import javax.measure.Measure;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.RelayGaugeView;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Counter;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_ElectricCurrent;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Percent;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Volume;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;

public class NwkNode_TypeRelay_Activity extends NwkNodeActivityLong {
	//aux for params view
	Sensors_displayView sensorsDisplay;


	/**
	 * Four error-threshold editors, a low and a high for each of the two current inputs. They are
	 * shown only while the matching current input is enabled.
	 */
	ParameterSetView_ElectricCurrent mParamSet_currentThreshold_lowerror_1;
	ParameterSetView_ElectricCurrent mParamSet_currentThreshold_higherror_1;
	ParameterSetView_ElectricCurrent mParamSet_currentThreshold_lowerror_2;
	ParameterSetView_ElectricCurrent mParamSet_currentThreshold_higherror_2;
	
	/**
	 * Hysteresis editors for each current input, one in amperes and one as a percentage. They are
	 * shown together with that input's current counter, not with its thresholds.
	 */
	ParameterSetView_ElectricCurrent mParamSet_currentHysteresisHigh_1;
	ParameterSetView_Percent mParamSet_currentHysteresisLow_1;
	ParameterSetView_ElectricCurrent mParamSet_currentHysteresisHigh_2;
	ParameterSetView_Percent mParamSet_currentHysteresisLow_2;
	/**
	 * Read-only counter displays whose button toggles a reset request flag on the node.
	 */
	ParameterSetView_Counter mParamSet_counterCurrent1;
	ParameterSetView_Counter mParamSet_counterCurrent2;
	ParameterSetView_Counter mParamSet_counterMech;
	
	/**
	 * Shows the processed mechanical switch value in litres. It replaces mParamSet_counterMech
	 * when the mechanical counter type selector is 1.
	 */
	ParameterSetView_Volume mParamSet_mechSwVol;
	
	/**
	 * Show the mechanical switch state as 1 or 0 in complementary form, and their buttons toggle
	 * trigger-on-high and trigger-on-low.
	 */
	ParameterSetView_Counter mParamSet_mechSwTriggerHi;
	ParameterSetView_Counter mParamSet_mechSwTriggerLo;
	
	/**
	 * Range in amperes for the current editors. Editors configured as positive-only raise the
	 * lower bound to 0.
	 */
	private static final float CURRENTTHRESHOLD_MIN = -1.0f;
	private static final float CURRENTTHRESHOLD_MAX = 100.0f;
	
	/**
	 * Clamps val into [min, max], and to at least 0 when positiveOnly is set. With min -1 and max
	 * 100: -3 becomes -1, and then 0 if positiveOnly is set; 150 becomes 100.
	 */
	public float capThreshold(float val, float min, float max, boolean positiveOnly) {
		float ret = val;
		
		if(ret < min)
			ret = min;
		
		if(ret > max)
			ret = max;
		
		if(positiveOnly && ret < 0)
			ret = 0;
		
		return ret;
	}
	
	/**
	 * Reports whether val lies outside the range capThreshold enforces. With positiveOnly set,
	 * -0.5 counts as overflow even though it is above min -1. The wheel handlers test this on the
	 * unclamped value and then clamp it.
	 */
	public boolean isThresholdOverflow(float val, float min, float max, boolean positiveOnly) {
		boolean ret = false;
		
		if(val < min)
			ret = true;		
		
		if(positiveOnly && val < 0)
			ret = true;
		
		if(val > max)
			ret = true;
		
		return ret;
	}
	
	/**
	 * Overload for editors that accept negative values down to CURRENTTHRESHOLD_MIN.
	 */
	private void configureCurrentThresholdObj(String title, final ParameterSetView_ElectricCurrent paramView, final NwkNodeDat_ArithNumber dat) {
		configureCurrentThresholdObj(title, paramView, dat, false);
	}
	
	/**
	 * Binds one ampere editor to one node field. While the wheel turns it only updates the view;
	 * the value reaches dat and the database on wheel stop or after the typed dialog input is
	 * confirmed.
	 */
	private void configureCurrentThresholdObj(String title, final ParameterSetView_ElectricCurrent paramView, final NwkNodeDat_ArithNumber dat, final boolean positiveOnly) {
		
		//set default behaviour for clicking the 7seg; mimicking side-wheel for consistency
		
		paramView.set7SegDefaultOnClickListener(title, positiveOnly ? 0 : CURRENTTHRESHOLD_MIN, CURRENTTHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {
			@Override
			public void onNewDoubleInput(double val) {
					// The typed value goes straight into the node field, with the limits handled
					// by the dialog's min and max arguments.
					dat.fromDouble(val);				
					transferToDB(2);			
			}
		}); 
			
		
		// Five digits with one decimal, so values down to 0.1 A are shown.
		paramView.set7SegProperties(5, 1);//5 digits, 1 decimal
		
		// Read-only sessions still display the value but cannot change it.
		paramView.setEnabled(!isReadOnly());
		
		paramView.setDisplayUnit(NwkGlobals.getUnitBundle().electricCurrent);
		
		paramView.setTitle(title);
		
		
		//setting change listener on wheel

		
		paramView.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
			@Override
			public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {							
				// Starts from the value currently shown, not from dat, so successive wheel events
				// build on each other before anything is stored.
				float currentErrorThreshold = (Float)paramView.getValue().to(SI.AMPERE).getValue();		
				
				// Each 10000 units of diffAngle10000 add 20 A. For example, 500 adds 1.0 A, and
				// -250 subtracts 0.5 A.
				currentErrorThreshold += 20 * diffAngle10000 / 10000;	
				
				//stop the wheel once the value leaves the allowed range
				
				if(isThresholdOverflow(currentErrorThreshold, CURRENTTHRESHOLD_MIN, CURRENTTHRESHOLD_MAX, positiveOnly)) {
					paramView.stopWheel();									
				}
										
				currentErrorThreshold = capThreshold(currentErrorThreshold, CURRENTTHRESHOLD_MIN, CURRENTTHRESHOLD_MAX, positiveOnly);	
	
				paramView.setValue(Measure.valueOf(currentErrorThreshold, SI.AMPERE));
				
			}

			@Override
			public void onStop(int angle10000) {
				// Reads the clamped value left in the view by onChange and commits it.
				float tmpVal = (Float)paramView.getValue().to(SI.AMPERE).getValue();				
				dat.fromDouble(tmpVal);
				
				transferToDB(2);
			}					 
		});
	}
	
	/**
	 * Same pattern as the ampere editor, but in percent with a fixed range of 0 to 100 and no
	 * positive-only option.
	 */
	private void configurePercentThresholdObj(String title, final ParameterSetView_Percent paramView, final NwkNodeDat_ArithNumber dat) {
		//set default behaviour for clicking the 7seg; mimicking side-wheel for consistency
		paramView.set7SegDefaultOnClickListener(title, 0, 100, new NwkDialog.OnNewDoubleInputListener() {
			@Override
			public void onNewDoubleInput(double val) {
								
				dat.fromDouble(val);
								
				transferToDB(2);
			}
		}); 			
		
		// Four digits and no decimals, so the percentage is shown in whole units.
		paramView.set7SegProperties(4, 0);
		
		paramView.setEnabled(!isReadOnly());
		
		paramView.setTitle(title);
		
		
		//setting change listener on wheel
		
		paramView.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
			@Override
			public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {							
				// Wheel events are ignored while there is no node, so nothing is read or stored.
				if(mNode != null) {
					float percentThreshold = (Float)paramView.getValue().to(NonSI.PERCENT).getValue();		
									
					// Same step as the ampere wheel: 10000 units of diffAngle10000 move 20
					// percent.
					percentThreshold += 20 * diffAngle10000 / 10000;	
	
					if(isThresholdOverflow(percentThreshold, 0, 100, false)) {
						paramView.stopWheel();									
					}
											
					// Example: 98 plus a step of 5 gives 103, which stops the wheel and becomes
					// 100.
					percentThreshold = capThreshold(percentThreshold, 0, 100, false);								
					
					
								
					paramView.setValue(Measure.valueOf(percentThreshold, NonSI.PERCENT));				
				}
			}

			@Override
			public void onStop(int angle10000) {						
				if(mNode != null) {
					// Commits the value in percent, the same unit transferToWidgets uses when it
					// shows these ratios.
					float tmpVal = (Float)paramView.getValue().to(NonSI.PERCENT).getValue();				
					dat.fromDouble(tmpVal);														
					transferToDB(2);
				}
			}					 
		});	
	}
	
	/**
	 * Builds the whole screen once. mNode must already be a non-null NwkNode_TypeRelay here,
	 * because it is cast without a check when each editor is bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.sensors_display);	
		
		// Registers the root view under this class's simple name; onDestroy unregisters it with a
		// container built the same way.
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));
		
		//create the param set views
		 		

			
			LinearLayout main = (LinearLayout)findViewById(R.id.sensors_display_main_view);		
			// The display is given the application context and the value 3.
			sensorsDisplay = new Sensors_displayView(getApplicationContext(), 3);
			LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT
				);		
			sensorsDisplay.setLayoutParams(lpSensorsDisplay);
			main.addView(sensorsDisplay);	

			
			
			//currentThreshold 1
			
			mParamSet_currentThreshold_lowerror_1 = new ParameterSetView_ElectricCurrent(this);
			// Each editor gets its title from a string resource with the input number appended,
			// and the node field it edits.
			configureCurrentThresholdObj(getResources().getString(R.string.paramview_relay_current_threshold_lowerror) + " 1", mParamSet_currentThreshold_lowerror_1, ((NwkNode_TypeRelay)mNode).mCurrentThreshLo1);	
			
			mParamSet_currentThreshold_higherror_1 = new ParameterSetView_ElectricCurrent(this);
			configureCurrentThresholdObj(getResources().getString(R.string.paramview_relay_current_threshold_higherror) + " 1", mParamSet_currentThreshold_higherror_1, ((NwkNode_TypeRelay)mNode).mCurrentThreshHi1);
			
			//currentThreshold 2
			
			mParamSet_currentThreshold_lowerror_2 = new ParameterSetView_ElectricCurrent(this);
			configureCurrentThresholdObj(getResources().getString(R.string.paramview_relay_current_threshold_lowerror) + " 2", mParamSet_currentThreshold_lowerror_2, ((NwkNode_TypeRelay)mNode).mCurrentThreshLo2);
			
			mParamSet_currentThreshold_higherror_2 = new ParameterSetView_ElectricCurrent(this);
			configureCurrentThresholdObj(getResources().getString(R.string.paramview_relay_current_threshold_higherror) + " 2", mParamSet_currentThreshold_higherror_2, ((NwkNode_TypeRelay)mNode).mCurrentThreshHi2);
		
			
			
			//currentHysterisis 1
			
			mParamSet_currentHysteresisHigh_1 = new ParameterSetView_ElectricCurrent(this);			
			// Hysteresis high editors are positive-only, so their lower limit is 0 A instead of -1
			// A.
			configureCurrentThresholdObj(getResources().getString(R.string.paramview_relay_current_hysteresis_hi) + " 1", mParamSet_currentHysteresisHigh_1, ((NwkNode_TypeRelay)mNode).mCurrentHysterHi1, true);
			
			mParamSet_currentHysteresisLow_1 = new ParameterSetView_Percent(this);
			configurePercentThresholdObj(getResources().getString(R.string.paramview_relay_current_hysteresis_lo) + " 1", mParamSet_currentHysteresisLow_1, ((NwkNode_TypeRelay)mNode).mCurrentHysterLoRatio1);
			
			//currentHysterisis 2
			
			mParamSet_currentHysteresisHigh_2 = new ParameterSetView_ElectricCurrent(this);			
			configureCurrentThresholdObj(getResources().getString(R.string.paramview_relay_current_hysteresis_hi) + " 2", mParamSet_currentHysteresisHigh_2, ((NwkNode_TypeRelay)mNode).mCurrentHysterHi2, true);
			
			mParamSet_currentHysteresisLow_2 = new ParameterSetView_Percent(this);
			configurePercentThresholdObj(getResources().getString(R.string.paramview_relay_current_hysteresis_lo) + " 2", mParamSet_currentHysteresisLow_2, ((NwkNode_TypeRelay)mNode).mCurrentHysterLoRatio2);		
			
			
			//Current Counter 1
			
			final NwkNode_TypeRelay tmpNode = ((NwkNode_TypeRelay)mNode);
						
			mParamSet_counterCurrent1 = new ParameterSetView_Counter(this);
			mParamSet_counterCurrent1.setButtonName(getResources().getString(R.string.paramview_relay_counterbutton_reset));
			// Six digits and no decimals for the counter readout.
			mParamSet_counterCurrent1.set7SegProperties(6, 0);
			mParamSet_counterCurrent1.setEnabled(!isReadOnly());
			mParamSet_counterCurrent1.setTitle(getResources().getString(R.string.paramview_relay_counter_current) + " 1");
			mParamSet_counterCurrent1.setOnButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					// Toggles the flag rather than setting it, so a second press cancels a pending
					// reset. refreshButtons then shows the new state at once.
					tmpNode.mResetCurrentCounter1FLAG.fromBoolean(!tmpNode.mResetCurrentCounter1FLAG.toBoolean());
					
					transferToDB(2);
					
					refreshButtons();
						
				}
			});
			
			//Current Counter 2
					
			mParamSet_counterCurrent2 = new ParameterSetView_Counter(this);
			mParamSet_counterCurrent2.setButtonName(getResources().getString(R.string.paramview_relay_counterbutton_reset));
			mParamSet_counterCurrent2.set7SegProperties(6, 0);
			mParamSet_counterCurrent2.setEnabled(!isReadOnly());
			mParamSet_counterCurrent2.setTitle(getResources().getString(R.string.paramview_relay_counter_current) + " 2");
			mParamSet_counterCurrent2.setOnButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					tmpNode.mResetCurrentCounter2FLAG.fromBoolean(!tmpNode.mResetCurrentCounter2FLAG.toBoolean());
					
					transferToDB(2);
					
					refreshButtons();
						
				}
			});	
			
			
			//Mech Counter
			
			mParamSet_counterMech = new ParameterSetView_Counter(this);
			mParamSet_counterMech.setButtonName(getResources().getString(R.string.paramview_relay_counterbutton_reset));
			mParamSet_counterMech.set7SegProperties(6, 0);
			mParamSet_counterMech.setEnabled(!isReadOnly());
			// This title is set from the resource id, while the titles above are built from
			// strings with a number appended.
			mParamSet_counterMech.setTitle(R.string.paramview_relay_counter_mech);
			mParamSet_counterMech.setOnButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					tmpNode.mResetMechCounterFLAG.fromBoolean(!tmpNode.mResetMechCounterFLAG.toBoolean());
					
					transferToDB(2);
					
					refreshButtons();						
				}
			});	 
			
			//Mech Switch Volume
			
			mParamSet_mechSwVol = new ParameterSetView_Volume(this);
			mParamSet_mechSwVol.setButtonName(getResources().getString(R.string.paramview_relay_counterbutton_reset));
			mParamSet_mechSwVol.set7SegProperties(6, 0);
			mParamSet_mechSwVol.setEnabled(!isReadOnly());
			mParamSet_mechSwVol.setDisplayUnit(NwkGlobals.getUnitBundle().volume);		
			mParamSet_mechSwVol.setTitle(R.string.paramview_relay_counter_volume);
			// This button toggles the same mResetMechCounterFLAG as the mechanical counter's
			// button, so refreshButtons always shows the two in the same state.
			mParamSet_mechSwVol.setOnButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {	
					tmpNode.mResetMechCounterFLAG.fromBoolean(!tmpNode.mResetMechCounterFLAG.toBoolean());
					
					transferToDB(2);
					
					refreshButtons();						
				}
			});	
			
			
			//Mech Switch Trigger Hi
			
			mParamSet_mechSwTriggerHi = new ParameterSetView_Counter(this);
			mParamSet_mechSwTriggerHi.setButtonName(getResources().getString(R.string.paramview_relay_triggerbutton_enable));
			// Two digits for a readout that only ever holds 0 or 1.
			mParamSet_mechSwTriggerHi.set7SegProperties(2, 0);
			mParamSet_mechSwTriggerHi.setEnabled(!isReadOnly());
			mParamSet_mechSwTriggerHi.setTitle(R.string.paramview_relay_triggermechhi);
			mParamSet_mechSwTriggerHi.setOnButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {		
					// Toggles whether the mechanical switch triggers on a high state;
					// mParamSet_mechSwTriggerLo toggles the low-side flag independently.
					tmpNode.mMechSw_TriggerOnHi.fromBoolean(!tmpNode.mMechSw_TriggerOnHi.toBoolean());
					
					transferToDB(2);
					
					refreshButtons();
							
				}
			});
			
			//Mech Switch Trigger Lo
			
			mParamSet_mechSwTriggerLo = new ParameterSetView_Counter(this);
			mParamSet_mechSwTriggerLo.setButtonName(getResources().getString(R.string.paramview_relay_triggerbutton_enable));
			mParamSet_mechSwTriggerLo.set7SegProperties(2, 0);
			mParamSet_mechSwTriggerLo.setEnabled(!isReadOnly());
			mParamSet_mechSwTriggerLo.setTitle(R.string.paramview_relay_triggermechlo);
			mParamSet_mechSwTriggerLo.setOnButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {		
					tmpNode.mMechSw_TriggerOnLo.fromBoolean(!tmpNode.mMechSw_TriggerOnLo.toBoolean());
					
					transferToDB(2);
					
					refreshButtons();
							
				}
			});
			

			// The order in which the views are added sets the order in which they are laid out in
			// the display.
			sensorsDisplay.addParameterSetView(mParamSet_counterCurrent1);
			sensorsDisplay.addParameterSetView(mParamSet_counterCurrent2);
			sensorsDisplay.addParameterSetView(mParamSet_counterMech);
			sensorsDisplay.addParameterSetView(mParamSet_mechSwVol);
			sensorsDisplay.addParameterSetView(mParamSet_currentThreshold_lowerror_1);
			sensorsDisplay.addParameterSetView(mParamSet_currentThreshold_higherror_1);
			sensorsDisplay.addParameterSetView(mParamSet_currentThreshold_lowerror_2);
			sensorsDisplay.addParameterSetView(mParamSet_currentThreshold_higherror_2);
			
			sensorsDisplay.addParameterSetView(mParamSet_currentHysteresisHigh_1);
			sensorsDisplay.addParameterSetView(mParamSet_currentHysteresisLow_1);
			sensorsDisplay.addParameterSetView(mParamSet_currentHysteresisHigh_2);
			sensorsDisplay.addParameterSetView(mParamSet_currentHysteresisLow_2);
			
			sensorsDisplay.addParameterSetView(mParamSet_mechSwTriggerHi);
			sensorsDisplay.addParameterSetView(mParamSet_mechSwTriggerLo);
			
			// Applies the display parameters after all views are added. The battery and threshold
			// indicators are hidden and RSSI is shown.
			sensorsDisplay.SetSensorsDisplayParams();
			sensorsDisplay.showBattery(false);
			sensorsDisplay.showThresholdIndicator(false);
			sensorsDisplay.showRSSIIndicator(true);
			
			sensorsDisplay.relayWidget.setEnabled(!isReadOnly());
			// The relay widget sets the expected state of a channel: index 0 maps to CH1 and index
			// 1 to CH2, and any other index is ignored. The reported channel state is not changed
			// here.
			sensorsDisplay.relayWidget.setOnChannelsChangeListener(new RelayGaugeView.OnChannelsChangeListener() {				
				@Override
				public void onChannelsChange(int chIdx, boolean chState) {	
					if(mNode != null) {
						NwkNode_TypeRelay tmpNode = (NwkNode_TypeRelay)mNode;
						
						if(chIdx == 0) {
							tmpNode.mExpectedCH1FLAG.fromBoolean(chState);					
							transferToDB(2);
						}
						else if(chIdx == 1) {
							tmpNode.mExpectedCH2FLAG.fromBoolean(chState);
							transferToDB(2);
						}				
					}
				}
			});		
			
			sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {							
				@Override
				public void onClick(View v) {
					startNodeLogActivity();							
				}
			});
					
			// Keeps the script button's active state in step with whether the node has a script.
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
			
			

			// The on-screen menu button opens the same options menu that onCreateOptionsMenu
			// fills.
			sensorsDisplay.setMenuButtonCallback(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
						
		
	}
	
	
	/**
	 * Copies the six button-related node flags into their views. It is called after each toggle
	 * and at the end of transferToWidgets, and depends on the view fields assigned in onCreate.
	 */
	private void refreshButtons() {
		NwkNode_TypeRelay tmpNode = (NwkNode_TypeRelay)mNode;
		
		mParamSet_counterCurrent1.setButtonState(tmpNode.mResetCurrentCounter1FLAG.toBoolean());
		mParamSet_counterCurrent2.setButtonState(tmpNode.mResetCurrentCounter2FLAG.toBoolean());
		mParamSet_counterMech.setButtonState(tmpNode.mResetMechCounterFLAG.toBoolean());
		mParamSet_mechSwVol.setButtonState(tmpNode.mResetMechCounterFLAG.toBoolean());
		mParamSet_mechSwTriggerHi.setButtonState(tmpNode.mMechSw_TriggerOnHi.toBoolean());
		mParamSet_mechSwTriggerLo.setButtonState(tmpNode.mMechSw_TriggerOnLo.toBoolean());
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Builds a fresh container from the same root view and class name used in onCreate to undo
		// the registration.
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));
		
		// Lets the display release its own resources after the activity is destroyed.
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
	 * Fills the display's configuration map from the first cursor row and the node fields, then
	 * updates each editor. If the cursor is null or empty, nothing is updated.
	 */
	@Override
	protected void transferToWidgets() {				
		super.transferToWidgets();		
		
		if( mCursor != null && mCursor.moveToFirst() ) {
			
			NwkNode_TypeRelay tmpNode = (NwkNode_TypeRelay)mNode;
	  		 			 				
	  		HashMap<String, Object> myMap = new HashMap<String, Object>();
	  		 					     						
	  		String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
			if(name != null)
	  			myMap.put("nameGauge", name);		
			
			String rawStatus = tmpNode.createStatusString();
			
			if(rawStatus != null) {

	  			// The status string from the node yields both a message resource id and a numeric
	  			// status.
	  			int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
	  			int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);

				myMap.put("msg", getResources().getString(statusMsgID));
				
				// Only statuses 0 to 3 set statusFlag; any other value leaves the key out of the
				// map.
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
	  		
	  		

	  		myMap.put("scale", 1.0f);
			
	  		// data1 and data2 first come from the node's shortcuts. They are overwritten below
	  		// with the measured current when that input is enabled.
	  		if(tmpNode.getData1Shortcut() != null)
	  			myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());

	  		if(tmpNode.getData2Shortcut() != null)
	  			myMap.put("data2", (float)tmpNode.getData2Shortcut().toDouble());

	  		// Expected channel states as bits: CH1 in bit 0 and CH2 in bit 1. For example, both on
	  		// gives 3, and CH2 only gives 2.
	  		myMap.put("expChannelsFlags",  (tmpNode.mExpectedCH1FLAG.toBoolean() ? 1 : 0) | (tmpNode.mExpectedCH2FLAG.toBoolean() ? 2 : 0));		  		
	  		// Reported states: the low bit of CH1, of CH2 shifted to bit 1 and of bypass shifted
	  		// to bit 7. For example, CH1 = 1, CH2 = 0 and bypass = 1 give 1 + 0 + 128 = 129.
	  		myMap.put("channelsFlags",  
	  				(tmpNode.mCH1FLAG.toInt() & 1) + 
	  				((tmpNode.mCH2FLAG.toInt() & 1) << 1) + 
	  				((tmpNode.mBYPASSFLAG.toInt() & 1) << 7));//bypass flag goes to bit 7
			
			String mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
			if(mac != null)
				myMap.put("MACaddress", mac);
						
			String serial = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
			if(serial != null)
				myMap.put("serialNo", serial);
			
			myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
	  		myMap.put("channelId", NwkGlobals.RF.getDefaultCh());	 	  				  		
	  		myMap.put("batteryLevelPercent", (float)tmpNode.mFakePower.toDouble());
	  		
	  		// When the node's special status is 1, the fixed value -666 is sent instead of the
	  		// node's RSSI.
	  		if(tmpNode.getSpecialStatus() == 1) {
	  			myMap.put("rssi", -666);
	  		}
	  		else {
	  			myMap.put("rssi", tmpNode.getRSSI());
	  		}
	  		
	  		
	  		// Only an enabled current input puts its reading and its low and high thresholds into
	  		// the map. Input 1 fills threshold and threshold2, and input 2 fills threshold3 and
	  		// threshold4.
	  		if(tmpNode.mEnableFlag_Current1.toBoolean()) {
		  			myMap.put("data1", (float)tmpNode.mCurrent1.toDouble());		  		
		  		
		  			myMap.put("threshold", (float)tmpNode.mCurrentThreshLo1.toDouble());
		  			myMap.put("threshold2", (float)tmpNode.mCurrentThreshHi1.toDouble());
	  		}
	  		
	  		if(tmpNode.mEnableFlag_Current2.toBoolean()) {
	  			myMap.put("data2", (float)tmpNode.mCurrent2.toDouble());		  		
	  		
	  			myMap.put("threshold3", (float)tmpNode.mCurrentThreshLo2.toDouble());
	  			myMap.put("threshold4", (float)tmpNode.mCurrentThreshHi2.toDouble());				
	  		}
	  		
	  		 
////// end of sensor display ///////			
	  		
	  		
	  		//big set of ifs to update control widgets
	  		
	  		if(!mParamSet_currentThreshold_lowerror_1.isWheelMoving()) {	
	  			mParamSet_currentThreshold_lowerror_1.setValue(Measure.valueOf((float)tmpNode.mCurrentThreshLo1.toDouble(), SI.AMPERE));
	  		}
	  		
	  		if(!mParamSet_currentThreshold_higherror_1.isWheelMoving()) {	
	  			mParamSet_currentThreshold_higherror_1.setValue(Measure.valueOf((float)tmpNode.mCurrentThreshHi1.toDouble(), SI.AMPERE));
	  		}
	  		
	  		if(!mParamSet_currentThreshold_lowerror_2.isWheelMoving()) {	
	  			mParamSet_currentThreshold_lowerror_2.setValue(Measure.valueOf((float)tmpNode.mCurrentThreshLo2.toDouble(), SI.AMPERE));
	  		}
	  		
	  		if(!mParamSet_currentThreshold_higherror_2.isWheelMoving()) {	
	  			mParamSet_currentThreshold_higherror_2.setValue(Measure.valueOf((float)tmpNode.mCurrentThreshHi2.toDouble(), SI.AMPERE));
	  		}
	  		
	  		
	  		if(!mParamSet_currentHysteresisHigh_1.isWheelMoving()) {	
	  			mParamSet_currentHysteresisHigh_1.setValue(Measure.valueOf((float)tmpNode.mCurrentHysterHi1.toDouble(), SI.AMPERE));
	  		}	
	  		
	  		if(!mParamSet_currentHysteresisLow_1.isWheelMoving()) {	
	  			// The stored hysteresis ratio is shown directly as a percentage; the percent wheel
	  			// writes it back in the same unit.
	  			mParamSet_currentHysteresisLow_1.setValue(Measure.valueOf((float)tmpNode.mCurrentHysterLoRatio1.toDouble(), NonSI.PERCENT));// ratio shown in percent
	  		}
	  		
	  		if(!mParamSet_currentHysteresisHigh_2.isWheelMoving()) {	
	  			mParamSet_currentHysteresisHigh_2.setValue(Measure.valueOf((float)tmpNode.mCurrentHysterHi2.toDouble(), SI.AMPERE));
	  		}	
	  		
	  		if(!mParamSet_currentHysteresisLow_2.isWheelMoving()) {	
	  			mParamSet_currentHysteresisLow_2.setValue(Measure.valueOf((float)tmpNode.mCurrentHysterLoRatio2.toDouble(), NonSI.PERCENT));// ratio shown in percent
	  		}
	  		
	  		
	  		// The counters are read-only, so they are refreshed every time with no wheel check.
	  		mParamSet_counterCurrent1.setValue(Measure.valueOf((float)tmpNode.mCurrentCounter1.toDouble(), Unit.ONE));
	  		mParamSet_counterCurrent2.setValue(Measure.valueOf((float)tmpNode.mCurrentCounter2.toDouble(), Unit.ONE));
	  		mParamSet_counterMech.setValue(Measure.valueOf((float)tmpNode.mMechCounter.toDouble(), Unit.ONE));
	  			  
	  		mParamSet_mechSwVol.setValue(Measure.valueOf((float)tmpNode.mProcessedMechSw.toDouble(), NonSI.LITER));
	  		
	  			  			  			  		
	  		// The two trigger readouts are complementary: a true mMechSwFLAG gives Hi 1 and Lo 0,
	  		// and false gives Hi 0 and Lo 1.
	  		float mechSwTriggerHiValue = tmpNode.mMechSwFLAG.toBoolean() ? 1.0f : 0.0f;
	  		mParamSet_mechSwTriggerHi.setValue(Measure.valueOf(mechSwTriggerHiValue, Unit.ONE));
	  		
	  		float mechSwTriggerLoValue = tmpNode.mMechSwFLAG.toBoolean() ? 0.0f : 1.0f;
	  		mParamSet_mechSwTriggerLo.setValue(Measure.valueOf(mechSwTriggerLoValue, Unit.ONE));


			// Refreshes the buttons after the values so the toggle states match the flags just
			// loaded.
			refreshButtons();
					
			
				
			boolean ch1En = tmpNode.mEnableFlag_Ch1.toBoolean();
			boolean ch2En = tmpNode.mEnableFlag_Ch2.toBoolean();
			boolean currEn1 = tmpNode.mEnableFlag_Current1.toBoolean();
			boolean currEn2 = tmpNode.mEnableFlag_Current2.toBoolean();
			boolean currCounterEn1 = tmpNode.mEnableFlag_CurrentCounter1.toBoolean();
			boolean currCounterEn2 = tmpNode.mEnableFlag_CurrentCounter2.toBoolean();
			boolean mechCounterEn = tmpNode.mEnableFlag_MechCounter.toBoolean();
			boolean mechSwEn = tmpNode.mEnableFlag_MechSw.toBoolean();
			
			
			// Each group of views is shown or removed from the layout by its enable flag. GONE
			// takes no space, so hidden groups leave no gaps.
			mParamSet_currentThreshold_lowerror_1.setVisibility(currEn1 ? View.VISIBLE : View.GONE);
			mParamSet_currentThreshold_higherror_1.setVisibility(currEn1 ? View.VISIBLE : View.GONE);
			
			mParamSet_currentThreshold_lowerror_2.setVisibility(currEn2 ? View.VISIBLE : View.GONE);
			mParamSet_currentThreshold_higherror_2.setVisibility(currEn2 ? View.VISIBLE : View.GONE);
			
			mParamSet_counterCurrent1.setVisibility(currCounterEn1 ? View.VISIBLE : View.GONE);			
			mParamSet_currentHysteresisLow_1.setVisibility(currCounterEn1 ? View.VISIBLE : View.GONE);
			mParamSet_currentHysteresisHigh_1.setVisibility(currCounterEn1 ? View.VISIBLE : View.GONE);
			
			mParamSet_counterCurrent2.setVisibility(currCounterEn2 ? View.VISIBLE : View.GONE);
			mParamSet_currentHysteresisLow_2.setVisibility(currCounterEn2 ? View.VISIBLE : View.GONE);
			mParamSet_currentHysteresisHigh_2.setVisibility(currCounterEn2 ? View.VISIBLE : View.GONE);			
			
			
			//type selector 1 is the volume counter
			if(tmpNode.mMechSw_TypeSelector.toInt() != 1) {
				mParamSet_counterMech.setVisibility(mechCounterEn ? View.VISIBLE : View.GONE);
				mParamSet_mechSwVol.setVisibility(View.GONE);
			}else {
				mParamSet_counterMech.setVisibility(View.GONE);
				mParamSet_mechSwVol.setVisibility(mechCounterEn ? View.VISIBLE : View.GONE);
			}
			
			
			mParamSet_mechSwTriggerHi.setVisibility(mechSwEn ? View.VISIBLE : View.GONE);
			mParamSet_mechSwTriggerLo.setVisibility(mechSwEn ? View.VISIBLE : View.GONE);
			
			// Packs four enable flags into bits for the display: ch1 = 1, ch2 = 2, current1 = 4
			// and current2 = 8. For example, ch1 with current2 gives 9. The counter and mechanical
			// flags are not included.
			int enableFlagsCombo = 0;
			enableFlagsCombo |= ch1En ? 1 : 0;
			enableFlagsCombo |= ch2En ? 2 : 0;
			enableFlagsCombo |= currEn1 ? 4 : 0;
			enableFlagsCombo |= currEn2 ? 8 : 0;	
			
			myMap.put("enableFlags", enableFlagsCombo);
			
	  		// Hands the finished map to the display in a single call, after all keys have been
	  		// set.
	  		sensorsDisplay.setSensorCfg(myMap);
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(!isReadOnly()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.node_typerelay_menu, menu);
		}
		
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Each of the three relay items opens its dialog; any other id goes to the parent class,
	    // which handles the generic items.
	    switch (item.getItemId()) {
	    case R.id.node_typerelay_menu_countertype:
	    	counterTypeDialog();
	        return true;
	    case R.id.node_typerelay_menu_enablewidgets:
	    	enableWidgetsDialog();
	        return true;
	    case R.id.node_typerelay_menu_more:
	    	genericMaintenanceMenuDialog();
	         return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	    
	 }
	
	/**
	 * Lets the user choose the mechanical counter type. The spinner position is stored as the
	 * selector value, so 0 means Standard and 1 means Volume, the value transferToWidgets tests.
	 */
	void counterTypeDialog() {
		final NwkNode_TypeRelay tmpNode = ((NwkNode_TypeRelay)mNode);
		
	    final Builder dialogBuilder = new Builder(this);
	    
	    final String[] typeName = new String[]{"Standard", "Volume"};	    
	    
	    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, typeName);
	    
	    final Spinner spinner = new Spinner(this);
	    spinner.setAdapter(adapter);
	    
	    int pos = tmpNode.mMechSw_TypeSelector.toInt();
	    // A stored selector outside the list leaves the spinner at its default first entry, so
	    // pressing OK would store 0.
	    if(pos >= 0 && pos < adapter.getCount()) {
	    	spinner.setSelection(pos);
	    }	    	    	    
	    
	    dialogBuilder.setView(spinner);
	    dialogBuilder.setTitle(R.string.dlg_title_relay_meccounttype);
	    dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    	
	    		// Only OK writes the new type; dismissing the dialog leaves the node unchanged.
	    		int selectedIndex = spinner.getSelectedItemPosition();
	    		tmpNode.mMechSw_TypeSelector.fromInt(selectedIndex);
			    
	    		transferToDB(2);
	    	}
	    });

	    dialogBuilder.create().show();
		
	}
	
	/**
	 * Shows one checkbox per feature, filled from the node's current enable flags, and writes them
	 * all back on OK.
	 */
	void enableWidgetsDialog() {
		
		final NwkNode_TypeRelay tmpNode = ((NwkNode_TypeRelay)mNode);
		
		ArrayList<NwkDialog.ItemWithIconCheckbox> list = new ArrayList<NwkDialog.ItemWithIconCheckbox>();
		
		// The position of each item here must match the index read back in clickedOK; reordering
		// one list without the other would map checkboxes to the wrong flags.
		list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_relay_feature_sw1), tmpNode.mEnableFlag_Ch1.toBoolean(), null));
		list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_relay_feature_sw2), tmpNode.mEnableFlag_Ch2.toBoolean(), null));
		list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_relay_feature_current1), tmpNode.mEnableFlag_Current1.toBoolean(), null));		
		list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_relay_feature_current2), tmpNode.mEnableFlag_Current2.toBoolean(), null));
		list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_relay_feature_currentcounter1), tmpNode.mEnableFlag_CurrentCounter1.toBoolean(), null));
		list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_relay_feature_currentcounter2), tmpNode.mEnableFlag_CurrentCounter2.toBoolean(), null));
		list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_relay_feature_mechcounter), tmpNode.mEnableFlag_MechCounter.toBoolean(), null));
		list.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.null_drawable), getResources().getString(R.string.dlg_relay_feature_mechswitch), tmpNode.mEnableFlag_MechSw.toBoolean(), null));
		
		NwkDialog.displayCheckboxListDialog(this, getResources().getString(R.string.dlg_relay_selectfeatures), false, list, new NwkDialog.OnCheckboxListDialogListener() {
			
			@Override
			public void clickedOK(ArrayList<NwkDialog.ItemWithIconCheckbox> list) {	
				// All eight flags are rewritten, whether or not they changed, and then stored with
				// a single transferToDB call.
				tmpNode.mEnableFlag_Ch1.fromBoolean(list.get(0).isChecked());
				tmpNode.mEnableFlag_Ch2.fromBoolean(list.get(1).isChecked());
				tmpNode.mEnableFlag_Current1.fromBoolean(list.get(2).isChecked());
				tmpNode.mEnableFlag_Current2.fromBoolean(list.get(3).isChecked());
				tmpNode.mEnableFlag_CurrentCounter1.fromBoolean(list.get(4).isChecked());
				tmpNode.mEnableFlag_CurrentCounter2.fromBoolean(list.get(5).isChecked());
				tmpNode.mEnableFlag_MechCounter.fromBoolean(list.get(6).isChecked());
				tmpNode.mEnableFlag_MechSw.fromBoolean(list.get(7).isChecked());
				
				transferToDB(2);
			}
			
			@Override
			public void clickedCancel() {}
		});			
			
	}

}
