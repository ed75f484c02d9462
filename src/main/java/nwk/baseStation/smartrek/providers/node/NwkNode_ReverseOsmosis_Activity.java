/*
 * Shows and edits one reverse-osmosis node: onCreate builds the screen, wires the setpoint
 * buttons, the threshold widgets, the preference checkboxes and the operation dialogs, and every
 * edit is written into the fields of the NwkNode_ReverseOsmosis held in mNode and then saved with
 * transferToDB(2). transferToWidgets reads the node the other way after the cursor moves. It packs
 * names, status, bit-flag maps, readings, setpoints and thresholds into one HashMap for
 * SensorsH20_displayView, and refreshes the setpoint buttons and threshold wheels. The static cap*
 * helpers clamp each setpoint into its constant range before it is stored, and the operation flow
 * runs from the display's listener through Dlg_OpConfirmation to changeOperation.
 */
package nwk.baseStation.smartrek.providers.node;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;

import javax.measure.Measure;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import nwk.baseStation.smartrek.DrawerItem;
import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.customUIViews.MaterialDesignIconsButton;
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.SensorsH20_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_ElectricCurrent;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Flow;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Percent;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_PressurePositive;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_SugarContent;
import nwk.baseStation.smartrek.units.Custom;
import nwk.baseStation.smartrek.units.NonSICustom;

/**
 * Activity for one reverse-osmosis node. Every handler casts the inherited mNode to
 * NwkNode_ReverseOsmosis, so this screen must only be opened for nodes of that type.
 */
public class NwkNode_ReverseOsmosis_Activity extends NwkNodeActivityLong {	
	private List<DrawerItem> mDrawerItems;
	/**
	 * pepCheckbox and currentCheckbox only persist display preferences, while scCheckbox also
	 * writes the sugar-content control flag into the node.
	 */
	CheckedTextView currentCheckbox, pepCheckbox, scCheckbox;
	/**
	 * Each of the three setpoint buttons shows its value with one decimal and opens a numeric
	 * input dialog; scin does the same for the sugar-content input value.
	 */
	Button flowc_btn, flowp_btn, sc_btn, scin;
 	SensorsH20_displayView sensorsDisplay;
 	/**
 	 * Step buttons: flow concentrate moves by 0.1, flow permeate by 1.0 and sugar content by 0.5,
 	 * and each result is clamped before onControlChange applies it.
 	 */
 	MaterialDesignIconsButton flowc_down, flowc_up, 
	 						  flowp_down, flowp_up,
	 						  sc_down, sc_up;
 

 	//
 	ParameterSetView_Flow 				mParamSet_pepThreshold_error,
										mParamSet_flowConcentrateThreshold_error;
 	//
 	ParameterSetView_Percent			mParamSet_warning
										,mParamSet_recovery_error;
	//
	ParameterSetView_ElectricCurrent	mParamSet_currentThreshold_error;
	//
	ParameterSetView_PressurePositive	mParamSet_pressureMembraneThreshold_error,
										mParamSet_pressureFilterThreshold_error;
	//
	ParameterSetView_SugarContent		mParamSet_sugarContentOutputThreshold_error;
	//
	public static final int FLOWC_IDX = 0;
	/**
	 * Control indices accepted by onControlChange. Only FLOWP_IDX and SCOUT_IDX have their own
	 * branches there; any other value falls through to the flow-concentrate setpoint.
	 */
	public static final int FLOWP_IDX = 1;
	public static final int SCOUT_IDX = 2;
	public static final int SCIN_IDX = 3;
	//
	private static final float   MAXPRESSUREFILTERTHRESHOLD = 100.0f;
	/**
	 * Allowed range for the membrane and filter pressure thresholds, in the PSI shown by their
	 * widgets. The lower bound of -1 sits below zero, so zero itself is a legal value unless
	 * positiveOnly clamps it.
	 */
	private static final float   MINPRESSUREFILTERTHRESHOLD = -1.0f;
	private static final float   MAXPRESSURETHRESHOLD = 700.0f;
	private static final float   MINPRESSURETHRESHOLD = -1.0f;
	//
	private static final float   MAXPERCENT = 100.0f;
	/**
	 * Range shared by the warning and recovery percent widgets. configurePercentThresholdObj
	 * always uses MINPERCENT, whatever positiveOnly is.
	 */
	private static final float   MINPERCENT = 0.0f;
	//
	private static final float   MAXFLOWTHRESHOLD = 20.0f;
	/**
	 * Range read only by isFlowThresholdOverflow and capFlowThreshold. The flow-concentrate
	 * threshold widget takes its bounds from the FLOWCONCENTRATECTRL pair instead.
	 */
	private static final float   MINFLOWTHRESHOLD = -1.0f;
	//
	private static final float   MAXPEPTHRESHOLD = 20.0f;
	/**
	 * Range for the threshold entered through the pep widget, which displays in GPM.
	 */
	private static final float   MINPEPTHRESHOLD = -1.0f;
	//
	private static final float   MAXCURRENTTHRESHOLD = 500.0f;
	/**
	 * Range for the motor current threshold, in amperes.
	 */
	private static final float   MINCURRENTTHRESHOLD = -1.0f;
	//
	private static final float   MAXSUGARCONTENTTHRESHOLD = 100.0f;
	/**
	 * Range for the output sugar-content threshold, in the unit bundle's sugarContent unit.
	 */
	private static final float   MINSUGARCONTENTTHRESHOLD = -1.0f;
	//
	private static final float  MAXFLOWPERMEATECTRL = 150.0f;
	/**
	 * Clamp range for the flow-permeate setpoint, applied by capFlowPermeateCtrl. It is also the
	 * upper bound passed by configureFlowPermeateThresholdObj.
	 */
	private static final float  MINFLOWPERMEATECTRL = 0.0f;
	//
	private static final float  MAXFLOWCONCENTRATECTRL = 20.0f;
	/**
	 * Clamp range for the flow-concentrate setpoint. configureFlowConcentrateThresholdObj also
	 * uses its maximum as the dialog ceiling for the flow-concentrate threshold.
	 */
	private static final float  MINFLOWCONCENTRATECTRL = 0.0f;
	//
	private static final float  MAXSCCTRL = 50.0f;
	/**
	 * Clamp range for the sugar-content setpoint edited by sc_up, sc_down and sc_btn.
	 */
	private static final float  MINSCCTRL = 0.0f;
	//
	private static final float  MAXSCIN = 5.0f;
	/**
	 * Clamp range for the sugar-content input value entered through scin.
	 */
	private static final float  MINSCIN = 0.0f;
	//
	private DrawerLayout mDrawerLayout;
	/**
	 * Intent action broadcast by changeOperation when the online-folder config is not the writer.
	 */
	private static final String ACTION_REQUESTDRIVEREFRESH = "nwk.baseStation.smartrek.GoogleDriveMisc.ACTION_REQUESTDRIVEREFRESH";
	
	/**
	 * Builds the whole screen in one pass. The order matters: views are looked up first,
	 * preferences are applied, then the parameter widgets are built from node values, then the
	 * listeners are attached, and the display view is added to the layout last.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensors_display_ro);
		
		// Registers the root view with the debug client under the simple class name. onDestroy
		// unregisters a container built the same way.
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));
		
		LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_ro_view);
		
		
		// The drawer stays closed until the display's onEventListener callback opens it from the
		// start edge.
		mDrawerLayout = (DrawerLayout)findViewById(R.id.ro_drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		
		
		// Empty containers in sensors_display_ro that receive the threshold widgets created
		// further down, one container per widget.
		LinearLayout paramllWarning = (LinearLayout)findViewById(R.id.param_ro_ll_warning);
		LinearLayout paramllPMembrane = (LinearLayout)findViewById(R.id.param_ro_ll_pmembrane);
		LinearLayout paramllPFilter = (LinearLayout)findViewById(R.id.param_ro_ll_pfilter);
		LinearLayout paramllFConcentrate = (LinearLayout)findViewById(R.id.param_ro_ll_fconcentrate);
		LinearLayout paramllRecovery = (LinearLayout)findViewById(R.id.param_ro_ll_recovery);
		LinearLayout paramllSC = (LinearLayout)findViewById(R.id.param_ro_ll_sugarcontent);
		LinearLayout paramllPep = (LinearLayout)findViewById(R.id.param_ro_ll_pep);
		LinearLayout paramllCurrent = (LinearLayout)findViewById(R.id.param_ro_ll_current);
		
		
		main.setBackgroundColor(getResources().getColor(R.color.material_grey_50));

		// Add a set of data widgets to the view!
		sensorsDisplay = new SensorsH20_displayView(this.getApplicationContext());		
		
		// Each setpoint row is a down icon, a value button and an up icon. The value buttons get
		// their text from transferToWidgets, onControlChange or the input dialogs.
		flowc_down = (MaterialDesignIconsButton)findViewById(R.id.ro_control_flowc_down);	
		flowc_up = (MaterialDesignIconsButton)findViewById(R.id.ro_control_flowc_up);
		flowc_btn = (Button)findViewById(R.id.ro_control_flowc_btn);
		
		
		sc_down = (MaterialDesignIconsButton)findViewById(R.id.ro_control_sc_down);	
		sc_up = (MaterialDesignIconsButton)findViewById(R.id.ro_control_sc_up);
		sc_btn = (Button)findViewById(R.id.ro_control_sc_btn);
		
		flowp_down = (MaterialDesignIconsButton)findViewById(R.id.ro_control_flowp_down);	
		flowp_up = (MaterialDesignIconsButton)findViewById(R.id.ro_control_flowp_up);
		flowp_btn = (Button)findViewById(R.id.ro_control_flowp_btn);

	
		// CheckedTextView does not toggle itself on click, which is why the listeners below flip
		// the checked state by hand before saving it.
		pepCheckbox = (CheckedTextView)findViewById(R.id.param_ro_pep);
		currentCheckbox = (CheckedTextView)findViewById(R.id.param_ro_current);
		scCheckbox =(CheckedTextView)findViewById(R.id.param_ro_control_brix);
		scin = (Button)findViewById(R.id.ro_param_scin_btn);
		
		// Restores the checkbox states from the private "NwkGlobalsFile" preferences. Conductivity
		// and current default to checked, and sugar-content control defaults to unchecked when no
		// value has been saved yet.
		final SharedPreferences preferences = getApplicationContext().getSharedPreferences("NwkGlobalsFile", MODE_PRIVATE);
		pepCheckbox.setChecked(preferences.getBoolean("ro_conductivity_flag", true));
		currentCheckbox.setChecked(preferences.getBoolean("ro_current_flag", true));
		scCheckbox.setChecked(preferences.getBoolean("ro_sc_ctrl_flag", false));

		
		//Parameter Set Views SETUP:
		mParamSet_warning = new ParameterSetView_Percent(this, "modern");
		// Each widget is bound to one threshold field of the node, so mNode must already be a
		// non-null NwkNode_ReverseOsmosis once super.onCreate returns. All titles are empty
		// strings.
		configurePercentThresholdObj("", mParamSet_warning, ((NwkNode_ReverseOsmosis)mNode).mWarning);
		
		// Set both the internal and the display unit to GPM, so values read from the node and
		// values shown to the user need no conversion between units.
		mParamSet_pepThreshold_error = new ParameterSetView_Flow(this, "modern");
		configurePepThresholdObj("", mParamSet_pepThreshold_error, ((NwkNode_ReverseOsmosis)mNode).mPepThres);
		mParamSet_pepThreshold_error.setInternalUnit(NonSICustom.GPM);
		mParamSet_pepThreshold_error.setDisplayUnit(NonSICustom.GPM);		
		
		mParamSet_currentThreshold_error = new ParameterSetView_ElectricCurrent(this, "modern");
		configureCurrentThresholdObj("", mParamSet_currentThreshold_error, ((NwkNode_ReverseOsmosis)mNode).mCurrentThres);
		
		// Same GPM unit setup as the pep widget. This one uses the 0 to MAXFLOWCONCENTRATECTRL
		// range chosen in configureFlowConcentrateThresholdObj.
		mParamSet_flowConcentrateThreshold_error = new ParameterSetView_Flow(this, "modern");
		configureFlowConcentrateThresholdObj("", mParamSet_flowConcentrateThreshold_error, ((NwkNode_ReverseOsmosis)mNode).mFlowConcentrateThres);
		mParamSet_flowConcentrateThreshold_error.setInternalUnit(NonSICustom.GPM);
		mParamSet_flowConcentrateThreshold_error.setDisplayUnit(NonSICustom.GPM);
		
		// The two pressure widgets go through separate configure methods because their maximums
		// differ: 700 for the membrane and 100 for the filter.
		mParamSet_pressureMembraneThreshold_error = new ParameterSetView_PressurePositive(this, "modern");
		configurePressureMembraneThresholdObj("", mParamSet_pressureMembraneThreshold_error, ((NwkNode_ReverseOsmosis)mNode).mPressureMembraneThres);
		
		mParamSet_pressureFilterThreshold_error = new ParameterSetView_PressurePositive(this, "modern");
		configurePressureFilterThresholdObj("", mParamSet_pressureFilterThreshold_error, ((NwkNode_ReverseOsmosis)mNode).mPressureAfterFilterThres);
		
		mParamSet_sugarContentOutputThreshold_error = new ParameterSetView_SugarContent(this, "modern");
		configureSugarContentThresholdObj("", mParamSet_sugarContentOutputThreshold_error, ((NwkNode_ReverseOsmosis)mNode).mSugarContentOutThres);
		
		// Reuses the percent configuration of the warning widget, so both widgets accept 0 to 100.
		mParamSet_recovery_error = new ParameterSetView_Percent(this, "modern");
		configurePercentThresholdObj("", mParamSet_recovery_error, ((NwkNode_ReverseOsmosis)mNode).mRecoveryThres);
		
		
		//add the objects into linear layout
		LinearLayout.LayoutParams lpParamView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Each widget goes into its matching container with wrap-content size. A LayoutParams
		// object holds no parent, so reusing one instance for all of them is allowed.
		paramllWarning.addView(mParamSet_warning, lpParamView);
		paramllPMembrane.addView(mParamSet_pressureMembraneThreshold_error, lpParamView);
		paramllPFilter.addView(mParamSet_pressureFilterThreshold_error, lpParamView);
		paramllFConcentrate.addView(mParamSet_flowConcentrateThreshold_error, lpParamView);
		paramllRecovery.addView(mParamSet_recovery_error, lpParamView);
		paramllSC.addView(mParamSet_sugarContentOutputThreshold_error, lpParamView); 
		paramllPep.addView(mParamSet_pepThreshold_error, lpParamView);
		paramllCurrent.addView(mParamSet_currentThreshold_error, lpParamView);
		
		//Set Data Layout
		sensorsDisplay.SetSensorsDisplayParams();
		
		//Node Log Button Callback
		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				startNodeLogActivity();
			}
		});
		
		// Step down by 0.1 from the node's current setpoint. For example, 0.05 - 0.1 gives -0.05,
		// which capFlowConcentrateCtrl raises to 0.0 before it is stored and shown.
		flowc_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNode != null) {
					// The step is the float literal 0.1f widened to double, so repeated steps can
					// collect tiny binary errors. The button hides them because it formats to one
					// decimal.
					final double tmpVal = capFlowConcentrateCtrl((((NwkNode_ReverseOsmosis)mNode).mFlowConcentrateCtrl.toDouble() - 0.1f), true);
					onControlChange(FLOWC_IDX, tmpVal);
				}
			}
		});
		
		// Step up by 0.1. Past MAXFLOWCONCENTRATECTRL, for example 19.95 + 0.1, the value is
		// clamped to 20.0.
		flowc_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNode != null) {
					final double tmpVal = capFlowConcentrateCtrl((((NwkNode_ReverseOsmosis)mNode).mFlowConcentrateCtrl.toDouble() + 0.1f), true);
					onControlChange(FLOWC_IDX, tmpVal);
				}
			}
		});
		
		// Opens a numeric input dialog. The entered value is clamped into 0 to 20, written to the
		// node, saved, and shown on the button with one decimal.
		flowc_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mNode != null) {	
					NwkDialog.Dlg_StdDoubleInputOKCancel(NwkNode_ReverseOsmosis_Activity.this, R.drawable.null_drawable, getString(R.string.dlg_ro_input), 
							new NwkDialog.OnNewDoubleInputListener() {							
								@Override
								public void onNewDoubleInput(double val) {
									val = capFlowConcentrateCtrl(val, true);  
									((NwkNode_ReverseOsmosis)mNode).mFlowConcentrateCtrl.fromDouble(val);
									transferToDB(2);
									flowc_btn.setText(String.format("%.1f", val)); 
								}
							});
				}
			}
		});

		// Permeate steps are whole units. The current value is cast to float because
		// capFlowPermeateCtrl takes a float; for example 0.4 - 1.0 gives -0.6, which is clamped to
		// 0.0.
		flowp_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNode != null) {
					final double tmpVal = capFlowPermeateCtrl((float)(((NwkNode_ReverseOsmosis)mNode).mFlowPermeateCtrl.toDouble() - 1.0f), true);
					onControlChange(FLOWP_IDX, tmpVal);
				}
			}
		});
		
		flowp_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNode != null) {
					// For example, 149.5 + 1.0 = 150.5 is clamped to MAXFLOWPERMEATECTRL, 150.0.
					final double tmpVal = capFlowPermeateCtrl((float)(((NwkNode_ReverseOsmosis)mNode).mFlowPermeateCtrl.toDouble() + 1.0f), true);				
					onControlChange(FLOWP_IDX, tmpVal);
				}
			}
		});
		
		flowp_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mNode != null) {	
					
					NwkDialog.Dlg_StdDoubleInputOKCancel(NwkNode_ReverseOsmosis_Activity.this, R.drawable.null_drawable, getString(R.string.dlg_ro_input), 
							new NwkDialog.OnNewDoubleInputListener() {							
								@Override
								public void onNewDoubleInput(double val) {
									// The typed double is narrowed to float for the clamp, so the
									// stored value carries float precision.
									val = capFlowPermeateCtrl((float)val, true);  
									((NwkNode_ReverseOsmosis)mNode).mFlowPermeateCtrl.fromDouble(val);
									transferToDB(2);
									flowp_btn.setText(String.format("%.1f", val)); 
								}
							});
				}
			}
		});
		
		
		// Sugar-content steps are 0.5 and are clamped to 0 to 50. For example, 0.3 - 0.5 gives
		// -0.2, which is stored as 0.0.
		sc_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNode != null) {
					final double tmpVal = capSCCtrl((float)(((NwkNode_ReverseOsmosis)mNode).mSugarContentCtrl.toDouble() - 0.5f), true);					
					onControlChange(SCOUT_IDX, tmpVal);
				}
			}
		});
		
		sc_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNode != null) {
					final double tmpVal = capSCCtrl((float)(((NwkNode_ReverseOsmosis)mNode).mSugarContentCtrl.toDouble() + 0.5f), true);					
					onControlChange(SCOUT_IDX, tmpVal);
				}
			}
		});
		
	
		
		// Same input, clamp, store, save and display sequence as flowp_btn, using capSCCtrl's 0 to
		// 50 range.
		sc_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mNode != null) {	
					NwkDialog.Dlg_StdDoubleInputOKCancel(NwkNode_ReverseOsmosis_Activity.this, R.drawable.null_drawable, getString(R.string.dlg_ro_input), 
							new NwkDialog.OnNewDoubleInputListener() {							
								@Override
								public void onNewDoubleInput(double val) {
									val = capSCCtrl((float)val, true);  
									((NwkNode_ReverseOsmosis)mNode).mSugarContentCtrl.fromDouble(val);
									transferToDB(2);
									sc_btn.setText(String.format("%.1f", val)); 
								}
							});
				}
			}
		});
		
		
		// Sets the sugar-content input value on the node. Any entry is clamped to 0 to 5, so
		// typing 7 stores and shows 5.0.
		scin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mNode != null) {	
					
					NwkDialog.Dlg_StdDoubleInputOKCancel(NwkNode_ReverseOsmosis_Activity.this, R.drawable.null_drawable, getString(R.string.dlg_ro_input), 
							new NwkDialog.OnNewDoubleInputListener() {							
								@Override
								public void onNewDoubleInput(double val) {
									Log.d("reverseosmosis","sugarcontent in val = "+val);
									val = capSCin(val, true);  
									Log.d("reverseosmosis","sugarcontent in val after cap = "+val);
									((NwkNode_ReverseOsmosis)mNode).mSugarContentSapIn.fromDouble(val);		
									Log.d("reverseosmosis","sugarcontent in val fromDouble= "+((NwkNode_ReverseOsmosis)mNode).mSugarContentSapIn.toDouble());
									transferToDB(2);
									scin.setText(String.format("%.1f", val)); 
								}
							});
				}
			}
		});		
		
		// A single editor is shared by all three checkbox listeners. Each commit writes
		// synchronously on the UI thread.
		final SharedPreferences.Editor editor = preferences.edit();
		
		// Flip the state, save it, then ask the display to recompute which widgets are visible,
		// which presumably reads the saved flag.
		pepCheckbox.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick(View v) {
				pepCheckbox.setChecked(!pepCheckbox.isChecked());
				editor.putBoolean("ro_conductivity_flag", pepCheckbox.isChecked());
				editor.commit();
				sensorsDisplay.setWidgetVisibility();
			}
		});
		
		currentCheckbox.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick(View v) {
				currentCheckbox.setChecked(!currentCheckbox.isChecked());
				editor.putBoolean("ro_current_flag", currentCheckbox.isChecked());
				editor.commit();
				sensorsDisplay.setWidgetVisibility();
			}
		});
		
		// Unlike the other two checkboxes, this one also sets mSugarContentControlFLAG on the node
		// and saves it. transferToWidgets later copies the node flag back onto the checkbox.
		scCheckbox.setOnClickListener(new View.OnClickListener( ) {
			@Override
			public void onClick(View v) {
				scCheckbox.setChecked(!scCheckbox.isChecked());
				editor.putBoolean("ro_sc_ctrl_flag", scCheckbox.isChecked());
				editor.commit();
				((NwkNode_ReverseOsmosis)mNode).mSugarContentControlFLAG.fromBoolean(scCheckbox.isChecked());
				transferToDB(2);
			}
		});
		
		

		
		// A channel toggle from the display never changes the node directly; it only opens the
		// confirmation dialog. The chState argument is ignored, so the index alone decides which
		// operation is requested.
		sensorsDisplay.setOnChannelsChangeListener(new SensorsH20_displayView.OnOperationChangeListener() {
			@Override
			public void onOperationChange(int chIdx, boolean chState) {				
				Dlg_OpConfirmation(chIdx);
			}

			@Override
			public void onEventListener() {
				// The display's event callback opens the navigation drawer.
				mDrawerLayout.openDrawer(Gravity.START);
				
			}
		});
		
		
		

		
		//Script Update Callback
		setOnScriptChangedListener(new OnScriptChangedListener() {
			@Override
			public void onScriptChanged(boolean scriptExists, String scriptStr) {
				// The display's script button is active only while the base activity reports that
				// a script exists.
				sensorsDisplay.setScriptButtonActive(scriptExists);
			}
		});
		
		//Script Button Callback
		sensorsDisplay.setScriptButtonCallback(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				startScriptEditorActivity();
			}
		});		
		
		//Add Layout to the Display Activity
		LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Added last, so it stacks below anything already in the main layout and fills the
		// remaining space.
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);		
		main.addView(sensorsDisplay);
	}
	
	
	
	
	/**
	 * Applies an already clamped value to one setpoint: it picks the node field and its button
	 * from ctrlIdx, stores the value, shows it with one decimal, and saves. If mNode is null,
	 * nothing happens.
	 */
	public void onControlChange(int ctrlIdx, double value) {
		if (mNode != null) {
			
			NwkNode_ReverseOsmosis tmpNode = (NwkNode_ReverseOsmosis)mNode;
			
			// The default pair is flow concentrate. Any index that matches neither branch below,
			// FLOWC_IDX included, edits this setpoint.
			NwkNodeDat_DoubleSensor tmpVar = tmpNode.mFlowConcentrateCtrl;
			Button tmpDisplay = flowc_btn;
			
			if( ctrlIdx == FLOWP_IDX ) { //  *** flowp
				tmpVar = tmpNode.mFlowPermeateCtrl;
				tmpDisplay = flowp_btn;
			}
			
			if( ctrlIdx == SCOUT_IDX ) { //  *** sugar content
				tmpVar = tmpNode.mSugarContentCtrl;
				tmpDisplay = sc_btn;
			}
			
			

			// transfer from GUI to the Node Model
			tmpVar.fromDouble(value);
			
			// actual visual update of the GUI component mapped to the Node Model
			tmpDisplay.setText(String.format("%.1f", value)); 
			
			// Saved after the field and the text are updated, so the stored value matches what is
			// on screen.
			transferToDB(2);
		}
	}
	
	
	 
	 
	
	/**
	 * The three-argument configure methods each call the four-argument overload with positiveOnly
	 * set to false, so the widgets keep the negative lower bounds (-1) wherever those overloads
	 * honour the flag.
	 */
	private void configurePressureMembraneThresholdObj(final String title, final ParameterSetView_PressurePositive paramView,
			final NwkNodeDat_ArithNumber dat){ 
		
		configurePressureMembraneThresholdObj(title, paramView, dat,
				false);
	}
	
	private void configurePressureFilterThresholdObj(final String title, final ParameterSetView_PressurePositive paramView,
			final NwkNodeDat_ArithNumber dat){
		
		configurePressureFilterThresholdObj(title, paramView, dat,
				false);
	}
	
	private void configureFlowConcentrateThresholdObj(final String title, final ParameterSetView_Flow paramView,
			final NwkNodeDat_ArithNumber dat){
		
		configureFlowConcentrateThresholdObj(title, paramView, dat,
				false);
	}
	
	private void configureFlowPermeateThresholdObj(final String title, final ParameterSetView_Flow paramView,
			final NwkNodeDat_ArithNumber dat){
		
		configureFlowPermeateThresholdObj(title, paramView, dat,
				false);
	}
	
	private void configurePercentThresholdObj(final String title, final ParameterSetView_Percent paramView,
			final NwkNodeDat_ArithNumber dat){
		
		configurePercentThresholdObj(title, paramView, dat,
				false);
	}
	
	private void configurePepThresholdObj(final String title, final ParameterSetView_Flow paramView,
			final NwkNodeDat_ArithNumber dat){
		
		configurePepThresholdObj(title, paramView, dat,
				false);
	}	
	
	private void configureCurrentThresholdObj(final String title, final ParameterSetView_ElectricCurrent paramView,
			final NwkNodeDat_ArithNumber dat){
		
		configureCurrentThresholdObj(title, paramView, dat,
				false);
	}
	
	private void configureSugarContentThresholdObj(final String title, final ParameterSetView_SugarContent paramView,
			final NwkNodeDat_ArithNumber dat){
		
		configureSugarContentThresholdObj(title, paramView, dat,
				false);
	}
	
	
	
	
	//
	private static boolean isPressureThresholdOverflow(float val, boolean positiveOnly) {
		// Returns true when val is below MINPRESSURETHRESHOLD or above MAXPRESSURETHRESHOLD. With
		// positiveOnly set, any negative value also counts; for example -0.5 returns false without
		// the flag and true with it.
		boolean ret = false;
		
		if( (val < MINPRESSURETHRESHOLD) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXPRESSURETHRESHOLD )
			ret = true;
		
		return ret;
	}
	
	/**
	 * Clamps to -1 to 700, and then to 0 when positiveOnly is set. For example -0.5 stays -0.5
	 * without the flag, becomes 0 with it, and 800 becomes 700.
	 */
	private static float capPressureThreshold(float val, boolean positiveOnly) {
		if( val < MINPRESSURETHRESHOLD )
			val = MINPRESSURETHRESHOLD;
		if( val > MAXPRESSURETHRESHOLD )
			val = MAXPRESSURETHRESHOLD;
		
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	
	/**
	 * Same test as isPressureThresholdOverflow, but the upper bound is the filter maximum of 100.
	 */
	private static boolean isPressureFilterThresholdOverflow(float val, boolean positiveOnly) {
		boolean ret = false;
		
		if( (val < MINPRESSUREFILTERTHRESHOLD) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXPRESSUREFILTERTHRESHOLD )
			ret = true;
		
		return ret;
	}
	
	/**
	 * Clamps to -1 to 100, and then to zero when positiveOnly is set; for example 150 becomes 100.
	 */
	private static float capPressureFilterThreshold(float val, boolean positiveOnly) {
		if( val < MINPRESSUREFILTERTHRESHOLD )
			val = MINPRESSUREFILTERTHRESHOLD;
		if( val > MAXPRESSUREFILTERTHRESHOLD )
			val = MAXPRESSUREFILTERTHRESHOLD;
		
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	/**
	 * Flags values outside -1 to 20, or any negative value when positiveOnly is set.
	 */
	private static boolean isFlowThresholdOverflow(float val, boolean positiveOnly) {
		boolean ret = false;
		
		if( (val < MINFLOWTHRESHOLD) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXFLOWTHRESHOLD )
			ret = true;
		
		return ret;
	}
	
	/**
	 * Clamps into -1 to 20, raising negatives to 0 when positiveOnly is set.
	 */
	private static float capFlowThreshold(float val, boolean positiveOnly) {
		if( val < MINFLOWTHRESHOLD )
			val = MINFLOWTHRESHOLD;
		if( val > MAXFLOWTHRESHOLD )
			val = MAXFLOWTHRESHOLD;
		
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	/**
	 * The lower bound is already 0, so the positiveOnly test cannot change the result here.
	 */
	private static boolean isPercentOverflow(float val, boolean positiveOnly) {
		boolean ret = false;
		
		if( (val < MINPERCENT) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXPERCENT )
			ret = true;
		
		return ret;
	}
	
	/**
	 * Clamps into 0 to 100; for example 120 becomes 100 and -3 becomes 0, whatever positiveOnly
	 * is.
	 */
	private static float capPercentThreshold(float val, boolean positiveOnly) {
		if( val < MINPERCENT )
			val = MINPERCENT;
		if( val > MAXPERCENT )
			val = MAXPERCENT;
		
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	
	/**
	 * Flags values outside -1 to 20, or any negative value when positiveOnly is set.
	 */
	private static boolean isPepThresholdOverflow(float val, boolean positiveOnly) {
		boolean ret = false;
		
		if( (val < MINPEPTHRESHOLD) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXPEPTHRESHOLD )
			ret = true;
		
		return ret;
	}
	
	/**
	 * Clamps into -1 to 20. With positiveOnly set, -0.5 becomes 0.
	 */
	private static float capPepThreshold(float val, boolean positiveOnly) {
		if( val < MINPEPTHRESHOLD )
			val = MINPEPTHRESHOLD;
		if( val > MAXPEPTHRESHOLD )
			val = MAXPEPTHRESHOLD;
		
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	
	/**
	 * Flags values outside -1 to 500 amperes, or any negative value when positiveOnly is set.
	 */
	private static boolean isCurrentThresholdOverflow(float val, boolean positiveOnly) {
		boolean ret = false;
		
		if( (val < MINCURRENTTHRESHOLD) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXCURRENTTHRESHOLD )
			ret = true;
		
		return ret;
	}
	
	/**
	 * Clamps into -1 to 500; for example 650 becomes 500.
	 */
	private static float capCurrentThreshold(float val, boolean positiveOnly) {
		if( val < MINCURRENTTHRESHOLD )
			val = MINCURRENTTHRESHOLD;
		if( val > MAXCURRENTTHRESHOLD )
			val = MAXCURRENTTHRESHOLD;
		
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	
	/**
	 * Flags values outside -1 to 100, or any negative value when positiveOnly is set.
	 */
	private static boolean isSugarcontentThresholdOverflow(float val, boolean positiveOnly) {
		boolean ret = false;
		
		if( (val < MINSUGARCONTENTTHRESHOLD) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXSUGARCONTENTTHRESHOLD )
			ret = true;
		
		return ret;
	}
	
	/**
	 * Clamps into -1 to 100, then to zero or above when positiveOnly is set.
	 */
	private static float capSugarContentThreshold(float val, boolean positiveOnly) {
		if( val < MINSUGARCONTENTTHRESHOLD )
			val = MINSUGARCONTENTTHRESHOLD;
		if( val > MAXSUGARCONTENTTHRESHOLD )
			val = MAXSUGARCONTENTTHRESHOLD;
		
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	
	/**
	 * The minimum is 0, so the positiveOnly test adds nothing to the result.
	 */
	private static boolean isFlowConcentrateCtrlOverflow(float val, boolean positiveOnly) {
		boolean ret = false;
		
		if( (val < MINFLOWCONCENTRATECTRL) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXFLOWCONCENTRATECTRL )
			ret = true;
		
		return ret;
	}
	
	/**
	 * Works in double because the flowc handlers pass double sums. For example 20.05 becomes 20.0
	 * and -0.05 becomes 0.0.
	 */
	private static double capFlowConcentrateCtrl(double val, boolean positiveOnly) {
		if( val < MINFLOWCONCENTRATECTRL )
			val = MINFLOWCONCENTRATECTRL;
		if( val > MAXFLOWCONCENTRATECTRL )
			val = MAXFLOWCONCENTRATECTRL;
		
		// The minimum is already 0, so this branch can never change val.
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	/**
	 * Flags values outside 0 to 150.
	 */
	private static boolean isFlowPermeateCtrlOverflow(float val, boolean positiveOnly) {
		boolean ret = false;
		
		if( (val < MINFLOWPERMEATECTRL) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXFLOWPERMEATECTRL )
			ret = true;
		
		return ret;
	}
	
	/**
	 * Clamps into 0 to 150, for example 150.5 to 150.0. The flowp callers widen the float result
	 * back to double.
	 */
	private static float capFlowPermeateCtrl(float val, boolean positiveOnly) {
		if( val < MINFLOWPERMEATECTRL )
			val = MINFLOWPERMEATECTRL;
		if( val > MAXFLOWPERMEATECTRL )
			val = MAXFLOWPERMEATECTRL;
		
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	/**
	 * Flags values outside 0 to 50.
	 */
	private static boolean isSCCtrlOverflow(float val, boolean positiveOnly) {
		boolean ret = false;
		
		if( (val < MINSCCTRL) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXSCCTRL )
			ret = true;
		
		return ret;
	}
	
	/**
	 * Clamps into 0 to 50; for example 50.5 becomes 50.0 and -0.2 becomes 0.0.
	 */
	private static float capSCCtrl(float val, boolean positiveOnly) {
		if( val < MINSCCTRL )
			val = MINSCCTRL;
		if( val > MAXSCCTRL )
			val = MAXSCCTRL;
		
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	
	/**
	 * Flags values outside 0 to 5.
	 */
	private static boolean isSCinOverflow(float val, boolean positiveOnly) {
		boolean ret = false;
		
		if( (val < MINSCIN) || (positiveOnly && val < 0.0f) )
			ret = true;
		if( val > MAXSCIN )
			ret = true;
		
		return ret;
	}
	
	
	/**
	 * Double version used by the scin dialog; for example 7.2 becomes 5.0 and -1 becomes 0.0.
	 */
	private static double capSCin(double val, boolean positiveOnly) {
		if( val < MINSCIN )
			val = MINSCIN;
		if( val > MAXSCIN )
			val = MAXSCIN;
		
		if( positiveOnly && val < 0.0f )
			val = 0.0f;
		
		return val;
	}
	
	
	
	
	//
	private void configurePressureMembraneThresholdObj(final String title, final ParameterSetView_PressurePositive paramView,
			final NwkNodeDat_ArithNumber dat, final boolean positiveOnly){
	
		// The dialog bounds are 0 to 700 when positiveOnly is set, otherwise -1 to 700. A
		// confirmed entry is written to the threshold field and saved without any further clamp
		// here. The view is read-only in the base activity's read-only mode.
		paramView.set7SegDefaultOnClickListener(title, 
				positiveOnly ? 0.0f : MINPRESSURETHRESHOLD,
				MAXPRESSURETHRESHOLD, new NwkDialog.OnNewDoubleInputListener() {
					@Override
					public void onNewDoubleInput(double val) {
						dat.fromDouble(val);
						transferToDB(2);
					}
				});
		paramView.set7SegProperties(6, 0);
		paramView.setEnabled(!isReadOnly());
		paramView.setDisplayUnit(NonSICustom.PSI);
		paramView.setTitle(title);	
	}
	
	/**
	 * Same as the membrane setup but capped at 100. Both pressure widgets use 6 and 0 for their
	 * 7-segment properties and display in PSI.
	 */
	private void configurePressureFilterThresholdObj(final String title, final ParameterSetView_PressurePositive paramView,
			final NwkNodeDat_ArithNumber dat, final boolean positiveOnly){
	
		paramView.set7SegDefaultOnClickListener(title, 
				positiveOnly ? 0.0f : MINPRESSUREFILTERTHRESHOLD,
				MAXPRESSUREFILTERTHRESHOLD, new NwkDialog.OnNewDoubleInputListener() {
					@Override
					public void onNewDoubleInput(double val) {
						dat.fromDouble(val);
						transferToDB(2);
					}
				});
		paramView.set7SegProperties(6, 0);
		paramView.setEnabled(!isReadOnly());
		paramView.setDisplayUnit(NonSICustom.PSI);
		paramView.setTitle(title);	
	}
	
//	
	private void configureFlowConcentrateThresholdObj(final String title, final ParameterSetView_Flow paramView,
			final NwkNodeDat_ArithNumber dat, final boolean positiveOnly){
	
		// The bounds are fixed at 0 to MAXFLOWCONCENTRATECTRL and ignore positiveOnly. The logs
		// show the entered value and the value read back from the node field after fromDouble.
		paramView.set7SegDefaultOnClickListener(title, 
				0,
				MAXFLOWCONCENTRATECTRL, new  NwkDialog.OnNewDoubleInputListener() {
					@Override
					public void onNewDoubleInput(double val) {
						Log.d("reverseosmosis","flow conc. threshold val input = "+val);
						dat.fromDouble(val);
						Log.d("reverseosmosis","flow conc. threshold val nwkNodeDat = "+dat.toDouble());
						transferToDB(2);
					}
				});
		
		paramView.set7SegProperties(6, 1);
		paramView.setEnabled(!isReadOnly());
		paramView.setDisplayUnit(NonSICustom.GPM);
		paramView.setTitle(title);	
	}
	

//	
	private void configureFlowPermeateThresholdObj(final String title, final ParameterSetView_Flow paramView,
			final NwkNodeDat_ArithNumber dat, final boolean positiveOnly){
	
		// Fixed bounds of 0 to 150 that ignore positiveOnly. onCreate never builds a widget with
		// this method.
		paramView.set7SegDefaultOnClickListener(title, 
				0,
				MAXFLOWPERMEATECTRL, new  NwkDialog.OnNewDoubleInputListener() {
					@Override
					public void onNewDoubleInput(double val) {
						dat.fromDouble(val);
						transferToDB(2);
					}
				});
		
		paramView.set7SegProperties(6, 1);
		paramView.setEnabled(!isReadOnly());
		paramView.setDisplayUnit(NonSICustom.GPM);
		paramView.setTitle(title);	
	}
	
//	
	private void configurePercentThresholdObj(final String title, final ParameterSetView_Percent paramView,
			final NwkNodeDat_ArithNumber dat, final boolean positiveOnly){
	
		// Fixed bounds of 0 to 100 and a percent unit taken from the global unit bundle. The
		// warning and recovery widgets both go through here.
		paramView.set7SegDefaultOnClickListener(title, 
				MINPERCENT,
				MAXPERCENT, new NwkDialog.OnNewDoubleInputListener() {
					@Override
					public void onNewDoubleInput(double val) {
						dat.fromDouble(val);
						transferToDB(2);
					}
				});
		
		paramView.set7SegProperties(6, 0);
		paramView.setEnabled(!isReadOnly());
		paramView.setDisplayUnit(NwkGlobals.getUnitBundle().percent);
		paramView.setTitle(title);	
	}
	
//	
	private void configurePepThresholdObj(final String title, final ParameterSetView_Flow paramView,
			final NwkNodeDat_ArithNumber dat, final boolean positiveOnly){
	
		// The bounds depend on positiveOnly in the same way as the pressure methods. The second
		// 7-segment argument is 1 here, as for the flow and sugar-content widgets, and 0 for the
		// pressure, percent and current widgets.
		paramView.set7SegDefaultOnClickListener(title, 
				positiveOnly ? 0.0f : MINPEPTHRESHOLD,
				MAXPEPTHRESHOLD, new  NwkDialog.OnNewDoubleInputListener() {
					@Override
					public void onNewDoubleInput(double val) {
						dat.fromDouble(val);
						transferToDB(2);
					}
				});
		
		paramView.set7SegProperties(6, 1);
		paramView.setEnabled(!isReadOnly());
		paramView.setDisplayUnit(NonSICustom.GPM);
		paramView.setTitle(title);	
	}
	
//	
	private void configureCurrentThresholdObj(final String title, final ParameterSetView_ElectricCurrent paramView,
			final NwkNodeDat_ArithNumber dat, final boolean positiveOnly){
	
		// Bounds of -1 (or 0 when positiveOnly is set) to 500, displayed in SI amperes.
		paramView.set7SegDefaultOnClickListener(title, 
				positiveOnly ? 0.0f : MINCURRENTTHRESHOLD,
				MAXCURRENTTHRESHOLD, new  NwkDialog.OnNewDoubleInputListener() {
					@Override
					public void onNewDoubleInput(double val) {
						dat.fromDouble(val);
						transferToDB(2);
					}
				});
		
		paramView.set7SegProperties(6, 0);
		paramView.setEnabled(!isReadOnly());
		paramView.setDisplayUnit(SI.AMPERE);
		paramView.setTitle(title);	
	}
	
//	
	private void configureSugarContentThresholdObj(final String title, final ParameterSetView_SugarContent paramView,
			final NwkNodeDat_ArithNumber dat, final boolean positiveOnly){
	
		// Bounds of -1 (or 0) to 100, displayed in the unit bundle's sugarContent unit, which
		// matches the BRIX value set in transferToWidgets.
		paramView.set7SegDefaultOnClickListener(title, 
				positiveOnly ? 0.0f : MINSUGARCONTENTTHRESHOLD,
				MAXSUGARCONTENTTHRESHOLD, new  NwkDialog.OnNewDoubleInputListener() {
					@Override
					public void onNewDoubleInput(double val) {
						dat.fromDouble(val);
						transferToDB(2);
					}
				});
		
		paramView.set7SegProperties(6, 1);
		paramView.setEnabled(!isReadOnly());
		paramView.setDisplayUnit(NwkGlobals.getUnitBundle().sugarContent);
		paramView.setTitle(title);	
	}
	
	
	
	
	/**
	 * Unregisters the debug view mapping first, while the content view can still be looked up. The
	 * display view is torn down after the base activity's onDestroy.
	 */
	@Override
	public void onDestroy() {
		
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));
		
		super.onDestroy();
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
	 * Adds no items to the menu. Returning true still lets the menu show, and
	 * onOptionsItemSelected handles any ids placed in it elsewhere; the isReadOnly result is
	 * discarded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		isReadOnly();
		return true;
	}
	/**
	 * Refreshes every widget from the node after the base class has done its part. If the cursor
	 * is null or empty it returns early, so the buttons and the display keep their previous
	 * contents.
	 */
	@Override
	protected void transferToWidgets() {
		super.transferToWidgets();
		
		if (mCursor == null || !mCursor.moveToFirst())
			return ;
		
		NwkNode_ReverseOsmosis tmpNode = (NwkNode_ReverseOsmosis)mNode;		
		
		// Setpoint buttons are rewritten on every refresh, so an edit saved elsewhere replaces
		// what is shown here.
		scin.setText(String.format("%.1f", tmpNode.mSugarContentSapIn.toDouble())); 
 
    
 		sc_btn.setText(String.format("%.1f",   tmpNode.mSugarContentCtrl.toDouble()));    	
    	 
    	flowc_btn.setText(String.format("%.1f", tmpNode.mFlowConcentrateCtrl.toDouble()));
    	flowp_btn.setText(String.format("%.1f", tmpNode.mFlowPermeateCtrl.toDouble()));
    	
    	// Keeps the checkbox in step with the node flag. The saved preference is only written when
    	// the user clicks.
    	scCheckbox.setChecked(tmpNode.mSugarContentControlFLAG.toBoolean()); //update the GUI with the updated model value
    	
    	// Every key put into this map is read by SensorsH20_displayView.setSensorCfg. A key
    	// written twice keeps its last value.
    	final HashMap<String, Object> myMap = new HashMap<String, Object>();
    	
    	String name;
		// getColumnIndexOrThrow throws if the cursor has no "name" column. A null name simply
		// leaves the key out.
		name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
		if (name != null)
			myMap.put("nameGauge", name);
    	
    	// The status string is split into a message resource id and a status code. Only codes 0 to
    	// 3 set statusFlag; any other code leaves it unset.
    	final String rawStatus = tmpNode.createStatusString();
    	if (rawStatus != null) {
	    	final int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
	    	final int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);    	
	    	
			myMap.put("msg", getResources().getString(statusMsgID));

			// Statuses 1 and 2 also attach the warning map and the error map objects themselves.
			// The int values put further down replace both entries.
			switch (statusID) {
			case 0:
				myMap.put("statusFlag", 0);
				break;
			case 1:
				myMap.put("statusFlag", 1);
				myMap.put("warningMap", tmpNode.mWarningMap);
				break;
			case 2:
				myMap.put("statusFlag", 2);
				myMap.put("errorMap", tmpNode.mErrorMap);
				break;
			case 3:
				myMap.put("statusFlag", 3);
				break;
			}
    	}	
		
		// A fixed scale of 1.0 goes to the display.
		myMap.put("scale",new Float(1.0f));
    	
    	// The data1 and data2 shortcuts stored here are later replaced by the membrane and
    	// before-filter pressures below.
    	if (tmpNode.getData1Shortcut() != null)
			myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());
    	
    	if (tmpNode.getData2Shortcut() != null)
			myMap.put("data2", (float)tmpNode.getData2Shortcut().toDouble());

		// errorActive is 1 while the node's concentrate flag is set and 0 otherwise.
		if( tmpNode.mConcentrateFLAG.toBoolean() ){
			myMap.put("errorActive", 1);
		}
		else {
			myMap.put("errorActive", 0);
		}
		
		//RO specific
		
		//Put error Map
		myMap.put("errorMap", tmpNode.mErrorMap.toInt());
		// These int forms replace any map objects stored by the status switch above.
		myMap.put("warningMap", tmpNode.mWarningMap.toInt());
		
		//operations:
		int reqMap = (tmpNode.mCleaningRequestFLAG.toBoolean() ? 1 << 0 : 0) |
					   (tmpNode.mConcentrateRequestFLAG.toBoolean() ? 1 << 1 : 0) |
					   (tmpNode.mDesugaringRequestFLAG.toBoolean() ? 1 << 2 : 0) |
					   (tmpNode.mRinseRequestFLAG.toBoolean() ? 1 << 3 : 0) |
					   (tmpNode.mOffEmergencyRequestFLAG.toBoolean() ? 1 << 4 : 0) |
					   (tmpNode.mOffNormalRequestFLAG.toBoolean() ? 1 << 5 : 0);
		
		// Request bits: cleaning 1, concentrate 2, desugaring 4, rinse 8, emergency off 16, normal
		// off 32. For example, concentrate plus rinse gives 2 | 8 = 10.
		myMap.put("requestedOperationFlags", reqMap);
		
		
		// Acknowledge flags use the same bit positions as the request flags, so the display can
		// compare the two maps bit by bit.
		int reqMapAck = (tmpNode.mCleaningAckFLAG.toBoolean() ? 1 << 0 : 0) |
						  (tmpNode.mConcentrateAckFLAG.toBoolean() ? 1 << 1 : 0) |
						  (tmpNode.mDesugaringAckFLAG.toBoolean() ? 1 << 2 : 0) |
						  (tmpNode.mRinseAckFLAG.toBoolean() ? 1 << 3 : 0) |
						  (tmpNode.mOffEmergencyAckFLAG.toBoolean() ? 1 << 4 : 0) |
						  (tmpNode.mOffNormalAckFLAG.toBoolean() ? 1 << 5 : 0);
		
		// The operationFlags value below masks each flag to its lowest bit and then adds the
		// shifted bits, which gives the same result as OR because no bits overlap. faultFlags sets
		// temperature as 1, motor as 2 and low pressure as 4, so motor plus low pressure gives 6.
		myMap.put("requestedOperationAckFlags", reqMapAck);
		
		//Put operation Most Status:
		myMap.put("operationFlags", ((tmpNode.mCleaningFLAG.toInt () & 0x01) + 
									(((tmpNode.mConcentrateFLAG.toInt()	 & 0x01) << 0x01)) + 
										((tmpNode.mDesugaringFLAG.toInt()	 & 0x01) << 0x02) + 
										((tmpNode.mRinseFLAG.toInt ()		 & 0x01) << 0x03) +
										((tmpNode.mOffEmergencyFLAG.toInt () & 0x01) << 0x04) +
										((tmpNode.mOffNormalFLAG.toInt ()    & 0x01) << 0x05)));
						
		//put faults
		myMap.put("faultFlags", (tmpNode.mTemperatureFault.toBoolean() ? 1 << 0 : 0) +
							   	  (tmpNode.mMotorFault.toBoolean() ? 1 << 1 : 0) + 
							   	  (tmpNode.mLowPressure.toBoolean() ? 1 << 2 : 0));
		
		// Enable flags
		
		final boolean sugarContentCtrlEnabled = tmpNode.mSugarContentControlFLAG.toBoolean();
		// enableFlags puts sugar-content type in bit 0 and control in bit 1; control alone gives 2
		// and both give 3.
		final boolean sugarContentEnabled = tmpNode.mSugarContentType.toBoolean();
		myMap.put("enableFlags", (sugarContentCtrlEnabled ? 1 << 1 : 0) | (sugarContentEnabled ? 1 << 0 : 0));
		
		//Finished RO specific

		
		String mac;
		// The MAC and serial columns are optional in the map but required in the cursor, because
		// getColumnIndexOrThrow throws if a column is missing.
		mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
		if (mac != null)
			myMap.put("MACaddress", mac);

		String serial;
		serial = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
		if (serial != null)
			myMap.put("serialNo", serial);
		
		// Network and channel come from the global RF defaults, not from this node's cursor row.
		myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
		myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
		
		// The battery level is taken from the node's mFakePower field.
		myMap.put("batteryLevelPercent", (float)tmpNode.mFakePower.toDouble());
		// When the node's special status is 1, the fixed value -666 is sent as the RSSI instead of
		// the measured one.
		if (tmpNode.getSpecialStatus() == 1)
			myMap.put("rssi", -666);
		else
			myMap.put("rssi", tmpNode.getRSSI());
		
		// The same setpoints shown on the buttons, passed to the display as floats.
		myMap.put("flowc_ctrl", (float)tmpNode.mFlowConcentrateCtrl.toDouble() );
	    myMap.put("flowp_ctrl", (float)tmpNode.mFlowPermeateCtrl.toDouble() );
	    myMap.put("sc_ctrl", (float)tmpNode.mSugarContentCtrl.toDouble() );
	    
	    // data1 to data9 are the live readings: membrane pressure, pressure before and after the
	    // filter, concentrate and permeate flow, calculated recovery, output sugar content, pep
	    // and current. input1 is the sugar-content input.
	    myMap.put("data1", (float)tmpNode.mPressureMembrane.toDouble() );
	    myMap.put("data2", (float)tmpNode.mPressureBeforeFilter.toDouble() );
	    myMap.put("data3", (float)tmpNode.mPressureAfterFilter.toDouble() );
	    myMap.put("data4", (float)tmpNode.mFlowConcentrate.toDouble() );
	    myMap.put("data5", (float)tmpNode.mFlowPermeate.toDouble() );
	    myMap.put("data6", (float)tmpNode.mCalcRecovery.toDouble() );
	    myMap.put("data7", (float)tmpNode.mSugarContentOut.toDouble() );
	    myMap.put("data8", (float)tmpNode.mPep.toDouble() );
	    myMap.put("data9", (float)tmpNode.mCurrent.toDouble() );
	    					
	    myMap.put("input1", (float)tmpNode.mSugarContentSapIn.toDouble() );
	    
	    //put the thresholds!!!
	    myMap.put("threshold", (float)tmpNode.mPressureMembraneThres.toDouble());
	    // The threshold keys skip numbers (threshold3, 4 and 6 are never set), so the display must
	    // treat those keys as absent.
	    myMap.put("threshold2", (float)tmpNode.mPressureAfterFilterThres.toDouble());
	    myMap.put("threshold5", (float)tmpNode.mFlowConcentrateThres.toDouble());
	    myMap.put("threshold7", (float)tmpNode.mRecoveryThres.toDouble());
	    myMap.put("threshold8", (float)tmpNode.mSugarContentOutThres.toDouble()); 
	    myMap.put("threshold9", (float)tmpNode.mCurrentThres.toDouble());
	    myMap.put("threshold10", (float)tmpNode.mPepThres.toDouble());
	    myMap.put("threshold11", (float)tmpNode.mWarning.toDouble());
	    
	    
	    // A widget is updated only while its wheel is not moving, so a refresh does not overwrite
	    // a value the user is still dialling in.
	    if (! mParamSet_warning.isWheelMoving())
	    	mParamSet_warning.setValue(Measure.valueOf((float)tmpNode.mWarning.toDouble(), NonSI.PERCENT));
	    
	    if (! mParamSet_flowConcentrateThreshold_error.isWheelMoving())
	    	mParamSet_flowConcentrateThreshold_error.setValue(Measure.valueOf((float)tmpNode.mFlowConcentrateThres.toDouble(), NonSICustom.GPM));
	    
	    if (! mParamSet_pressureMembraneThreshold_error.isWheelMoving())
	    	mParamSet_pressureMembraneThreshold_error.setValue(Measure.valueOf((float)tmpNode.mPressureMembraneThres.toDouble(), NonSICustom.PSI));
	    
	    if (! mParamSet_recovery_error.isWheelMoving())
	    	mParamSet_recovery_error.setValue(Measure.valueOf((float)tmpNode.mRecoveryThres.toDouble(), NonSI.PERCENT));
	    
	    if (! mParamSet_pressureFilterThreshold_error.isWheelMoving())
	    	mParamSet_pressureFilterThreshold_error.setValue(Measure.valueOf((float)tmpNode.mPressureAfterFilterThres.toDouble(), NonSICustom.PSI));
	    
	    if (! mParamSet_sugarContentOutputThreshold_error.isWheelMoving())
	    	mParamSet_sugarContentOutputThreshold_error.setValue(Measure.valueOf((float)tmpNode.mSugarContentOutThres.toDouble(), Custom.BRIX));
	    
	    if (! mParamSet_pepThreshold_error.isWheelMoving())
	    	mParamSet_pepThreshold_error.setValue(Measure.valueOf((float)tmpNode.mPepThres.toDouble(), NonSICustom.GPM));
	    
	    if (! mParamSet_currentThreshold_error.isWheelMoving())
	    	mParamSet_currentThreshold_error.setValue(Measure.valueOf((float)tmpNode.mCurrentThres.toDouble(), SI.AMPERE));
	    
	    // The map goes to the display once it has been filled completely.
	    sensorsDisplay.setSensorCfg(myMap);
	    NwkGlobals.getUnitBundle();
	}
	
			
	
   	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			// The enable-widgets item is consumed and does nothing. The more item opens the base
			// maintenance dialog, and other ids go to the base class.
			case R.id.node_typerelay_menu_enablewidgets:
				break;
			case R.id.node_typerelay_menu_more:
				genericMaintenanceMenuDialog();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	

   /**
    * Asks the user to confirm operation idx (0 concentration, 1 desugaring, 2 cleaning, 3 rinse, 4
    * emergency off, 5 normal off). Any other index still shows the dialog but with no message.
    */
   private void Dlg_OpConfirmation(int idx) {
		
		final Builder builder = new Builder(this);
		builder.setIcon(R.drawable.ic_warning);    			
		builder.setTitle(R.string.dlg_title_ro_operation_confirmation);
		
		// operation indices: 0 concentration, 1 desugaring, 2 cleaning, 3 rinse, 4 emergency off, 5 normal off
		if (idx == 2)
			builder.setMessage(getString(R.string.dlg_clean_confirmation));
		else if (idx == 0)
			builder.setMessage(getString(R.string.dlg_concentration_confirmation));
		else if (idx == 1)
			builder.setMessage(getString(R.string.dlg_desugar_confirmation));
		else if (idx == 3)
			builder.setMessage(getString(R.string.dlg_rinse_confirmation));
		else if (idx == 4)
			builder.setMessage(getString(R.string.dlg_offemergency_confirmation));
		else if (idx == 5)
			builder.setMessage(getString(R.string.dlg_offnormal_confirmation));
		
		// Copied to a final local so the anonymous listener can capture it.
		final int ch_idx = idx;
		
		builder.setInverseBackgroundForced(true);
    	
		// Yes sends the request, and changeOperation clears the display's sent flag.
		builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {					
			public void onClick(DialogInterface dialog, int which) {						
					changeOperation(ch_idx);
					dialog.dismiss();
			}
		});
		// No also clears the sent flag and re-enables the display's buttons, which presumably were
		// locked when the channel was toggled.
		builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				sensorsDisplay.setOperationSentFlag(false);
				sensorsDisplay.enableButtons();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

		
	/**
	 * Sets one request flag on the node, saves it and clears the display's sent flag. Each branch
	 * does exactly one of the six operations, and an unknown index sets nothing. The whole method
	 * does nothing when mNode is null.
	 */
	private void changeOperation(int chIdx){
		if (mNode != null) {
				
				NwkNode_ReverseOsmosis tmpNode = (NwkNode_ReverseOsmosis)mNode;
				 
				// Only the request flag is set here; the matching acknowledge and state flags are
				// read back later through transferToWidgets.
				if(chIdx == 0 ) {
					tmpNode.mConcentrateRequestFLAG.fromBoolean(true);
					transferToDB(2);
					sensorsDisplay.setOperationSentFlag(false);
				}
				else if(chIdx == 1){
					tmpNode.mDesugaringRequestFLAG.fromBoolean(true);
					transferToDB(2);
					sensorsDisplay.setOperationSentFlag(false);
				}
				else if(chIdx == 2){
					tmpNode.mCleaningRequestFLAG.fromBoolean(true);
					transferToDB(2);
					sensorsDisplay.setOperationSentFlag(false);
				}
				else if(chIdx == 3){
					tmpNode.mRinseRequestFLAG.fromBoolean(true);
					transferToDB(2);
					sensorsDisplay.setOperationSentFlag(false);
				}
				else if(chIdx == 4){
					tmpNode.mOffEmergencyRequestFLAG.fromBoolean(true);
					transferToDB(2);
					sensorsDisplay.setOperationSentFlag(false);
				}
				else if(chIdx == 5){
					tmpNode.mOffNormalRequestFLAG.fromBoolean(true);
					transferToDB(2);
					sensorsDisplay.setOperationSentFlag(false);
				}

				// When the online-folder config is not the writer, a refresh broadcast is sent
				// after the request. This also happens when chIdx matched no branch, as long as
				// mNode is non-null.
				final boolean isWriter = NwkGlobals.OnlineFolder.getConfig().isWriter();
            	if(!isWriter){
            		Intent refreshDropBoxOrDriveintent = new Intent();
                    refreshDropBoxOrDriveintent.setAction(ACTION_REQUESTDRIVEREFRESH);
                    refreshDropBoxOrDriveintent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(refreshDropBoxOrDriveintent);
            	}			
			}
	}



}
