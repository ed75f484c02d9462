/*
 * Shows one refractometer node: a sensor display with min and max sugar-content thresholds in
 * Brix, plus an options menu for the display scale and the temperature unit. Every edit, whether
 * from the wheels, the numeric dialogs or the menu, is written into a datum on mNode (cast to
 * NwkNode_TypeRefractometer) and then saved through transferToDB(2). transferToWidgets goes the
 * other way: it reads the first cursor row and the node's datums into a string-keyed map for the
 * display. onCreate builds both threshold views, and each view's wheel stop handler reads the
 * other view.
 */
package nwk.baseStation.smartrek.providers.node;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import javax.measure.Measure;

import nwk.baseStation.smartrek.NwkBaseStationActivity;
import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_SugarContent;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;
import nwk.baseStation.smartrek.units.Custom;

public class NwkNode_TypeRefractometer_Activity extends NwkNodeActivityLong {
    /**
     * Display view built in onCreate; it holds every widget, and transferToWidgets fills it
     * through setSensorCfg.
     */
    Sensors_displayView sensorsDisplay;
    ParameterSetView_SugarContent mParamSet_maxSugarContent;
    ParameterSetView_SugarContent mParamSet_minSugarContent;
    /**
     * Last scale limit computed by the scale dialog. It starts at 80 and is clamped to
     * maxSugarScale before it is stored in the node's mUserScale.
     */
    double mUserScaleHigh = 80; // default
    /**
     * Copy of the node's sensor code, taken by setMinMaxSCScale.
     */
    int mSensorCode = 0;
    /**
     * Range that the scale dialog accepts. Only maxSugarScale is read, as the upper clamp.
     */
    public int minSugarScale = 0;
    public int maxSugarScale = 80;

    /**
     * Bounds for both threshold views, shared by their 7-segment input dialogs and their wheels,
     * whatever the sensor code is.
     */
    public static int SUGARTHRESHOLD_MIN = 0;
    public static int SUGARTHRESHOLD_MAX = 80;

    /**
     * Picks the scale range from the node's sensor code. With no node, nothing is set.
     */
    private void setMinMaxSCScale() {
        if (mNode != null) {
            NwkNode_TypeRefractometer tmpNode = (NwkNode_TypeRefractometer) mNode;
            mSensorCode = tmpNode.mSensorCode.toInt();
            // Code 1 gives 0..80 and code 2 gives 0..35. Any other code keeps the current values,
            // which start at 0..80.
            switch (mSensorCode) {
                case 1:
                    minSugarScale = 0;
                    maxSugarScale = 80;
                    break;
                case 2:
                    minSugarScale = 0;
                    maxSugarScale = 35;
                    break;
            }
        }
    }

    // cap the result if outside of threshold-limits
    public float capThreshold(float val, float min, float max) {
        // Example: capThreshold(85, 0, 80) returns 80, capThreshold(-2, 0, 80) returns 0, and 42
        // is returned unchanged.
        if (val < min) val = min;
        return val > max ? max : val;
    }

    // check for overflow
    public boolean isThresholdOverflow(float val, float min, float max) {
        // Only values strictly outside the range count, so a value equal to min or max is not an
        // overflow.
        boolean ret = false;
        if (val < min) ret = true;
        if (val > max) ret = true;
        return ret;
    }

    /**
     * In read-only mode no items are inflated, but true is still returned, so the menu is still
     * allowed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isReadOnly()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.node_typerefractometer_menu, menu);
        }
        return true;
    }

    /**
     * Each of the three refractometer items is handled here and returns true. Any other item goes
     * to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.node_typerefractometer_menu_setScale:
                setConfigScaleMax();
                return true;
            case R.id.node_typerefractometer_menu_setTempUnit:
                setTempUnit();
                return true;
            case R.id.node_typerefractometer_menu_more:
                genericMaintenanceMenuDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the unit chooser on the node's mTempUnit datum. With no node, nothing opens.
     */
    void setTempUnit() {
        if (mNode != null) {
            NwkNode_TypeRefractometer tmpNode = (NwkNode_TypeRefractometer) mNode;
            chooseTempUnit(tmpNode.mTempUnit);
        }
    }

    /**
     * Lists Celsius and Fahrenheit. Choosing one writes 0 or 1 into the given datum, updates the
     * node's internal unit, and saves.
     */
    public void chooseTempUnit(final NwkNodeDat_Number datumToBeModded) {
        Builder builder = new Builder(this);
        String[] stringlist = {getString(R.string.menu_type_refractometer_TUnit_C), getString(R.string.menu_type_refractometer_TUnit_F)};
        if (mNode != null) {
            final NwkNode_TypeRefractometer tmpNode = (NwkNode_TypeRefractometer) mNode;

            // Each row's text is forced to black to go with the inverse background forced below.
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(NwkNode_TypeRefractometer_Activity.this, android.R.layout.simple_list_item_1, stringlist) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            TextView tmpText = (TextView) super.getView(position, convertView, parent);
                            tmpText.setTextColor(Color.BLACK);

                            return tmpText;
                        }
                    };
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int val;
                            // Position 0 (Celsius) stores 0 and position 1 (Fahrenheit) stores 1.
                            // Any other position changes nothing.
                            if (which == 0) {
                                // C
                                val = 0;
                                datumToBeModded.fromInt(val);
                                // The node's mTempUnit is read back after the write. When called
                                // from setTempUnit it is the same datum, so it gives the value
                                // just stored.
                                tmpNode.setInternalTempUnit(tmpNode.mTempUnit.toInt());
                                transferToDB(2);
                            } else if (which == 1) {
                                // F
                                val = 1;
                                datumToBeModded.fromInt(val);
                                tmpNode.setInternalTempUnit(tmpNode.mTempUnit.toInt());
                                transferToDB(2);
                            }

                        }
                    }
            );
        }
        // These lines run even when mNode is null. The dialog is then shown with no list attached.
        builder.setInverseBackgroundForced(true);
        builder.create().show();
    }

    void setConfigScaleMax() {
        if (mNode != null) {
            final NwkNode_TypeRefractometer tmpNode = (NwkNode_TypeRefractometer) mNode;
            chooseScale(tmpNode.mUserScale);
        }
    }

    /**
     * Asks for a top-of-scale value, rounds it to a multiple of 10, keeps it no lower than the
     * current raw reading and no higher than maxSugarScale, then stores it in the given datum.
     * With no node, no dialog is shown.
     */
    public void chooseScale(final NwkNodeDat_Number datumToBeModded) {
        Builder builder2 = new Builder(NwkNode_TypeRefractometer_Activity.this);
        final EditText edit = new EditText(NwkNode_TypeRefractometer_Activity.this.getApplicationContext());
        // Decimal, signed numeric input. Text that still fails to parse is caught below.
        edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
        builder2.setTitle(R.string.dlg_setScale);
        builder2.setInverseBackgroundForced(true);
        builder2.setView(edit);

        if (mNode != null) {
            final NwkNode_TypeRefractometer tmpNode = (NwkNode_TypeRefractometer) mNode;

            builder2.setPositiveButton(R.string.dlg_btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    int tmpUserScaleHigh = 0;
                    String tmp = edit.getText().toString();
                    Double val = null;
                    boolean success = true;
                    try {
                        // Empty or malformed text throws NumberFormatException. That sets success
                        // to false and posts the invalid-value message, with nothing stored.
                        val = Double.parseDouble(tmp);
                    } catch (NumberFormatException e) {
                        success = false;
                    }

                    if (success) {
                        // An entry at or above maxSugarScale skips rounding and takes
                        // maxSugarScale itself. With sensor code 2, an entry of 50 gives 35.
                        if (val < maxSugarScale) {
                            // round the scale up to the next multiple of 10, never below the current reading
                            if (val >= tmpNode.mSugarContentRaw.toDouble()) {
                                // val + 10 - (val % 10) moves to the next multiple of 10, even
                                // from an exact one. An entry of 23.5 gives 23.5 + 10 - 3.5 = 30,
                                // and 30 gives 40. The result is then limited to maxSugarScale, so
                                // 75 gives 80.
                                tmpUserScaleHigh = Math.round((float) (val + 10 - (val % 10)));
                                mUserScaleHigh = Math.min(tmpUserScaleHigh, maxSugarScale);
                            } else {
                                // The same rounding is applied to the raw reading instead. An
                                // entry of 10 with a reading of 42.3 gives 42.3 + 10 - 2.3 = 50.
                                tmpUserScaleHigh = Math.round((float) (tmpNode.mSugarContentRaw.toDouble() + 10 - (tmpNode.mSugarContentRaw.toDouble() % 10)));
                                mUserScaleHigh = Math.min(tmpUserScaleHigh, maxSugarScale);
                            }
                        } else {

                            mUserScaleHigh = maxSugarScale;
                        }

                        // The result is stored in the datum given to chooseScale (mUserScale when
                        // opened from the menu) and saved.
                        datumToBeModded.fromDouble(mUserScaleHigh);
                        transferToDB(2);
                    } else {
                        NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_invalidValue), true);
                    }
                }
            });


            // Cancel saves nothing and only posts a cancel message.
            builder2.setNegativeButton(R.string.dlg_btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_canceled), false);
                }
            });

            AlertDialog alert = builder2.create();
            alert.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scale range is set before any views are built. It uses mNode as it stands after
        // super.onCreate.
        this.setMinMaxSCScale();
        setContentView(R.layout.sensors_display);
        NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName()));

        LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_main_view);

        sensorsDisplay = new Sensors_displayView(getApplicationContext(), 11);

        LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        sensorsDisplay.setLayoutParams(lpSensorsDisplay);

        // The refractometer widget uses the global unit bundle, the same one that sets the units
        // of the two threshold views.
        sensorsDisplay.refractometerWidget.setDisplayUnits(NwkGlobals.getUnitBundle());

        sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNodeLogActivity();
            }
        });

        // The script button is shown active only while a script exists for this node.
        setOnScriptChangedListener(new OnScriptChangedListener() {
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

        mParamSet_maxSugarContent = new ParameterSetView_SugarContent(this);
        // A typed maximum is checked against the shared bounds by the dialog. It is then raised to
        // at least the stored minimum: with a minimum of 20, an entry of 15 is saved as 20.
        mParamSet_maxSugarContent.set7SegDefaultOnClickListener(R.string.paramview_sugar_content_max_error, SUGARTHRESHOLD_MIN, SUGARTHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {
            @Override
            public void onNewDoubleInput(double val) {
                if (mNode != null) {
                    NwkNode_TypeRefractometer tmpNode = (NwkNode_TypeRefractometer) mNode;
                    tmpNode.mMaxSugarContent.fromDouble(Math.max(val, tmpNode.mMinSugarContent.toDouble()));
                    transferToDB(2);
                }
            }
        });

        mParamSet_maxSugarContent.set7SegProperties(5, 1);
        mParamSet_maxSugarContent.setEnabled(!isReadOnly());
        mParamSet_maxSugarContent.setDisplayUnit(NwkGlobals.getUnitBundle().sugarContent);
        mParamSet_maxSugarContent.setTitle(R.string.paramview_sugar_content_max_error);
        sensorsDisplay.addParameterSetView(mParamSet_maxSugarContent);

        // Turning the wheel changes only the on-screen value. The node is written once, when the
        // wheel stops.
        mParamSet_maxSugarContent.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
            @Override
            public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
                if (mNode != null) {
                    float currentErrorThresholdMax = (Float) mParamSet_maxSugarContent.getValue().getValue();
                    // The wheel delta is scaled by 20/10000. A delta of 2500 adds 5, so 30 becomes
                    // 35.
                    currentErrorThresholdMax += (20 * diffAngle10000) / 10000;
                    // Going past a bound stops the wheel, and the value is then capped. From 79, a
                    // delta of 1000 gives 81, so the wheel stops and 80 is shown.
                    if (isThresholdOverflow(currentErrorThresholdMax, SUGARTHRESHOLD_MIN, SUGARTHRESHOLD_MAX)) {
                        mParamSet_maxSugarContent.stopWheel();
                    }
                    currentErrorThresholdMax = capThreshold(currentErrorThresholdMax, SUGARTHRESHOLD_MIN, SUGARTHRESHOLD_MAX);
                    mParamSet_maxSugarContent.setValue(Measure.valueOf(currentErrorThresholdMax, Custom.BRIX));
                }
            }

            @Override
            public void onStop(int angle10000) {
                if (mNode != null) {
                    NwkNode_TypeRefractometer tmpNode = (NwkNode_TypeRefractometer) mNode;
                    // Both views hold Float values in Brix. The max view's value is raised to the
                    // min view's value before it is saved.
                    float tmpVal = (Float) mParamSet_maxSugarContent.getValue().getValue();
                    float minVal = (Float) mParamSet_minSugarContent.getValue().getValue();

                    // do not allow Max value to be smaller than Min-threshold!
                    if (minVal > tmpVal) tmpVal = minVal;

                    tmpNode.mMaxSugarContent.fromDouble(tmpVal);
                    transferToDB(2);
                }
            }
        });

        mParamSet_minSugarContent = new ParameterSetView_SugarContent(this);
        mParamSet_minSugarContent.set7SegDefaultOnClickListener(R.string.paramview_sugar_content_min_error, SUGARTHRESHOLD_MIN, SUGARTHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {
            @Override
            public void onNewDoubleInput(double val) {
                if (mNode != null) {
                    NwkNode_TypeRefractometer tmpNode = (NwkNode_TypeRefractometer) mNode;
                    // A typed minimum is limited to the stored maximum: with a maximum of 60, an
                    // entry of 70 is saved as 60.
                    tmpNode.mMinSugarContent.fromDouble(Math.min(val, tmpNode.mMaxSugarContent.toDouble()));
                    transferToDB(2);
                }
            }
        });
        mParamSet_minSugarContent.set7SegProperties(5, 1);
        mParamSet_minSugarContent.setEnabled(!isReadOnly());
        mParamSet_minSugarContent.setDisplayUnit(NwkGlobals.getUnitBundle().sugarContent);
        mParamSet_minSugarContent.setTitle(R.string.paramview_sugar_content_min_error);
        sensorsDisplay.addParameterSetView(mParamSet_minSugarContent);
        mParamSet_minSugarContent.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
            @Override
            public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
                if (mNode != null) {
                    float currentErrorThresholdMin = (Float) mParamSet_minSugarContent.getValue().getValue();
                    // The same 20/10000 scaling, overflow stop and capping as the maximum wheel.
                    currentErrorThresholdMin += (20 * diffAngle10000) / 10000;
                    if (isThresholdOverflow(currentErrorThresholdMin, SUGARTHRESHOLD_MIN, SUGARTHRESHOLD_MAX)) {
                        mParamSet_minSugarContent.stopWheel();
                    }
                    currentErrorThresholdMin = capThreshold(currentErrorThresholdMin, SUGARTHRESHOLD_MIN, SUGARTHRESHOLD_MAX);
                    mParamSet_minSugarContent.setValue(Measure.valueOf(currentErrorThresholdMin, Custom.BRIX));
                }
            }

            @Override
            public void onStop(int angle10000) {
                if (mNode != null) {
                    NwkNode_TypeRefractometer tmpNode = (NwkNode_TypeRefractometer) mNode;
                    // The min view's value is lowered to the max view's value when it is larger,
                    // then saved.
                    float tmpVal = (Float) mParamSet_minSugarContent.getValue().getValue();
                    float maxVal = (Float) mParamSet_maxSugarContent.getValue().getValue();

                    // do not allow Min value to be bigger than Max-threshold!
                    if (tmpVal > maxVal) tmpVal = maxVal;

                    tmpNode.mMinSugarContent.fromDouble(tmpVal);
                    transferToDB(2);
                }


            }
        });

        // The display is added only after both parameter views are attached to it, and before it
        // is set up and its indicators are toggled.
        main.addView(sensorsDisplay);

        sensorsDisplay.SetSensorsDisplayParams();

        sensorsDisplay.showBattery(true);
        sensorsDisplay.showRSSIIndicator(true);
        // Both threshold indicators are hidden, and the battery and RSSI indicators are shown.
        sensorsDisplay.showThresholdIndicator(false);
        sensorsDisplay.showThreshold2Indicator(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters a container built the same way as the one registered in onCreate, from the
        // same root view and class simple name, then tears down the display.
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

    @Override
    protected void transferToWidgets() {
        // Runs after the superclass transfer and works only on the first cursor row. With a null
        // or empty cursor, the display is not updated.
        super.transferToWidgets();

        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                NwkNode_TypeRefractometer tmpNode = (NwkNode_TypeRefractometer) mNode;

                HashMap<String, Object> myMap = new HashMap<String, Object>();
                // getColumnIndexOrThrow throws if the name, mac or serialNumber column is missing.
                // A null value only leaves that key out of the map.
                String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
                if (name != null) {
                    myMap.put("nameGauge", name);
                }
                // The node builds a status string. Both the message resource ID and the status ID
                // are parsed from it.
                String rawStatus = tmpNode.createStatusString();
                if (rawStatus != null) {
                    int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
                    int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);

                    myMap.put("msg", getResources().getString(statusMsgID));

                    // Only status IDs 0 to 3 set statusFlag. Any other ID leaves the key out,
                    // while the message is still put.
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

                myMap.put("scale", 1.f);

                if (tmpNode.getData1Shortcut() != null) {
                    myMap.put("data1", (float) tmpNode.getData1Shortcut().toDouble());
                }
                if (tmpNode.getData2Shortcut() != null) {
                    myMap.put("data2", (float) tmpNode.getData2Shortcut().toDouble());
                }
                // A view whose wheel is turning is not refreshed from the node, so a save does not
                // overwrite the value being dialed. Its key is also left out of the map for that
                // pass.
                if (!mParamSet_maxSugarContent.isWheelMoving()) {
                    mParamSet_maxSugarContent.setValue(Measure.valueOf((float) (tmpNode.mMaxSugarContent.toDouble()), Custom.BRIX));
                    myMap.put("maxSugarContent", (float) (tmpNode.mMaxSugarContent.toDouble()));
                }
                if (!mParamSet_minSugarContent.isWheelMoving()) {
                    mParamSet_minSugarContent.setValue(Measure.valueOf((float) (tmpNode.mMinSugarContent.toDouble()), Custom.BRIX));
                    myMap.put("minSugarContent", (float) (tmpNode.mMinSugarContent.toDouble()));
                }
                // The sensor code is sent only when the datum exists. The battery, user-scale and
                // temperature-unit keys are always put.
                if (tmpNode.mSensorCode != null) {
                    myMap.put("sensorcode", tmpNode.mSensorCode.toInt());
                }
                String mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
                if (mac != null) {
                    myMap.put("MACaddress", mac);
                }
                String serial = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
                if (serial != null) {
                    myMap.put("serialNo", serial);
                }
                // The network and channel come from the global RF defaults, not from the cursor
                // row.
                myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
                myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
                myMap.put("batteryLevelPercent", (float) tmpNode.mPower.toDouble());
                myMap.put("batteryLevelVolt", (float) tmpNode.mVoltage.toDouble());

                myMap.put("userScaleHigh", (float) tmpNode.mUserScale.toDouble());
                // The temperature unit is the node's own, set from its mTempUnit datum.
                myMap.put("tempUnit", tmpNode.UNIT_TEMPERATURE);

                // When the node's special status is 1, the fixed value -666 is sent in place of
                // the node's RSSI.
                if (tmpNode.getSpecialStatus() == 1) {
                    myMap.put("rssi", -666);
                } else {
                    myMap.put("rssi", tmpNode.getRSSI());
                }

                // Hands the whole map to the display in one call. Keys left out above are simply
                // absent.
                sensorsDisplay.setSensorCfg(myMap);
            }
        }
    }
}
