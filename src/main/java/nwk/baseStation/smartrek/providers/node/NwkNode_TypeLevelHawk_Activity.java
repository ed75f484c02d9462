/*
 * Shows one level-sensing node in a sensor display and lets the user edit five of its settings,
 * all in inches: the error, warning and priority high thresholds, a low warning threshold, and the
 * empty (zero) level. onCreate builds the display and one ParameterSetView_Level per setting. Each
 * setting takes a typed value through its click dialog or a side-wheel drag, and both paths write
 * into the matching field of the node in mNode and call transferToDB(2). transferToWidgets runs
 * the other way, copying the cursor row and node fields into the widgets and into a key/value map
 * for the display. It skips any widget whose wheel is still moving, so a drag is not overwritten.
 * The options menu offers the same edits through plain dialogs, plus a zero taken from the current
 * reading.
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

public class NwkNode_TypeLevelHawk_Activity extends NwkNodeActivityLong {
	
	/**
	 * Created in onCreate and released in onDestroy; it is null until onCreate runs.
	 */
	Sensors_displayView sensorsDisplay= null;
	
	
	/**
	 * Each of the five widgets edits one node field: error goes to mLevelRange, warning to
	 * mRelativeThreshold, priority to mRelativeThreshold2, low warning to mRelativeThresholdLow
	 * and zero calibration to mEmptyLevel.
	 */
	ParameterSetView_Level mParamSet_levelThreshold_error;
	ParameterSetView_Level mParamSet_levelThreshold_warning;
	ParameterSetView_Level mParamSet_levelThreshold_priority;
	ParameterSetView_Level mParamSet_levelThresholdLow_warning;
	ParameterSetView_Level mParamSet_zeroCalib;
	
	
	
	/**
	 * Inch bounds for wheel and 7-segment entry: the three high thresholds stay within 0..315,
	 * while the empty level and the low threshold may go down to -315.
	 */
	public static final int MAXLEVELTHRESHOLD = 315;
	public static final int MINLEVELTHRESHOLD = 0;
	public static final int MAXEMPTYLVLTHRESHOLD = 315;
	public static final int MINEMPTYLVLTHRESHOLD = -315;
	public static final int MAXLEVELTHRESHOLDLOW = 315;
	public static final int MINLEVELTHRESHOLDLOW = -315;

	/**
	 * True when val lies outside 0..315; both ends count as in range. A NaN compares false both
	 * ways, so it is never reported as an overflow.
	 */
	private static boolean isLevelThresholdOverflow(float val) { 
		boolean ret=false;
		if(val<MINLEVELTHRESHOLD) {
			ret=true;
		}
		if (val>MAXLEVELTHRESHOLD) {
			ret=true;
		}
		return ret;
	}
	/**
	 * Clamps val into 0..315, e.g. 320 becomes 315 and -4 becomes 0; a NaN passes through
	 * unchanged.
	 */
	private static float capLevelThreshold(float val) {
		if(val<MINLEVELTHRESHOLD) {
			val=MINLEVELTHRESHOLD;
		}
		if (val>MAXLEVELTHRESHOLD) {
			val=MAXLEVELTHRESHOLD;
		}
		return val;
	}
	
	/**
	 * Same test as isLevelThresholdOverflow but over the wider -315..315 range used by the low
	 * warning threshold.
	 */
	private static boolean isLevelThresholdLowOverflow(float val) { 
		boolean ret=false;
		if(val<MINLEVELTHRESHOLDLOW) {
			ret=true;
		}
		if (val>MAXLEVELTHRESHOLDLOW) {
			ret=true;
		}
		return ret;
	}
	/**
	 * Clamps into -315..315, so -320 becomes -315 while -4 stays -4, unlike capLevelThreshold.
	 */
	private static float capLevelThresholdLow(float val) {
		if(val<MINLEVELTHRESHOLDLOW) {
			val=MINLEVELTHRESHOLDLOW;
		}
		if (val>MAXLEVELTHRESHOLDLOW) {
			val=MAXLEVELTHRESHOLDLOW;
		}
		return val;
	}
	
	
	/**
	 * Range test for the empty (zero) level, also -315..315 inclusive.
	 */
	private static boolean isEmptyLvlOverflow(float val) { 
		boolean ret=false;
		if(val<MINEMPTYLVLTHRESHOLD) {
			ret=true;
		}
		if (val>MAXEMPTYLVLTHRESHOLD) {
			ret=true;
		}
		return ret;
	}
	/**
	 * Clamps the empty level into -315..315; the zero-calibration wheel calls it right after
	 * isEmptyLvlOverflow.
	 */
	public float capEmptyLvl(float val) {
		if(val<MINEMPTYLVLTHRESHOLD) {
			val=MINEMPTYLVLTHRESHOLD;
		}
		if (val>MAXEMPTYLVLTHRESHOLD) {
			val=MAXEMPTYLVLTHRESHOLD;
		}
		return val;
	}
	
	
	/**
	 * Items are inflated only when the node is editable; in read-only mode nothing is added to the
	 * menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!isReadOnly()) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.node_typeshortlevel_menu, menu);
		}
		
		return true;
	}
	
	/**
	 * Routes each menu item to its edit path. The fast-polling, warning and max items all end in
	 * setConfigLevelThreshold_op, each with a different node field, and unknown ids fall through
	 * to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {

		case R.id.node_typeshortlevel_menu_more:

			genericMaintenanceMenuDialog();
			return true;

		case R.id.node_typeshortlevel_menu_setFastPollingLvl:

			setConfigLevelFastPollingThreshold();
			return true;

		case R.id.node_typeshortlevel_menu_setWarningLvl:

			setConfigLevelWarningThreshold();
			return true;

		case R.id.node_typeshortlevel_menu_setMax:

			setConfigLevelMax();
			return true;

		case R.id.node_typeshortlevel_menu_setZero:

			setConfigLevelZero();
			return true;
	

		}
		
		return super.onOptionsItemSelected(item);
	}
	
	// Takes the current reading as the new empty (zero) level
	void setConfigLevelZero() {
		// Runs only with a node loaded and when calibAvailable accepts the cursor and node;
		// otherwise nothing changes.
		if ((mNode != null)
		&& (calibAvailable(mCursor, mNode, getApplicationContext(), true))) {
			
			NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;
			
			double oldEmptyLevel = tmpNode.mEmptyLevel.toDouble(); //inches
			// The new empty level is the negated current converted reading, e.g. a reading of 12.5
			// stores -12.5 in mEmptyLevel.
			double newEmptyLevel = -tmpNode.mLevelConversion_type_mm_to_inch.toDouble();
			
			double sensorOffset = oldEmptyLevel-newEmptyLevel;
			
			
			// Only mEmptyLevel is written before the node is handed to transferToDB(2).
			tmpNode.mEmptyLevel.fromDouble(newEmptyLevel);
			transferToDB(2);
		}
	}
	
	/**
	 * Two-step dialog. Yes copies the node's mProcessedRelativeLevel into datumToBeModded; No
	 * opens a signed decimal text field whose parsed value is written instead. Both paths end in
	 * transferToDB(2), and the parameter is final because the listeners capture it.
	 */
	@Deprecated
	void setConfigLevelThreshold_op(final NwkNodeDat_Number datumToBeModded) {
		if (mNode != null) {
			Builder builder = new Builder(NwkNode_TypeLevelHawk_Activity.this);
			builder.setTitle(R.string.dlg_askAutoConfig);
			builder.setInverseBackgroundForced(true);
			builder.setPositiveButton(R.string.dlg_btn_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;
							
							// Uses the processed level the node holds when Yes is pressed, not
							// when the dialog opened.
							datumToBeModded.fromDouble(tmpNode.mProcessedRelativeLevel.toDouble());
							
							transferToDB(2);
							
						}
					});
			builder.setNegativeButton(R.string.dlg_btn_no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();

							Builder builder = new Builder(
									NwkNode_TypeLevelHawk_Activity.this);
							final EditText edit = new EditText(
									getApplicationContext());
							// The keyboard allows a sign and a decimal point, so values such as
							// -3.5 can be typed.
							edit.setInputType(InputType.TYPE_CLASS_NUMBER
									| InputType.TYPE_NUMBER_FLAG_DECIMAL
									| InputType.TYPE_NUMBER_FLAG_SIGNED);

							builder.setTitle(R.string.dlg_setThreshold);
							builder.setInverseBackgroundForced(true);
							builder.setView(edit);
							builder.setPositiveButton(R.string.dlg_btn_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											String tmp = edit.getText()
													.toString();
											Double val = null;
											boolean success = true;
											// An empty or malformed entry throws
											// NumberFormatException; the datum is then left as it
											// was, and an invalid-value event is sent to the log
											// bar.
											try {
												val = Double.parseDouble(tmp);
											} catch (NumberFormatException e) {
												success = false;
											}

											if (success) {
												datumToBeModded.fromDouble(val);
												transferToDB(2);
											} else {
												NwkBaseStationActivity
														.sendLogBarEvent(
																getApplicationContext(),
																getApplicationContext()
																		.getResources()
																		.getString(
																				R.string.toast_invalidValue),
																true);
											}
										}
									});
							builder.setNegativeButton(R.string.dlg_btn_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											dialog.dismiss();

											// Cancel changes nothing and only reports the
											// cancellation to the log bar.
											NwkBaseStationActivity
													.sendLogBarEvent(
															getApplicationContext(),
															getApplicationContext()
																	.getResources()
																	.getString(
																			R.string.toast_canceled),
															false);
										}
									});
							
							AlertDialog alert = builder.create();
							alert.show();
						
						}
					});
            

			AlertDialog yesNoDialog = builder.create();
			yesNoDialog.show();

		}
	}
	
	/**
	 * Fast polling edits mRelativeThreshold2, the same field the priority widget shows.
	 */
	void setConfigLevelFastPollingThreshold() {
		if (mNode != null) {
			NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;

			setConfigLevelThreshold_op(tmpNode.mRelativeThreshold2);
				}
	}
	
	/**
	 * Edits mRelativeThreshold, the field shared with the warning widget.
	 */
	void setConfigLevelWarningThreshold() {
		if (mNode != null) {
			NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;

			setConfigLevelThreshold_op(tmpNode.mRelativeThreshold);
				}
	}
	
	/**
	 * Edits mLevelRange, the field the error widget shows.
	 */
	void setConfigLevelMax() {
		if (mNode != null) {
			NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;

			setConfigLevelThreshold_op(tmpNode.mLevelRange);
				}
	}
	

	/**
	 * Sets the layout first so findViewById can reach the root and the main container, then builds
	 * sensorsDisplay and wires its buttons to the node log, the script editor and the options
	 * menu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sensors_display);
		// Registers the root view under the class's simple name; onDestroy unregisters a container
		// built the same way.
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));
		
		LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_main_view);
		
		 sensorsDisplay = new Sensors_displayView(getApplicationContext(),7);
		 
		
		LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);
		sensorsDisplay.levelWidget.setDisplayUnits(NwkGlobals.getUnitBundle());
		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startNodeLogActivity();
			}
		});
		// Keeps the script button's active state in step with whether a script exists.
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
		sensorsDisplay.setMenuButtonCallback(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		/*
		 *  PARAM SETS
		 * 
		 */ 
		
		mParamSet_levelThreshold_error = new ParameterSetView_Level(
				NwkNode_TypeLevelHawk_Activity.this);
		// A value typed in the 7-segment dialog, offered within 0..315, goes straight into
		// mLevelRange.
		mParamSet_levelThreshold_error 
				.set7SegDefaultOnClickListener(
						R.string.paramview_level_threshold_error, MINLEVELTHRESHOLD, MAXLEVELTHRESHOLD,
						new NwkDialog.OnNewDoubleInputListener() {

							@Override
							public void onNewDoubleInput(double val) {
								if (mNode != null) {
									NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;
									tmpNode.mLevelRange.fromDouble(val);
									transferToDB(2);
								}
							}
						});
		mParamSet_levelThreshold_error.set7SegProperties(5,
				1);

		// Editing is disabled in read-only mode, but the widget still shows the values.
		mParamSet_levelThreshold_error.setEnabled(!isReadOnly());
		mParamSet_levelThreshold_error.setDisplayUnit(NwkGlobals.getUnitBundle().height);
		
		mParamSet_levelThreshold_error
				.setTitle(R.string.paramview_level_threshold_error);
		// Values are held in inches and shown in the height unit of the global unit bundle.
		mParamSet_levelThreshold_error
				.setInternalUnit(NonSI.INCH);
		sensorsDisplay
				.addParameterSetView(mParamSet_levelThreshold_error);
		// While dragging, only the widget value changes; the node is written once, in onStop.
		mParamSet_levelThreshold_error
				.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
					@Override
					public void onChange(int angle10000,
							float diffAngle10000,
							float velAngle10000) {
						if (mNode != null) {
							float currentErrorThreshold = mParamSet_levelThreshold_error
									.getValue().to(NonSI.INCH).getValue()
									.floatValue();
							// Each step moves the value by 20 inches per 10000 units of
							// diffAngle10000, e.g. 310 plus a diff of 5000 gives 320.
							currentErrorThreshold += ((20.0f * diffAngle10000) / 10000.0f);
							// Going past a bound stops the wheel, and the cap then pins the value,
							// so 320 is shown as 315.
							if (NwkNode_TypeLevelHawk_Activity.this
									.isLevelThresholdOverflow(currentErrorThreshold)) {
								mParamSet_levelThreshold_error.stopWheel();
							}
							currentErrorThreshold = NwkNode_TypeLevelHawk_Activity.this
									.capLevelThreshold(currentErrorThreshold);

							mParamSet_levelThreshold_error
									.setValue(Measure.valueOf(
											currentErrorThreshold,
											NonSI.INCH));
						}

					}

					@Override
					public void onStop(int angle10000) {
						if (mNode != null) {

							NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;

							// Reads back the value the wheel left in the widget, converted to
							// inches, and stores it in the node.
							float tmpVal = mParamSet_levelThreshold_error
									.getValue().to(NonSI.INCH).getValue()
									.floatValue();
							tmpNode.mLevelRange.fromDouble(tmpVal);

							
							transferToDB(2);
							
							}
					}
				});

		
		mParamSet_levelThreshold_warning = new ParameterSetView_Level(
				NwkNode_TypeLevelHawk_Activity.this);
		// Same wiring as the error widget, but bound to mRelativeThreshold; in transferToWidgets
		// this field also fills the display's threshold key.
		mParamSet_levelThreshold_warning
				.set7SegDefaultOnClickListener(
						R.string.paramview_level_threshold_warning, MINLEVELTHRESHOLD, MAXLEVELTHRESHOLD,
						new NwkDialog.OnNewDoubleInputListener() {

							@Override
							public void onNewDoubleInput(double val) {
								if (mNode != null) {
									NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;
									tmpNode.mRelativeThreshold.fromDouble(val);
									transferToDB(2);
								}
							}
						});
		mParamSet_levelThreshold_warning.set7SegProperties(5,
				1);

		mParamSet_levelThreshold_warning.setEnabled(!isReadOnly());
		mParamSet_levelThreshold_warning.setDisplayUnit(NwkGlobals.getUnitBundle().height);
		
		mParamSet_levelThreshold_warning
				.setTitle(R.string.paramview_level_threshold_warning);
		mParamSet_levelThreshold_warning
				.setInternalUnit(NonSI.INCH);
		sensorsDisplay
				.addParameterSetView(mParamSet_levelThreshold_warning);
		mParamSet_levelThreshold_warning
				.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
					@Override
					public void onChange(int angle10000,
							float diffAngle10000,
							float velAngle10000) {
						if (mNode != null) {
							float currentWarningThreshold = mParamSet_levelThreshold_warning
									.getValue().to(NonSI.INCH).getValue()
									.floatValue();
							currentWarningThreshold += ((20.0f * diffAngle10000) / 10000.0f);
							if (NwkNode_TypeLevelHawk_Activity.this
									.isLevelThresholdOverflow(currentWarningThreshold)) {
								mParamSet_levelThreshold_warning.stopWheel();
							}
							currentWarningThreshold = NwkNode_TypeLevelHawk_Activity.this
									.capLevelThreshold(currentWarningThreshold);

							mParamSet_levelThreshold_warning
									.setValue(Measure.valueOf(
											currentWarningThreshold,
											NonSI.INCH));
						}

					}

					@Override
					public void onStop(int angle10000) {
						if (mNode != null) {

							NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;

							float tmpVal = mParamSet_levelThreshold_warning
									.getValue().to(NonSI.INCH).getValue()
									.floatValue();
							tmpNode.mRelativeThreshold.fromDouble(tmpVal);

							
							transferToDB(2);
							
							}
					}
				});

		
		mParamSet_levelThreshold_priority = new ParameterSetView_Level(
				NwkNode_TypeLevelHawk_Activity.this);
		// Same pattern, bound to mRelativeThreshold2, which the fast-polling menu item also edits.
		mParamSet_levelThreshold_priority
				.set7SegDefaultOnClickListener(
						R.string.paramview_level_threshold_priority, MINLEVELTHRESHOLD, MAXLEVELTHRESHOLD,
						new NwkDialog.OnNewDoubleInputListener() {

							@Override
							public void onNewDoubleInput(double val) {
								if (mNode != null) {
									NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;
									tmpNode.mRelativeThreshold2.fromDouble(val);
									transferToDB(2);
								}
							}
						});
		mParamSet_levelThreshold_priority.set7SegProperties(5,
				1);

		mParamSet_levelThreshold_priority.setEnabled(!isReadOnly());
		mParamSet_levelThreshold_priority.setDisplayUnit(NwkGlobals.getUnitBundle().height);
		
		mParamSet_levelThreshold_priority
				.setTitle(R.string.paramview_level_threshold_priority);
		mParamSet_levelThreshold_priority
				.setInternalUnit(NonSI.INCH);
		sensorsDisplay
				.addParameterSetView(mParamSet_levelThreshold_priority);
		mParamSet_levelThreshold_priority
				.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
					@Override
					public void onChange(int angle10000,
							float diffAngle10000,
							float velAngle10000) {
						if (mNode != null) {
							float currentPriorityThreshold = mParamSet_levelThreshold_priority
									.getValue().to(NonSI.INCH).getValue()
									.floatValue();
							currentPriorityThreshold += ((20.0f * diffAngle10000) / 10000.0f);
							if (NwkNode_TypeLevelHawk_Activity.this
									.isLevelThresholdOverflow(currentPriorityThreshold)) {
								mParamSet_levelThreshold_priority.stopWheel();
							}
							currentPriorityThreshold = NwkNode_TypeLevelHawk_Activity.this
									.capLevelThreshold(currentPriorityThreshold);

							mParamSet_levelThreshold_priority
									.setValue(Measure.valueOf(
											currentPriorityThreshold,
											NonSI.INCH));
						}

					}

					@Override
					public void onStop(int angle10000) {
						if (mNode != null) {

							NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;

							float tmpVal = mParamSet_levelThreshold_priority
									.getValue().to(NonSI.INCH).getValue()
									.floatValue();
							tmpNode.mRelativeThreshold2.fromDouble(tmpVal);

							
							transferToDB(2);
							
							}
					}
				});
		
		mParamSet_levelThresholdLow_warning = new ParameterSetView_Level(
				NwkNode_TypeLevelHawk_Activity.this);
		// The low warning uses the -315..315 bounds in both the dialog and the wheel, so it can go
		// below zero.
		mParamSet_levelThresholdLow_warning
				.set7SegDefaultOnClickListener(
						R.string.paramview_level_thresholdlow_warning, MINLEVELTHRESHOLDLOW, MAXLEVELTHRESHOLDLOW,
						new NwkDialog.OnNewDoubleInputListener() {

							@Override
							public void onNewDoubleInput(double val) {
								if (mNode != null) {
									NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;
									tmpNode.mRelativeThresholdLow.fromDouble(val);
									transferToDB(2);
								}
							}
						});
		mParamSet_levelThresholdLow_warning.set7SegProperties(5,
				1);

		mParamSet_levelThresholdLow_warning.setEnabled(!isReadOnly());
		mParamSet_levelThresholdLow_warning.setDisplayUnit(NwkGlobals.getUnitBundle().height);
		
		mParamSet_levelThresholdLow_warning
				.setTitle(R.string.paramview_level_thresholdlow_warning);
		mParamSet_levelThresholdLow_warning
				.setInternalUnit(NonSI.INCH);
		sensorsDisplay
				.addParameterSetView(mParamSet_levelThresholdLow_warning);
		mParamSet_levelThresholdLow_warning
				.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
					@Override
					public void onChange(int angle10000,
							float diffAngle10000,
							float velAngle10000) {
						if (mNode != null) {
							float currentWarningThresholdLow = mParamSet_levelThresholdLow_warning
									.getValue().to(NonSI.INCH).getValue()
									.floatValue();
							// A negative diff lowers the value, e.g. -300 with a diff of -10000
							// reaches -320, which stops the wheel and is capped at -315.
							currentWarningThresholdLow += ((20.0f * diffAngle10000) / 10000.0f);
							if (NwkNode_TypeLevelHawk_Activity.this
									.isLevelThresholdLowOverflow(currentWarningThresholdLow)) {
								mParamSet_levelThresholdLow_warning.stopWheel();
							}
							currentWarningThresholdLow = NwkNode_TypeLevelHawk_Activity.this
									.capLevelThresholdLow(currentWarningThresholdLow);

							mParamSet_levelThresholdLow_warning
									.setValue(Measure.valueOf(
											currentWarningThresholdLow,
											NonSI.INCH));
						}

					}

					@Override
					public void onStop(int angle10000) {
						if (mNode != null) {

							NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;

							float tmpVal = mParamSet_levelThresholdLow_warning
									.getValue().to(NonSI.INCH).getValue()
									.floatValue();
							tmpNode.mRelativeThresholdLow.fromDouble(tmpVal);

							
							transferToDB(2);
							
							}
					}
				});
		
		
		// Zero calibration writes mEmptyLevel directly, whereas setConfigLevelZero derives it from
		// the current reading.
		mParamSet_zeroCalib = new ParameterSetView_Level(
				NwkNode_TypeLevelHawk_Activity.this);
		mParamSet_zeroCalib.set7SegDefaultOnClickListener(
				R.string.paramview_level_zero_calibration,
				MINEMPTYLVLTHRESHOLD, MAXEMPTYLVLTHRESHOLD,
				new NwkDialog.OnNewDoubleInputListener() {

					@Override
					public void onNewDoubleInput(double val) {
						if (mNode != null) {
							NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;
							tmpNode.mEmptyLevel.fromDouble(val);
							transferToDB(2);
						}
					}
				});
		mParamSet_zeroCalib.set7SegProperties(
				5, 1);
		mParamSet_zeroCalib.setEnabled(!isReadOnly());
		mParamSet_zeroCalib.setDisplayUnit(NwkGlobals.getUnitBundle().height);
		
		mParamSet_zeroCalib
				.setTitle(R.string.paramview_level_zero_calibration);
		mParamSet_zeroCalib
				.setInternalUnit(NonSI.INCH);
		sensorsDisplay.addParameterSetView(mParamSet_zeroCalib);
		mParamSet_zeroCalib.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {

			@Override
			public void onChange(int angle10000, float diffAngle10000,
					float velAngle10000) {
				if (mNode != null) {
					float currentEmptyLvl = mParamSet_zeroCalib
							.getValue().to(NonSI.INCH).getValue()
							.floatValue();
					
					currentEmptyLvl += ((20.0f * diffAngle10000) / 10000.0f);
					// Uses the empty-level bounds, -315..315, rather than the 0..315
					// high-threshold bounds.
					if (NwkNode_TypeLevelHawk_Activity.this.isEmptyLvlOverflow(currentEmptyLvl)) {
						mParamSet_zeroCalib.stopWheel();
					}
					currentEmptyLvl = NwkNode_TypeLevelHawk_Activity.this.capEmptyLvl(currentEmptyLvl);

					mParamSet_zeroCalib.setValue(Measure.valueOf(
							currentEmptyLvl, NonSI.INCH));
				}

			}

			@Override
			public void onStop(int angle10000) {
				if (mNode != null) {

					NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;

					float tmpVal = mParamSet_zeroCalib
							.getValue().to(NonSI.INCH).getValue()
							.floatValue();
					tmpNode.mEmptyLevel.fromDouble(tmpVal);

					
					transferToDB(2);
					
				}

			}
		});

		
		// Attached only after all five parameter views are added. The display parameters are then
		// applied, the battery and RSSI indicators shown and both threshold indicators hidden.
		main.addView(sensorsDisplay);

		sensorsDisplay.SetSensorsDisplayParams();
		
		sensorsDisplay.showBattery(true);
		sensorsDisplay.showRSSIIndicator(true);
		sensorsDisplay.showThresholdIndicator(false);
		sensorsDisplay.showThreshold2Indicator(false);

	}
	
	/**
	 * Undoes the onCreate registration and lets sensorsDisplay release its resources.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(
				android.R.id.content).getRootView(), getClass()
				.getSimpleName()));
		
		sensorsDisplay.onDestroy();
		
		
		}
	
	/**
	 * Pause and resume add nothing beyond the base class.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Does nothing unless the cursor holds a first row. A new map is built on each call and passed
	 * whole to the display at the end.
	 */
	@Override
	protected void transferToWidgets() {
		super.transferToWidgets();

		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				NwkNode_TypeLevelHawk tmpNode = (NwkNode_TypeLevelHawk) mNode;
				HashMap<String, Object> myMap = new HashMap<String, Object>();

				// getColumnIndexOrThrow throws if the column is absent; a null value just leaves
				// its key out of the map.
				String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
				if (name != null) {
					myMap.put("nameGauge", name);
				}

				String rawStatus = tmpNode.createStatusString();
				if (rawStatus != null) {
					// Message and status both come from the same status string; only status ids 0
					// to 3 set statusFlag, and any other id leaves it unset.
					int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
					int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);
					myMap.put("msg", getResources()
							.getString(statusMsgID));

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
					}
				}
				
				myMap.put("scale", 1.0f);
				
				// data1 is added only when the node offers a data1 shortcut.
				if (tmpNode.getData1Shortcut() != null) {
					myMap.put("data1", (float) tmpNode.getData1Shortcut()
							.toDouble());
				}

				
				// Each widget is refreshed from the node only while its wheel is idle, so a drag
				// in progress is not overwritten. For the three high thresholds, the keys data2,
				// threshold and threshold2 are then also left out for that round.
				if (!mParamSet_levelThreshold_error
						.isWheelMoving()) {
					mParamSet_levelThreshold_error.setValue(Measure.valueOf(
							(float) tmpNode.mLevelRange.toDouble(),
							NonSI.INCH));
					myMap.put("data2", (float) tmpNode.mLevelRange
							.toDouble());
				}

				if (!mParamSet_levelThreshold_warning
						.isWheelMoving()) {
					mParamSet_levelThreshold_warning.setValue(Measure.valueOf(
							(float) tmpNode.mRelativeThreshold.toDouble(),
							NonSI.INCH));
					myMap.put("threshold", (float) tmpNode
							.mRelativeThreshold.toDouble());
				} 

				if (!mParamSet_levelThreshold_priority
						.isWheelMoving()) {
					mParamSet_levelThreshold_priority.setValue(Measure.valueOf(
							(float) tmpNode.mRelativeThreshold2.toDouble(),
							NonSI.INCH));
					myMap.put("threshold2", (float) tmpNode
							.mRelativeThreshold2.toDouble());
				}

				// The low warning and the empty level update their widgets only and add nothing to
				// the map.
				if (!mParamSet_levelThresholdLow_warning
						.isWheelMoving()) {
					mParamSet_levelThresholdLow_warning.setValue(Measure.valueOf(
							(float) tmpNode.mRelativeThresholdLow.toDouble(), NonSI.INCH));
				}

				if (!mParamSet_zeroCalib
						.isWheelMoving()) {
					mParamSet_zeroCalib.setValue(Measure.valueOf(
							(float) tmpNode.mEmptyLevel.toDouble(),
							NonSI.INCH));
				}

				String mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
				if (mac != null) {
					myMap.put("MACaddress", mac);
				}

				String serial = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
				if (serial != null) {
					myMap.put("serialNo", serial);
				}
				// Network and channel come from the global RF defaults, not from the cursor row.
				myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
				myMap.put("channelId", NwkGlobals.RF.getDefaultCh());

				
				// Battery percent and voltage are read from the node's mPower and mVoltage and
				// passed as floats.
				myMap.put("batteryLevelPercent",
						(float) tmpNode.mPower
								.toDouble());
				myMap.put("batteryLevelVolt",
						(float) tmpNode.mVoltage.toDouble());

				// When the node's special status is 1, the map carries -666 instead of the node's
				// RSSI.
				if (tmpNode
						.getSpecialStatus() == 1) {
					myMap.put("rssi", -666);
				} else {
					myMap.put("rssi", tmpNode
							.getRSSI());
				}

				sensorsDisplay.setSensorCfg(myMap);
			}
		}
	}
	

}
