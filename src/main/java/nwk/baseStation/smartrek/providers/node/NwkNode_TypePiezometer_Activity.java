/*
 * Drives the Android screen for one piezometer node. It builds a Sensors_displayView with a
 * pressure gauge, a barometric gauge, a level widget and a column of parameter-set views. On a
 * writable screen the user can edit the poll rate, the pressure thresholds, the well heights, the
 * zero offset and the temperature thresholds, either through a numeric dialog or by turning a side
 * wheel. Every edit writes into a number field of the NwkNode_TypePiezometer held in mNode and
 * then calls transferToDB(2). transferToWidgets reads the node back into the wheels and into a
 * key/value map handed to the display. The measure mode (mDisplay plus four times mDisplayMSB, 0
 * to 4) picks the visible height views, the visible gauge and the zero calibration formula. The
 * zero calibration value also carries dry-contact settings as a bit field once multiplied by 1000,
 * and the static pressure bounds and gauge scales are reassigned on each refresh, so every
 * instance of this screen shares them.
 */
package nwk.baseStation.smartrek.providers.node;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import javax.measure.Measure;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Temperature;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkConfigActivity;
import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.programmer.NodeProgrammerFrontEnd;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.GaugeView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Duration;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_PressureHeight;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Temperature;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;
import nwk.baseStation.smartrek.sensors.displayV2.UnitScaleProp;
import nwk.baseStation.smartrek.units.NonSICustom;

/**
 * Node specialized activity.<br>
 * Can be either read or read/write depending on whether or not the base station is authorized to
 * remotely configure the node.
 */
public class NwkNode_TypePiezometer_Activity extends NwkNodeActivityLong {

    /** Dry contact alarm mode setting */
    private static final int ALARMMODE = 0;
    /** Dry contact alarm activity setting */
    private static final int ALARMACTIVITY = 1;

    /** Minimum poll rate setting of the wheel */
    public static final int POLLRATE_MIN = 1;
    /** Maximum poll rate setting of the wheel */
    public static final int POLLRATE_MAX = 60;

    /** Minimum calibration in mH2O*/
    public static final float ZEROCALIB_MIN = -8.0f;
    /** Maximum calibration in mH2O*/
    public static final float ZEROCALIB_MAX = 8.0f;

    // wheel values used for capping the pressure threshold wheels
    /** Minimum set value of the wheel in mH2O*/
    public static float PRESSURETHRESHOLD_MIN = -1;
    /** Maximum set value of the wheel in mH2O*/
    public static float PRESSURETHRESHOLD_MAX = 120f;
    /** Available heights settings the node can be configured by */
    public static float HEIGHTVAR_MIN = -5240;

    /** Available heights settings the node can be configured by */
    public static float HEIGHTVAR_MAX = 5240;

    // wheel value used for the capping the wheels: -99 degC and 100 degC
    /** Minimum set value of the wheel in degC*/
    public static float TEMPERATURETHRESHOLD_MIN = -99f;
    /** Maximum set value of the wheel in degC*/
    public static float TEMPERATURETHRESHOLD_MAX = 100f;

    /** Minimum set value of the wheel in degC*/
    public static float TEMPERATUREMAXTHRESHOLD_MIN = 0f;
    /** Maximum set value of the wheel in degC*/
    public static float TEMPERATUREMAXTHRESHOLD_MAX = 100f;

    /** Measurement unit of barometric pressure */
    private final static Unit<Pressure> unit_internal_pressure_baro = NwkNode_TypePiezometer.UNIT_PRESSURE_BARO;
    /** Measurement unit of pressure asociated to water column */
    private final static Unit<Pressure> unit_internal_pressure = NwkNode_TypePiezometer.UNIT_PRESSURE;
    /** Measurement unit of temperature */
    private final static Unit<Temperature> unit_internal_temperature = NwkNode_TypePiezometer.UNIT_TEMPERATURE;
    /** Units to display barometric pressure measurements in */
    private final static UnitScaleProp p_unitScaleProp_baro_bar = new UnitScaleProp(0f,
            2f,
            0f,
            2f,
            2,
            0.1f,
            5);
    /** Units to display barometric pressure measurements in */
    private final static UnitScaleProp p_unitScaleProp_baro_psi = new UnitScaleProp(0f,
            15f,
            0f,
            15f,
            2,
            1.0f,
            5);

    /** Units to display water level pressure in */
    private static UnitScaleProp p_unitScaleProp;
    /** Units to display water column in */
    private static UnitScaleProp p_unitScaleProp_mH2O;
    /** Units to display water column measured above sea level */
    private static UnitScaleProp p_unitScaleProp_mH2O_HASL;
    /** Units to display temperature in */
    private final static UnitScaleProp t_unitScaleProp_C = new UnitScaleProp(-40f, 125f, -40f, 125f, 2, 5.0f, 5);

    /** Unit to display temperature in */
    private final static UnitScaleProp t_unitScaleProp_F = new UnitScaleProp(-40f, 260f, -40f, 260f, 2, 5.0f, 5);

    static boolean dbgFlag = false;

    /**
     * Built in onCreate. It owns the pressure gauge, the barometric gauge, the level and battery
     * widgets and every parameter-set view. transferToWidgets configures its gauges and passes it
     * the value map through setSensorCfg, and onDestroy forwards to its own onDestroy, so any code
     * touching it must run after onCreate.
     */
    Sensors_displayView sensorsDisplay;
    
    /**
     * Sensor description looked up from mSensorCode on every transferToWidgets. It stays null
     * until the first refresh, or whenever getSensor finds nothing. The zero calibration, the
     * factory reset and the gauge setup all treat null like any sensor whose code is not 201.
     */
    NwkNode_TypePiezometer.SensorType mSensor;

    /**
     * Shows the poll rate in seconds, while the node field mRequestUpdateRate counts steps of 15
     * seconds. Every value passing between this view and the node is multiplied or divided by 15.
     */
    ParameterSetView_Duration mParamSet_poll_rate;

    // level low threshold
    ParameterSetView_PressureHeight mParamSet_pressureThreshold_error_low;
    
    // level high threshold    
    ParameterSetView_PressureHeight mParamSet_pressureThreshold_error_high;

    // table zero offset
    ParameterSetView_PressureHeight mParamSet_pressureZeroOffset;

    // configure well
    ParameterSetView_PressureHeight mParamSet_pressureMaxDepth;     // corresponds to Height1 (in meters, internal) of Node class
    /**
     * The max-depth view and this one edit mHeight1 and mHeight2, the same node fields as the two
     * HASL views below. Once transferToWidgets has run, only the views of the current measure mode
     * are visible, so no two visible views share a field.
     */
    ParameterSetView_PressureHeight mParamSet_pressureNominalWaterTable;// corresponds to Height2 (in meters, internal) of Node class
    
    // configure well - HASL mode
    ParameterSetView_PressureHeight mParamSet_pressureTopHeightASL;     // corresponds to Height1 (in meters, internal) of Node class
    /**
     * The top-of-well height (mHeight1) and the dipped depth (mHeight2) also shape the HASL gauge
     * scale in transferToWidgets. That scale starts at mHeight1 minus mHeight2 and extends by the
     * sensor's maximum pressure.
     */
    ParameterSetView_PressureHeight mParamSet_pressureDippedDepth;// corresponds to Height2 (in meters, internal) of Node class
        
    // temperature high threshold
    ParameterSetView_Temperature mParamSet_temperatureThreshold_hi;
    
    // temperature low threshold
    ParameterSetView_Temperature mParamSet_temperatureThreshold_lo;

    /**
     * Visibility flags for the four well-geometry views. They are recomputed from the measure mode
     * near the end of every transferToWidgets and applied right after, so the initial true values
     * are overwritten before any use.
     */
    Boolean enableMaxDepthParam = true; 
    Boolean enableNominalWaterTableParam = true;
    Boolean enableTopWellHeightParam = true; 
    Boolean enableDippedDepthParam = true;
    
    int height1;
    int height2;
    
    /**
     * Fahrenheit selects the -40 to 260 scale, and every other temperature unit selects the -40 to
     * 125 Celsius scale. The Fahrenheit range covers the same span, since -40 °C equals -40 °F and
     * 125 °C equals 257 °F.
     */
    private static UnitScaleProp getTemperatureDisplayUnit() {
        UnitScaleProp ret;
        // Temperature Scale locale dependent
        if (NwkGlobals.getUnitBundle().temperature.equals(NonSI.FAHRENHEIT)) {
            ret = t_unitScaleProp_F;
        } else {
            ret = t_unitScaleProp_C;
        }

        return ret;
    }

    /**
     * Bar selects the 0 to 2 scale with 0.1 per step. Any other positive-pressure unit in the
     * global bundle, not only psi, falls to the 0 to 15 scale with a step of 1.
     */
    private static UnitScaleProp getPressureBaroDisplayUnit() {
        UnitScaleProp ret;
        // Barometric pressure scale depends on the selected unit
        if (NwkGlobals.getUnitBundle().pressurePositive.equals(NonSI.BAR)) { // barometric pressure
            ret = p_unitScaleProp_baro_bar;
        } else {
            ret = p_unitScaleProp_baro_psi;
        }
        return ret;
    }

    /**
     * Mode 3 (HASL) gets the scale built from the well heights, and every other mode gets the
     * plain mH2O scale. Both are static fields assigned in transferToWidgets just before that
     * method calls this one, so a call before the first refresh returns null.
     */
    private static UnitScaleProp getPressureDisplayUnit(int gauge, int mode) {
        Log.d("piezometer","mode " + mode);   
        UnitScaleProp ret = p_unitScaleProp_mH2O;
               
        if (mode == 3) { // measure water pressure relative to sea level
            ret = p_unitScaleProp_mH2O_HASL;
            Log.d("piezometer","mode is hasl");
        }
             
        return ret;
    }

    /**
     * Returns the fixed 0 to 2 bar scale that transferToWidgets rebuilds on each refresh. The
     * field is null until that method has run once.
     */
    private static UnitScaleProp getPressurePositiveDisplayUnit(int gauge) {
        UnitScaleProp ret;
        ret = p_unitScaleProp;

        return ret;
    }

    /**
     * Cap the threshold value to minimum and maximum values.<br>
     * 
     * @param a_value
     *            Value to verify
     * @param min
     *            Minimal accepted value
     * @param max
     *            Maximum accepted value
     * @return Minimal or maximal value if the value passed in to verify exceeds acceptable range
     */
    public float capThreshold(float a_value, float min, float max) {

        // Clamps into [min, max]. With min -1 and max 120, -3 gives -1, 130 gives 120 and 50 stays
        // 50. The max test runs second, so if min exceeds max the result is max. The wheel
        // listeners call isThresholdOverflow first: the wheel stops, then this pins the shown
        // value at the bound.
        float val = a_value;
        if (val < min) {
            val = min;
        }
        if (val > max) {
            val = max;
        }
        return val;
    }

    /**
     * Check whether the threshold value is outside the minimum and maximum values.<br>
     * 
     * @param a_value
     *            Value to verify
     * @param min
     *            Minimal accepted value
     * @param max
     *            Maximum accepted value
     * @return true if the value is outside the acceptable range
     */
    public boolean isThresholdOverflow(float a_value, float min, float max) {

        // Both comparisons are strict, so a value equal to min or max is not an overflow. With
        // bounds 1 and 60, 60 returns false and 60.5 returns true. NaN compares false both ways
        // and is never reported.
        boolean ret = false;
        if (a_value < min) {
            ret = true;
        }
        if (a_value > max) {
            ret = true;
        }
        return ret;
    }

    /**
     * Force the minimum wheel value to the next relative or the same decade.<br>
     * 
     * @param a_value
     *            Value to change
     * @param a_mod
     *            Decade to round up
     * @return Rounded up value
     */
    public float roundMin(int a_value, int a_mod) {

        // Java's % keeps the dividend's sign, which is why the branches differ. For 7 with a_mod
        // 5, modulo is 2 and the result is 5. For -7, modulo is -2 and the result is -7 - (5 +
        // (-2)) = -10. Zero returns zero, and an a_mod of zero throws ArithmeticException at the %
        // before any branch runs.
        int modulo = a_value % a_mod;
        int ret;
        if (a_value > 0) { // value is positive
            ret = a_value - modulo;
        } else if (a_value < 0) {// value is negative
            ret = a_value - (a_mod + modulo);
        } else { // value is null
            ret = 0;
        }
        return ret;
    }

    /**
     * Force the maximum wheel value to the next relative or the same decade.<br>
     * 
     * @param a_value
     *            Value to change
     * @param a_mod
     *            Decade to round up
     * @return Rounded up value
     */
    public float roundMax(int a_value, int a_mod) {

        // Adds the distance to the next multiple of a_mod. For 7 with a_mod 5, modulo is 2 and the
        // result is 5 - 2 + 7 = 10. An exact multiple such as 10 comes back unchanged. The int
        // result is widened to float on return.
        int modulo = a_value % a_mod;
        int ret;
        if (modulo == 0) {
            ret = a_value;
        } else {
            ret = a_mod - modulo + a_value;
        }

        return ret;
    }

    /**
     * Construct the options menu associated to the activity.<br>
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Read-only screens get no menu items, but returning true still lets the menu open. The
        // items the resource provides are dispatched in onOptionsItemSelected.
        if (!isReadOnly()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.node_typepressuregauge_menu, menu);
        }
        return true;
    }

    /**
     * Interact with selected option in menu.<br>
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item returns true to consume the event, and unknown ids go to the base
        // class.
        switch (item.getItemId()) {
            // Simple reset of the sensor to factory defaults

            case R.id.node_typepressuregauge_menu_factoryReset:
                setConfigCalibResetFactory();
                return true;

            // menu dialog with the additional node actions
            case R.id.node_typepressuregauge_menu_more:
                menuDialog();
                return true;

            // Change the zero offset of the sensor

            case R.id.node_typepressuregauge_menu_setZero:
                // prepareConfigCalibZero belongs to the base class. setConfigCalibZero below is
                // this class's override that computes and stores the zero for the node.
                prepareConfigCalibZero();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Menu dialog to reset the node, start a firmware update, select the mode, configure the dry
     * contacts or refresh the node log files.<br>
     */
    public void menuDialog() {

        // Offers the extra node actions. The click listener below matches the tapped row by its
        // index, so the order of the strings and the chain of which tests must change together.
        Builder builder = new Builder(this);
        final String[] stringlist = {
                getString(R.string.menu_nwknodeactivitylong_generic_resetnode),
                getString(R.string.menu_nwknodeactivitylong_generic_selectfirmware),
                getString(R.string.menu_nwknodeactivitylong_generic_selectmode),
                getString(R.string.menu_nwknodeactivitylong_generic_activate_floats),
                getString(R.string.menu_nwknodeactivitylong_generic_configure_float_alarm_mode),
                getString(R.string.menu_nwknodeactivitylong_generic_configure_float_alarms),
                getString(R.string.menu_nwknodeactivitylong_generic_updatelogfiles)
        };
        final String[] stringlistshort = {
                getString(R.string.menu_nwknodeactivitylong_generic_resetnode),
                getString(R.string.menu_nwknodeactivitylong_generic_selectfirmware),
                getString(R.string.menu_nwknodeactivitylong_generic_selectmode),
                getString(R.string.menu_nwknodeactivitylong_generic_activate_floats),
                getString(R.string.menu_nwknodeactivitylong_generic_configure_float_alarm_mode),
                getString(R.string.menu_nwknodeactivitylong_generic_configure_float_alarms),
                getString(R.string.menu_nwknodeactivitylong_generic_updatelogfiles)
        };

        final String[] selectedStringList;

        // The longer list is chosen only while a log-folder refresh is allowed and a network is
        // reachable. Both arrays hold the same seven entries in the same order, so indices 0 to 6
        // below mean the same thing in either case.
        if (NwkConfigActivity.refreshFolderEnabled
                && NwkGlobals.isNetworkOrWifiAvailable(getApplicationContext())) {
            selectedStringList = stringlist;
        } else {
            selectedStringList = stringlistshort;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, selectedStringList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final TextView tmpText = (TextView) super
                        .getView(position, convertView, parent);

                // 0xFF000000 is opaque black in ARGB. Every row view returned by the superclass,
                // new or recycled, is recoloured before it is returned.
                tmpText.setTextColor(0xFF000000);

                return tmpText;
            }
        };
        // Mirrors the refresh state broadcast by the log-folder code into
        // NwkConfigActivity.refreshFolderEnabled, which the next menuDialog call reads to pick its
        // list. The DESABLED action clears the flag, the ENABLED action sets it, and an intent
        // with no action is ignored.
        BroadcastReceiver mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {

                if (intent != null && intent.getAction() != null) {

                    // refresh of the log folder started: disable the refresh entry
                    if (intent
                            .getAction()
                            .equals("nwk.baseStation.smartrek.GoogleDriveMisc.ACTION_REFRESHLOGFOLDERNOW_DESABLED")) {
                        NwkConfigActivity.refreshFolderEnabled = false;
                    }

                    // refresh of the log folder completed: enable the refresh entry
                    if (intent
                            .getAction()
                            .equals("nwk.baseStation.smartrek.GoogleDriveMisc.ACTION_REFRESHLOGFOLDERNOW_ENABLED")) {
                        NwkConfigActivity.refreshFolderEnabled = true;
                    }

                }
            }
        };

        // register receiver for the log folder refresh state

        IntentFilter lFilter = new IntentFilter();

        lFilter.addAction("nwk.baseStation.smartrek.GoogleDriveMisc.ACTION_REFRESHLOGFOLDERNOW_DESABLED");
        lFilter.addAction("nwk.baseStation.smartrek.GoogleDriveMisc.ACTION_REFRESHLOGFOLDERNOW_ENABLED");
        // Registration happens before the dialog is shown. The broadcast sent by entry 6 below
        // therefore reaches the receiver created here and clears the flag straight away.
        registerReceiver(mReceiver, lFilter);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the row index in the shown list. Entries 0 and 1 talk to the node
                // programmer, 2 to 5 open the configuration dialogs of this class, and 6 requests
                // a log-folder refresh.
                if (which == 0) {

                    // mMac is converted to its integer form, which NodeProgrammerFrontEnd takes
                    // together with mTypeID to address the reset.
                    int macInt = NwkSensor.Constants.Mac.getMACInteger(mMac);
                    // force to reset node
                    NodeProgrammerFrontEnd.setResetNodeIntent(getApplicationContext(), mTypeID,
                            macInt);

                }

                else if (which == 1) {
                    // ask before checking for firmware updates
                    NwkDialog.Dlg_StdYesNo(NwkNode_TypePiezometer_Activity.this,
                            R.drawable.null_drawable,
                            R.string.dlg_nodeprogrammer_checkfirmwareupdates_title,
                            getString(R.string.dlg_nodeprogrammer_checkfirmwareupdates),
                            new Runnable() {

                                @Override
                                public void run() {

                                    int macInt = NwkSensor.Constants.Mac.getMACInteger(mMac);
                                    // The read-properties request is sent only when the converted
                                    // MAC passes isMACIntValid; otherwise confirming the dialog
                                    // does nothing.
                                    if (NwkSensor.Constants.Mac.isMACIntValid(macInt)) {
                                        NodeProgrammerFrontEnd.sendReadPropertiesIntent(
                                                getApplicationContext(), mTypeID, macInt);
                                    }

                                }
                            }, null);
                } else if (which == 2) {

                    // Entries 2 to 5 open, in order, the measure-mode picker, the active-ports
                    // checklist and the per-port pickers for alarm mode and alarm activity. Each
                    // of these ends in transferToDB(2) once the user confirms.
                    chooseDisplayDialog();
                } else if (which == 3) {

                    chooseActivePorts();
                } else if (which == 4) {

                    selectAlarmModeDialog();
                } else if (which == 5) {

                    selectAlarmActivityDialog();
                }

                else if (which == 6) {

                    // Marks the online-folder config to refresh the log folder for this node's MAC
                    // now. It then broadcasts the DESABLED action, so the receiver above clears
                    // refreshFolderEnabled until the ENABLED action arrives.
                    int macInt = NwkSensor.Constants.Mac.getMACInteger(mMac);
                    NwkGlobals.OnlineFolder.getConfig().setMustRefreshLogFolderNow(true);
                    NwkGlobals.OnlineFolder.getConfig().setLogFolderMacInt(macInt);

                    // notify that the log folder refresh started
                    Intent tmpIntent = new Intent(
                            "nwk.baseStation.smartrek.GoogleDriveMisc.ACTION_REFRESHLOGFOLDERNOW_DESABLED");
                    getApplicationContext().sendBroadcast(tmpIntent);

                }
            }
        });

        // keep the list text readable on the dialog background
        builder.setInverseBackgroundForced(true);
        builder.create().show();

    }

    /**
     * Unpacks the four lowest bits of intParse into a list, with bit i at index i; higher bits are
     * ignored. For example, 5 (binary 0101) gives [true, false, true, false]. Each term shifts bit
     * i back to position 0 before comparing it with 1.
     */
    ArrayList<Boolean> getBooleanList(int intParse) {

        ArrayList<Boolean> ret = new ArrayList<Boolean>();
        for (int i = 0; i < 4; i++) {
            ret.add((((1 << i) & intParse) >> i == 1) ? true : false);

        }

        return ret;
    }

    /**
     * Inverse of getBooleanList: index i sets bit i, so [true, false, true, false] gives 5.
     * chooseActivePorts passes the four-entry array built from getBooleanList, so the result stays
     * within 0 to 15 before it is shifted into bits 4-7.
     */
    int getBooleanListAsInt(boolean[] boolList) {

        int ret = 0;
        for (int i = 0; i < boolList.length; i++) {
            ret |= (boolList[i] ? 1 : 0) << i;

        }

        return ret;
    }

    void chooseActivePorts() {

        final NwkNode_TypePiezometer tmpNode = (NwkNode_TypePiezometer) mNode;

        Log.d("APG-NONC", "active ports before change"
                + (((long) (tmpNode.mCalibZero.toDouble() * 1000)) >> 4 & 0xF));
        // Reads the active-ports field, bits 4-7 of the zero calibration times 1000. Since >>
        // binds tighter than &, the shift happens before the mask. For example, a stored 0.085
        // becomes 85, and 85 >> 4 is 5, so ports 1 and 3 start checked.
        final ArrayList<Boolean> activePortsArray = getBooleanList((int) (((long) (tmpNode.mCalibZero
                .toDouble() * 1000)) >> 4 & 0xF));

        final boolean[] activePorts = new boolean[activePortsArray.size()];
        for (int i = 0; i < activePortsArray.size(); i++) {
            activePorts[i] = activePortsArray.get(i);
        }

        // One checkbox row per port, labelled Port 1 to Port 4, each pre-checked from its matching
        // bit.
        ArrayList<NwkDialog.ItemWithIconCheckbox> list = new ArrayList<NwkDialog.ItemWithIconCheckbox>();

        for (int i = 0; i < 4; i++) {
            list.add(new NwkDialog.ItemWithIconCheckbox(getResources()
                    .getDrawable(R.drawable.null_drawable), "Port " + String.valueOf(i + 1),
                    activePorts[i], null));
        }

        NwkDialog.displayCheckboxListDialog(this, getResources().getString(
                R.string.dlgPiezometerDryContactActivePortsList), false, list,

                new NwkDialog.OnCheckboxListDialogListener() {

                    @Override
                    public void clickedOK(ArrayList<NwkDialog.ItemWithIconCheckbox> result) {

                        // The result rows are read in the same order as list, so row i decides bit
                        // 4 + i of the packed value.
                        for (int i = 0; i < activePortsArray.size(); i++) {
                            if (result.get(i).isChecked()) {
                                activePorts[i] = true;
                            } else {
                                activePorts[i] = false;
                            }
                        }

                        // This uses the same packing as transferToWidgets: the value times 1000,
                        // rounded to a long, so that a stored 4.095 reads back as 4095.
                        long lCalib = Math.round(tmpNode.mCalibZero.toDouble() * 1000);
                        long lPort = getBooleanListAsInt(activePorts);

                        lCalib &= ~0x00F0; // clear the active ports (bits 4-7) only
                        // Example: packed value 5 (alarm mode bits only) with ports 1 and 3
                        // checked gives lPort 5. Then 5 | 0x50 = 85, and the stored value becomes
                        // 0.085.
                        lCalib |= (lPort << 4);

                        // Dividing by 1000.0 restores the scaled form. The alarm mode and alarm
                        // activity bits survive because only bits 4-7 were cleared.
                        tmpNode.mCalibZero.fromDouble(lCalib / 1000.0);
                        Log.d("APG-NONC", "active port selected " + getBooleanListAsInt(activePorts)
                                + " mCalibZero after change *1000:" + lCalib);
                        transferToDB(2);

                    }

                    @Override
                    public void clickedCancel() {

                    }
                });
    }

    /**
     * Lists the four ports. The tapped index, 0 to 3, is the port number passed to chooseMode with
     * ALARMMODE, which edits bit port of the packed value.
     */
    public void selectAlarmModeDialog() {

        Builder builder = new Builder(this);
        final String[] stringlist = {getString(R.string.dlg_piezometer_drycontacts_port1),
                getString(R.string.dlg_piezometer_drycontacts_port2),
                getString(R.string.dlg_piezometer_drycontacts_port3),
                getString(R.string.dlg_piezometer_drycontacts_port4)};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, stringlist) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final TextView tmpText = (TextView) super
                        .getView(position, convertView, parent);

                tmpText.setTextColor(0xFF000000);

                return tmpText;
            }
        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                chooseMode(which, ALARMMODE);
            }
        });
        // keep the list text readable on the dialog background
        builder.setInverseBackgroundForced(true);
        builder.create().show();

    }

    /**
     * Same flow as selectAlarmModeDialog with different labels. The port index goes to chooseMode
     * with ALARMACTIVITY, which edits bit port + 8.
     */
    public void selectAlarmActivityDialog() {

        Builder builder = new Builder(this);
        final String[] stringlist = {getString(R.string.dlg_nonc_port1),
                getString(R.string.dlg_nonc_port2), getString(R.string.dlg_nonc_port3),
                getString(R.string.dlg_nonc_port4)};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, stringlist) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final TextView tmpText = (TextView) super
                        .getView(position, convertView, parent);

                tmpText.setTextColor(0xFF000000);

                return tmpText;
            }
        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                chooseMode(which, ALARMACTIVITY);
            }
        });

        builder.setInverseBackgroundForced(true);
        builder.create().show();

    }

    /**
     * Let the user set the alarm mode (bits 0-3) or the alarm activity (bits 8-11) of a dry
     * contact port, both stored in the zero calibration value.<br>
     * 
     * @param port
     * @param mode
     */
    void chooseMode(int port, int mode) {

        // Shows a two-entry spinner for one port and writes the chosen 0 or 1 into a single bit of
        // the packed zero calibration: bit port for ALARMMODE, bit port + 8 for ALARMACTIVITY.
        // Both switch cases replace the adapter made at its declaration.
        final NwkNode_TypePiezometer tmpNode = (NwkNode_TypePiezometer) mNode;

        final Builder b = new Builder(this);
        ArrayAdapter<String> a = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, new String[]{
                        getResources().getString(R.string.dlg_nonc_disable_alarmactivity),
                        getResources().getString(R.string.dlg_nonc_enable_alarmactivity)});
        final Spinner s = new Spinner(this);
        long pos = 0;
        Log.d("choose mode:", "" + mode);
        // Rounds instead of truncating, so a product that lands a hair below an integer after
        // multiplying by 1000 still decodes to that integer.
        long dryContacts = Math.round(tmpNode.mCalibZero.toDouble() * 1000);
        switch (mode) {
            case ALARMMODE:
                // Example: packed value 5 (binary 0101) with port 2 gives (5 >> 2) & 1 = 1, so the
                // spinner opens on its second entry.
                pos = 0x01 & (dryContacts >> (port));
                a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                        new String[]{
                                getResources().getString(
                                        R.string.dlg_piezometer_drycontacts_noalarm),
                                getResources().getString(
                                        R.string.dlg_piezometer_drycontacts_ncalarm)});
                break;
            case ALARMACTIVITY:
                // Example: packed value 291 (hex 0x123) with port 0 gives (291 >> 8) & 1 = 1, so
                // alarm activity opens as enabled.
                pos = 0x01 & (dryContacts >> (port + 8));
                a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                        new String[]{
                                getResources().getString(
                                        R.string.dlg_nonc_disable_alarmactivity),
                                getResources()
                                        .getString(R.string.dlg_nonc_enable_alarmactivity)});
                break;
        }

        s.setAdapter(a);

        // pos is a single bit, 0 or 1, and both adapters have two entries. The check still keeps
        // setSelection from ever receiving an index outside the adapter.
        if (pos >= 0 && pos < a.getCount()) {
            s.setSelection((int) pos);
        }

        b.setView(s);
        b.setTitle(R.string.menu_nwknodeactivitylong_generic_selectmode);

        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The spinner position doubles as the bit value: entry 0 writes 0 and entry 1
                // writes 1.
                int i = s.getSelectedItemPosition();

                switch (mode) {
                    case ALARMMODE:
                        // & binds tighter than |, so the port's bit is cleared before the new one
                        // is ORed in. Example: packed 5, port 1, choice 1 gives ~2 & 5 = 5, then 5
                        // | 2 = 7, stored as 0.007.
                        tmpNode.mCalibZero
                                .fromDouble((~(1 << port) & ((int) Math.round(tmpNode.mCalibZero.toDouble() * 1000)) | (i << port)) / 1000.0);
                        break;
                    case ALARMACTIVITY:
                        // Same clear-then-set, applied to bit port + 8. Example: packed 85, port
                        // 0, choice 1 gives 85 | 256 = 341, stored as 0.341.
                        tmpNode.mCalibZero
                                .fromDouble((~(1 << (port + 8)) & ((int) Math.round(tmpNode.mCalibZero.toDouble() * 1000)) | (i << (port + 8))) / 1000.0);
                        break;
                }

                transferToDB(2);
            }
        });
        b.create().show();
    }

    /**
     * Lets the user pick one of five measure modes. The spinner index is the mode number used
     * throughout this class: 0 water column, 1 drawdown, 2 water depth, 3 HASL, 4 basin. It is
     * stored across two node fields.
     */
    void chooseDisplayDialog() {

        final NwkNode_TypePiezometer tmpNode = (NwkNode_TypePiezometer) mNode;

        final Builder b = new Builder(this);
        ArrayAdapter<String> a = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, new String[]{
                        getResources().getString(R.string.dlg_piezo_feature_watercolumn),
                        getResources().getString(R.string.dlg_piezo_feature_drawdown),
                        getResources().getString(R.string.dlg_piezo_feature_waterdepth),
                        getResources().getString(R.string.dlg_piezo_feature_hasl),
                        getResources().getString(R.string.dlg_piezo_feature_basin)});
        final Spinner s = new Spinner(this);
        s.setAdapter(a);

        // Rebuilds the mode from the two fields; for example, mDisplay 0 and mDisplayMSB 1 give 4.
        int pos = tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4;

        if (pos >= 0 && pos < a.getCount()) {
            s.setSelection(pos);
        }

        b.setView(s);
        b.setTitle(R.string.menu_nwknodeactivitylong_generic_selectmode);

        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                int i = s.getSelectedItemPosition();

                // the two low bits of the mode go to mDisplay, the third bit to mDisplayMSB
                tmpNode.mDisplay.fromInt(i & 0x03);
                // Example: index 4 (binary 100) stores mDisplay 0 and mDisplayMSB 1, while index 3
                // stores 3 and 0. The MSB alone later decides whether transferToWidgets shows the
                // pressure gauge or the level widget.
                tmpNode.mDisplayMSB.fromInt(i >> 2 & 0x01);
                transferToDB(2);
                Log.d("display",
                        "dis = "
                                + (tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt()
                                        * 4));

            }
        });
        b.create().show();
    }

    /**
     * Callback when the user changes the zero calibration.<br>
     * 
     * @param ask
     * @param defaultZeroOffset
     */
    @Override
    void setConfigCalibZero(boolean ask, final double defaultZeroOffset) {

        // With ask true, the offset comes from the live barometric-corrected pressure and the
        // current measure mode, is confirmed when large, and is then stored. The confirmation
        // calls back with ask false and the already computed offset, which skips both the mode
        // switch and the size check. Nothing happens while mNode is null.
        if (mNode != null) {

            NwkNode_TypePiezometer tmpNode = (NwkNode_TypePiezometer) mNode;
            double tmpZeroOffset = defaultZeroOffset;

            int lDisplay = tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4;

            // mCalib is set to 1 in memory before any check, so it is already 1 while the
            // confirmation dialog is open.
            tmpNode.mCalib.fromInt(1);

            // at first, we have to check the mode
            if (ask) {
                // A mode outside 0 to 4 matches no case and keeps defaultZeroOffset unchanged.
                switch (lDisplay) {
                    case 0: // level: water column above sensor, corrected with barometric pressure
                        // Example: a corrected pressure of 1.2 mH2O gives an offset of -1.2. Mode
                        // 4 below uses the same formula.
                        tmpZeroOffset = -1 * tmpNode.mBaroCorrectedPressure.toDouble();
                        break;
                    // Example: a nominal water table of 10 and a corrected pressure of 7.5 mH2O
                    // give an offset of 2.5.
                    case 1: // drawdown: nominal water table (height2) - corrected water column
                        // (pressure)
                        tmpZeroOffset = tmpNode.mHeight2.toDouble()
                                - tmpNode.mBaroCorrectedPressure.toDouble();
                        break;
                    case 2: // water depth: max depth (height1) - corrected water column (pressure)
                        tmpZeroOffset = tmpNode.mHeight1.toDouble()
                                - tmpNode.mBaroCorrectedPressure.toDouble();
                        break;
                    // Example: a dipped depth of 20, a top of well of 300 and a corrected pressure
                    // of 4 give 20 - 300 - 4 = -284. That is past the 6.5 limit below, so the
                    // confirmation opens.
                    case 3: // HASL: dipped depth (height2) - top well ASL (height1) - corrected
                        // water column (pressure)
                        tmpZeroOffset = tmpNode.mHeight2.toDouble() - tmpNode.mHeight1.toDouble()
                                - tmpNode.mBaroCorrectedPressure.toDouble();
                        break;
                    case 4: // level: water column above sensor, corrected with barometric pressure
                        tmpZeroOffset = -1 * tmpNode.mBaroCorrectedPressure.toDouble();
                        break;
                }
            }

            final double zeroOffset = tmpZeroOffset;
            // Ask for confirmation if zero calibration offset is too high
            boolean proceed = true;
            // Offsets of magnitude 6.5 mH2O or more need confirmation, but only when ask is true.
            // A call with ask false proceeds straight to storing, whatever the size.
            if (Math.abs(zeroOffset) >= 6.5) {
                // show dialog only if asking for zerocalibration
                if (ask) {
                    proceed = false;
                    NwkDialog.Dlg_StdYesNo(this,
                            R.drawable.null_drawable,
                            R.string.dlg_calib,
                            getResources().getString(R.string.dlg_pressurezerocalib_toohigh),
                            new Runnable() { // Yes clicked
                                @Override
                                public void run() {

                                    // Re-enters with ask false, so the stored offset is exactly
                                    // the one computed before the dialog opened, even if new
                                    // readings have arrived since.
                                    setConfigCalibZero(false, zeroOffset);
                                }
                            },

                            new Runnable() { // No clicked
                                @Override
                                public void run() {

                                    String msg = getResources().getString(
                                            R.string.dlg_calib_canceled);
                                    Toast.makeText(NwkNode_TypePiezometer_Activity.this, msg,
                                            Toast.LENGTH_LONG).show();
                                }
                            });

                }
            }

            if (proceed) {

                // For sensor code 201, mCalibZero is left untouched and the toast reports 0.0,
                // though transferToDB(2) still runs. In the other branch the offset replaces the
                // whole mCalibZero value, including the dry-contact bits that the menu dialogs
                // pack into it.
                if (mSensor == null || mSensor.getSensorCode() != 201) {
                    // change zerocalib only if not custom sensor
                    tmpNode.mCalibZero.fromDouble(zeroOffset);
                    transferToDB(2);
                    String msg = new StringBuffer()
                            .append(getResources().getString(
                                    R.string.dlg_pressurezerocalib_newzero)).append(zeroOffset)
                            .append(" ")
                            .append(getResources().getString(R.string.dlg_pressurecalib_mh2o))
                            .toString();

                    Toast.makeText(NwkNode_TypePiezometer_Activity.this, msg, Toast.LENGTH_LONG)
                            .show();
                } else {
                    transferToDB(2);
                    String msg = new StringBuffer()
                            .append(getResources().getString(
                                    R.string.dlg_pressurezerocalib_newzero)).append(0.0)
                            .append(" ")
                            .append(getResources().getString(R.string.dlg_pressurecalib_mh2o))
                            .toString();

                    Toast.makeText(NwkNode_TypePiezometer_Activity.this, msg, Toast.LENGTH_LONG)
                            .show();
                }
            }

        }
    }

    /**
     * Callback when the user click on Factory Reset.<br>
     */
    void setConfigCalibResetFactory() {

        // Asks for confirmation and, on yes, copies the zero calibration of a freshly constructed
        // NwkNode_TypePiezometer, so the factory value is whatever that class initialises. Sensor
        // code 201 keeps its value but still goes through transferToDB(2) and the success toast.
        if (mNode != null) {

            final NwkNode_TypePiezometer tmpNode = (NwkNode_TypePiezometer) mNode;
            String msg = getResources().getString(R.string.dlg_pressureresetfactory_question);
            NwkDialog.Dlg_StdYesNo(this,
                    R.drawable.null_drawable,
                    R.string.dlg_calib,
                    msg,

                    new Runnable() { // Yes clicked
                        @Override
                        public void run() {

                            NwkNode_TypePiezometer defaultNode = new NwkNode_TypePiezometer();

                            // Set to default factory
                            if (mSensor == null || mSensor.getSensorCode() != 201) {
                                // change zeroCalib only if not custom sensor
                                tmpNode.mCalibZero.fromDouble(defaultNode.mCalibZero.toDouble());
                            }

                            transferToDB(2);
                            Toast.makeText(
                                    NwkNode_TypePiezometer_Activity.this,
                                    getResources()
                                            .getString(R.string.dlg_pressureresetfactory_ok),
                                    Toast.LENGTH_SHORT).show();
                        }
                    },

                    new Runnable() { // No clicked
                        @Override
                        public void run() {

                            String msg = getResources().getString(R.string.dlg_calib_canceled);
                            Toast.makeText(NwkNode_TypePiezometer_Activity.this, msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base onCreate runs first, and mNode may still be null here. Every node field
        // captured below is therefore guarded; with a null node the views are bound to null
        // numbers and their edits are not stored.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensors_display);
        NwkDebugClient.ViewMapper
                .registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(),
                        getClass().getSimpleName()));
        LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_main_view);

        sensorsDisplay = new Sensors_displayView(getApplicationContext(), 13);

        LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        sensorsDisplay.setLayoutParams(lpSensorsDisplay);

        // The threshold indicator is hidden, and the pressure gauge accepts input only on a
        // writable screen.
        sensorsDisplay.showThresholdIndicator(false);

        ((GaugeView) (sensorsDisplay.pressureWidget)).setEnabled(!isReadOnly());

        // external lighting off until the node status is known
        ((GaugeView) (sensorsDisplay.pressureWidget)).enableExternalLighting(false);

        // To show Node Log
        sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startNodeLogActivity();
            }
        });

        // To start Script Editor activity
        this.setOnScriptChangedListener(new NwkNodeActivity.OnScriptChangedListener() {

            // The script button shows as active whenever the base class reports that a script
            // exists for the node.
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

        // To show options menu
        sensorsDisplay.setMenuButtonCallback(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openOptionsMenu();
            }
        });

        // Pollrate setting and parameter set builder
        mParamSet_poll_rate = new ParameterSetView_Duration(this);

        // Pressure parameters
        mParamSet_pressureThreshold_error_low = new ParameterSetView_PressureHeight(this);
        mParamSet_pressureThreshold_error_high = new ParameterSetView_PressureHeight(this);

        mParamSet_pressureZeroOffset = new ParameterSetView_PressureHeight(this);

        // All four geometry views are created and added to the display. transferToWidgets later
        // hides the ones the current mode does not use.
        mParamSet_pressureMaxDepth = new ParameterSetView_PressureHeight(this);
        mParamSet_pressureNominalWaterTable = new ParameterSetView_PressureHeight(this);
        
        mParamSet_pressureTopHeightASL = new ParameterSetView_PressureHeight(this);
        mParamSet_pressureDippedDepth = new ParameterSetView_PressureHeight(this);

        // Temeperature parameters
        mParamSet_temperatureThreshold_hi = new ParameterSetView_Temperature(this);
        mParamSet_temperatureThreshold_lo = new ParameterSetView_Temperature(this);

        // Local holder pairing a view, its title string and the node field it edits. The field is
        // captured once, here, so a node assigned after onCreate is not seen by these listeners.
        class ParamSetVarsDuration {

            ParameterSetView_Duration param;

            int titleID;

            NwkNodeDat_Number number;

            ParamSetVarsDuration(ParameterSetView_Duration a_param, int a_titleID, NwkNodeDat_Number a_number) {

                param = a_param;
                titleID = a_titleID;
                number = a_number;
            }

        }
        // A one-entry array, so the poll rate uses the same loop shape as the other view groups.
        ParamSetVarsDuration[] paramPollRateArray = {new ParamSetVarsDuration(mParamSet_poll_rate,
                R.string.paramview_pollrate,
                mNode != null ? ((NwkNode_TypePiezometer) mNode).mRequestUpdateRate : null)};

        // The same holder for pressure and height views; one class serves the thresholds, the zero
        // offset and the well geometry.
        class ParamSetVars {

            ParameterSetView_PressureHeight param;

            int titleID;

            NwkNodeDat_Number number;

            ParamSetVars(ParameterSetView_PressureHeight a_param, int a_titleID,
                    NwkNodeDat_Number a_number) {

                param = a_param;
                titleID = a_titleID;
                number = a_number;
            }
        }

        // Pressure thresholds
        ParamSetVars[] paramErrorArray = {
                new ParamSetVars(mParamSet_pressureThreshold_error_low,
                        R.string.paramview_pressure_threshold_error_lo,
                        mNode != null ? ((NwkNode_TypePiezometer) mNode).mMinPressure : null),
                new ParamSetVars(mParamSet_pressureThreshold_error_high,
                        R.string.paramview_pressure_threshold_error_hi,
                        mNode != null ? ((NwkNode_TypePiezometer) mNode).mMaxPressure : null)};

        // Zero calibration
        ParamSetVars[] paramZeroArray = {new ParamSetVars(mParamSet_pressureZeroOffset,
                R.string.paramview_pressure_zero_offset,
                mNode != null ? ((NwkNode_TypePiezometer) mNode).mCalibZero : null)};
        
        // Pressure measurement settings wheel
        final ParamSetVars[] paramMeasSettings = {new ParamSetVars(mParamSet_pressureMaxDepth,
                R.string.paramview_pressure_maxdepth,
                mNode != null ? ((NwkNode_TypePiezometer) mNode).mHeight1 : null),
                new ParamSetVars(mParamSet_pressureNominalWaterTable,
                        R.string.paramview_pressure_nominalwatertable,
                        mNode != null ? ((NwkNode_TypePiezometer) mNode).mHeight2: null),
                        new ParamSetVars(mParamSet_pressureTopHeightASL,
                                R.string.paramview_pressure_topwell_hasl,
                                mNode != null ? ((NwkNode_TypePiezometer) mNode).mHeight1 : null),
                                new ParamSetVars(mParamSet_pressureDippedDepth,
                                        R.string.paramview_pressure_dippedepth,
                                        mNode != null ? ((NwkNode_TypePiezometer) mNode).mHeight2: null),
        };

        class ParamSetVarsTemp {

            ParameterSetView_Temperature param;

            int titleID;

            NwkNodeDat_Number number;

            ParamSetVarsTemp(ParameterSetView_Temperature a_param, int a_titleID,
                    NwkNodeDat_Number a_number) {

                param = a_param;
                titleID = a_titleID;
                number = a_number;
            }
        }
        // Temperature high threshold, bounded to 0 to 100 °C. The low threshold below allows -99
        // to 100 °C.
        final ParamSetVarsTemp[] paramTempMax = {new ParamSetVarsTemp(mParamSet_temperatureThreshold_hi,
                R.string.paramview_temperature_threshold_hi,
                mNode != null ? ((NwkNode_TypePiezometer) mNode).mTempThresholdHi : null)
        };
        
        // Temperature low threshold
        final ParamSetVarsTemp[] paramTemp = {new ParamSetVarsTemp(mParamSet_temperatureThreshold_lo,
                R.string.paramview_temperature_threshold_lo,
                mNode != null ? ((NwkNode_TypePiezometer) mNode).mTempThresholdLo : null)
        };
        

        // The poll rate is stored in units of 15 seconds
        for (final ParamSetVarsDuration paramSet : paramPollRateArray) {

            // The dialog accepts POLLRATE_MIN * 15 to POLLRATE_MAX * 15, which is 15 to 900 seconds.
            paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID,
                    POLLRATE_MIN * 15,
                    POLLRATE_MAX * 15,
                    new NwkDialog.OnNewDoubleInputListener() {

                        @Override
                        public void onNewDoubleInput(final double a_value) {

                            if (paramSet.number != null) {

                                // Example: 300 seconds typed in the dialog stores 20.
                                paramSet.number.fromDouble(a_value / 15.0);
                                transferToDB(2);
                            }
                        }
                    });
            // Marks the view as protected with a warning text. What protection means is decided
            // inside ParameterSetView_Duration.
            paramSet.param.setProtected(true,
                    getResources().getString(R.string.dlg_warning_piezo_pollrate_msg));
            paramSet.param.set7SegProperties(5, 0);

            paramSet.param.setEnabled(!isReadOnly());
            // Shown in the user's duration unit while held internally in seconds, the unit the
            // listeners below convert to.
            paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().duration);
            paramSet.param.setInternalUnit(SI.SECOND);
            paramSet.param.setTitle(paramSet.titleID);
            sensorsDisplay.addParameterSetView(paramSet.param);
            // Treat values coming from side wheel
            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {

                @Override
                public void onChange(int a_angle10000, float a_diffAngle10000,
                        float a_velAngle10000) {

                    // The wheel works in 15-second steps: the current seconds are divided by 15,
                    // and 10000 angle units move 15 steps. Example: 300 s is 20 steps, and a turn
                    // of 1000 units adds 1.5, giving 21.5 steps or 322.5 s.
                    float currentPollRate = (Float) paramSet.param.getValue().to(SI.SECOND).getValue() / 15.0f;
                    currentPollRate += (a_diffAngle10000)  * 15.0f / 10000.0f;

                    // Stopping before clamping means a turn past 1 or 60 steps both halts the
                    // wheel and pins the value at 15 or 900 seconds.
                    if (isThresholdOverflow(currentPollRate, POLLRATE_MIN, POLLRATE_MAX)) {
                        paramSet.param.stopWheel();
                    }

                    currentPollRate = capThreshold(currentPollRate, POLLRATE_MIN, POLLRATE_MAX);

                    // The value may stay fractional while turning; only onStop writes it to the
                    // node.
                    paramSet.param
                            .setValue(Measure.valueOf((float) (15.0f * currentPollRate), SI.SECOND));
                }

                @Override
                public void onStop(int a_angle10000) {

                    // On release, the shown seconds are divided by 15, stored, and sent with
                    // transferToDB(2).
                    if (paramSet.number != null) {

                        float tmpVal = (Float) paramSet.param.getValue().to
                                (SI.SECOND).getValue() / 15.0f;
                        paramSet.number.fromDouble(tmpVal);
                        transferToDB(2);
                    }
                }
            });
        }

        // Well-geometry views: both the dialog and the wheel store the view's value converted to
        // mH2O, within -5240 to 5240.
        for (final ParamSetVars paramSet : paramMeasSettings) {

            paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, HEIGHTVAR_MIN,
                    HEIGHTVAR_MAX, new NwkDialog.OnNewDoubleInputListener() {

                        @Override
                        public void onNewDoubleInput(final double a_value) {

                            if (paramSet.number != null) {

                                // The stored number comes from the view's current value converted
                                // to mH2O, not from a_value.
                                float tmpVal = (Float) paramSet.param.getValue().to(NonSICustom.mH2O)
                                		.getValue();
                                
                                paramSet.number.fromDouble(tmpVal);
                    
                                transferToDB(2);
                            }
                        }
                    });

            paramSet.param.set7SegProperties(7, 2);

            paramSet.param.setEnabled(!isReadOnly());
           
            paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressureHeight);
            paramSet.param.setTitle(paramSet.titleID);
            sensorsDisplay.addParameterSetView(paramSet.param);
            // Treat values coming from side wheel
            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {

                @Override
                public void onChange(int a_angle10000, float a_diffAngle10000,
                        float a_velAngle10000) {

                    float currentMeasThreshold = (Float) paramSet.param.getValue().to(NonSICustom.mH2O).getValue();
                  
                    // 10000 angle units move 20 mH2O, so a turn of 500 adds 1 mH2O to the shown
                    // height.
                    currentMeasThreshold += 20.0f * a_diffAngle10000 / 10000.0f;

                    // Overflow is checked against the ±5240 height range, not against the sensor's
                    // pressure range.
                    if (isThresholdOverflow(currentMeasThreshold, HEIGHTVAR_MIN, HEIGHTVAR_MAX)) {
                        paramSet.param.stopWheel();
                    }

                    currentMeasThreshold = capThreshold(currentMeasThreshold, HEIGHTVAR_MIN,
                            HEIGHTVAR_MAX);

                    paramSet.param.setValue(Measure.valueOf(currentMeasThreshold, NonSICustom.mH2O));
                }

                @Override
                public void onStop(int a_angle10000) {

                    if (paramSet.number != null) {

                        float tmpVal = (Float)paramSet.param.getValue().to(NonSICustom.mH2O).getValue();
                        paramSet.number.fromDouble(tmpVal);

                        transferToDB(2);
                    }
                }
            });
        }

        // These views are configured and added to the display only when mNode exists at creation;
        // otherwise they never appear.
        for (final ParamSetVars paramSet : paramErrorArray) {
            if (mNode != null) {

                paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, HEIGHTVAR_MIN,
                        HEIGHTVAR_MAX, new NwkDialog.OnNewDoubleInputListener() {

                            @Override
                            public void onNewDoubleInput(final double a_value) {

                                if (paramSet.number != null && mNode != null) {
                                	
                                    float tmpVal = (Float) paramSet.param.getValue().to(NwkGlobals.getUnitBundle().pressureHeight)
                                    		.getValue();
    
                                    // The stored number is the view's own value capped to -5240 to
                                    // 5240.
                                    float capped = capThreshold((Float)paramSet.param.getValue().getValue(), HEIGHTVAR_MIN, HEIGHTVAR_MAX); //Capping values between limits       
                                    paramSet.number.fromDouble(capped);
                                    
                                    transferToDB(2);
                                }
                            }
                        });

                paramSet.param.set7SegProperties(7, 2);

                paramSet.param.setEnabled(!isReadOnly());
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressureHeight);
                paramSet.param.setTitle(paramSet.titleID);
                sensorsDisplay.addParameterSetView(paramSet.param);
                // Treat values coming from side wheel
                paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {

                    @Override
                    public void onChange(int a_angle10000, float a_diffAngle10000,
                            float a_velAngle10000) {

                        if (mNode != null) {

                        	// The mode is read again on every wheel tick, so a mode change takes
                        	// effect without rebuilding the listener.
                        	final NwkNode_TypePiezometer tmpNodeWheel = (NwkNode_TypePiezometer) mNode;

                            // convert the measure to mH2O
                            float currentErrorThreshold = (Float) paramSet.param.getValue().to(NonSICustom.mH2O).getValue();
                                                        
                            // Same step as the height wheels: 20 mH2O per 10000 angle units.
                            currentErrorThreshold += 20.0f * a_diffAngle10000 / 10000.0f;
                            
                            
                            // The wheel stops outside PRESSURETHRESHOLD_MIN to
                            // PRESSURETHRESHOLD_MAX, which transferToWidgets resets from the
                            // current sensor. Only mode 0 clamps the value, so in other modes the
                            // last tick before stopping can leave it past the bound.
                            if (isThresholdOverflow(currentErrorThreshold,
                                    PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX)) {
                                paramSet.param.stopWheel();
                            }
                            
                            // level mode: keep the value within the sensor range
                            if (tmpNodeWheel.mDisplay.toInt() + tmpNodeWheel.mDisplayMSB.toInt() * 4 == 0) {
                                currentErrorThreshold = capThreshold(currentErrorThreshold,
                                        PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX);
                            }                          

                            paramSet.param.setValue(Measure.valueOf(currentErrorThreshold,
                                    NonSICustom.mH2O));
                            
                        }
                    }

                    @Override
                    public void onStop(int a_angle10000) {

                        // The node field is written only while mNode is present, but
                        // transferToDB(2) runs whenever a field was captured.
                        if (paramSet.number != null) {
                  
                            if (mNode != null) {
                                float tmpVal = (Float)(paramSet.param.getValue().to(NonSICustom.mH2O).getValue());
                                paramSet.number.fromDouble(tmpVal);
                            }                           

                            transferToDB(2);
                        }
                    }
                });
            }
        }

        // Zero offset view, shown in the user's pressure-height unit, held internally in mH2O and
        // limited to -8 to 8.
        for (final ParamSetVars paramSet : paramZeroArray) {

            paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, ZEROCALIB_MIN,
                    ZEROCALIB_MAX, new NwkDialog.OnNewDoubleInputListener() {

                        @Override
                        public void onNewDoubleInput(final double a_value) {

                            if (paramSet.number != null) {

                                // a_value is stored directly and, like setConfigCalibZero,
                                // overwrites the whole mCalibZero value.
                                paramSet.number.fromDouble(a_value);
                                transferToDB(2);
                            }
                        }
                    });
            paramSet.param.set7SegProperties(5, 3);

            paramSet.param.setEnabled(!isReadOnly());
            paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressureHeight);
            paramSet.param.setInternalUnit(NonSICustom.mH2O);
            paramSet.param.setTitle(paramSet.titleID);
            sensorsDisplay.addParameterSetView(paramSet.param);
            // Treat values coming from side wheel
            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {

                @Override
                public void onChange(int a_angle10000, float a_diffAngle10000,
                        float a_velAngle10000) {

                    float currentZeroCalib = (Float) paramSet.param.getValue().to(NonSICustom.mH2O).getValue();
                    // A finer step than the height wheels: 20/100, that is 0.2 mH2O per 10000
                    // angle units, so a turn of 2500 adds 0.05.
                    currentZeroCalib += 20.0f / 100.0f * a_diffAngle10000 / 10000.0f;

                    if (isThresholdOverflow(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX)) {
                        paramSet.param.stopWheel();
                    }

                    currentZeroCalib = capThreshold(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX);

                    // needs a measure
                    paramSet.param.setValue(Measure.valueOf(currentZeroCalib, NonSICustom.mH2O));
                }

                @Override
                public void onStop(int a_angle10000) {

                    if (paramSet.number != null) {

                        float tmpVal = (Float)(paramSet.param.getValue().to(NonSICustom.mH2O).getValue());
                        paramSet.number.fromDouble(tmpVal);
                        transferToDB(2);
                    }
                }
            });
        }

        // The temperature wheels move 20 °C per 10000 angle units and work in Celsius whatever the
        // display unit.
        for (final ParamSetVarsTemp paramSet : paramTempMax) {

            paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID,
                    TEMPERATUREMAXTHRESHOLD_MIN,
                    TEMPERATUREMAXTHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {

                        @Override
                        public void onNewDoubleInput(final double a_value) {

                            if (paramSet.number != null) {

                                paramSet.number.fromDouble(a_value);
                                transferToDB(2);
                            }
                        }
                    });
            paramSet.param.set7SegProperties(5, 0);

            paramSet.param.setEnabled(!isReadOnly());
            paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);
            paramSet.param.setTitle(paramSet.titleID);
            sensorsDisplay.addParameterSetView(paramSet.param);
            // Treat values coming from side wheel
            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {

                @Override
                public void onChange(int a_angle10000, float a_diffAngle10000,
                        float a_velAngle10000) {

                    float currentErrorThreshold = (Float) paramSet.param.getValue().to(SI.CELSIUS).getValue();
                    
                    currentErrorThreshold += 20.0f * a_diffAngle10000 / 10000.0f;

                    if (isThresholdOverflow(currentErrorThreshold,
                            TEMPERATUREMAXTHRESHOLD_MIN, TEMPERATUREMAXTHRESHOLD_MAX)) {
                        paramSet.param.stopWheel();
                    }

                    currentErrorThreshold = capThreshold(currentErrorThreshold,
                            TEMPERATUREMAXTHRESHOLD_MIN, TEMPERATUREMAXTHRESHOLD_MAX);

                    paramSet.param
                            .setValue(Measure.valueOf(currentErrorThreshold, SI.CELSIUS));
                }

                @Override
                public void onStop(int a_angle10000) {

                    if (paramSet.number != null) {

                        float tmpVal = (Float)(paramSet.param.getValue().to(SI.CELSIUS).getValue());
                        paramSet.number.fromDouble(tmpVal);
                        transferToDB(2);
                    }
                }
            });
        }



        // The low threshold uses the wider -99 to 100 °C range for both the dialog and the wheel.
        for (final ParamSetVarsTemp paramSet : paramTemp) {

            paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID,
                    TEMPERATURETHRESHOLD_MIN,
                    TEMPERATURETHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {

                        @Override
                        public void onNewDoubleInput(final double a_value) {

                            if (paramSet.number != null) {

                                paramSet.number.fromDouble(a_value);
                                transferToDB(2);
                            }
                        }
                    });
            paramSet.param.set7SegProperties(5, 0);

            paramSet.param.setEnabled(!isReadOnly());
            paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);
            paramSet.param.setTitle(paramSet.titleID);
            sensorsDisplay.addParameterSetView(paramSet.param);
            // Treat values coming from side wheel
            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {

                @Override
                public void onChange(int a_angle10000, float a_diffAngle10000,
                        float a_velAngle10000) {

                    float currentErrorThreshold = (Float) paramSet.param.getValue().to(SI.CELSIUS).getValue();
                    
                    currentErrorThreshold += 20.0f * a_diffAngle10000 / 10000.0f;

                    if (isThresholdOverflow(currentErrorThreshold,
                            TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX)) {
                        paramSet.param.stopWheel();
                    }

                    currentErrorThreshold = capThreshold(currentErrorThreshold,
                            TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX);

                    paramSet.param
                            .setValue(Measure.valueOf(currentErrorThreshold, SI.CELSIUS));
                }

                @Override
                public void onStop(int a_angle10000) {

                    if (paramSet.number != null) {

                        float tmpVal = (Float)(paramSet.param.getValue().to(SI.CELSIUS).getValue());
                        paramSet.number.fromDouble(tmpVal);
                        transferToDB(2);
                    }
                }
            });
        }
        


        // The display is attached only after every parameter view has been added, and
        // SetSensorsDisplayParams follows.
        main.addView(sensorsDisplay);

        sensorsDisplay.SetSensorsDisplayParams();
        // by default show RSSI indicator
        sensorsDisplay.showRSSIIndicator(true);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Unregisters using a ViewContainer built from the same root view and class name as the
        // one registered in onCreate; this runs after super.onDestroy.
        NwkDebugClient.ViewMapper
                .unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(),
                        getClass().getSimpleName()));
        // Forwards destruction to the display view created in onCreate.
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

    @SuppressWarnings("unchecked")
    @Override
    protected void transferToWidgets() {

        // The base class refreshes first. Everything below reads from mNode and mCursor.
        super.transferToWidgets();

        // Runs only when the cursor has a first row; otherwise the widgets keep their previous
        // values.
        if (mCursor != null && mCursor.moveToFirst()) {
        	NwkNode_TypePiezometer tmpNode = (NwkNode_TypePiezometer) mNode;
            // Collects every value for the display under string keys and hands them over in one
            // setSensorCfg call at the end. A key is left out when its source is null.
            HashMap<String, Object> myMap = new HashMap<String, Object>();

            String name = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("name"));

            if (name != null) {
                myMap.put("nameGauge", name);

            }

            // Any special status turns on the external lighting

            Boolean extLight = false;
            // Any nonzero special status turns on the pressure gauge's external lighting, and a
            // zero turns it off again on the next refresh.
            if (tmpNode.getSpecialStatus() != 0) {
                extLight = true;
            }

            // allow external lighting upon status change
            ((GaugeView) (sensorsDisplay.pressureWidget)).enableExternalLighting(extLight);

            // map node status to message and status flag
            String rawStatus = tmpNode.createStatusString();

            if (rawStatus != null) {

                // Each status string maps to a message resource and a status id. Ids 0 to 3 become
                // statusFlag, and any other id leaves that key out of the map.
                int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);

                int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);

                myMap.put("msg", getResources().getString(statusMsgID));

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
          
            // Writing the static bounds changes them for every listener that reads them, including
            // the error-threshold wheels, and for any other instance of this activity. With no
            // sensor found, the previous bounds stay.
            mSensor = tmpNode.getSensor(tmpNode.mSensorCode);
            if (mSensor != null) {
                PRESSURETHRESHOLD_MAX = mSensor.getScaleMax();
                PRESSURETHRESHOLD_MIN = mSensor.getScaleMin();
            }

            // Ticks round outward to multiples of 5. For a sensor scale of -1 to 120, -1 / 5 =
            // -0.2 is floored to -1, giving -5, and 120 / 5 = 24 gives 120.
            float firstNick = (int)((Math.floor(PRESSURETHRESHOLD_MIN / 5) * 5));
            float lastNick = (int)((Math.ceil(PRESSURETHRESHOLD_MAX / 5) * 5));
            // next ones don't actually need to be a multiple of 5 but just in case they wouldn't
            // be
            float firstNumberedNick = firstNick;
            float lastNumberedNick = lastNick;

            // HASL scale
            float firstNickHASL = (int) Math.floor((tmpNode.mHeight1.toDouble() - tmpNode.mHeight2.toDouble()) / 5) * 5;
            float lastNickHASL = (int) Math.ceil((tmpNode.mHeight1.toDouble() - tmpNode.mHeight2.toDouble() + PRESSURETHRESHOLD_MAX) / 5) * 5;
            
            // next ones don't actually need to be a multiple of 5 but just in case they wouldn't
            // be
            float firstNumberedNickHASL = firstNickHASL;
            float lastNumberedNickHASL = lastNickHASL;

            final int bigTicksPerNumber = 2;
            final float unitsPerNick = 1.0f;
            final int nicksPerBigNick = 5;


            final int bigTicksPerNumberHASL = 2;
            final float unitsPerNickHASL = 1.0f;
            final int nicksPerBigNickHASL = 5;

            // Fixed 0 to 2 scale. The value passed after the tick count is the size of 0.02 bar in
            // the barometric unit, found by converting 0.02 bar and 0 bar and subtracting, which
            // cancels any offset in the unit conversion.
            p_unitScaleProp = new UnitScaleProp(0f,  // firstNick
                    2.0f, //lastNick,
                    0f,  //firstNumberedNick,
                    2f, // lastNumberedNick,
                    1,
                    (Float) Measure
                            .valueOf(0.02f, NonSI.BAR)
                            .to(unit_internal_pressure_baro).getValue() -
                            (Float) Measure
                                    .valueOf(0f, NonSI.BAR)
                                    .to(unit_internal_pressure_baro)
                                    .getValue(),
                    nicksPerBigNick);

            // Built from the rounded sensor scale. Its step is 1 mH2O expressed in the internal
            // pressure unit, again taken as the difference of two conversions.
            p_unitScaleProp_mH2O = new UnitScaleProp(firstNick,
                    lastNick,
                    firstNumberedNick,
                    lastNumberedNick,
                    bigTicksPerNumber,
                    (Float) Measure
                            .valueOf(unitsPerNick, NonSICustom.mH2O)
                            .to(unit_internal_pressure).getValue() -
                            (Float) Measure
                                    .valueOf(0f, NonSICustom.mH2O)
                                    .to(unit_internal_pressure)
                                    .getValue(),
                    nicksPerBigNick);

            p_unitScaleProp_mH2O_HASL = new UnitScaleProp(firstNickHASL,
                    lastNickHASL,
                    firstNumberedNickHASL,
                    lastNumberedNickHASL,
                    bigTicksPerNumberHASL,
                    (Float) Measure
                            .valueOf(unitsPerNickHASL, NonSICustom.mH2O)
                            .to(unit_internal_pressure).getValue() -
                            (Float) Measure
                                    .valueOf(0f, NonSICustom.mH2O)
                                    .to(unit_internal_pressure)
                                    .getValue(),
                    nicksPerBigNickHASL);

            // Six digits for a sensor maximum under 100 and seven when mHeight1 reaches 1000; the
            // later test wins when both hold. Otherwise the gauge keeps its current digit count.
            if (PRESSURETHRESHOLD_MAX < 100) {
                ((GaugeView) sensorsDisplay.pressureWidget).setDefaultNumDigitPressure(6);
            }

            // large heights need more digits on the gauge
            if (tmpNode.mHeight1.toDouble() >= 1000) {
                ((GaugeView) sensorsDisplay.pressureWidget).setDefaultNumDigitPressure(7);
            }

            // Sensors other than code 201, and the no-sensor case, show the battery widget with
            // both pressure and temperature units. Code 201 hides the battery widget, passes no
            // temperature unit and hides the zero offset view.
            if (mSensor == null || mSensor.getSensorCode() != 201) {
                // show battery indicator
                sensorsDisplay.batteryWidget2.setVisibility(View.VISIBLE);

                ((GaugeView) sensorsDisplay.pressureWidget)
                        .setDisplayUnits(NwkGlobals.getUnitBundle().pressureHeight,
                                NwkGlobals.getUnitBundle().temperature,
                                getPressureDisplayUnit(1, tmpNode.mDisplay.toInt()
                                        + tmpNode.mDisplayMSB.toInt() * 4),
                                getTemperatureDisplayUnit());
            } else {
                // hide battery indicator
                sensorsDisplay.batteryWidget2.setVisibility(View.GONE);

                // not show temperature if custom sensor
                ((GaugeView) sensorsDisplay.pressureWidget)
                        .setDisplayUnits(NwkGlobals.getUnitBundle().pressureHeight,
                                null,
                                getPressureDisplayUnit(1, tmpNode.mDisplay.toInt()
                                        + tmpNode.mDisplayMSB.toInt() * 4),
                                getTemperatureDisplayUnit());

                // hide zero offset setting if custom sensor
                mParamSet_pressureZeroOffset.setVisibility(View.GONE);
            }

            // barometric pressure gauge
            ((GaugeView) sensorsDisplay.pressureWidget2)
                    .setDisplayUnits(NwkGlobals.getUnitBundle().pressurePositive,
                            NwkGlobals.getUnitBundle().temperature,
                            getPressureBaroDisplayUnit(), getTemperatureDisplayUnit());

            ((GaugeView) sensorsDisplay.pressureWidget).invalidate();
            ((GaugeView) sensorsDisplay.pressureWidget2).invalidate();

            // Update data on screen
            if (tmpNode.getData1Shortcut() != null) {
                // data1 and data2 come from the node's shortcut accessors, and data3 and data4
                // from the external barometer. All map values are stored as floats.
                myMap.put("data1", (float) tmpNode.getData1Shortcut().toDouble());
            }
            if (tmpNode.getData2Shortcut() != null) {
                myMap.put("data2", (float) tmpNode.getData2Shortcut().toDouble());
            }

            if (tmpNode.mPressureExternalBaro != null) {
                myMap.put("data3", (float) tmpNode.mPressureExternalBaro.toDouble());
            }

            if (tmpNode.mTemperatureExternalBaro != null) {
                myMap.put("data4", (float) tmpNode.mTemperatureExternalBaro.toDouble());
            }

            // configure drawdown measurements
            if (tmpNode.mDisplayMSB.toInt() == 0) {
                // placeholder removed
            }
            if (tmpNode.mDrawdownPressure != null) {
                myMap.put("data5", (float) tmpNode.mDrawdownPressure.toDouble());
            }

            // water depth or basin measurements
            if (tmpNode.mDisplayMSB.toInt() == 0) {
                // data6 carries water depth when mDisplayMSB is 0 and basin pressure otherwise.
                // This matches the gauge and level-widget swap further down.
                if (tmpNode.mWaterDepthPressure != null) {
                    myMap.put("data6", (float) tmpNode.mWaterDepthPressure.toDouble());
                }

            } else {
                if (tmpNode.mWaterBasinPressure != null) {
                    myMap.put("data6", (float) tmpNode.mWaterBasinPressure.toDouble());
                }
            }
            
            // configure (water) HASL measurements
            if (tmpNode.mWaterHASLPressure != null) {
                myMap.put("data7", (float) tmpNode.mWaterHASLPressure.toDouble());
            }
            
            // configure measure modes
            if (tmpNode.mDisplay != null && tmpNode.mDisplayMSB != null) {
                myMap.put("measuremode",
                        (tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4));
            }

            // update set view wheel only if not currently moving the wheel
            // the stored poll rate is in units of 15 seconds

            if (!mParamSet_poll_rate.isWheelMoving()) {
                Log.d("piezo", "when wheel is not moving " +
                        String.valueOf(Measure.valueOf(
                                (float) tmpNode.mRequestUpdateRate.toDouble(),
                                SI.SECOND)));
                // The wheel shows seconds, so the stored step count is multiplied by 15 (20
                // becomes 300 s). The map gets the raw step count under updaterate.
                mParamSet_poll_rate
                        .setValue(Measure.valueOf(
                                (float) tmpNode.mRequestUpdateRate.toDouble()
                                        * 15.0f,
                                SI.SECOND));
                myMap.put("updaterate", (float) tmpNode.mRequestUpdateRate.toDouble());

            }

	        // update set view wheel only if not currently tapping and moving the wheel
	        if (tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4 == 2) {
		        // Each height view is refreshed only in the mode that shows it, and only while its
		        // wheel is idle, so a turn in progress is not overwritten by stored values.
		        if (!mParamSet_pressureMaxDepth.isWheelMoving()) {
			        mParamSet_pressureMaxDepth.setValue(Measure.valueOf(
					        (float) tmpNode.mHeight1.toDouble(),
					        NonSICustom.mH2O));
			        myMap.put("maxdepth", (float) tmpNode.mHeight1.toDouble());
		        }
	        }	


	        if (tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4 == 1) {
		        if (!mParamSet_pressureNominalWaterTable.isWheelMoving()) {
			        mParamSet_pressureNominalWaterTable.setValue(Measure.valueOf(
					        (float) tmpNode.mHeight2.toDouble(),
					        NonSICustom.mH2O));
					myMap.put("nominalwatertable", (float) tmpNode.mHeight2.toDouble());
		        }
	        }

	        if (tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4 == 3) {
		        if (!mParamSet_pressureTopHeightASL.isWheelMoving()) {
			        mParamSet_pressureTopHeightASL.setValue(Measure.valueOf(
					        (float) tmpNode.mHeight1.toDouble(),
					        NonSICustom.mH2O));
			        myMap.put("maxdepth", (float) tmpNode.mHeight1.toDouble());
		        }

		        if (!mParamSet_pressureDippedDepth.isWheelMoving()) {
			        mParamSet_pressureDippedDepth.setValue(Measure.valueOf(
					        (float) tmpNode.mHeight2.toDouble(),
					        NonSICustom.mH2O));
			        myMap.put("nominalwatertable", (float) tmpNode.mHeight2.toDouble());
		        }
	        }

	        if (tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4 == 4) {
		        if (!mParamSet_pressureMaxDepth.isWheelMoving()) {
			        mParamSet_pressureMaxDepth.setValue(Measure.valueOf(
					        (float) tmpNode.mHeight1.toDouble(),
					        NonSICustom.mH2O));
			        // Mode 4 reports mHeight1 under maxlevel, while modes 2 and 3 use maxdepth.
			        myMap.put("maxlevel", (float) tmpNode.mHeight1.toDouble());
		        }
	        }

	        // The two pressure thresholds and the zero offset are refreshed in every mode. The
	        // zero offset shown includes the packed dry-contact bits divided by 1000.
	        if (!mParamSet_pressureThreshold_error_low.isWheelMoving()) {
		        mParamSet_pressureThreshold_error_low.setValue(Measure.valueOf(
				        (float) tmpNode.mMinPressure.toDouble(),
				        NonSICustom.mH2O));
		        myMap.put("thresholdlow", (float) tmpNode.mMinPressure.toDouble());
	        }

	        if (!mParamSet_pressureThreshold_error_high.isWheelMoving()) {
		        mParamSet_pressureThreshold_error_high
				        .setValue(Measure.valueOf(
						        (float) tmpNode.mMaxPressure.toDouble(),
						        NonSICustom.mH2O));
		        myMap.put("thresholdhigh", (float) tmpNode.mMaxPressure.toDouble());
	        }

	        if (!mParamSet_pressureZeroOffset.isWheelMoving()) {
		        mParamSet_pressureZeroOffset.setValue(Measure.valueOf(
				        (float) tmpNode.mCalibZero.toDouble(),
				        NonSICustom.mH2O));
	        }

            // Check if other parameter set view wheel is not moving
            if (!mParamSet_temperatureThreshold_hi.isWheelMoving()) {
                mParamSet_temperatureThreshold_hi.setValue(Measure.valueOf(
                        (float) tmpNode.mTempThresholdHi.toDouble(),
                        SI.CELSIUS));
            }
            // Check if other parameter set view wheel is not moving
            if (!mParamSet_temperatureThreshold_lo.isWheelMoving()) {
                mParamSet_temperatureThreshold_lo.setValue(Measure.valueOf(
                        (float) tmpNode.mTempThresholdLo.toDouble(),
                        SI.CELSIUS));
            }

            // check piezometer current mode to display different alarm settings
            if (tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4 == 1) {
                // Mode 1 shows the nominal water table, modes 2 and 4 the maximum depth, and mode
                // 3 the top of well and dipped depth. Mode 0 or any other value shows none of
                // them.
                enableMaxDepthParam =  false; 
                enableNominalWaterTableParam = true;
                enableTopWellHeightParam = false;              
                enableDippedDepthParam = false;
            }
            else if (tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4 == 2) {
                enableMaxDepthParam =  true; 
                enableNominalWaterTableParam = false;
                enableTopWellHeightParam = false;
                enableDippedDepthParam = false;
            }
            else if (tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4 == 3) {
                enableMaxDepthParam =  false; 
                enableNominalWaterTableParam = false;
                enableTopWellHeightParam = true;
                enableDippedDepthParam = true;      
            }
            else if (tmpNode.mDisplay.toInt() + tmpNode.mDisplayMSB.toInt() * 4 == 4) {
                enableMaxDepthParam =  true; 
                enableNominalWaterTableParam = false;
                enableTopWellHeightParam = false;
                enableDippedDepthParam = false;
            }
            else {
                enableMaxDepthParam =  false; 
                enableNominalWaterTableParam = false;
                enableTopWellHeightParam = false;
                enableDippedDepthParam = false;
            }
            
            mParamSet_pressureMaxDepth.setVisibility(enableMaxDepthParam ? View.VISIBLE : View.GONE);          
            mParamSet_pressureNominalWaterTable.setVisibility(enableNominalWaterTableParam ? View.VISIBLE : View.GONE);     
            mParamSet_pressureTopHeightASL.setVisibility(enableTopWellHeightParam ? View.VISIBLE : View.GONE);
            mParamSet_pressureDippedDepth.setVisibility(enableDippedDepthParam ? View.VISIBLE : View.GONE);
            
            myMap.put("thresholdDerivative", 0.2f);

            String mac = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("mac"));

            if (mac != null) {
                myMap.put("MACaddress", mac);
            }

            String serial = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("serialNumber"));

            if (serial != null) {
                myMap.put("serialNo", serial);
            }

            // The network and channel ids come from the global RF defaults, not from the cursor.
            myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
            myMap.put("channelId", NwkGlobals.RF.getDefaultCh());

            // battery level
            myMap.put("batteryLevelPercent", (float) tmpNode.mPower.toDouble());
            // vbat
            myMap.put("batteryLevelVolt", (float) tmpNode.mVoltage.toDouble());
            // sensor voltage
            myMap.put("batteryLevelSensorVolt", (float) tmpNode.mVoltageSensor.toDouble());

            myMap.put("sensorcode", tmpNode.mSensorCode.toInt());

            // special status 1: report an out of range RSSI value
            if (tmpNode.getSpecialStatus() == 1) {
                myMap.put("rssi", -666);

            } else {
                myMap.put("rssi", tmpNode.getRSSI());
            }

            // swap gauge and level gauge
            ((GaugeView) sensorsDisplay.pressureWidget).setVisibility((tmpNode.mDisplayMSB
                    .toInt() == 0) ? View.VISIBLE : View.GONE);
            // mDisplayMSB 0 shows the pressure gauge and 1 shows the level widget. The enableFlags
            // key that follows is 1 for MSB 0 and 2 for MSB 1.
            sensorsDisplay.levelWidget.setVisibility((tmpNode.mDisplayMSB.toInt() == 1) ? View.VISIBLE
                    : View.GONE);

            // enable looping onto available layouts
            myMap.put("enableFlags", (0x01 << tmpNode.mDisplayMSB.toInt()));

            // dry contact settings packed in the zero calibration value:
            // bits 0-3 alarm mode, bits 4-7 active ports, bits 8-11 alarm activity
            long iCalib = Math.round(tmpNode.mCalibZero.toDouble() * 1000);

            // Example: a stored 0.291 gives 291 (hex 0x123). That is alarm mode 3 (ports 1 and 2),
            // active ports 2 (port 2) and alarm activity 1 (port 1).
            int act = (int) ((iCalib >> 4) & 0x0F); // cast to int because the values before
                                                    // shift are long
            int mode = (int) ((iCalib) & 0x0F);
            int alarmact = (int) ((iCalib >> 8) & 0x0F);

            myMap.put("nonc_activeports", act);
            myMap.put("nonc_alarmactivity", alarmact);
            // These three keys carry the decoded dry-contact fields. The single setSensorCfg call
            // and the temperature indicator update follow.
            myMap.put("nonc_mode", mode);
            // update sensor properties
            sensorsDisplay.setSensorCfg(myMap);

            // update temperature alarm according to node status
            sensorsDisplay.showTemperatureIndicator(tmpNode.isTemperatureValid());

 
        }

    }

}
