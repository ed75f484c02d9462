/*
 * Detail screen for a CO2 node: it hosts a Sensors_displayView with a gauge and two threshold
 * editors bound to the node's low and high CO2 alarm limits. A limit can be changed through a
 * 7-segment number dialog, opened by tapping the readout or from the options menu, which simulates
 * that tap. It can also be changed by turning a side wheel. Both paths write into the node field
 * and call transferToDB(2). transferToWidgets goes the other way, copying the cursor row and node
 * state into a key/value map for the display. onCreate must run first, since it creates the
 * threshold views the menu and transferToWidgets use.
 */
package nwk.baseStation.smartrek.providers.node;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;

import javax.measure.quantity.Dimensionless;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.ConductivityView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_PPM;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;
import nwk.baseStation.smartrek.sensors.displayV2.UnitScaleProp;

public class NwkNode_TypeCO2_Activity extends NwkNodeActivityLong {
    public static final String TAG = "NwkNode_TypeCO2";

    /**
     * Wheel limits in ppm. They mirror NwkNode_TypeCO2.CO2THRESHOLD_MIN/MAX, which bound the
     * dialog input, and must stay equal to them so both editors accept the same range.
     */
    public static final float PPMTHRESHOLD_MAX = 5000;
    public static final float PPMTHRESHOLD_MIN = 400;

    /**
     * Static, so it is shared by every instance of this screen; transferToWidgets replaces it on
     * each refresh.
     */
    private static UnitScaleProp unitScalePropCO2 ;

    /**
     * Clamps to [min, max]; for example, 5012 becomes 5000 and 380 becomes 400.
     */
    public float capThreshold(float val,float min,float max) {
        if( val<min ) val = min;
        if( val>max ) val = max;

        return(val);
    }

    /**
     * True only when val lies strictly outside [min, max]; the bounds themselves are not an
     * overflow.
     */
    public boolean isThresholdOverflow(float val,float min,float max) {
        boolean retval = false;

        if( val<min ) retval = true;
        if( val>max ) retval = true;

        return(retval);
    }

    private static final Unit<Dimensionless> unit_air = NwkNode_TypeCO2.UNIT_CO2;

    /**
     * Creates the menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In read-only mode no items are inflated, but true is still returned.
        if (!isReadOnly()) { // if node is in read only mode, do not
            // display menu
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.node_typeco2_menu, menu);
        }

        return true;
    }

    /**
     * Handles item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.node_typeco2_menu_set_hi:
                setCO2Hi();
                return true;
            case R.id.node_typeco2_menu_set_lo:
                setCO2Low();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setCO2Hi() {
        // Reuses the readout's click listener installed in onCreate to open the same dialog; the
        // field is null before onCreate.
        mParamSet_CO2Threshold_hi.getReadout().performClick();
    }

    private void setCO2Low() {
        mParamSet_CO2Threshold_lo.getReadout().performClick();
    }

    Sensors_displayView sensorsDisplay;
    ParameterSetView_PPM mParamSet_CO2Threshold_lo;
    ParameterSetView_PPM mParamSet_CO2Threshold_hi;
    
    /**
     * Activity callback methods ....
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Set the main view,
         */
        setContentView(R.layout.sensors_display);

        NwkDebugClient.ViewMapper.registerView(new ViewContainer(
                (getWindow().findViewById(android.R.id.content))
                        .getRootView(), this.getClass().getSimpleName()));

        // load the main panel, to add widgets
        LinearLayout main = (LinearLayout) findViewById(R.id.sensors_display_main_view);

        // load and configure view
        sensorsDisplay = new Sensors_displayView(getApplicationContext(),
                37);

        // Set the layout params
        LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        sensorsDisplay.setLayoutParams(lpSensorsDisplay);

        sensorsDisplay.showThresholdIndicator(false);
        sensorsDisplay.showThreshold2Indicator(false);

        // tweak some settings
        ((ConductivityView) sensorsDisplay.pressureWidget)
                .setEnabled(!isReadOnly());
        ((ConductivityView) sensorsDisplay.pressureWidget)
                .enableExternalLighting(false);
        ((ConductivityView) sensorsDisplay.pressureWidget)
                .setDefaultNumDigitConductivity(6);

        sensorsDisplay
                .setNodeLogButtonCallback(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startNodeLogActivity();
                    }
                });

        setOnScriptChangedListener(new NwkNodeActivity.OnScriptChangedListener() {

            @Override
            public void onScriptChanged(boolean bScriptExisting,
                    String scriptStr) {
                sensorsDisplay.setScriptButtonActive(bScriptExisting);
            }
        });

        sensorsDisplay
                .setScriptButtonCallback(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startScriptEditorActivity();
                    }
                });

        final class ParamSetCO2 {
            ParameterSetView_PPM          param;
            int             titleID;
            NwkNodeDat_Number     number;

            ParamSetCO2(ParameterSetView_PPM param,int titleID,NwkNodeDat_Number number) {
                this.param   = param;
                this.titleID = titleID;
                this.number  = number;
            }

        };

        mParamSet_CO2Threshold_lo = new ParameterSetView_PPM(this);
        mParamSet_CO2Threshold_hi = new ParameterSetView_PPM(this);

        // Ties each editor to its title and node field. The field is null when mNode is null, and
        // then edits only change the display and nothing is stored. mNode must be a
        // NwkNode_TypeCO2 here or the cast throws.
        final ParamSetCO2[] paramCO2 = new ParamSetCO2[] {
                new ParamSetCO2(
                        mParamSet_CO2Threshold_lo,
                        R.string.paramview_co2_threshold_lo,
                        (mNode!=null) ? ((NwkNode_TypeCO2)mNode).mCO2Lo   : null
                ),
                new ParamSetCO2(
                        mParamSet_CO2Threshold_hi,
                        R.string.paramview_co2_threshold_hi,
                        (mNode!=null) ? ((NwkNode_TypeCO2)mNode).mCO2Hi   : null
                )
            };

        for( final ParamSetCO2 paramSet : paramCO2 ) {
            paramSet.param.set7SegDefaultOnClickListener(
                    paramSet.titleID,
                    NwkNode_TypeCO2.CO2THRESHOLD_MIN,
                    NwkNode_TypeCO2.CO2THRESHOLD_MAX,
                    new NwkDialog.OnNewDoubleInputListener() {
                        @Override
                        public void onNewDoubleInput(double d) {
                            // Dialog input is bounded to the node's 400–5000 range and goes
                            // straight into the node field before being persisted.
                            if( paramSet.number != null ) {
                                paramSet.number.fromDouble(d);
                                transferToDB(2);
                            }
                        }
                    }
            );
            paramSet.param.set7SegProperties(6,1);
            
            paramSet.param.setEnabled( !isReadOnly() );
            
            // The view holds values in ppm but shows them in the user's unit bundle, so it
            // converts between the two.
            paramSet.param.setInternalUnit( unit_air );
            paramSet.param.setDisplayUnit( NwkGlobals.getUnitBundle().gasConcentration );
            paramSet.param.setTitle(paramSet.titleID);
            
            sensorsDisplay.addParameterSetView(paramSet.param);
            paramSet.param.setOnWheelChangeListener(
                    new SideWheelView.OnChangeListener() {

                        @Override
                        public void onChange(int curAngle10000,float diffAngle10000,float velAngle10000) {
                            // Reads the current value back in ppm and adds 20 ppm per 10000 units
                            // of wheel rotation; for example, 1000 ppm with diffAngle10000 = 2500
                            // becomes 1005. Passing a limit stops the wheel, and the value is
                            // still clamped, so 4995 plus 10 is shown as 5000.
                            float co2Threshold =  (Float) paramSet.param.getValue().to( unit_air ).getValue();
                            co2Threshold += 20 * ((float) diffAngle10000) / 10000f;

                            if( isThresholdOverflow(co2Threshold,PPMTHRESHOLD_MIN,PPMTHRESHOLD_MAX) )
                                paramSet.param.stopWheel();
                            co2Threshold = capThreshold(co2Threshold,PPMTHRESHOLD_MIN,PPMTHRESHOLD_MAX);

                            paramSet.param.setValue(javax.measure.Measure.valueOf(co2Threshold,unit_air));
                        }

                        @Override
                        public void onStop(int curAngle10000) {
                            // The node field and database are updated only when the wheel stops,
                            // not on every step.
                            if( paramSet.number != null ) {
                                float tmpVal = (Float) paramSet.param.getValue().to( unit_air ).getValue();
                                paramSet.number.fromDouble(tmpVal);
                                transferToDB(2);
                            }
                        }
                    } );
        }

        // add main content
        main.addView(sensorsDisplay);
        sensorsDisplay.SetSensorsDisplayParams();
        sensorsDisplay.showRSSIIndicator(true);
    }

    /**
     * On destroy; clear stuff here
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the registration in onCreate, built from the same root view and class name.
        NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(
                (getWindow().findViewById(android.R.id.content))
                        .getRootView(), this.getClass().getSimpleName()));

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

        // Nothing is refreshed unless the cursor has a first row; the node is cast to
        // NwkNode_TypeCO2.
        if( mCursor!=null && mCursor.moveToFirst() ) {
            NwkNode_TypeCO2 tmpNode = (NwkNode_TypeCO2)mNode;

            HashMap<String, Object> myMap = new HashMap<>();

            String name = mCursor.getString( mCursor.getColumnIndexOrThrow( "name" ) );
            if( name != null ) myMap.put("nameGauge", name);

            // Status info field
            final String rawStatus = tmpNode.createStatusString();

            Log.d("NwkNode_TypeCO2", "--> transferToWidgets : rawStatus : "+rawStatus);

            if( rawStatus!=null ) {
                int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
                int statusID    = NwkSensor.Constants.Status.fetchStatus(rawStatus);

                myMap.put("msg", getResources().getString(statusMsgID));
                // Only status values 0 to 3 set statusFlag; any other value leaves the key unset.
                switch (statusID) {
                    case 0:
                        myMap.put("statusFlag", 0);
                        break;
                    case 1:
                        myMap.put("statusFlag", 1);
                        break;
                    case 3:
                        myMap.put("statusFlag", 3);
                        break;
                    case 2:
                        myMap.put("statusFlag", 2);
                        break;
                    default:
                        break;
                }
            }

            // Uses the 400–5000 ppm limits for both the value range and the display range; the
            // remaining numbers are passed as given.
            unitScalePropCO2 = new UnitScaleProp(PPMTHRESHOLD_MIN,PPMTHRESHOLD_MAX,PPMTHRESHOLD_MIN,PPMTHRESHOLD_MAX,1,100.0f,5);
            
                
            // GaugeView parameters import:

            if( tmpNode.getData1Shortcut() != null )
                myMap.put("data1", (float) tmpNode.getData1Shortcut().toDouble());
            if( tmpNode.getData2Shortcut() != null )
                myMap.put("data2", (float) tmpNode.getData2Shortcut().toDouble() );
            // data3 carries the CO2 reading as a float, alongside the generic data1/data2
            // shortcuts.
            if(tmpNode.mCO2 != null) {
              Log.d("co2", "mCo2 = " + tmpNode.mCO2.toInt());
              myMap.put("data3", (float) tmpNode.mCO2.toInt());
            }


            ((ConductivityView) sensorsDisplay.pressureWidget).setDisplayUnits( unit_air, null ,
                                                                              unitScalePropCO2, new UnitScaleProp(0,0,0,0,0,0,0));

            // While the user turns a wheel, its value is not overwritten from the node, so a
            // refresh doesn't reset the drag. The matching threshold key is then left out of the
            // map.
            if( ! mParamSet_CO2Threshold_lo.isWheelMoving() ) {
                mParamSet_CO2Threshold_lo.setValue(
                        javax.measure.Measure.valueOf((float)tmpNode.mCO2Lo.toDouble(),unit_air)
                );
                myMap.put("thresholdlow", (float)tmpNode.mCO2Lo.toDouble());
            }

            if( ! mParamSet_CO2Threshold_hi.isWheelMoving() ) {
                mParamSet_CO2Threshold_hi.setValue(
                        javax.measure.Measure.valueOf((float)tmpNode.mCO2Hi.toDouble(),unit_air)
                );
                myMap.put("thresholdhigh", (float)tmpNode.mCO2Hi.toDouble());
            }

            String mac = mCursor.getString( mCursor.getColumnIndexOrThrow( "mac" ) );
            if( mac!= null ) myMap.put("MACaddress", mac);

            String serial = mCursor.getString( mCursor.getColumnIndexOrThrow( "serialNumber" ) );
            if( serial!= null ) myMap.put("serialNo", serial);

            myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());

            myMap.put("channelId", NwkGlobals.RF.getDefaultCh() );

            // Battery percentage comes unclamped from the node's (voltage − 3.3) × 83.333 formula,
            // so it can fall below 0 or exceed 100.
            myMap.put("batteryLevelPercent", (float)tmpNode.mPower.toDouble());

            myMap.put("batteryLevelVolt", (float)tmpNode.mVoltage.toDouble());

            // A special status of 1 is shown with the fixed RSSI value -666 instead of the
            // measured one.
            if( tmpNode.getSpecialStatus()==1 )  // special status
                myMap.put("rssi", -666);
            else
                myMap.put("rssi", tmpNode.getRSSI() );

            sensorsDisplay.setSensorCfg(myMap);
        }
    }
}
