/*
 * Builds a node screen that shows the node's live reading on a gauge and lets the user change its
 * unit, measuring range, low and high thresholds, scaling and totalizer reset. Menu items open
 * setUnit, or setRangeMin, which then chains into setRangeMax. The parameter views take input from
 * a 7-segment dialog or a side wheel, write the matching node field and call transferToDB(2).
 * transferToWidgets goes the other way: it reads the cursor and the node, rebuilds the gauge scale
 * and the shared receiverUnits, refreshes the parameter views and hands a key/value map to
 * sensorsDisplay. onCreate must create the parameter views before setUnit or transferToWidgets use
 * them.
 */
package nwk.baseStation.smartrek.providers.node;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import javax.measure.Measure;
import javax.measure.converter.ConversionException;
import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.ConductivityView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;
import nwk.baseStation.smartrek.sensors.displayV2.UnitScaleProp;
import nwk.baseStation.smartrek.units.NonSICustom;
import nwk.baseStation.smartrek.units.UnitMap;
import nwk.baseStation.smartrek.util.GraphicsMisc;

/**
 * mNode, mCursor, transferToDB, isReadOnly and the node-log and script-editor launchers used here
 * are inherited, not declared in this class.
 */
public class NwkNode_Type4_20mAR_Activity extends NwkNodeActivityLong {
	public static final boolean		 DEBUG		   = true;

	/**
	 * Bounds in percent for the scaling value; the dialog and the wheel both clamp to them.
	 */
	public static final float		 SCALING_MIN	   =  -5.0f;
	public static final float		 SCALING_MAX	   =   5.0f;
	/**
	 * Only the entry bounds passed to the threshold dialog, plus or minus 30000; accepted values
	 * are then clamped again to the node's mOffset..mMaxRange range.
	 */
	public static final float		 CURRENTTHRESHOLD_MIN   =  -30.0f * 1000;
	public static final float		 CURRENTTHRESHOLD_MAX	=  30.0f * 1000;

	static boolean					  dbgFlag		 	= false;
	
	/**
	 * Rebuilt on every transferToWidgets call and handed to the gauge. It is static, so all
	 * instances of this activity share the last value built.
	 */
	private static 		UnitScaleProp unitScaleProp;

	/**
	 * Created in onCreate; setUnit and transferToWidgets dereference them without null checks.
	 */
	ParameterSetView mParamSet_threshold_lo, mParamSet_threshold_hi, mParamSet_scaling, mParamSet_mechSwVol;
	Sensors_displayView sensorsDisplay;

	/**
	 * Starts as percent, then is reloaded from the node's mUnitID in onCreate, in setUnit and on
	 * every transferToWidgets pass.
	 */
	public Unit<?> receiverUnits 	= NonSI.PERCENT;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In read-only mode no items are inflated, so the unit and range dialogs cannot be
		// reached. True is still returned.
		if (!isReadOnly()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.node_type4_20mar_menu, menu);
		}

		return true;
	}
	@SuppressWarnings("unchecked")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.node_type4_20mar_menu_setunit:
	        	setUnit();
				return true;
			case R.id.node_type4_20mar_menu_setrange:
	        	setRangeMin();
				return true;
			case R.id.node_type4_20mar_menu_more:
				genericMaintenanceMenuDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Clamps val to min..max. The max check runs second, so if min > max any val below min ends as
	 * max. For example, capThreshold(1, 5, 3) gives 3.
	 */
	public float capThreshold(float val, float min, float max){
		if(val < min) val = min;
		if(val > max) val = max;

		return val;
	}

	/**
	 * Only values strictly outside the bounds count. A value equal to min or max is not an
	 * overflow, so the wheel can rest on an end point.
	 */
	public boolean isThresholdOverflow(float val, float min, float max){
		boolean ret = false;

		if(val < min) ret = true;
		if(val > max) ret = true;

		return ret;
	}


@SuppressWarnings("unchecked")
public void setUnit() {
        final ArrayList<String> unitSelection = new ArrayList<String>();
        // needed for dialog check
        final NwkNode_Type4_20mAR tmpNode = (NwkNode_Type4_20mAR)mNode;
        int itemIndex = 0;

        // Names are added in unitList order, so a spinner position is also the unitList index that
        // the OK handler stores into mUnitID.
        for(int listIndex=0; listIndex<NwkNode_Type4_20mAR.unitList.size(); listIndex++){
        	unitSelection.add(UnitMap.getReadableUnitNameID(this.getResources(), NwkNode_Type4_20mAR.unitList.get(listIndex), 2).trim());
        }

        // LAYOUT DIALOG BOX CONSTRUCTION 
        final TextView unitSelectionTitle = new TextView(this);
        
        unitSelectionTitle.setText(R.string.node_type4_20mar_menu_setunits);
        unitSelectionTitle.setPadding((int) GraphicsMisc.convertDpToPx(this, 6.0f),0,0,0);
        
        final Spinner units = new Spinner(this);
        
        ArrayAdapter<String> unitSelectionAdapter = new ArrayAdapter<String>(NwkNode_Type4_20mAR_Activity.this, android.R.layout.simple_spinner_dropdown_item, unitSelection);
        
        units.setAdapter(unitSelectionAdapter);
        
        // The loop has no break. If two units share a readable name, the last match is selected.
        // If nothing matches, the spinner stays on its first item.
        for(itemIndex=0; itemIndex<unitSelection.size(); itemIndex++){
        	if(unitSelection.get(itemIndex).equals(UnitMap.getReadableUnitNameID(this.getApplicationContext().getResources(), NwkNode_Type4_20mAR.unitList.get(tmpNode.mUnitID.toInt()), 2).trim())) {
        		units.setSelection(itemIndex);
        	}
        }
        
		LinearLayout.LayoutParams llParamsTxt 		= new LinearLayout.LayoutParams((int)GraphicsMisc.convertDpToPx(getApplicationContext(), 100), LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams llParamsSpinner	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout item = new LinearLayout(this);
	
		item.addView(unitSelectionTitle, llParamsTxt);
		item.addView(units, llParamsSpinner);
		
		LinearLayout llVert = new LinearLayout(NwkNode_Type4_20mAR_Activity.this);
		LinearLayout.LayoutParams llVertParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llVert.setOrientation(LinearLayout.VERTICAL);
		llVert.addView(item, llVertParams);
		//END LAYOUT DIALOG BOX CONSTRUCTION
		
 		ScrollView scrollView = new ScrollView(NwkNode_Type4_20mAR_Activity.this);
		scrollView.addView(llVert);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(NwkNode_Type4_20mAR_Activity.this);
		builder.setView(scrollView);
		builder.setPositiveButton(R.string.dlg_btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						int pos = units.getSelectedItemPosition();
						// getSelectedItemPosition returns -1 when nothing is selected; the range
						// check then skips every change and only closes the dialog.
						if((pos >= 0) && (pos < unitSelection.size())){
							tmpNode.mUnitID.fromInt(pos);
							receiverUnits = NwkNode_Type4_20mAR.unitList.get(tmpNode.mUnitID.toInt());
							// Both threshold views take the new unit as internal and display unit.
							// The stored numbers are then read as values of the new unit, not
							// converted into it.
							mParamSet_threshold_lo.setNewInternalUnitType(receiverUnits);
							mParamSet_threshold_lo.setDisplayUnit(receiverUnits);
							mParamSet_threshold_hi.setNewInternalUnitType(receiverUnits);
							mParamSet_threshold_hi.setDisplayUnit(receiverUnits);

							// The totalizer view only moves to a new volume unit when the chosen
							// unit has one in the map; otherwise it keeps its previous units.
							if(NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.containsKey(receiverUnits)) {
								mParamSet_mechSwVol.setNewInternalUnitType(NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.get(receiverUnits));
								mParamSet_mechSwVol.setDisplayUnit(NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.get(receiverUnits));

								Log.d("4-20Rtotalizer", "changing units to " + receiverUnits);
								Log.d("4-20Rtotalizer", "mParameterSet_mechSwVol units = " + mParamSet_mechSwVol.getInternalUnit() + ", " + mParamSet_mechSwVol.getDisplayUnit());
								Log.d("4-20Rtotalizer", "readable units = " + UnitMap.getReadableUnitNameID(getApplicationContext().getResources(),mParamSet_mechSwVol.getDisplayUnit(), 2));
							}
							
							// Choosing the first list entry resets the range to 0..100. The
							// thresholds are left as they are.
							if(pos == 0){
								tmpNode.mMaxRange.fromDouble(100.00);
								tmpNode.mOffset.fromDouble(0.0f);
							}							
							
							// A single write after all the field changes, so the database receives
							// the unit and range together.
							transferToDB(2);
						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.dlg_btn_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		builder.show();
	
}
	
	/**
	 * Asks for a new range minimum. Once a valid number is entered, it opens the maximum dialog,
	 * so both ends are set in sequence.
	 */
	public void setRangeMin() {

		final NwkNode_Type4_20mAR tmpNode = (NwkNode_Type4_20mAR)mNode;
		NwkDialog.Dlg_StdGenericInputOKCancel(NwkNode_Type4_20mAR_Activity.this, 	// context
	  			  		true,
	  			  		R.drawable.null_drawable,	 	// Icon
	  			  		getString(R.string.dlg_421_setminrange),	// Dialog title
	  			  		1,
	  			  		getResources().getString(R.string.dlg_421_range),		// Prompt text
	  			  		new NwkDialog.OnStdInputYesNoListener() {

	  						@Override
	  						public void onClose(boolean clickedYes, String input) {
	  							if(clickedYes) {
	  								int convertedInput = 0;
	  								boolean number = true;
	  								// Integer.valueOf rejects decimals, blank input and values
	  								// outside the int range. Such input is dropped silently, and
	  								// the maximum dialog is not shown.
	  								try {
	  				  					  Integer tmpInt = Integer.valueOf(input);
	  				  					  convertedInput = tmpInt;  				 				
	  								} catch (NumberFormatException e) {
	  				  					number = false;
	  								} 
	  								if(number == true){
	  									// Sets the offset first, then pushes any field below it
	  									// up. For example, with range 0..100, lo 10, hi 90 and
	  									// input 50, the offset becomes 50, max stays 100, lo
	  									// becomes 50 and hi stays 90.
	  									tmpNode.mOffset.fromInt(convertedInput);
	  									if((tmpNode.mMaxRange.toDouble()) < convertedInput){
	  										tmpNode.mMaxRange.fromInt(convertedInput);
	  									}
	  					 				// If the input is above both thresholds, hi is set to the
	  					 				// possibly raised maximum, not to the input, so lo and hi
	  					 				// can end at different values.
	  					 				if (tmpNode.mCurrentLo.toDouble() < convertedInput) {
	  					 					tmpNode.mCurrentLo.fromInt(convertedInput);
	  					 				}
	  					 				if (tmpNode.mCurrentHi.toDouble() < convertedInput) {
	  					 					tmpNode.mCurrentHi.fromDouble(tmpNode.mMaxRange.toDouble());
	  					 				}
	  					 				transferToDB(2);
	  					 				// Runs only after a valid minimum has been saved;
	  					 				// cancelling here leaves the new minimum stored.
	  					 				setRangeMax();
	  								}
	  			 				}
	  					}
	  	  		});
	}	
	
	/**
	 * Asks for a new range maximum and pulls the offset and thresholds down to it when they exceed
	 * it.
	 */
	public void setRangeMax() {

		final NwkNode_Type4_20mAR tmpNode = (NwkNode_Type4_20mAR)mNode;
		NwkDialog.Dlg_StdGenericInputOKCancel (NwkNode_Type4_20mAR_Activity.this, 	// context
	  			  		false,
	  			  		R.drawable.null_drawable,	 	// Icon
	  			  		getString(R.string.dlg_421_setmaxrange),	// Dialog title
	  			  		1,
	  			  		getResources().getString(R.string.dlg_421_range),		// Prompt text
	  			  		new NwkDialog.OnStdInputYesNoListener() {

	  						@Override
	  						public void onClose(boolean clickedYes, String input) {
	  							if(clickedYes) {
	  								int convertedInput = 0;
	  								boolean number = true;
	  								try {
	  				  					  Integer tmpInt = Integer.valueOf(input);
	  				  					  convertedInput = tmpInt;
	  								} catch (NumberFormatException e) {
	  				  					number = false;
	  								}
	  								if(number == true){
	  									tmpNode.mMaxRange.fromInt(convertedInput);
	  									// For example, with offset 50, lo 60, hi 90 and input 40,
	  									// the offset drops to 40 with a toast, lo takes the new
	  									// offset 40, and hi becomes 40.
	  									if((tmpNode.mOffset.toDouble()) > convertedInput){
	  										tmpNode.mOffset.fromInt(convertedInput);
	  										String msg = getResources().getString(R.string.dlg_421_adjustminrange);
	  										Toast.makeText(NwkNode_Type4_20mAR_Activity.this, msg, Toast.LENGTH_SHORT).show();
	  									}
	  					 				if (tmpNode.mCurrentLo.toDouble() > convertedInput){
	  					 					tmpNode.mCurrentLo.fromDouble(tmpNode.mOffset.toDouble());
	  					 				}
	  					 				if (tmpNode.mCurrentHi.toDouble() > convertedInput){
	  					 					tmpNode.mCurrentHi.fromInt(convertedInput);
	  					 				}
	  					 				double deltaCurrentPerUnit = (tmpNode.mMaxRange.toDouble() - tmpNode.mOffset.toDouble()) / 3276.0;
	  					 				
	  					 				transferToDB(2);
	  								}
	  			 				}
	  					}
	  	  		});
	}	
	
	//Creates the Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.sensors_display);
	    // Paired with the unregisterView call in onDestroy, which builds an equal container from
	    // the same root view and class name.
	    NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), this.getClass().getSimpleName()));

		LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_main_view);
		sensorsDisplay = new Sensors_displayView(getApplicationContext(), 33);
		
		//set layout params
		LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);
		((ConductivityView)sensorsDisplay.pressureWidget).disableSmallConductivity();
				
		// Both threshold indicators on the display are hidden.
		sensorsDisplay.showThresholdIndicator(false);
		sensorsDisplay.showThreshold2Indicator(false);

		// node log button callback
		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNodeLogActivity();
			}
		});
		setOnScriptChangedListener(new NwkNodeActivity.OnScriptChangedListener() {
			@Override
			public void onScriptChanged(boolean scriptExists, String scriptStr) {
				sensorsDisplay.setScriptButtonActive(scriptExists);
			}
		});
		
			// script editor button
			sensorsDisplay.setScriptButtonCallback(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startScriptEditorActivity();
						}
					});
			
			// menu button
			sensorsDisplay.setMenuButtonCallback(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openOptionsMenu();
						}
					});

		// The unit lookup below dereferences tmpNode right away, so mNode must already be set when
		// onCreate reaches this point.
		final NwkNode_Type4_20mAR tmpNode = (NwkNode_Type4_20mAR)mNode;
		receiverUnits = NwkNode_Type4_20mAR.unitList.get(tmpNode.mUnitID.toInt());
		mParamSet_threshold_lo = new ParameterSetView(this);
		mParamSet_threshold_hi = new ParameterSetView(this);
		
		// thresholds are shown in the receiver units, without conversion
		mParamSet_threshold_lo.setBypassConversion(true);
		mParamSet_threshold_hi.setBypassConversion(true);
		
		// Local holder that pairs a parameter view with its title and the node field it edits, so
		// one loop can wire both thresholds.
		class ParamSetVars {
			ParameterSetView param;
			int titleID;
			NwkNodeDat_DoubleSensor number;

			ParamSetVars(ParameterSetView param, int titleID, NwkNodeDat_DoubleSensor number) {
				this.param = param;
				this.titleID = titleID;
				this.number = number;
			}
		}

		// A null field is stored when mNode is null; the listeners below check for it before
		// writing.
		ParamSetVars paramPercent[]= {
											new ParamSetVars(mParamSet_threshold_lo, R.string.paramview_percent_currentlo, (mNode!=null)?((NwkNode_Type4_20mAR)mNode).mCurrentLo:null),
											new ParamSetVars(mParamSet_threshold_hi, R.string.paramview_percent_currenthi, (mNode!=null)?((NwkNode_Type4_20mAR)mNode).mCurrentHi:null)
									};

		for (final ParamSetVars paramSet : paramPercent) {
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, CURRENTTHRESHOLD_MIN, CURRENTTHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {

				@Override
				public void onNewDoubleInput(double val) {
					if(paramSet.number != null) {
						// Dialog input is clamped to the node's current range, so a value typed
						// past mMaxRange is stored as mMaxRange.
						val = capThreshold((float)val, (float)tmpNode.mOffset.toDouble(), (float)tmpNode.mMaxRange.toDouble());
						paramSet.number.fromDouble(val);
						transferToDB(2);
					}
				}
			});
			paramSet.param.set7SegProperties(7, 1);
			paramSet.param.setEnabled(!isReadOnly());
			// A failed unit conversion is ignored, and the view keeps whatever units it had
			// before.
			try {
				paramSet.param.setDisplayUnit(receiverUnits);
				paramSet.param.setInternalUnit(receiverUnits);
			} catch (ConversionException e) {
			}
			paramSet.param.setTitle(paramSet.titleID);
			
			sensorsDisplay.addParameterSetView(paramSet.param);
			
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
				
				@Override
				public void onStop(int angle10000) {
					// Only onStop writes the node and the database. onChange just moves the
					// displayed value, so one save happens per wheel gesture.
					if( paramSet.number != null)
					{
						Measure value = paramSet.param.getValue();		
						float tmpVal = (float)value.floatValue(NwkNode_Type4_20mAR.unitList.get(tmpNode.mUnitID.toInt()));	
						paramSet.number.fromDouble(tmpVal);
						transferToDB(2);
					}
				}
				
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					float currentThreshold = (float)paramSet.param.getValue().floatValue(receiverUnits);
					// Each 10000 units of wheel angle moves the value by 20 units. For example, a
					// diffAngle10000 of 500 adds 1.0. The wheel is stopped once the next value
					// would leave the range, and the value is clamped.
					currentThreshold += 20.0f * diffAngle10000 / 10000.0f;
					if(isThresholdOverflow((float)currentThreshold, (float)tmpNode.mOffset.toDouble(), (float)tmpNode.mMaxRange.toDouble()))
					{
						paramSet.param.stopWheel();
					}					
					currentThreshold = capThreshold(currentThreshold, (float)tmpNode.mOffset.toDouble(), (float)tmpNode.mMaxRange.toDouble());

					paramSet.param.setValue(Measure.valueOf(currentThreshold, NwkNode_Type4_20mAR.unitList.get(tmpNode.mUnitID.toInt())));
				}
			});
		}		
		
		// scaling factor for receiver
		mParamSet_scaling = new ParameterSetView(this);
		mParamSet_scaling.setBypassConversion(true);
		class ParamSetVarsScaling {
			ParameterSetView param;
			int titleID;
			NwkNodeDat_DoubleSensor number;

			ParamSetVarsScaling(ParameterSetView param, int titleID, NwkNodeDat_DoubleSensor number) {
				this.param = param;
				this.titleID = titleID;
				this.number = number;
			}
		}

		ParamSetVarsScaling paramConfig[]= {
											new ParamSetVarsScaling(mParamSet_scaling, R.string.paramview_scaling, (mNode!=null)?((NwkNode_Type4_20mAR)mNode).mScaling:null)
									};

		for (final ParamSetVarsScaling paramSetScaling : paramConfig) {
			paramSetScaling.param.set7SegDefaultOnClickListener(paramSetScaling.titleID, SCALING_MIN, SCALING_MAX, new NwkDialog.OnNewDoubleInputListener() {

				@Override
				public void onNewDoubleInput(double val) {
					if(paramSetScaling.number != null) {
						// Dialog input is clamped to SCALING_MIN..SCALING_MAX before it is stored.
						paramSetScaling.number.fromDouble(capThreshold((float)val, SCALING_MIN, SCALING_MAX));
						transferToDB(2);
					}
				}
			});
			paramSetScaling.param.set7SegProperties(3, 1);
			paramSetScaling.param.setEnabled(!isReadOnly());
			paramSetScaling.param.setDisplayUnit(NonSI.PERCENT);
			paramSetScaling.param.setInternalUnit(NonSI.PERCENT);

			paramSetScaling.param.setTitle(paramSetScaling.titleID);
			
			sensorsDisplay.addParameterSetView(paramSetScaling.param);
			
			paramSetScaling.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
				
				@Override
				public void onStop(int angle10000) {
					// Like the thresholds, scaling is saved only when the wheel stops.
					if(paramSetScaling.number != null)
					{
						float tmpVal = (float)paramSetScaling.param.getValue().floatValue(NonSI.PERCENT);	
						paramSetScaling.number.fromDouble(tmpVal);
						transferToDB(2);
					}
				}
				
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					float scaling = (float)paramSetScaling.param.getValue().floatValue(NonSI.PERCENT);
					// Uses the same 20 units per 10000 angle step as the thresholds, but clamps to
					// plus or minus 5 percent instead of the node range.
					scaling += 20.0f * diffAngle10000 / 10000.0f;
					if(isThresholdOverflow((float)scaling, SCALING_MIN, SCALING_MAX))
					{
						paramSetScaling.param.stopWheel();
					}					
					scaling = capThreshold(scaling, SCALING_MIN, SCALING_MAX);

					paramSetScaling.param.setValue(Measure.valueOf(scaling, NonSI.PERCENT));
				}
			});
		}	
		
		// Totalizer view with a reset button. Its visibility, units and value are refreshed on
		// every transferToWidgets call.
		mParamSet_mechSwVol = new ParameterSetView(this, 2);
		mParamSet_mechSwVol.setButtonName(getResources().getString(R.string.paramview_relay_counterbutton_reset));
		mParamSet_mechSwVol.set7SegProperties(11, 1);
		mParamSet_mechSwVol.setEnabled(!isReadOnly());
// receiverUnits (NwkNode_Type4_20mAR.unitList.get) is not always a key in NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST !
        if(NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.containsKey(receiverUnits)) {
        	mParamSet_mechSwVol.setInternalUnit(NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.get(receiverUnits));
        	mParamSet_mechSwVol.setDisplayUnit(NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.get(receiverUnits));
        }
        else
        	mParamSet_mechSwVol.setDisplayUnit(Unit.ONE);

		mParamSet_mechSwVol.setTitle(R.string.paramview_relay_counter_volume);
		// state and content may be set vs each cycle in transferToWidgets()
		mParamSet_mechSwVol.setOnButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each press flips the reset flag, saves it and shows the new state on the button.
				// Pressing twice sends the flag back to its first value.
				tmpNode.mResetCounterFLAG.fromBoolean(!tmpNode.mResetCounterFLAG.toBoolean());
				Log.d("flowmeter", " was in onClick mResetCounterFlag = " + tmpNode.mResetCounterFLAG.toBoolean());
				transferToDB(2);
				mParamSet_mechSwVol.setButtonState(tmpNode.mResetCounterFLAG.toBoolean());
			}
		});
		sensorsDisplay.addParameterSetView(mParamSet_mechSwVol);
	
    	//Add the scroll view element to the main layout
	    main.addView(sensorsDisplay);
	    
	    sensorsDisplay.SetSensorsDisplayParams();
	    
		//Display the RSSI value only
	    sensorsDisplay.showRSSIIndicator(true);
	}

	//Destroys the Activity
	@Override
	public void onDestroy() {
		super.onDestroy();
	    NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(), this.getClass().getSimpleName()));

		// Releases the display's own resources after the base class teardown.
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

		// Without a cursor row nothing is refreshed, and the widgets keep their last values.
		if (mCursor!=null && mCursor.moveToFirst()) {
			NwkNode_Type4_20mAR tmpNode = (NwkNode_Type4_20mAR)mNode; 

			HashMap<String, Object> myMap = new HashMap<String, Object>();
			
			int colIndex;
			String tmpStr;
			
			// Build up myMap, which is passed to setSensorCfg for the View
			String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
			if (name != null) myMap.put("nameGauge", name);


			tmpStr = tmpNode.createStatusString(); 
			Log.d("NwkNodeActivity", "--> " + "transferToWidgets : rawStatus : " + tmpStr);
			if(tmpStr != null)
			{
				int msgID = NwkSensor.Constants.Status.fetchMessageID(tmpStr);
				int resultID = NwkSensor.Constants.Status.fetchStatus(tmpStr);
				myMap.put("msg", this.getResources().getString(msgID));
				// Only results 0 to 3 set statusFlag. Any other result leaves the key out of the
				// map while msg is still set.
				switch(resultID) {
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

			// Builds the gauge scale from the range. For offset 0 and max 100: log10 of 100 is 2,
			// its square root is about 1.41, rounded up to 2 big ticks per number. unitsPerNick is
			// round(100/10)/10 = 1, so unitPerNumber = 5 * 1 * 2 = 10.
			float firstNick = (float)tmpNode.mOffset.toInt();
			float lastNick = (float)tmpNode.mMaxRange.toInt();
			int bigTicksPerNumber = 1, nicksPerBigNick = 5;
			
			// Ranges of 1 or less keep one big tick per number, since log10 of such a span is 0 or
			// negative.
			if((lastNick - firstNick) > 1) bigTicksPerNumber = (int) Math.ceil(Math.sqrt(Math.log10(lastNick - firstNick)));
			
			float unitsPerNick = Math.round((lastNick - firstNick) / 10.0f);
			// For example, offset 0 and max 4 give round(0.4) = 0, which becomes 5 and then 0.5.
			// unitPerNumber = 5 * 0.5 * 1 = 2.5, and the end rounds up from 4 to 5.
			if(unitsPerNick == 0) unitsPerNick = 5;	// avoid a zero tick step for small ranges
			unitsPerNick = unitsPerNick / 10f;
			
			// align the scale ends on whole numbered ticks
			float unitPerNumber = (float)nicksPerBigNick * (float)unitsPerNick * (float)bigTicksPerNumber;
			// For example, max 95 gives unitPerNumber 10. 95 % 10 is 5, so the scale ends at 100.
			if((lastNick % unitPerNumber) != 0) {
		        lastNick += unitPerNumber - (lastNick % unitPerNumber);
			}
			// This moves the first tick down to the previous multiple of unitPerNumber,
			// for example 3 becomes 0 with a step of 10.
			if((firstNick % unitPerNumber) != 0) {
		        firstNick = (float)Math.floor(firstNick / unitPerNumber) * unitPerNumber;
			}

			unitScaleProp = new UnitScaleProp((float)firstNick, (float)lastNick, (float)firstNick, (float)lastNick, bigTicksPerNumber, unitsPerNick, nicksPerBigNick);		
    		receiverUnits = NwkNode_Type4_20mAR.unitList.get(tmpNode.mUnitID.toInt());
    		
    		if(tmpNode.getData1Shortcut() != null) {
    			// A negative reading in any of the listed rate units is sent as NaN instead of the
    			// number. tmpUnit is only put when a reading exists.
    			if((tmpNode.getData1Shortcut().toDouble() < 0) && 
    			   (receiverUnits == NonSICustom.GPS 	 || receiverUnits == NonSICustom.GPM 	 || receiverUnits == NonSICustom.GPH 	  ||
    			    receiverUnits == NonSICustom.GPS_UK  || receiverUnits == NonSICustom.GPM_UK  || receiverUnits == NonSICustom.GPH_UK   ||
    			    receiverUnits == NonSICustom.LPS	 ||	receiverUnits == NonSICustom.LPM     ||	receiverUnits == NonSICustom.LPH      ||
    			    receiverUnits == NonSICustom.TPM_US  || receiverUnits == NonSICustom.TPH_US  ||	receiverUnits == NonSICustom.TPM_UK   ||
    			    receiverUnits == NonSICustom.TPH_UK  || receiverUnits == NonSICustom.KGPM    ||	receiverUnits == NonSICustom.KGPH     ||	
    			    receiverUnits == NonSICustom.LBPM    ||	receiverUnits == NonSICustom.LBPH) )
    				myMap.put("data1", Float.NaN);
    			else
    				myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());
    			myMap.put("tmpUnit", receiverUnits);
    		}
    		myMap.put("maxrange",(float)tmpNode.mMaxRange.toDouble());
    		myMap.put("offset",(float)tmpNode.mOffset.toDouble());
    		myMap.put("unitid",(int)tmpNode.mUnitID.toInt());

    		((ConductivityView)sensorsDisplay.pressureWidget).setDisplayUnits(receiverUnits, null, unitScaleProp, new UnitScaleProp(0.0f, 0.0f, 0.0f, 0.0f, 0, 0.0f, 0));

			mParamSet_mechSwVol.setButtonState(tmpNode.mResetCounterFLAG.toBoolean());
			
			// The totalizer is shown only when the unit has both a volume unit and a conversion
			// factor. Otherwise it is made invisible but keeps its place in the layout.
			if(NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.containsKey(receiverUnits) && NwkNode_Type4_20mAR.MAP_TOTALIZER_CONVERSION.containsKey(receiverUnits)) {
				
				mParamSet_mechSwVol.setVisibility(View.VISIBLE);
	        	mParamSet_mechSwVol.setInternalUnit(NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.get(receiverUnits));
	        	mParamSet_mechSwVol.setDisplayUnit(NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.get(receiverUnits));

				NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.get(NwkNode_Type4_20mAR.unitList.get(tmpNode.mUnitID.toInt()));

				// The processed totalizer is multiplied by the factor mapped to the current unit
				// before it is shown.
				double totalizerVal = (double)tmpNode.mProcessedTotalizer.toDouble()*(double)NwkNode_Type4_20mAR.MAP_TOTALIZER_CONVERSION.get(NwkNode_Type4_20mAR.unitList.get(tmpNode.mUnitID.toInt())).floatValue();

				mParamSet_mechSwVol.setValue(Measure.valueOf((float)totalizerVal, NwkNode_Type4_20mAR.MAP_TOTALIZER_UNITLIST.get(receiverUnits)));

			}
			else
				mParamSet_mechSwVol.setVisibility(View.INVISIBLE);

			// While the user drags a wheel, the refresh skips that view and its map entry, so
			// database values do not overwrite the value in motion.
			if(!mParamSet_scaling.isWheelMoving()) {
				mParamSet_scaling.setValue(Measure.valueOf((float)tmpNode.mScaling.toDouble(), NonSI.PERCENT));
	    		myMap.put("scaling",(float)tmpNode.mScaling.toDouble());
			}

			if(!mParamSet_threshold_lo.isWheelMoving()) {
	    		try {
	    			mParamSet_threshold_lo.setDisplayUnit(receiverUnits);
	    			mParamSet_threshold_lo.setInternalUnit(receiverUnits);

					mParamSet_threshold_lo.setValue(Measure.valueOf((float)tmpNode.mCurrentLo.toDouble(), receiverUnits));
				} catch (ConversionException e) {
				}
	

	    		myMap.put("thresholdlow", (float)tmpNode.mCurrentLo.toDouble());
			}
			if(!mParamSet_threshold_hi.isWheelMoving()) {
	    		try {
	    			mParamSet_threshold_hi.setDisplayUnit(receiverUnits);
	    			mParamSet_threshold_hi.setInternalUnit(receiverUnits);

					// keep mCurrentHi within the range
					if(tmpNode.mCurrentHi.toDouble() > tmpNode.mMaxRange.toDouble()) {
						tmpNode.mCurrentHi.fromDouble (tmpNode.mMaxRange.toDouble());
					}
					mParamSet_threshold_hi.setValue(Measure.valueOf((float)tmpNode.mCurrentHi.toDouble(), receiverUnits));
				} catch (ConversionException e) {
				}

				myMap.put("thresholdhigh", (float)tmpNode.mCurrentHi.toDouble());
			}
			
			// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so
			// this refresh needs both the mac and serialNumber columns in the cursor.
			if( (colIndex = mCursor.getColumnIndexOrThrow("mac")) != -1) {
					tmpStr = mCursor.getString(colIndex);
					if (tmpStr != null) myMap.put("MACaddress", tmpStr);
			}
			if( (colIndex = mCursor.getColumnIndexOrThrow("serialNumber")) != -1) {
				tmpStr = mCursor.getString(colIndex);
				if (tmpStr != null) myMap.put("serialNo", tmpStr);
			}
			myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
			myMap.put("channelId", NwkGlobals.RF.getDefaultCh());

			myMap.put("batteryLevelPercent", (float)tmpNode.mPower.toDouble());
			myMap.put("batteryLevelVolt", (float)tmpNode.mVoltage.toDouble());
			
			// When the node's special status is 1, a fixed value is sent as rssi in place of the
			// measured one.
			if (tmpNode.getSpecialStatus() == 1) 
				myMap.put("rssi", -666);
			else
				myMap.put("rssi", tmpNode.getRSSI());
			
			// All gathered values reach the display in one call. Keys left out in this pass, such
			// as thresholds during a wheel drag, are simply absent from the map.
			sensorsDisplay.setSensorCfg(myMap);
		}
	}
}
