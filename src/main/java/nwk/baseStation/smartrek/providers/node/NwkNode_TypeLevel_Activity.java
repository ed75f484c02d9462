/*
 * Shows one level-sensor node and lets the user edit its four level thresholds and its empty-level
 * (zero) calibration in inches. The user can edit these through the options menu, through five
 * parameter views with a side wheel and a tap dialog, or by calibrating from the live reading.
 * Each edit writes into a field of the inherited mNode cast to NwkNode_TypeLevel and then calls
 * transferToDB(2). In the other direction, transferToWidgets reads mCursor and the node back into
 * a key/value map for sensorsDisplay and refreshes each parameter view whose wheel is idle.
 * transferToWidgets dereferences all five views, so they must exist, as built in onCreate, before
 * it runs.
 */
package nwk.baseStation.smartrek.providers.node;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;

import javax.measure.Measure;
import javax.measure.unit.NonSI;

import nwk.baseStation.smartrek.NwkBaseStationActivity;
import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Level;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;

/**
 * Relies on state and helpers inherited from NwkNodeActivityLong: mNode, mCursor, isReadOnly,
 * transferToDB, calibAvailable and the activity-launching methods.
 */
public class NwkNode_TypeLevel_Activity extends NwkNodeActivityLong {
	/**
	 * Created in onCreate, holds the five parameter views, receives the map built by
	 * transferToWidgets and is released in onDestroy.
	 */
	Sensors_displayView sensorsDisplay;
	/**
	 * Each view edits one node field: error edits mLevelRange, warning edits mRelativeThreshold,
	 * priority edits mRelativeThreshold2, low warning edits mRelativeThresholdLow and zero
	 * calibration edits mEmptyLevel.
	 */
	ParameterSetView_Level mParamSet_levelThreshold_error;
	ParameterSetView_Level mParamSet_levelThreshold_warning;
	ParameterSetView_Level mParamSet_levelThreshold_priority;
	ParameterSetView_Level mParamSet_levelThresholdLow_warning;
	ParameterSetView_Level mParamSet_zeroCalib;
	
	
	public NwkNode_TypeLevel_Activity() {
	}
	
	/**
	 * Inch limits shared by the error, warning and priority views, used both as tap-dialog limits
	 * and as the wheel clamp.
	 */
	public static final int MAXLEVELTHRESHOLD = 250;
	public static final int MINLEVELTHRESHOLD = 0;
	/**
	 * The empty level may go negative; setConfigLevelZero stores the negated absolute reading, so
	 * a positive reading yields a negative value here.
	 */
	public static final int MAXEMPTYLVLTHRESHOLD = 250;
	public static final int MINEMPTYLVLTHRESHOLD = -250;
	
	/**
	 * Both ends are inclusive and allowed, so 250 gives false and 250.5 gives true; the wheel
	 * handlers test this before clamping so the wheel stops on the step that crosses a limit.
	 */
	private static boolean isLevelThresholdOverflow(float val) {
		boolean ret = false;
		
		if (val < MINLEVELTHRESHOLD) {
			ret = true;
		}
		
		if (val > MAXLEVELTHRESHOLD) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Clamps into [0, 250]; for example -3 becomes 0 and 260 becomes 250, while NaN passes through
	 * unchanged because both comparisons are false.
	 */
	private static float capLevelThreshold(float val) {
		if (val < MINLEVELTHRESHOLD) {
			val = MINLEVELTHRESHOLD;
		}
		
		if (val > MAXLEVELTHRESHOLD) {
			val = MAXLEVELTHRESHOLD;
		}
		
		return val;
	}
	
	
	/**
	 * Unlike the high-side thresholds, the low warning threshold accepts negative values down to
	 * -250.
	 */
	public static final int MAXLEVELTHRESHOLDLOW = 250;
	public static final int MINLEVELTHRESHOLDLOW = -250;
	
	/**
	 * Same inclusive test as isLevelThresholdOverflow, but against the [-250, 250] low-threshold
	 * range.
	 */
	private static boolean isLevelThresholdLowOverflow(float val) {
		boolean ret = false;
		
		if (val < MINLEVELTHRESHOLDLOW) {
			ret = true;
		}
		
		if (val > MAXLEVELTHRESHOLDLOW) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Clamps into [-250, 250]; for example -300 becomes -250.
	 */
	private static float capLevelThresholdLow(float val) {
		if (val < MINLEVELTHRESHOLDLOW) {
			val = MINLEVELTHRESHOLDLOW;
		}
		
		if (val > MAXLEVELTHRESHOLDLOW) {
			val = MAXLEVELTHRESHOLDLOW;
		}
		
		return val;
	}
	
	
	/**
	 * Inclusive test against the empty-level range [-250, 250], used by the zero-calibration
	 * wheel.
	 */
	private static boolean isEmptyLvlOverflow(float val) {
		boolean ret = false;
		
		if (val < MINEMPTYLVLTHRESHOLD) {
			ret = true;
		}
		
		if (val > MAXEMPTYLVLTHRESHOLD) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Clamps into [-250, 250] the same way as the other cap helpers, but as an instance method.
	 */
	public float capEmptyLvl(float val) {
		if (val < MINEMPTYLVLTHRESHOLD) {
			val = MINEMPTYLVLTHRESHOLD;
		}
		
		if (val > MAXEMPTYLVLTHRESHOLD) {
			val = MAXEMPTYLVLTHRESHOLD;
		}
		
		return val;
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// In read-only mode no items are inflated, so none of the setters below can be reached
		// from the menu.
		if (!isReadOnly()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.node_typeshortlevel_menu, menu);
		}
		return true;
    }
	
	/**
     * Handle the option menu selection.
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true after starting its dialog; the three threshold items
		// differ only in which node field they hand to setConfigLevelThreshold_op.
		switch (item.getItemId()) {
		case R.id.node_typeshortlevel_menu_setWarningLvl:
			setConfigLevelWarningThreshold();
			return true;
		case R.id.node_typeshortlevel_menu_setFastPollingLvl:
			setConfigLevelFastPollingThreshold();
			return true;
		case R.id.node_typeshortlevel_menu_setMax:
			setConfigLevelMax();
			return true;
		case R.id.node_typeshortlevel_menu_setZero:
			setConfigLevelZero();
			return true;
		case R.id.node_typeshortlevel_menu_more:
			genericMaintenanceMenuDialog();
			return true;
			
		// Unhandled ids fall through to the superclass handler.
		default:
		}
		
		return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Calibrate the empty level so that the current reading becomes zero.
	 */
	void setConfigLevelZero() {
		// Nothing happens without a node, or when calibAvailable refuses for the current cursor
		// and node.
		if (mNode!=null) {
			if (calibAvailable(mCursor, mNode, this.getApplicationContext(), true)) {
				NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
				double oldEmptyLevel = tmpNode.mEmptyLevel.toDouble();
				// For example, an absolute reading of 12.5 stores an empty level of -12.5.
				double newEmptyLevel = -tmpNode.mProcessedAbsoluteLevel.toDouble(); //new calibrated zero
				double offset = oldEmptyLevel-newEmptyLevel; //offset of sensor readings
				// The new empty level is written into the node before transferToDB so the
				// persisted state carries it.
				tmpNode.mEmptyLevel.fromDouble(newEmptyLevel);
			    transferToDB(2);
			}
		}
	}
	
	/**
	 * Helper Method for getting user acceptance for datum setting and setting
	 * datum using the current (relative) level.
	 */
	@Deprecated
	void setConfigLevelThreshold_op(final NwkNodeDat_Number datumToBeModded) {
		// Choosing "yes" copies the live relative level into the datum passed in, while "no" opens
		// a second dialog for a typed value. The datum is the node's own field object, so the menu
		// setters share this one flow.
		if (mNode!=null) {
			Builder builder = new Builder(NwkNode_TypeLevel_Activity.this);
			
			//frontend dialog
		    builder.setTitle(R.string.dlg_askAutoConfig);
		    builder.setInverseBackgroundForced(true);
		    
			builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					// The reading is taken when "yes" is clicked, not when the dialog was opened.
					datumToBeModded.fromDouble(tmpNode.mProcessedRelativeLevel.toDouble());
					
					transferToDB(2);
				}
			});
	    
			
			builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					Builder builder = new Builder(NwkNode_TypeLevel_Activity.this);
					// Set the Input
					final EditText edit = new EditText(getApplicationContext());
					// The keyboard allows signed decimal entry, so negative and fractional
					// thresholds can be typed.
					edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
					
					builder.setTitle(R.string.dlg_setThreshold);
					builder.setInverseBackgroundForced(true);
					builder.setView(edit);
					// Set up the buttons
					builder.setPositiveButton(R.string.dlg_btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String tmp = edit.getText().toString();
							Double val = null;
							boolean success = true;
							// Text that does not parse, such as an empty field or a lone minus
							// sign, leaves success false; the datum is then left unchanged and the
							// invalid-value message is logged.
							try {
								val = Double.parseDouble(tmp);
							} catch(NumberFormatException e) {
								success = false;
							}
								
							if (success) {								
								// val is non-null here because success stays true only when
								// parseDouble returned.
								datumToBeModded.fromDouble(val);
								transferToDB(2);
							} else {
								//Input not valid or null
								NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_invalidValue), true);
							}
						}
					});
					builder.setNegativeButton(R.string.dlg_btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Cancelling writes nothing and only logs the cancelled message.
							NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_canceled), false);
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			
			// Only this first question is shown; the input dialog is built and shown only from the
			// "no" handler.
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Set the fast polling (priority) threshold value in a similar fashion to the other thresholds
	 */
	void setConfigLevelFastPollingThreshold() {
		if (mNode!=null) {
			final NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
			// The fast-polling menu item edits mRelativeThreshold2, the same field the priority
			// parameter view edits.
			setConfigLevelThreshold_op(tmpNode.mRelativeThreshold2);
		}
	}
	
	/**
	 * Set the warning threshold value in a similar fashion to the other thresholds
	 */
	void setConfigLevelWarningThreshold() {
		if (mNode!=null) {
			final NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
			setConfigLevelThreshold_op(tmpNode.mRelativeThreshold);
		}
	}
	
	/**
	 * Set the Error threshold value in a similar fashion to the other thresholds
	 */
	void setConfigLevelMax() {
		if (mNode!=null) {
			final NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
			// The max menu item edits mLevelRange, the same field the error parameter view edits.
			setConfigLevelThreshold_op(tmpNode.mLevelRange);
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass is initialised before the layout is set and the views are built.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensors_display);
		// Registers the activity root view with the debug client under the class's simple name;
		// onDestroy unregisters it with a container built the same way.
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName())); // bind the whole activity
		
		LinearLayout main = (LinearLayout)findViewById(R.id.sensors_display_main_view);
		
		sensorsDisplay = new Sensors_displayView(getApplicationContext(), 1);
		
		// widget specialization stuff
		LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);
		// The level widget shows values in the globally chosen units.
		sensorsDisplay.levelWidget.setDisplayUnits(NwkGlobals.getUnitBundle());
		// end of specialization stuff
		
		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startNodeLogActivity();
			}
		});
		
		// Keeps the script button's active state in step with whether the node has a script.
		this.setOnScriptChangedListener(new NwkNodeActivity.OnScriptChangedListener() {
			@Override
			public void onScriptChanged(boolean scriptExists, String script) {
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
		
		// All five views share one setup. A tap opens a numeric dialog bounded by the matching
		// constants and writes the result at once. Wheel motion only updates the view live, and
		// the node is written when the wheel stops. Editing is disabled in read-only mode.
		mParamSet_levelThreshold_error = new ParameterSetView_Level(this);
		mParamSet_levelThreshold_error.set7SegDefaultOnClickListener(R.string.paramview_level_threshold_error, MINLEVELTHRESHOLD, MAXLEVELTHRESHOLD, new NwkDialog.OnNewDoubleInputListener() {
			@Override
			public void onNewDoubleInput(double val) {
				if (mNode!=null) {
					NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					tmpNode.mLevelRange.fromDouble(val);
					transferToDB(2);
				}
			}
		});
		mParamSet_levelThreshold_error.set7SegProperties(5, 1);
		mParamSet_levelThreshold_error.setEnabled(!isReadOnly());
        // Values go into and out of the view as inch measures, so the node fields always hold
        // inches whatever height unit is displayed.
        mParamSet_levelThreshold_error.setDisplayUnit(NwkGlobals.getUnitBundle().height);
        mParamSet_levelThreshold_error.setTitle(R.string.paramview_level_threshold_error);
        sensorsDisplay.addParameterSetView(mParamSet_levelThreshold_error);
        mParamSet_levelThreshold_error.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
			@Override
			public void onChange(int angleX10000, float diffAngleX10000, float velAngleX10000) {
				if (mNode!=null) {
					// live update of sensor value:
					float currentErrorThreshold = (float)mParamSet_levelThreshold_error.getValue().to(NonSI.INCH).getValue();
					// The wheel delta is scaled by 20/10000: a diffAngleX10000 of 5000 adds 10
					// inches, and -250 subtracts 0.5.
					currentErrorThreshold = currentErrorThreshold + (diffAngleX10000*20/10000.0f);
					// For example, 245 plus 10 gives 255, so the wheel is stopped, the value is
					// clamped to 250 below, and 250 is shown.
					if (isLevelThresholdOverflow(currentErrorThreshold)) {
						mParamSet_levelThreshold_error.stopWheel();
					}
					currentErrorThreshold = capLevelThreshold(currentErrorThreshold);
					mParamSet_levelThreshold_error.setValue(javax.measure.Measure.valueOf(currentErrorThreshold, NonSI.INCH));
				}
			}
			
			@Override
			public void onStop(int finalAngle) {
				if (mNode!=null) {
					final NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					// Reads back the view value, already clamped by onChange, and persists it only
					// once the wheel stops rather than on each step.
					float tmpVal = (float)mParamSet_levelThreshold_error.getValue().to(NonSI.INCH).getValue();
					tmpNode.mLevelRange.fromDouble(tmpVal);
					transferToDB(2);
				}
			}
		});
        
        
		mParamSet_levelThreshold_warning = new ParameterSetView_Level(this);
		// Tap-dialog input is bounded by the same 0 to 250 limits used by the wheel clamp.
		mParamSet_levelThreshold_warning.set7SegDefaultOnClickListener(R.string.paramview_level_threshold_warning, MINLEVELTHRESHOLD, MAXLEVELTHRESHOLD, new NwkDialog.OnNewDoubleInputListener() {
			@Override
			public void onNewDoubleInput(double val) {
				if (mNode!=null) {
					NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					tmpNode.mRelativeThreshold.fromDouble(val);
					transferToDB(2);
				}
			}
		});
		mParamSet_levelThreshold_warning.set7SegProperties(5, 1);
		mParamSet_levelThreshold_warning.setEnabled(!isReadOnly());
        mParamSet_levelThreshold_warning.setDisplayUnit(NwkGlobals.getUnitBundle().height);
        mParamSet_levelThreshold_warning.setTitle(R.string.paramview_level_threshold_warning);
        sensorsDisplay.addParameterSetView(mParamSet_levelThreshold_warning);
        mParamSet_levelThreshold_warning.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
			@Override
			public void onChange(int angleX10000, float diffAngleX10000, float velAngleX10000) {
				if (mNode!=null) {
					// live update of sensor value:
					float currentWarningThreshold = (float)mParamSet_levelThreshold_warning.getValue().to(NonSI.INCH).getValue();
					// Same scaling as the error wheel: 20 inches per 10000 units of delta.
					currentWarningThreshold = currentWarningThreshold + (diffAngleX10000*20/10000.0f);
					if (isLevelThresholdOverflow(currentWarningThreshold)) {
						mParamSet_levelThreshold_warning.stopWheel();
					}
					currentWarningThreshold = capLevelThreshold(currentWarningThreshold);
					mParamSet_levelThreshold_warning.setValue(javax.measure.Measure.valueOf(currentWarningThreshold, NonSI.INCH));
				}
			}
			
			@Override
			public void onStop(int finalAngle) {
				if (mNode!=null) {
					final NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					float tmpVal = (float)mParamSet_levelThreshold_warning.getValue().to(NonSI.INCH).getValue();
					// The wheel's final value replaces the warning threshold and is persisted.
					tmpNode.mRelativeThreshold.fromDouble(tmpVal);
					transferToDB(2);
				}
			}
		});
		
		// The priority view edits mRelativeThreshold2, which the fast-polling menu item also
		// edits.
		mParamSet_levelThreshold_priority = new ParameterSetView_Level(this);
		mParamSet_levelThreshold_priority.set7SegDefaultOnClickListener(R.string.paramview_level_threshold_priority, MINLEVELTHRESHOLD, MAXLEVELTHRESHOLD, new NwkDialog.OnNewDoubleInputListener() {
			@Override
			public void onNewDoubleInput(double val) {
				if (mNode!=null) {
					NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					tmpNode.mRelativeThreshold2.fromDouble(val);
					transferToDB(2);
				}
			}
		});
		mParamSet_levelThreshold_priority.set7SegProperties(5, 1);
		mParamSet_levelThreshold_priority.setEnabled(!isReadOnly());
		mParamSet_levelThreshold_priority.setDisplayUnit(NwkGlobals.getUnitBundle().height);
		mParamSet_levelThreshold_priority.setTitle(R.string.paramview_level_threshold_priority);
		sensorsDisplay.addParameterSetView(mParamSet_levelThreshold_priority);
		mParamSet_levelThreshold_priority.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
			@Override
			public void onChange(int angleX10000, float diffAngleX10000, float velAngleX10000) {
				if (mNode!=null) {
					// live update of sensor value:
					float currentPriorityThreshold = (float)mParamSet_levelThreshold_priority.getValue().to(NonSI.INCH).getValue();
					// Same 20-per-10000 scaling and the same [0, 250] clamp as the other high-side
					// thresholds.
					currentPriorityThreshold = currentPriorityThreshold + (diffAngleX10000*20/10000.0f);
					if (isLevelThresholdOverflow(currentPriorityThreshold)) {
						mParamSet_levelThreshold_priority.stopWheel();
					}
					currentPriorityThreshold = capLevelThreshold(currentPriorityThreshold);
					mParamSet_levelThreshold_priority.setValue(javax.measure.Measure.valueOf(currentPriorityThreshold, NonSI.INCH));
				}
			}
			
			@Override
			public void onStop(int finalAngle) {
				if (mNode!=null) {
					final NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					float tmpVal = (float)mParamSet_levelThreshold_priority.getValue().to(NonSI.INCH).getValue();
					tmpNode.mRelativeThreshold2.fromDouble(tmpVal);
					transferToDB(2);
				}
			}
		});
		
		mParamSet_levelThresholdLow_warning = new ParameterSetView_Level(this);
		// This view uses the wider low-threshold range [-250, 250] for both its dialog and its
		// wheel clamp.
		mParamSet_levelThresholdLow_warning.set7SegDefaultOnClickListener(R.string.paramview_level_thresholdlow_warning, MINLEVELTHRESHOLDLOW, MAXLEVELTHRESHOLDLOW, new NwkDialog.OnNewDoubleInputListener() {
			@Override
			public void onNewDoubleInput(double val) {
				if (mNode!=null) {
					NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					tmpNode.mRelativeThresholdLow.fromDouble(val);
					transferToDB(2);
				}
			}
		});
		mParamSet_levelThresholdLow_warning.set7SegProperties(5, 1);
		mParamSet_levelThresholdLow_warning.setEnabled(!isReadOnly());
        mParamSet_levelThresholdLow_warning.setDisplayUnit(NwkGlobals.getUnitBundle().height);
        mParamSet_levelThresholdLow_warning.setTitle(R.string.paramview_level_thresholdlow_warning);
        sensorsDisplay.addParameterSetView(mParamSet_levelThresholdLow_warning);
        mParamSet_levelThresholdLow_warning.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
			@Override
			public void onChange(int angleX10000, float diffAngleX10000, float velAngleX10000) {
				if (mNode!=null) {
					// live update of sensor value:
					float currentWarningThresholdLow = (float)mParamSet_levelThresholdLow_warning.getValue().to(NonSI.INCH).getValue();
					currentWarningThresholdLow = currentWarningThresholdLow + (diffAngleX10000*20/10000.0f);
					// For example, -245 with a delta of -5000 gives -255, which stops the wheel
					// and is clamped to -250.
					if (isLevelThresholdLowOverflow(currentWarningThresholdLow)) {
						mParamSet_levelThresholdLow_warning.stopWheel();
					}
					currentWarningThresholdLow = capLevelThresholdLow(currentWarningThresholdLow);
					mParamSet_levelThresholdLow_warning.setValue(javax.measure.Measure.valueOf(currentWarningThresholdLow, NonSI.INCH));
				}
			}
			
			@Override
			public void onStop(int finalAngle) {
				if (mNode!=null) {
					final NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					float tmpVal = (float)mParamSet_levelThresholdLow_warning.getValue().to(NonSI.INCH).getValue();
					// Only the stop handler writes mRelativeThresholdLow and persists it.
					tmpNode.mRelativeThresholdLow.fromDouble(tmpVal);
					transferToDB(2);
				}
			}
		});
		
		mParamSet_zeroCalib = new ParameterSetView_Level(this);
		// Unlike setConfigLevelZero, which derives the empty level from the live reading, this
		// view stores whatever value the user enters or dials.
		mParamSet_zeroCalib.set7SegDefaultOnClickListener(R.string.paramview_level_zero_calibration, MINEMPTYLVLTHRESHOLD, MAXEMPTYLVLTHRESHOLD, new NwkDialog.OnNewDoubleInputListener() {
			@Override
			public void onNewDoubleInput(double val) {
				if (mNode!=null) {
					NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					tmpNode.mEmptyLevel.fromDouble(val);
					transferToDB(2);
				}
			}
		});
		mParamSet_zeroCalib.set7SegProperties(5, 1);
		mParamSet_zeroCalib.setEnabled(!isReadOnly());
		mParamSet_zeroCalib.setDisplayUnit(NwkGlobals.getUnitBundle().height);
		mParamSet_zeroCalib.setTitle(R.string.paramview_level_zero_calibration);
		sensorsDisplay.addParameterSetView(mParamSet_zeroCalib);
		mParamSet_zeroCalib.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
			@Override
			public void onChange(int angleX10000, float diffAngleX10000, float velAngleX10000) {
				if (mNode!=null) {
					// live update of sensor value:
					float currentEmptyLvl = (float)mParamSet_zeroCalib.getValue().to(NonSI.INCH).getValue();
					// The scaling is the same, and the result is clamped to the empty-level range
					// [-250, 250].
					currentEmptyLvl = currentEmptyLvl + (diffAngleX10000*20/10000.0f);
					if (isEmptyLvlOverflow(currentEmptyLvl)) {
						mParamSet_zeroCalib.stopWheel();
					}
					currentEmptyLvl = capEmptyLvl(currentEmptyLvl);
					mParamSet_zeroCalib.setValue(javax.measure.Measure.valueOf(currentEmptyLvl, NonSI.INCH));
				}
			}
			
			@Override
			public void onStop(int finalAngle) {
				if (mNode!=null) {
					final NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
					float tmpVal = (float)mParamSet_zeroCalib.getValue().to(NonSI.INCH).getValue();
					// The final dialed empty level is written to the node and persisted.
					tmpNode.mEmptyLevel.fromDouble(tmpVal);
					transferToDB(2);
				}
			}
		});
		
        
        // The display is attached only after all five parameter views have been added to it.
        main.addView(sensorsDisplay);
        sensorsDisplay.SetSensorsDisplayParams();
        
		// Battery and RSSI indicators are shown, while both threshold indicators are hidden even
		// though the threshold values go into the map.
		sensorsDisplay.showBattery(true);
		sensorsDisplay.showRSSIIndicator(true);
		sensorsDisplay.showThresholdIndicator(false);
		sensorsDisplay.showThreshold2Indicator(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the root view from the debug client and then releases the display view.
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName())); // unbind the whole activity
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
		// The superclass refresh runs first, then the cursor and node are mapped onto the display.
		super.transferToWidgets();
		
		// With no cursor, or an empty one, the widgets are left as they were.
		if (mCursor!=null && mCursor.moveToFirst()) {
			// NODE:
			NwkNode_TypeLevel tmpNode = (NwkNode_TypeLevel)mNode;
			
			// Keys are added only when their source value exists, so setSensorCfg must tolerate
			// missing keys.
			HashMap<String, Object> myMap = new HashMap<String, Object>();
			String nickname;
			
			nickname = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
			if (nickname!=null) {
				myMap.put("nameGauge", nickname);
			}
			
			String rawStatus = tmpNode.createStatusString();
			if (rawStatus != null) {
				// The raw status string yields both a message resource id and a numeric status.
				int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
				int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);
				myMap.put("msg", getResources().getString(statusMsgID));
				
				// Only status values 0 to 3 are copied into statusFlag; any other value leaves the
				// key absent.
				switch (statusID) {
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
				}
			}
			
			myMap.put("scale", 1.0f);
			// data1 is added only when the node's shortcut datum exists.
			if (tmpNode.getData1Shortcut()!=null) {
				myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());
			}
			
			// A moving wheel is not overwritten by refreshed node data, which would otherwise
			// reset the value the user is dragging; its map key is also omitted on that pass.
			if (!mParamSet_levelThreshold_error.isWheelMoving()) {
				mParamSet_levelThreshold_error.setValue(javax.measure.Measure.valueOf((float)tmpNode.mLevelRange.toDouble(), NonSI.INCH));
				myMap.put("data2", (float)tmpNode.mLevelRange.toDouble());
			}
			if (!mParamSet_levelThreshold_warning.isWheelMoving()) {
				mParamSet_levelThreshold_warning.setValue(javax.measure.Measure.valueOf((float)tmpNode.mRelativeThreshold.toDouble(), NonSI.INCH));
				myMap.put("threshold", (float)tmpNode.mRelativeThreshold.toDouble());
			}
			if (!mParamSet_levelThreshold_priority.isWheelMoving()) {
				mParamSet_levelThreshold_priority.setValue(javax.measure.Measure.valueOf((float)tmpNode.mRelativeThreshold2.toDouble(), NonSI.INCH));
				myMap.put("threshold2", (float)tmpNode.mRelativeThreshold2.toDouble());
			}
			// The low threshold and the empty level refresh only their views and add nothing to
			// the map.
			if (!mParamSet_levelThresholdLow_warning.isWheelMoving()) {
				mParamSet_levelThresholdLow_warning.setValue(javax.measure.Measure.valueOf((float)tmpNode.mRelativeThresholdLow.toDouble(), NonSI.INCH));
			}
			if (!mParamSet_zeroCalib.isWheelMoving()) {
				mParamSet_zeroCalib.setValue(javax.measure.Measure.valueOf((float)tmpNode.mEmptyLevel.toDouble(), NonSI.INCH));
			}
			
			String MAC = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
			if (MAC!=null) {
				myMap.put("MACaddress", MAC);
			}
			
			String serialNo = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
			if (serialNo!=null) {
				myMap.put("serialNo", serialNo);
			}

			// Network and channel come from the global RF defaults, not from the cursor row.
			myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
			myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
			myMap.put("batteryLevelPercent", (float)tmpNode.mPower.toDouble());
			myMap.put("batteryLevelVolt", (float)tmpNode.mVoltage.toDouble());
			// special status 1: node does not exist
			if (tmpNode.getSpecialStatus()==1) {
				myMap.put("rssi", -666);
			} else {
				myMap.put("rssi", tmpNode.getRSSI());
			}
			
			// The display receives the assembled map in one call.
			sensorsDisplay.setSensorCfg(myMap);
		}
	}
}
