/*
 * Shows an extended pressure node with up to four pressure channels and a temperature reading. It
 * lets the user edit, for each channel, an error threshold and a zero offset, plus high and low
 * temperature thresholds. onCreate builds a Sensors_displayView whose parameter views write edits
 * from seven-segment dialogs and side wheels straight into the node's number fields, then save
 * them with transferToDB(2). transferToWidgets, overriding the base class hook, reads the cursor
 * and node back into a key/value map for the display. It also picks units per gauge from the
 * global unit bundle and hides the controls of channels whose raw reading marks them absent.
 */
package nwk.baseStation.smartrek.providers.node;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;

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

public class NwkNode_TypePressureExtended_Activity extends NwkNodeActivityLong {

    /**
     * Scale profiles handed to the gauges by the selectors below. The inHg profile goes to gauges
     * 1 and 2, the _pm60 profile to any other gauge number, and the bar and psi profiles to every
     * gauge number.
     */
    private static final UnitScaleProp p_unitScaleProp_inHG = new UnitScaleProp(-30f, 30f, -30f, 30f, 1, 2f, 5);
    private static final UnitScaleProp p_unitScaleProp_inHG_pm60 = new UnitScaleProp(-125f, 125f, -125f, 125f, 1, 10f, 5);
    private static final UnitScaleProp p_unitScaleProp_bar = new UnitScaleProp(-5f, 5f, -5f, 5f, 1, 0.5f, 5);
    private static final UnitScaleProp p_unitScaleProp_psi = new UnitScaleProp(0f, 60f, 0f, 60f, 1, 2f, 5);

    /**
     * Temperature scale profiles, one per display unit, chosen by getTemperatureDisplayUnit.
     */
    private static final UnitScaleProp t_unitScaleProp_C = new UnitScaleProp(-30f, 30f, -25f, 25f, 2, 1f, 5);
    private static final UnitScaleProp t_unitScaleProp_F = new UnitScaleProp(-20f, 85f, -10f, 75f, 2, 2f, 5);

    private static UnitScaleProp getTemperatureDisplayUnit() {
        UnitScaleProp ret;

        // Only an exact Fahrenheit match picks the Fahrenheit profile; any other temperature unit
        // in the bundle falls back to the Celsius profile.
        if (NwkGlobals.getUnitBundle().temperature.equals(NonSI.FAHRENHEIT)) {
            ret = t_unitScaleProp_F;
        } else {
            ret = t_unitScaleProp_C;
        }

        return ret;
    }

    private static UnitScaleProp getPressureDisplayUnit(int gauge) {
        UnitScaleProp ret;

        // Gauges 1 and 2 share one inHg profile, and every other number (only 3 is passed here)
        // gets the _pm60 one. A BAR unit overrides both with the bar profile. For example, gauge 3
        // with an inHg bundle returns p_unitScaleProp_inHG_pm60.
        if (gauge == 1 || gauge == 2) {
            if (NwkGlobals.getUnitBundle().pressure.equals(NonSI.BAR)) {
                ret = p_unitScaleProp_bar;
            } else {
                ret = p_unitScaleProp_inHG;
            }
        } else {
            if (NwkGlobals.getUnitBundle().pressure.equals(NonSI.BAR)) {
                ret = p_unitScaleProp_bar;
            } else {
                ret = p_unitScaleProp_inHG_pm60;
            }
        }

        return ret;
    }

    private static UnitScaleProp getPressurePositiveDisplayUnit(int gauge) {
        UnitScaleProp ret;

        // Both branches make the same choice, so the gauge number does not change the result: BAR
        // gives the bar profile, and any other positive-pressure unit gives psi.
        if (gauge == 1 || gauge == 2) {
            if (NwkGlobals.getUnitBundle().pressurePositive.equals(NonSI.BAR)) {
                ret = p_unitScaleProp_bar;
            } else {
                ret =p_unitScaleProp_psi;
            }
        } else {
            if (NwkGlobals.getUnitBundle().pressurePositive.equals(NonSI.BAR)) {
                ret = p_unitScaleProp_bar;
            } else {
                ret =p_unitScaleProp_psi;
            }
        }

        return ret;
    }

    static boolean dbgFlag = false;

    Sensors_displayView sensorsDisplay;

    ParameterSetView_Pressure mParamSet_pressureThreshold_error;
    ParameterSetView_Pressure mParamSet_pressureThreshold_error2;
    ParameterSetView_Pressure mParamSet_pressureThreshold_error3;
    ParameterSetView_Pressure mParamSet_pressureThreshold_error4;
    ParameterSetView_Pressure mParamSet_pressureZeroOffset;
    ParameterSetView_Pressure mParamSet_pressureZeroOffset2;
    ParameterSetView_Pressure mParamSet_pressureZeroOffset3;
    ParameterSetView_Pressure mParamSet_pressureZeroOffset4;
    ParameterSetView_Temperature mParamSet_temperatureThreshold_hi;
    ParameterSetView_Temperature mParamSet_temperatureThreshold_lo;

    /**
     * Limits for the temperature thresholds, applied by both the seven-segment dialog and the
     * wheel, in Celsius for the wheel.
     */
    public static final float TEMPERATURETHRESHOLD_MIN = -99f;
    public static final float TEMPERATURETHRESHOLD_MAX = 100f;

    /**
     * Limits for the four pressure error thresholds; the wheel handler checks them after
     * converting the value to inches of mercury.
     */
    public static final float PRESSURETHRESHOLD_MIN = -31f;
    public static final float PRESSURETHRESHOLD_MAX = 123f;

    /**
     * Limits for the four zero offsets, also checked in inches of mercury by the wheel handler.
     */
    public static final float ZEROCALIB_MIN = -0.64f;
    public static final float ZEROCALIB_MAX = +0.635f;

    /**
     * Clamps val into [min, max] by testing the lower bound first and then the upper. For example,
     * 130 with [-31, 123] returns 123, and -40 returns -31.
     */
    public float capThreshold(float val, float min, float max) {

        if (val < min) {
            val = min;
        }

        if (val > max) {
            val = max;
        }

        return val;
    }

    /**
     * Reports whether val lies outside [min, max]; the bounds themselves count as inside, so 123
     * with max 123 gives false.
     */
    public boolean isThresholdOverflow(float val, float min, float max) {
        boolean ret = false;

        if (val < min) {
            ret = true;
        }

        if (val > max) {
            ret = true;
        }

        return ret;
    }

    // ---------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In read-only mode no entries are inflated, but true is still returned, so the menu is
        // still allowed to show.
        if (!isReadOnly()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.node_typepressuregauge_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the selection; any other id is passed to the
        // base class.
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
    void setConfigCalibZero(boolean ask, double defaultPressureRaw) {
        // Without a node there is nothing to calibrate, so the call returns silently.
        if (mNode == null) {
            return;
        }

        // The cast needs mNode to be a NwkNode_TypePressureExtended; any other node type would
        // throw ClassCastException here.
        final NwkNode_TypePressureExtended tmpNode = (NwkNode_TypePressureExtended) mNode;

        double tmpPressureRaw = defaultPressureRaw;
        // When asking, the live raw pressure of channel 1 replaces defaultPressureRaw. The
        // non-asking path uses the value it was given, which the Yes handler below supplies.
        if (ask) {
            tmpPressureRaw = tmpNode.mPressureRaw.toDouble();
        }

        final double pressureRaw = tmpPressureRaw;
        boolean proceed = true;
        // A raw reading of magnitude 1 or more needs confirmation. Yes re-enters this method with
        // ask false and the same reading, which skips this check and saves; No only shows a toast.
        // For example, 1.2 prompts, while 0.3 saves at once.
        if ((Math.abs(pressureRaw) >= 1) && (ask)) {
            proceed = false;
            NwkDialog.Dlg_StdYesNo(this,
                    R.drawable.null_drawable,
                    R.string.dlg_calib,
                    getResources().getString(R.string.dlg_pressurezerocalib_toohigh),
                new Runnable() {    // onClickYes
                @Override
                public void run() {
                    setConfigCalibZero(false, pressureRaw);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    String msg = getResources().getString(R.string.dlg_calib_canceled);
                    Toast.makeText(NwkNode_TypePressureExtended_Activity.this, msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        if (proceed) {
            // The new offset is the negative of the current raw reading, so a raw 0.3 stores an
            // offset of -0.3, meant to bring that reading back to zero.
            double zeroOffset = -pressureRaw;
            tmpNode.mCalibZero.fromDouble(zeroOffset);
            // Persists the changed node field; every edit in this activity saves with this same
            // call and argument.
            transferToDB(2);

            // The message shows the stored offset as a double followed by a unit word taken from
            // resources.
            String msg = getResources().getString(R.string.dlg_pressurezerocalib_newzero) + zeroOffset + " " + getResources().getString(R.string.dlg_pressurecalib_inhg);

            Toast.makeText(NwkNode_TypePressureExtended_Activity.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    void setConfigCalibResetFactory() {
        if (mNode == null) {
            return;
        }

        // Final so the Yes handler below can use the same node reference.
        final NwkNode_TypePressureExtended tmpNode = (NwkNode_TypePressureExtended) mNode;

        String msg = getResources().getString(R.string.dlg_pressureresetfactory_question);

        NwkDialog.Dlg_StdYesNo(this,
                R.drawable.null_drawable,
                R.string.dlg_calib,
                msg,
                new Runnable() {
            @Override
            public void run() {

                // A freshly built node supplies the factory default. Only mCalibZero is reset;
                // mCalibZero2 to mCalibZero4 keep their values.
                NwkNode_TypePressureExtended defaultNode = new NwkNode_TypePressureExtended();

                tmpNode.mCalibZero.fromDouble(defaultNode.mCalibZero.toDouble());

                transferToDB(2);

                Toast.makeText(NwkNode_TypePressureExtended_Activity.this,
                        getResources().getString(R.string.dlg_pressureresetfactory_ok),
                        Toast.LENGTH_SHORT).show();
            }
        }, new Runnable() {
            @Override
            public void run() {
                String msg = getResources().getString(R.string.dlg_calib_canceled);
                Toast.makeText(NwkNode_TypePressureExtended_Activity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---------------------------------------------------------------------------------

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sensors_display);

        // Registers the root view under the activity's simple class name; onDestroy unregisters it
        // with a container built the same way.
        NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), this.getClass().getSimpleName()));

        /*--------------------ADJUST FORM--------------------------------------*/

        LinearLayout main = (LinearLayout)findViewById(R.id.sensors_display_main_view);

        /*--------------------------------------------------------------------------------------*/

        sensorsDisplay = new Sensors_displayView(getApplicationContext(), 6);

        // The display fills the main layout in both directions.
        LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        sensorsDisplay.setLayoutParams(lpSensorsDisplay);
        // Both threshold indicators start hidden here; transferToWidgets later supplies threshold
        // values through the map.
        sensorsDisplay.showThresholdIndicator(false);
        sensorsDisplay.showThreshold2Indicator(false);

        ((GaugeView)sensorsDisplay.pressureWidget).setEnabled(!isReadOnly());
        ((GaugeView)sensorsDisplay.pressureWidget2).setEnabled(!isReadOnly());
        ((GaugeView)sensorsDisplay.pressureWidget3).setEnabled(!isReadOnly());
        // Gauges accept input only when the activity is not read-only. The fourth widget is used
        // without a GaugeView cast, here and later.
        sensorsDisplay.pressureWidget4.setEnabled(!isReadOnly());

        /*
        * DEACTIVATED EXTERNAL LIGHTING
        * */
        ((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(false);
        ((GaugeView)sensorsDisplay.pressureWidget2).enableExternalLighting(false);
        ((GaugeView)sensorsDisplay.pressureWidget3).enableExternalLighting(false);
        // External lighting starts off on all four gauges; transferToWidgets turns it on when the
        // node reports a nonzero special status.
        sensorsDisplay.pressureWidget4.enableExternalLighting(false);

        sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNodeLogActivity();
            }
        });

        // Keeps the script button's active state in step with whether a script exists for the
        // node.
        setOnScriptChangedListener(new OnScriptChangedListener() {
            @Override
            public void onScriptChanged(boolean scriptExists, String scriptStr) {

                sensorsDisplay.setScriptButtonActive(scriptExists);
            }
        });

        sensorsDisplay.setScriptButtonCallback(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScriptEditorActivity();
            }
        });

        // The on-screen menu button opens the same options menu built in onCreateOptionsMenu.
        sensorsDisplay.setMenuButtonCallback(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOptionsMenu();
            }
        });

        // One parameter view per editable value: four error thresholds, four zero offsets and two
        // temperature thresholds. transferToWidgets refreshes them all from the node later.
        mParamSet_pressureThreshold_error = new ParameterSetView_Pressure(this);
        mParamSet_pressureThreshold_error2 = new ParameterSetView_Pressure(this);
        mParamSet_pressureThreshold_error3 = new ParameterSetView_Pressure(this);
        mParamSet_pressureThreshold_error4 = new ParameterSetView_Pressure(this);
        mParamSet_pressureZeroOffset = new ParameterSetView_Pressure(this);
        mParamSet_pressureZeroOffset2 = new ParameterSetView_Pressure(this);
        mParamSet_pressureZeroOffset3 = new ParameterSetView_Pressure(this);
        mParamSet_pressureZeroOffset4 = new ParameterSetView_Pressure(this);
        mParamSet_temperatureThreshold_hi = new ParameterSetView_Temperature(this);
        mParamSet_temperatureThreshold_lo = new ParameterSetView_Temperature(this);

        // Ties a pressure parameter view to its title and the node number it edits, so the setup
        // loops below can treat all four channels the same way.
        class ParamSetVars {
            ParameterSetView_Pressure param;
            int titleID;
            NwkNodeDat_Number number;

            ParamSetVars(ParameterSetView_Pressure param, int titleID, NwkNodeDat_Number number) {
                this.param = param;
                this.titleID = titleID;
                this.number = number;
            }
        }

        final ParamSetVars[] paramErrorArray = new ParamSetVars[4];
        // The node fields are captured once, here. If mNode is null at this point, number stays
        // null and the listeners below never save.
        paramErrorArray[0] = new ParamSetVars(mParamSet_pressureThreshold_error, R.string.paramview_pressure_threshold_error, mNode != null ? ((NwkNode_TypePressureExtended)mNode).mMinPressure : null);
        paramErrorArray[1] = new ParamSetVars(mParamSet_pressureThreshold_error2, R.string.paramview_pressure_threshold_error_2, mNode != null ? ((NwkNode_TypePressureExtended)mNode).mMinPressure2 : null);
        paramErrorArray[2] = new ParamSetVars(mParamSet_pressureThreshold_error3, R.string.paramview_pressure_threshold_error_3, mNode != null ? ((NwkNode_TypePressureExtended)mNode).mMinPressure3 : null);
        paramErrorArray[3] = new ParamSetVars(mParamSet_pressureThreshold_error4, R.string.paramview_pressure_threshold_error_4, mNode != null ? ((NwkNode_TypePressureExtended)mNode).mMinPressure4 : null);

        // Zero offsets use the same holder; its order matches the threshold array, so index 0 is
        // channel 1 in both.
        final ParamSetVars[] paramZeroArray = new ParamSetVars[4];
        paramZeroArray[0] = new ParamSetVars(mParamSet_pressureZeroOffset, R.string.paramview_pressure_zero_offset, mNode != null ? ((NwkNode_TypePressureExtended)mNode).mCalibZero : null);
        paramZeroArray[1] = new ParamSetVars(mParamSet_pressureZeroOffset2, R.string.paramview_pressure_zero_offset_2, mNode != null ? ((NwkNode_TypePressureExtended)mNode).mCalibZero2 : null);
        paramZeroArray[2] = new ParamSetVars(mParamSet_pressureZeroOffset3, R.string.paramview_pressure_zero_offset_3, mNode != null ? ((NwkNode_TypePressureExtended)mNode).mCalibZero3 : null);
        paramZeroArray[3] = new ParamSetVars(mParamSet_pressureZeroOffset4, R.string.paramview_pressure_zero_offset_4, mNode != null ? ((NwkNode_TypePressureExtended)mNode).mCalibZero4 : null);

        // Same holder for the temperature views, which need the temperature parameter view type.
        class ParamSetVarsTemp {
            ParameterSetView_Temperature param;
            int titleID;
            NwkNodeDat_Number number;

            ParamSetVarsTemp(ParameterSetView_Temperature param, int titleID, NwkNodeDat_Number number) {
                this.param = param;
                this.titleID = titleID;
                this.number = number;
            }
        }

        final ParamSetVarsTemp[] paramTemp = new ParamSetVarsTemp[2];
        paramTemp[0] = new ParamSetVarsTemp(mParamSet_temperatureThreshold_hi, R.string.paramview_temperature_threshold_hi, mNode != null ? ((NwkNode_TypePressureExtended)mNode).mTempThresholdHi : null);
        paramTemp[1] = new ParamSetVarsTemp(mParamSet_temperatureThreshold_lo, R.string.paramview_temperature_threshold_lo, mNode != null ? ((NwkNode_TypePressureExtended)mNode).mTempThresholdLo : null);

        // nbParamset counts from 1 to 4 inside the loop and picks which channel is being set up
        // when units are assigned.
        int nbParamset = 0;
        for (final ParamSetVars paramSet : paramErrorArray) {
            nbParamset++;
            // Typed values are bounded by the pressure threshold limits and written directly into
            // the node number, then saved.
            paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {
                @Override
                public void onNewDoubleInput(double val) {
                    if (paramSet.number != null) {
                        paramSet.number.fromDouble(val);
                        transferToDB(2);
                    }
                }
            });
            paramSet.param.set7SegProperties(5, 1);
            paramSet.param.setEnabled(!isReadOnly());

            final NwkNode_TypePressureExtended tmpNode = (NwkNode_TypePressureExtended)mNode;

            // Units depend on sensor code and channel. Codes 0 and 1 give channel 1 the pressure
            // unit and channel 2 the positive-pressure unit; code 1 also gives channel 3 the
            // pressure unit. Channel 4, every other code, and a null node keep the view's default.
            if (tmpNode == null) {
                // Without a node, the view keeps its own default unit.
            } else if((tmpNode.mSensorCode.toDouble() == 0 || tmpNode.mSensorCode.toDouble() == 1) && nbParamset == 1) {
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressure);
            } else if((tmpNode.mSensorCode.toDouble() == 0 || tmpNode.mSensorCode.toDouble() == 1) && nbParamset == 2) {
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressurePositive);
            } else if(tmpNode.mSensorCode.toDouble() == 1 && nbParamset == 3) {
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressure);
            }

            paramSet.param.setTitle(paramSet.titleID);
            sensorsDisplay.addParameterSetView(paramSet.param);

            // The wheel edits only the on-screen value while turning; the node is written once, in
            // onStop.
            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {  // WHEEL LISTENERS

                @Override
                public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
                    // The current value is read back in inches of mercury, whatever unit the view
                    // shows, so the arithmetic and limits below work in one unit.
                    float currentErrorThreshold = (float)(paramSet.param.getValue()
                        .to(NonSI.INCH_OF_MERCURY)
                        .getValue());

                    // A wheel step of diffAngle10000 adds diffAngle10000 * 20 / 10000. For
                    // example, 500 adds 1.0 inHg and 5000 adds 10.
                    currentErrorThreshold += ((diffAngle10000 * 20.f) / 10000.f);

                    // The overflow test runs before clamping so the wheel is stopped at a limit.
                    // For example, 122 plus 2 is 124, which stops the wheel and is then capped to
                    // 123.
                    if (isThresholdOverflow(currentErrorThreshold, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX)) {
                        paramSet.param.stopWheel();
                    }

                    currentErrorThreshold = capThreshold(currentErrorThreshold, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX);

                    paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, NonSI.INCH_OF_MERCURY));

                }

                @Override
                public void onStop(int angle10000) {
                    // On release the displayed value is converted back to inches of mercury and
                    // stored. With no node captured, nothing is saved.
                    if (paramSet.number != null) {
                        float tmpVal = (float)(paramSet.param.getValue()
                                .to(NonSI.INCH_OF_MERCURY)
                                .getValue());

                        paramSet.number.fromDouble(tmpVal);
                        transferToDB(2);
                    }
                }
            });
        }

        // The counter restarts so the zero-offset loop applies the same channel numbering as the
        // threshold loop.
        nbParamset = 0;

        for (final ParamSetVars paramSet : paramZeroArray) {
            nbParamset++;
            // Typed zero offsets are bounded by the zero calibration limits instead of the
            // threshold limits.
            paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, ZEROCALIB_MIN, ZEROCALIB_MAX, new NwkDialog.OnNewDoubleInputListener() {
                @Override
                public void onNewDoubleInput(double val) {
                    if (paramSet.number != null) {
                        paramSet.number.fromDouble(val);
                        transferToDB(2);
                    }
                }
            });
            // Same seven-segment setup as the thresholds except for the second argument, 3 here
            // instead of 1.
            paramSet.param.set7SegProperties(5, 3);
            paramSet.param.setEnabled(!isReadOnly());

            final NwkNode_TypePressureExtended tmpNode = (NwkNode_TypePressureExtended)mNode;

            if (tmpNode == null) {
                // Without a node, the view keeps its own default unit.
            } else if((tmpNode.mSensorCode.toDouble() == 0 || tmpNode.mSensorCode.toDouble() == 1) && nbParamset == 1) {
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressure);
            } else if((tmpNode.mSensorCode.toDouble() == 0 || tmpNode.mSensorCode.toDouble() == 1) && nbParamset == 2) {
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressurePositive);
            } else if(tmpNode.mSensorCode.toDouble() == 1 && nbParamset == 3) {
                paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressure);
            }

            paramSet.param.setTitle(paramSet.titleID);
            sensorsDisplay.addParameterSetView(paramSet.param);

            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {  // WHEEL LISTENERS

                @Override
                public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
                    float currentZeroCalib = (float) (paramSet.param.getValue()
                        .to(NonSI.INCH_OF_MERCURY)
                        .getValue());

                // Zero offsets move twenty times slower than thresholds: diffAngle10000 / 10000,
                // so 500 adds 0.05 inHg.
                currentZeroCalib += ((diffAngle10000) / 10000.f);

                // Offsets are held to -0.64 to +0.635. For example, 0.63 plus 0.01 is 0.64, which
                // stops the wheel and is then capped to 0.635.
                if (isThresholdOverflow(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX)) {
                    paramSet.param.stopWheel();
                }

                currentZeroCalib = capThreshold(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX);

                paramSet.param.setValue(Measure.valueOf(currentZeroCalib, NonSI.INCH_OF_MERCURY));
                }

                @Override
                public void onStop(int angle10000) {
                    if (paramSet.number != null) {
                        float tmpVal = (float) (paramSet.param.getValue()
                                .to(NonSI.INCH_OF_MERCURY)
                                .getValue());

                        paramSet.number.fromDouble(tmpVal);
                        transferToDB(2);
                    }
                }
            });
        }

        // Temperature thresholds skip the sensor-code checks and always show the global
        // temperature unit.
        for (final ParamSetVarsTemp paramSet : paramTemp) {
            paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {
                @Override
                public void onNewDoubleInput(double val) {
                    if (paramSet.number != null) {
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

            paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {  // WHEEL LISTENERS

              @Override
              public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
                // Temperatures are handled in Celsius internally, so a Fahrenheit display is
                // converted before the step is added.
                float currentErrorThreshold = (float)(paramSet.param.getValue()
                  .to(SI.CELSIUS)
                  .getValue());

                // Same step as pressure thresholds: 500 per diffAngle10000 adds 1.0 °C.
                currentErrorThreshold += ((diffAngle10000 * 20.f) / 10000.f);

                if (isThresholdOverflow(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX)) {
                  paramSet.param.stopWheel();
                }

                currentErrorThreshold = capThreshold(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX);

                paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, SI.CELSIUS));

              }

              @Override
              public void onStop(int angle10000) {
                  // Saves the released value in Celsius, matching how transferToWidgets reads the
                  // node's thresholds back.
                  if (paramSet.number != null) {
                      float tmpVal = (float)(paramSet.param.getValue()
                              .to(SI.CELSIUS)
                              .getValue());

                      paramSet.number.fromDouble(tmpVal);
                      transferToDB(2);
                  }
              }
          });
        }

        // The display is attached only after all parameter views have been added, and
        // SetSensorsDisplayParams is called once it is in the layout.
        main.addView(sensorsDisplay);

        sensorsDisplay.SetSensorsDisplayParams();
        sensorsDisplay.showRSSIIndicator(true);

        /*--------------------------------------------------------------------------------------*/
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(), this.getClass().getSimpleName()));
        // Releases the display's own resources after the base class has finished its teardown.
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

        // Nothing is refreshed when there is no cursor or it has no rows. Only the first row is
        // read.
        if (mCursor != null && mCursor.moveToFirst()) {
            final NwkNode_TypePressureExtended tmpNode = (NwkNode_TypePressureExtended)mNode;

            // Collects every value for the display under string keys; setSensorCfg consumes the
            // map at the end.
            HashMap<String, Object> myMap = new HashMap<String, Object>();

            // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing, so
            // the query must include name, mac and serialNumber.
            String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
            if (name != null) {
                myMap.put("nameGauge", name);   // UI SIDE
            }

            int specialStatus = tmpNode.getSpecialStatus();
            // Any nonzero special status turns external lighting on for all four gauges, reversing
            // the off state set in onCreate.
            boolean extLight = (specialStatus != 0);

            ((GaugeView)sensorsDisplay.pressureWidget).enableExternalLighting(extLight);
            ((GaugeView)sensorsDisplay.pressureWidget2).enableExternalLighting(extLight);
            ((GaugeView)sensorsDisplay.pressureWidget3).enableExternalLighting(extLight);
            sensorsDisplay.pressureWidget4.enableExternalLighting(extLight);

            // Check if the status has been reported by the end device.
            String rawStatus = tmpNode.createStatusString();
            // A null status string means the device has reported no status, so msg and statusFlag
            // are left out of the map.
            if (rawStatus != null) {
                int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
                int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);

                myMap.put("msg",  getResources().getString(statusMsgID));   // UI SIDE

                // Only status IDs 0 to 3 are passed on as statusFlag; any other ID leaves the key
                // absent.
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
                        break;
                }
            }

            float data1, data2;

            // The fourth gauge takes the whole unit bundle, while gauges 1 to 3 below get
            // individual units and scale profiles.
            sensorsDisplay.pressureWidget4.setDisplayUnits(NwkGlobals.getUnitBundle());

            // The sign of each channel's reading picks the unit set. A negative value uses the
            // pressure unit with getPressureDisplayUnit; zero or positive uses the
            // positive-pressure unit. For example, -5 on gauge 1 with a non-BAR bundle gets
            // p_unitScaleProp_inHG.
            if(tmpNode.getData1Shortcut().toDouble() < 0) {
                ((GaugeView)sensorsDisplay.pressureWidget).setDisplayUnits(NwkGlobals.getUnitBundle().pressure,
                        NwkGlobals.getUnitBundle().temperature,
                        getPressureDisplayUnit(1),
                        getTemperatureDisplayUnit());
            } else {
                ((GaugeView)sensorsDisplay.pressureWidget).setDisplayUnits(NwkGlobals.getUnitBundle().pressurePositive,
                        NwkGlobals.getUnitBundle().temperature,
                        getPressurePositiveDisplayUnit(1),
                        getTemperatureDisplayUnit());
            }

            if(tmpNode.mPressureZeroCorrected2.toDouble() < 0) {
                ((GaugeView)sensorsDisplay.pressureWidget2).setDisplayUnits(NwkGlobals.getUnitBundle().pressure,
                        NwkGlobals.getUnitBundle().temperature,
                        getPressureDisplayUnit(2),
                        getTemperatureDisplayUnit());
            } else {
                ((GaugeView)sensorsDisplay.pressureWidget2).setDisplayUnits(NwkGlobals.getUnitBundle().pressurePositive,
                        NwkGlobals.getUnitBundle().temperature,
                        getPressurePositiveDisplayUnit(2),
                        getTemperatureDisplayUnit());
            }

            if(tmpNode.mPressureZeroCorrected3.toDouble() < 0) {
                ((GaugeView)sensorsDisplay.pressureWidget3).setDisplayUnits(NwkGlobals.getUnitBundle().pressure,
                        NwkGlobals.getUnitBundle().temperature,
                        getPressureDisplayUnit(3),
                        getTemperatureDisplayUnit());
            } else {
                ((GaugeView)sensorsDisplay.pressureWidget3).setDisplayUnits(NwkGlobals.getUnitBundle().pressurePositive,
                        NwkGlobals.getUnitBundle().temperature, getPressurePositiveDisplayUnit(3),
                        getTemperatureDisplayUnit());
            }

            if (tmpNode.getData1Shortcut() != null) {
                data1 = (float)(tmpNode.getData1Shortcut().toDouble());
                myMap.put("data1", data1);
            }
            if (tmpNode.getData2Shortcut() != null) {
                data2 = (float)(tmpNode.getData2Shortcut().toDouble());
                myMap.put("data2", data2);
            }

            // Values are refreshed only while the wheel is still, so an in-progress wheel edit is
            // not overwritten by the stored node value before onStop saves it.
            if (!mParamSet_pressureThreshold_error.isWheelMoving()) {
                mParamSet_pressureThreshold_error.setValue(Measure.valueOf((float)(tmpNode.mMinPressure.toDouble()), NonSI.INCH_OF_MERCURY));
                // Threshold keys in the map are filled only when the matching view is refreshed,
                // so a moving wheel also leaves that key out for this pass.
                myMap.put("threshold", (float)(tmpNode.mMinPressure.toDouble()));
            }

            if (!mParamSet_pressureThreshold_error2.isWheelMoving()) {
                mParamSet_pressureThreshold_error2.setValue(Measure.valueOf((float) (tmpNode.mMinPressure2.toDouble()), NonSI.INCH_OF_MERCURY));
                myMap.put("threshold2", (float) (tmpNode.mMinPressure2.toDouble()));
            }

            if (!mParamSet_pressureThreshold_error3.isWheelMoving()) {
                mParamSet_pressureThreshold_error3.setValue(Measure.valueOf((float) (tmpNode.mMinPressure3.toDouble()), NonSI.INCH_OF_MERCURY));
                myMap.put("threshold3", (float) (tmpNode.mMinPressure3.toDouble()));
            }

            if (!mParamSet_pressureThreshold_error4.isWheelMoving()) {
                mParamSet_pressureThreshold_error4.setValue(Measure.valueOf((float) (tmpNode.mMinPressure4.toDouble()), NonSI.INCH_OF_MERCURY));
                myMap.put("threshold4", (float) (tmpNode.mMinPressure4.toDouble()));
            }

            // Zero offsets update only their parameter views; none of them is sent in the map.
            if (!mParamSet_pressureZeroOffset.isWheelMoving()) {
                mParamSet_pressureZeroOffset.setValue(Measure.valueOf((float) (tmpNode.mCalibZero.toDouble()), NonSI.INCH_OF_MERCURY));
            }

            if (!mParamSet_pressureZeroOffset2.isWheelMoving()) {
                mParamSet_pressureZeroOffset2.setValue(Measure.valueOf((float) (tmpNode.mCalibZero2.toDouble()), NonSI.INCH_OF_MERCURY));
            }

            if (!mParamSet_pressureZeroOffset3.isWheelMoving()) {
                mParamSet_pressureZeroOffset3.setValue(Measure.valueOf((float) (tmpNode.mCalibZero3.toDouble()), NonSI.INCH_OF_MERCURY));
            }

            if (!mParamSet_pressureZeroOffset4.isWheelMoving()) {
                mParamSet_pressureZeroOffset4.setValue(Measure.valueOf((float) (tmpNode.mCalibZero4.toDouble()), NonSI.INCH_OF_MERCURY));
            }

            if (!mParamSet_temperatureThreshold_hi.isWheelMoving()) {
                mParamSet_temperatureThreshold_hi.setValue(Measure.valueOf((float)(tmpNode.mTempThresholdHi.toDouble()), (SI.CELSIUS)));
            }

            if (!mParamSet_temperatureThreshold_lo.isWheelMoving()) {
                mParamSet_temperatureThreshold_lo.setValue(Measure.valueOf((float)(tmpNode.mTempThresholdLo.toDouble()), (SI.CELSIUS)));
            }

            // The display always receives the fixed value 0.2f under this key.
            myMap.put("thresholdDerivative", 0.2f);

            String mac =  mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
            if (mac != null) {
                myMap.put("MACaddress", mac);
            }

            String serial =  mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
            if (serial != null) {
                myMap.put("serialNo", serial);
            }

            // Network and channel come from the global radio defaults, not from the cursor row.
            myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
            myMap.put("channelId", NwkGlobals.RF.getDefaultCh());

            myMap.put("batteryLevelPercent", (float) tmpNode.mPower.toDouble());
            myMap.put("batteryLevelVolt", (float)(tmpNode.mVoltage.toDouble()));

            // A special status of 1 sends the fixed value -666 instead of the node's RSSI.
            if (tmpNode.getSpecialStatus() == 1) {
                myMap.put("rssi", -666);
            } else {
                myMap.put("rssi", tmpNode.getRSSI());
            }

            // Channels 2 to 4 count as present only when their raw reading does not mark the
            // sensor as nonexistent. Channel 1 is assumed present.
            boolean p2En = !NwkNode_TypePressureExtended.isPressureSensorNonexistent(tmpNode.mPressureRaw2);
            boolean p3En = !NwkNode_TypePressureExtended.isPressureSensorNonexistent(tmpNode.mPressureRaw3);
            boolean p4En = !NwkNode_TypePressureExtended.isPressureSensorNonexistent(tmpNode.mPressureRaw4);

            // Readings for channels 2 to 4 go in as data3 to data5, and only for channels that are
            // present.
            if(p2En) {
                myMap.put("data3", (float)tmpNode.mPressureZeroCorrected2.toDouble());
            }

            if(p3En) {
                myMap.put("data4", (float)tmpNode.mPressureZeroCorrected3.toDouble());
            }

            if(p4En) {
                myMap.put("data5", (float)tmpNode.mPressureZeroCorrected4.toDouble());
            }

            // Absent channels hide both their threshold and zero-offset views with GONE, so they
            // take no layout space.
            mParamSet_pressureThreshold_error2.setVisibility(p2En?View.VISIBLE:View.GONE);
            mParamSet_pressureZeroOffset2.setVisibility(p2En?View.VISIBLE:View.GONE);

            mParamSet_pressureThreshold_error3.setVisibility(p3En?View.VISIBLE:View.GONE);
            mParamSet_pressureZeroOffset3.setVisibility(p3En?View.VISIBLE:View.GONE);

            mParamSet_pressureThreshold_error4.setVisibility(p4En?View.VISIBLE:View.GONE);
            mParamSet_pressureZeroOffset4.setVisibility(p4En?View.VISIBLE:View.GONE);

            // Bit 0 is always set for channel 1, and bits 1 to 3 mark channels 2 to 4. For
            // example, with channels 2 and 4 present the value is 1 | 2 | 8 = 11.
            int enableFlagsCombo = 1;

            if(p2En) {
                enableFlagsCombo |= (1 << 1);
            }

            if(p3En) {
                enableFlagsCombo |= (1 << 2);
            }

            if(p4En) {
                enableFlagsCombo |= (1 << 3);
            }

            myMap.put("enableFlags", enableFlagsCombo);

            sensorsDisplay.setSensorCfg(myMap);
            // The temperature indicator follows the node's own validity check on each refresh.
            sensorsDisplay.showTemperatureIndicator(tmpNode.isTemperatureValid());
        }
    }

}
