/*
 * Runs the Android detail screen for a NwkNode_Type4_20mAT node held in mNode. onCreate builds a
 * Sensors_displayView with one ParameterSetView bound to the node's mRaw value, shown in the unit
 * the node currently selects. Menu dialogs change mode, unit, and the offset/maxRange limits; each
 * one writes into mNode's fields and persists them with transferToDB(2). transferToWidgets reads
 * the node back into a key/value map for the display. While the user is turning the wheel or is in
 * the middle of the two range dialogs (isBusy), transferToWidgets leaves the parameter view alone.
 */
package nwk.baseStation.smartrek.providers.node;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;
import nwk.baseStation.smartrek.units.UnitMap;
import nwk.baseStation.smartrek.util.GraphicsMisc;

public class NwkNode_Type4_20mAT_Activity extends NwkNodeActivityLong {
    Sensors_displayView sensorsDisplay;
    /**
     * Starts as percent, but onCreate, setUnit and transferToWidgets replace it with the unitList
     * entry at mUnitID, so it follows the node's selected unit.
     */
    public Unit<?> receiverUnits = NonSI.PERCENT;
    ParameterSetView mParamSet_currentPercentage;
    public static final float CURRENTTHRESHOLD_MIN = 0;
    /**
     * Used only as the upper bound of the numeric input dialog; the stored value is still clamped
     * afterwards to the node's [offset, maxRange].
     */
    public static final float CURRENTTHRESHOLD_MAX = 100000;

    /**
     * Clamps val into [min, max]. For example, 120 with limits 0..100 gives 100. If min is greater
     * than max, the max test runs last and wins: 3 with limits 10..5 becomes 10, then 5.
     */
    public float capThreshold(float val, float min, float max) {
        if (val < min) val = min;
        if (val > max) val = max;
        return val;
    }

    /**
     * Reports true only when val lies strictly outside [min, max], so a value equal to either
     * bound is not an overflow.
     */
    public boolean isThresholdOverflow(float val, float min, float max) {
        boolean ret = false;
        if (val < min) ret = true;
        if (val > max) ret = true;
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Read-only sessions get no edit menu, so the mode, unit and range dialogs can only be
        // reached when editing is allowed.
        if (!isReadOnly())
            getMenuInflater().inflate(R.menu.node_type4_20mar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.node_type4_20mar_menu_setmode:
                setMode();
                return true;

            case R.id.node_type4_20mar_menu_setunit:
                setUnit();
                return true;

            // Opens only the minimum dialog; setRangeMin chains to setRangeMax once it accepts a
            // number.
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

    static boolean dbgFlag = false;

    /**
     * The spinner position is the mode's integer value: index 0 is the standard label and index 1
     * is the loop label. The dialog has only an Ok button, so dismissing it leaves the mode
     * unchanged.
     */
    public void setMode() {
        final NwkNode_Type4_20mAT tmpNode = (NwkNode_Type4_20mAT) mNode;
        Builder builder = new Builder(this);

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{
                getResources().getString(R.string.dlg_420t_feature_standard),
                getResources().getString(R.string.dlg_420t_feature_loop),
        });
        final Spinner modeSpinner = new Spinner(this);
        modeSpinner.setAdapter(modeAdapter);
        int pos = tmpNode.mMode.toInt();

        // Out-of-range stored values leave the spinner on its default first entry instead of
        // throwing from setSelection.
        if ((pos >= 0) && (pos < modeAdapter.getCount()))
            modeSpinner.setSelection(pos);

        builder.setView(modeSpinner);
        builder.setTitle(R.string.menu_nwknodeactivitylong_generic_selectmode);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selected = modeSpinner.getSelectedItemPosition();
                tmpNode.mMode.fromInt(selected);

                // The mode is persisted first, and then the widgets are refreshed so that
                // transferToWidgets re-evaluates which data is shown and whether the parameter
                // view stays enabled.
                transferToDB(2);
                transferToWidgets();
            }
        });
        builder.create().show();
    }

    /**
     * Each spinner position matches the same index in unitList, and that index is stored directly
     * as mUnitID.
     */
    public void setUnit() {
        final ArrayList<String> unitSelection = new ArrayList<>();
        final NwkNode_Type4_20mAT tmpNode = (NwkNode_Type4_20mAT) mNode;
        for (int index = 0; index < tmpNode.unitList.size(); index++) {
            unitSelection.add(UnitMap.getReadableUnitNameID(getResources(), tmpNode.unitList.get(index), 2).trim());
        }

        TextView unitSelectionTitle = new TextView(this);
        unitSelectionTitle.setText(R.string.node_type4_20mar_menu_setunits);
        unitSelectionTitle.setPadding((int) GraphicsMisc.convertDpToPx(this, 6), 0, 0, 0);
        final Spinner units = new Spinner(this);

        ArrayAdapter<String> unitSelectionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, unitSelection);
        units.setAdapter(unitSelectionAdapter);

        // Preselects by comparing readable names with the current unit's name. If two units share
        // a name, the last match wins.
        for (int i = 0; i < unitSelection.size(); i++) {
            if (unitSelection.get(i).equals(UnitMap.getReadableUnitNameID(getApplicationContext().getResources(), tmpNode.unitList.get(tmpNode.mUnitID.toInt()), 2).trim())) {
                units.setSelection(i);
            }
        }

        LinearLayout.LayoutParams llParamsTxt = new LinearLayout.LayoutParams((int) GraphicsMisc.convertDpToPx(getApplicationContext(), 100), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams llParamsSpinner = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout item = new LinearLayout(this);
        item.addView(unitSelectionTitle, llParamsTxt);
        item.addView(units, llParamsSpinner);

        LinearLayout llVert = new LinearLayout(this);
        LinearLayout.LayoutParams llVertParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llVert.setOrientation(LinearLayout.VERTICAL);
        llVert.addView(item, llVertParams);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(llVert);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(scrollView);
        builder.setPositiveButton(R.string.dlg_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int pos = units.getSelectedItemPosition();
                // getSelectedItemPosition returns a negative position when nothing is selected, so
                // the node is only touched for a real choice.
                if ((pos >= 0) && (pos < unitSelection.size())) {
                    Log.d("4-20mAT", "pos: " + pos);
                    tmpNode.mUnitID.fromInt(pos);

                    receiverUnits = tmpNode.unitList.get(tmpNode.mUnitID.toInt());
                    // Any other unit keeps the offset and maxRange already stored on the node.
                    if (pos == 0) { // first unit: default range is 0-100
                        tmpNode.mMaxRange.fromDouble(100);
                        tmpNode.mOffset.fromDouble(0);
                    }
                    transferToDB(2);
                } // else: nothing selected!
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dlg_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Set once a minimum has been accepted and cleared when the maximum dialog completes or either
     * dialog is cancelled. transferToWidgets checks it so that a refresh between the two dialogs
     * does not overwrite the parameter view.
     */
    private boolean isBusy = false;


    /**
     * Input must parse as a whole number with Integer.valueOf, so entries like "2.5" or an empty
     * string count as bad values and reopen this dialog. The accepted number becomes the offset,
     * and the new settings are persisted before the maximum dialog opens.
     */
    public void setRangeMin() {
        final NwkNode_Type4_20mAT tmpNode = (NwkNode_Type4_20mAT) mNode;

        NwkDialog.Dlg_StdGenericInputOKCancel(this, true, R.drawable.null_drawable, getString(R.string.dlg_421_setminrange), 1, getResources().getString(R.string.dlg_421_range), new NwkDialog.OnStdInputYesNoListener() {
            @Override
            public void onClose(boolean clickedYes, String input) {
                if (clickedYes) {
                    boolean number = true;
                    int convertedInput = 0;
                    try {
                        convertedInput = Integer.valueOf(input);
                    } catch (NumberFormatException nfe) {
                        number = false;
                    }
                    if (number) {
                        isBusy = true;
                        tmpNode.mOffset.fromInt(convertedInput);
                        // Keeps maxRange at least equal to the offset. For example, with maxRange
                        // 100, entering 150 sets both offset and maxRange to 150.
                        if (tmpNode.mMaxRange.toDouble() < convertedInput) {
                            tmpNode.mMaxRange.fromInt(convertedInput);
                        }
                        Log.d("4-20mAT", "range: " + (tmpNode.mMaxRange.toDouble() - tmpNode.mOffset.toDouble()) + ", raw: " + tmpNode.mRaw.toDouble());
                        transferToDB(2);
                        setRangeMax();
                    } else {
                        String msg = getResources().getString(R.string.dlg_421_badvalue);
                        Toast.makeText(NwkNode_Type4_20mAT_Activity.this, msg, Toast.LENGTH_SHORT).show();
                        // Reopens itself after the toast. isBusy is not touched here, so a retry
                        // after a failed first attempt starts with it still false.
                        setRangeMin();
                    }

                } else {
                    isBusy = false;
                }
            }
        });
    }

    /**
     * Completes the range edit begun in setRangeMin and parses the input the same way. A bad value
     * reopens this dialog with isBusy still true, so widget refreshes stay suppressed until the
     * user enters a number or cancels.
     */
    public void setRangeMax() {
        final NwkNode_Type4_20mAT tmpNode = (NwkNode_Type4_20mAT) mNode;

        NwkDialog.Dlg_StdGenericInputOKCancel(this, false, R.drawable.null_drawable, getString(R.string.dlg_421_setmaxrange), 1, getResources().getString(R.string.dlg_421_range), new NwkDialog.OnStdInputYesNoListener() {
            @Override
            public void onClose(boolean clickedYes, String input) {
                if (clickedYes) {
                    boolean number = true;
                    int convertedInput = 0;
                    try {
                        convertedInput = Integer.valueOf(input);
                    } catch (NumberFormatException nfe) {
                        number = false;
                    }
                    if (number) {
                        tmpNode.mMaxRange.fromInt(convertedInput);
                        // Keeps the offset at or below maxRange. For example, with offset 50,
                        // entering 20 sets both to 20 and shows a toast saying the minimum was
                        // adjusted.
                        if (tmpNode.mOffset.toDouble() > convertedInput) {
                            tmpNode.mOffset.fromInt(convertedInput);
                            String msg = getResources().getString(R.string.dlg_421_adjustminrange);
                            Toast.makeText(NwkNode_Type4_20mAT_Activity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        transferToDB(2);
                        isBusy = false;
                    } else {
                        String msg = getResources().getString(R.string.dlg_421_badvalue);
                        Toast.makeText(NwkNode_Type4_20mAT_Activity.this, msg, Toast.LENGTH_SHORT).show();
                        setRangeMax();
                    }
                } else {
                    isBusy = false;
                }
            }
        });
    }


    /**
     * Builds the view tree, wires the log and script buttons, and sets up the parameter editing.
     * The cast node is dereferenced right away, so mNode must already be set when super.onCreate
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensors_display);
        NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));
        LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_main_view);
        sensorsDisplay = new Sensors_displayView(getApplicationContext(), 32);
        LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        sensorsDisplay.setLayoutParams(lpSensorsDisplay);
        // This node type shows no threshold markers; the parameter view is its only adjustable
        // value.
        sensorsDisplay.showThresholdIndicator(false);
        sensorsDisplay.showThreshold2Indicator(false);
        sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNodeLogActivity();
            }
        });
        setOnScriptChangedListener(new OnScriptChangedListener() {
            @Override
            public void onScriptChanged(boolean flagIsExists, String scriptAsHex) {
                // Keeps the script button's active state in step with whether a script exists, as
                // reported by the base activity's listener.
                sensorsDisplay.setScriptButtonActive(flagIsExists);
            }
        });
        sensorsDisplay.setScriptButtonCallback(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScriptEditorActivity();
            }
        });

        final NwkNode_Type4_20mAT tmpNode = (NwkNode_Type4_20mAT) mNode;
        // The unit must be resolved before the parameter view is configured below, because the
        // display and internal units are both set from receiverUnits.
        this.receiverUnits = tmpNode.unitList.get(tmpNode.mUnitID.toInt());

        this.mParamSet_currentPercentage = new ParameterSetView(NwkNode_Type4_20mAT_Activity.this);
        mParamSet_currentPercentage.setBypassConversion(true);

        // Groups a parameter view, its title string and the sensor datum it edits, so the loop
        // below can wire several parameters the same way. The array currently holds one entry,
        // which is bound to mRaw.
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

        ParamSetVars[] paramPercent = {
                new ParamSetVars(mParamSet_currentPercentage, R.string.paramview_percent_current, (mNode != null) ? ((NwkNode_Type4_20mAT) mNode).mRaw : null),
        };

        for (final ParamSetVars paramSet : paramPercent) {
            // Editing is wired up, and the view is added to the display, only while mMode reads
            // false. Otherwise no listener is attached and the view is never placed in
            // sensorsDisplay.
            if (!tmpNode.mMode.toBoolean()) {

                // The dialog accepts 0..CURRENTTHRESHOLD_MAX, but the stored value is then clamped
                // to the node's range. For example, with offset 4 and maxRange 20, entering 50
                // stores 20.
                paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, 0.0, CURRENTTHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {
                    @Override
                    public void onNewDoubleInput(double newVal) {
                        if (paramSet.number != null) {
                            paramSet.number.fromDouble(capThreshold((float) newVal, (float) tmpNode.mOffset.toDouble(), (float) tmpNode.mMaxRange.toDouble()));
                            transferToDB(2);
                        }
                    }
                });
                paramSet.param.set7SegProperties(5, 1);
                paramSet.param.setEnabled(!isReadOnly());
                // If the unit cannot be applied, the exception is swallowed and the view keeps
                // whatever units it had.
                try {
                    paramSet.param.setDisplayUnit(receiverUnits);
                    paramSet.param.setInternalUnit(receiverUnits);
                } catch (ConversionException e) {
                    // suppress exception
                }
                paramSet.param.setTitle(paramSet.titleID);
                sensorsDisplay.addParameterSetView(paramSet.param);
                paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
                    @Override
                    public void onChange(int range, float diffAngle10000, float velAngle10000) {
                        // Reads the current value in the selected unit and adds 20 units per 10000
                        // of wheel angle. For example, a diffAngle10000 of 2500 adds 5.
                        float currentThreshold = paramSet.param.getValue().floatValue(receiverUnits);
                        currentThreshold += 20 * diffAngle10000 / 10000;
                        // The wheel is stopped as soon as the next step would pass offset or
                        // maxRange, and the value is clamped to that bound before being shown.
                        if (isThresholdOverflow(currentThreshold, (float) tmpNode.mOffset.toDouble(), (float) tmpNode.mMaxRange.toDouble())) {
                            paramSet.param.stopWheel();
                        }

                        currentThreshold = capThreshold(currentThreshold, (float) tmpNode.mOffset.toDouble(), (float) tmpNode.mMaxRange.toDouble());

                        paramSet.param.setValue(Measure.valueOf(currentThreshold, tmpNode.unitList.get(tmpNode.mUnitID.toInt())));

                    } // end onChange()

                    @Override
                    public void onStop(int range) {
                        if (paramSet.number != null) {
                            float tmpVal = (float) paramSet.param.getValue().floatValue(tmpNode.unitList.get(tmpNode.mUnitID.toInt()));
                            paramSet.number.fromDouble(tmpVal);
                            tmpNode.specialExec();
                            transferToDB(2);
                        }
                    } // end onStop()
                });
            } else {
                paramSet.number.fromDouble(tmpNode.mRaw.toDouble());
            } // end if: standard mode => allow adjustments
        } // end loop: params
        // Parameter views are added to sensorsDisplay before sensorsDisplay is attached to the
        // layout, and the display parameters are set up after that.
        main.addView(sensorsDisplay);
        sensorsDisplay.SetSensorsDisplayParams();
        sensorsDisplay.showRSSIIndicator(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));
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
     * Does nothing unless the cursor has a first row. Otherwise it gathers the row's name, mac and
     * serial number plus the node's status, range, unit, readings, battery and RSSI into one map
     * for the display.
     */
    @Override
    protected void transferToWidgets() {
        super.transferToWidgets();
        if ((mCursor != null) && (mCursor.moveToFirst())) {
            final NwkNode_Type4_20mAT tmpNode = (NwkNode_Type4_20mAT) mNode;
            HashMap<String, Object> myMap = new HashMap<>();
            String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
            if (name != null) myMap.put("nameGauge", name);

            String rawStatus = tmpNode.createStatusString();
            Log.d("NwkNodeActivity", "--> transferToWidgets : rawStatus : " + rawStatus);
            if (rawStatus != null) {
                int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
                int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);
                myMap.put("msg", getResources().getString(statusMsgID));

                // Status values 0 to 3 are copied into statusFlag. Any other value leaves
                // statusFlag out of the map.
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
            // Re-reading the unit on every refresh means a change made in setUnit reaches the
            // parameter view the next time this method runs.
            receiverUnits = tmpNode.unitList.get(tmpNode.mUnitID.toInt());
            myMap.put("maxrange", (float) tmpNode.mMaxRange.toDouble());
            myMap.put("offset", (float) tmpNode.mOffset.toDouble());
            myMap.put("unitid", tmpNode.mUnitID.toInt());

            // set parameters  only when wheel is not active
            if ((!this.mParamSet_currentPercentage.isWheelMoving()) && (!isBusy) && (!tmpNode.mMode.toBoolean())) {
                this.mParamSet_currentPercentage.setEnabled(!isReadOnly());
                try {
                    this.mParamSet_currentPercentage.setDisplayUnit(receiverUnits);
                    this.mParamSet_currentPercentage.setInternalUnit(receiverUnits);
                    // keep the raw value within [offset, maxrange]
                    if (tmpNode.mRaw.toDouble() > tmpNode.mMaxRange.toDouble())
                        tmpNode.mRaw.fromDouble(tmpNode.mMaxRange.toDouble());
                    // This clamp changes mRaw on the node in memory only; nothing here persists
                    // it.
                    if (tmpNode.mRaw.toDouble() < tmpNode.mOffset.toDouble())
                        tmpNode.mRaw.fromDouble(tmpNode.mOffset.toDouble());
                    this.mParamSet_currentPercentage.setValue(Measure.valueOf((float) tmpNode.mRaw.toDouble(), receiverUnits));
                } catch (ConversionException e) {
                    // suppress
                } // end try/catch
                // When the block above is skipped in standard mode, data1 and data2 are left out
                // of this map entirely.
                myMap.put("data1", (float) tmpNode.mRaw.toDouble());
                myMap.put("data2", (float) tmpNode.mCurrent.toInt());
            } // end if: params not busy => there are local changes; don't override!
            // When mMode reads true, the readings are always reported and the parameter view is
            // disabled, whatever the wheel or isBusy state.
            if (tmpNode.mMode.toBoolean()) {
                myMap.put("data1", (float) tmpNode.mRaw.toDouble());
                myMap.put("data2", (float) tmpNode.mCurrent.toInt());
                this.mParamSet_currentPercentage.setEnabled(false);
            } // end if : mMode: sensor

            String mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
            if (mac != null) myMap.put("MACaddress", mac);
            String serial = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
            if (serial != null) myMap.put("serialNo", serial);
            myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
            myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
            myMap.put("batteryLevelPercent", (float) tmpNode.mPower.toDouble());
            myMap.put("batteryLevelVolt", (float) tmpNode.mVoltage.toDouble());
            // When the node's special status is 1, the fixed value -666 is sent as rssi in place
            // of the value from getRSSI.
            if (tmpNode.getSpecialStatus() == 1) {
                myMap.put("rssi", -666);
            } else {
                myMap.put("rssi", tmpNode.getRSSI());
            }
            // The display receives the whole map in one call. Keys skipped above, such as
            // statusFlag or data1, are simply missing from this call.
            sensorsDisplay.setSensorCfg(myMap);
        }
    }
}
