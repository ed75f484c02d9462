/*
 * Displays and edits one hygrometer node. A gauge shows humidity in percent and temperature, and
 * side-wheel parameter views edit the poll rate, a zero-calibration offset, and low and high
 * humidity and temperature thresholds. onCreate builds the Sensors_displayView and wires each
 * parameter view to a field of mNode. An edit from a dialog, or a finished wheel turn, writes that
 * field and calls transferToDB(2). transferToWidgets works the other way: it copies the cursor row
 * and the node into the parameter views and into a key/value map handed to setSensorCfg, skipping
 * any view whose wheel is still turning. The options menu offers a choice of calibration table,
 * factory reset of the zero offset, zeroing at the current reading and a maintenance menu.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import javax.measure.Measure;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.GaugeView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Duration;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Percent;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Temperature;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;
import nwk.baseStation.smartrek.sensors.displayV2.UnitScaleProp;

/**
 * mNode, mCursor, isReadOnly and transferToDB are inherited from NwkNodeActivityLong. mNode is
 * cast to NwkNode_TypeHygrometer_5TM throughout, so whenever it is not null it must hold that
 * type.
 */
public class NwkNode_TypeHygrometer_5TM_Activity extends NwkNodeActivityLong {

	/**
	 * Poll rate limits are in node units of 15 seconds, so 1..60 covers 15 s to 900 s on the
	 * display.
	 */
	public static final int POLLRATE_MIN = 1;
	public static final int POLLRATE_MAX = 60;
	
	/**
	 * Temperature thresholds are held in degrees Celsius; the wheel handlers clamp to this range.
	 */
	public static final float TEMPERATURETHRESHOLD_MIN = -100.0f;
	public static final float TEMPERATURETHRESHOLD_MAX = 100.0f;

	/**
	 * Humidity thresholds are percentages, clamped by the wheel handlers to 0..100.
	 */
	public static final float HUMIDITYTHRESHOLD_MIN = 0.0f;
	public static final float HUMIDITYTHRESHOLD_MAX = 100.0f;

	// gauge scales: humidity in percent, temperature in Celsius or Fahrenheit
	private static final UnitScaleProp t_unitScaleProp_Percent = new UnitScaleProp(0.0f, 100.0f, 0.0f, 100.0f, 2, 5.0f, 2);
	/**
	 * The tick step is the difference between the conversions of 1 and 0 degrees, which gives a
	 * temperature interval rather than an absolute temperature. Converting 1 °C on its own would
	 * carry the offset of the target scale. The range -40..50 is passed for both pairs of bounds.
	 */
	private static final UnitScaleProp t_unitScaleProp_C = new UnitScaleProp(-40.0f, 50.0f, -40.0f, 50.0f, 2,
			(float)Measure.valueOf(1.0f, SI.CELSIUS).to(NwkNode_TypePressure.UNIT_TEMPERATURE).getValue()
			- (float)Measure.valueOf(0.0f, SI.CELSIUS).to(NwkNode_TypePressure.UNIT_TEMPERATURE).getValue(), 5);
	/**
	 * Same scheme for Fahrenheit: the bounds -40 °F and 120 °F are converted to
	 * NwkNode_TypePressure.UNIT_TEMPERATURE, and the step is a 2 °F interval. If that unit is
	 * Celsius, the bounds become -40 and about 48.9 and the step about 1.11.
	 */
	private static final UnitScaleProp t_unitScaleProp_F = new UnitScaleProp(
			(float)Measure.valueOf(-40.0f, NonSI.FAHRENHEIT).to(NwkNode_TypePressure.UNIT_TEMPERATURE).getValue(),
			(float)Measure.valueOf(120.0f, NonSI.FAHRENHEIT).to(NwkNode_TypePressure.UNIT_TEMPERATURE).getValue(),
			(float)Measure.valueOf(-40.0f, NonSI.FAHRENHEIT).to(NwkNode_TypePressure.UNIT_TEMPERATURE).getValue(),
			(float)Measure.valueOf(120.0f, NonSI.FAHRENHEIT).to(NwkNode_TypePressure.UNIT_TEMPERATURE).getValue(), 2,
			(float)Measure.valueOf(2.0f, NonSI.FAHRENHEIT).to(NwkNode_TypePressure.UNIT_TEMPERATURE).getValue()
			- (float)Measure.valueOf(0.0f, NonSI.FAHRENHEIT).to(NwkNode_TypePressure.UNIT_TEMPERATURE).getValue(), 5);

	/**
	 * Reports whether newValue lies strictly outside [min, max]; the bounds themselves are not an
	 * overflow. The wheel handlers use it only to stop the wheel, and capThreshold clamps the
	 * value separately.
	 */
	public boolean isThresholdOverflow(float newValue, float min, float max) {
		boolean retValue = false;
		if(newValue < min) retValue = true;
		if(newValue > max) retValue = true;
		return retValue;
	}
	
	/**
	 * Clamps into [min, max]. The upper test uses the already raised value, e.g.
	 * capThreshold(61.5, 1, 60) gives 60 and capThreshold(0.4, 1, 60) gives 1.
	 */
	public float capThreshold(float newValue, float min, float max) {
		float retValue = newValue;
		if(newValue < min) retValue = min;
		if(retValue > max) retValue = max;
		return retValue;
	}
	
	// Config Calibration Limits ////////////////////////////////
	public static final float HUMIDITYCALIB_MIN = -100.0f;
	public static final float HUMIDITYCALIB_MAX = 100.0f;
	
	/**
	 * Same strict test as isThresholdOverflow, with the fixed -100..100 calibration limits; the
	 * zero-calibration wheel uses it to stop turning.
	 */
	private static boolean isHumidityCalibOverflow(float newValue) {
		boolean retValue = false;
		if(newValue < HUMIDITYCALIB_MIN) retValue = true;
		if(newValue > HUMIDITYCALIB_MAX) retValue = true;
		return retValue;
	}
	
	/**
	 * Clamps a zero-calibration offset into -100..100, e.g. -130.0 becomes -100.0 and 42.5 is
	 * kept.
	 */
	public float capHumidityCalib(float newValue) {
		float retValue = newValue;
		if(newValue < HUMIDITYCALIB_MIN) retValue = HUMIDITYCALIB_MIN;
		if(retValue > HUMIDITYCALIB_MAX) retValue = HUMIDITYCALIB_MAX;
		return retValue;
	}
	
	//Menu ///////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In read-only mode no items are inflated, but the method still returns true, so the empty
		// menu is still allowed to show.
		if(isReadOnly() == false) {
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.node_typehygrometer_menu, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true to consume the event; any other ID goes to the
		// superclass.
		switch(item.getItemId()) {
			case R.id.node_typehygrometer_menu_choose:
				chooseCalibration();
				return true;
			case R.id.node_typehygrometer_menu_factoryReset:
				setConfigCalibResetFactory();
				return true;
			case R.id.node_typehygrometer_menu_setZero:
				prepareConfigCalibZero();
				return true;
			case R.id.node_typehygrometer_menu_more:
				genericMaintenanceMenuDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Lists the node's calibration tables in a spinner. The spinner position is used directly as
	 * the calibration index, both when preselecting from mCalibrationCode and when calling
	 * setCalibration. The order of calibrationCoeffList must therefore match those codes.
	 */
	private void chooseCalibration(){
		final NwkNode_TypeHygrometer_5TM tmpNode = (NwkNode_TypeHygrometer_5TM)mNode;
		
		Builder builder = new Builder(this);
		final ArrayList<NwkNode_TypeHygrometer_5TM.CalibrationCoeff> tmpCalibrationList = NwkNode_TypeHygrometer_5TM.calibrationCoeffList; 
		String[] calibrationTypeArray = new String[tmpCalibrationList.size()];
		for(int i = 0; i<tmpCalibrationList.size(); i++) {
			calibrationTypeArray[i] = getResources().getString(tmpCalibrationList.get(i).getNameID());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, calibrationTypeArray);
		
		final Spinner spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		
		//get current table setting
		int pos = tmpNode.mCalibrationCode.toInt();
		// The stored code is used as a list position only when it is in range; otherwise the
		// spinner keeps its first entry selected.
		if((pos >=0)
		&&(pos < adapter.getCount())) {
			spinner.setSelection(pos);
		}
		
		builder.setView(spinner);
		builder.setTitle(R.string.dlg_title_calibration);
		
			// Only a positive button is set, so dismissing the dialog leaves the calibration
			// unchanged.
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int i = spinner.getSelectedItemPosition();
					tmpNode.setCalibration(i);
					// The chosen index is saved before the gauge is invalidated for a redraw.
					transferToDB(2);
					((GaugeView)(sensorsDisplay.pressureWidget)).invalidate();
				}
			});
			
		builder.create().show();
	}
	
	
	////////////////////////////////////////////////////////////////
	Sensors_displayView sensorsDisplay;
	
	/**
	 * With ask true, the offset comes from the node's current humidity reading. With ask false,
	 * defaultHumidity is used and the range check below cannot block the write; this is how a
	 * confirmed out-of-range reading re-enters. The new offset is the negative of that humidity,
	 * e.g. a reading of 42.5 stores -42.5.
	 */
	@Override
	void setConfigCalibZero(boolean ask, double defaultHumidity) {
		final double humidity;
		if (mNode != null) {
			NwkNode_TypeHygrometer_5TM tmpNode = (NwkNode_TypeHygrometer_5TM)mNode;
			double tmpHumidity;
			if(ask) tmpHumidity = tmpNode.mHumidity.toDouble();
			else tmpHumidity = defaultHumidity;
			humidity = tmpHumidity;
			boolean proceed = true;
			// A reading of 100 or more in magnitude needs confirmation. proceed is cleared, so
			// nothing is written until the Yes runnable calls back.
			if(Math.abs(humidity) >= 100) {
				if(ask) {
					proceed = false;
					NwkDialog.Dlg_StdYesNo(
							NwkNode_TypeHygrometer_5TM_Activity.this,
							R.drawable.null_drawable,
							R.string.dlg_calib,
							getResources().getString(R.string.dlg_value_toohigh),
							new Runnable() {
								@Override
								public void run() {
									// Re-enters with ask false and the captured humidity, so the
									// offset is written without asking again.
									setConfigCalibZero(false, humidity);//jump to actual function
								}
							},
							new Runnable() {
								@Override
								public void run() {
									String msg = getResources().getString(R.string.dlg_calib_canceled);
									Toast.makeText(NwkNode_TypeHygrometer_5TM_Activity.this, msg, Toast.LENGTH_LONG).show();
								}
							}
						);
				}
			}
			
			if(proceed) {
				//the offset cancels the current reading
				double zeroOffset = -humidity;
				// The node field is set first and then saved. The toast shows the offset followed
				// by a percent sign.
				tmpNode.mCalibZero.fromDouble(zeroOffset);
				transferToDB(2);
				String msg = new StringBuffer()
					.append(getResources().getString(R.string.dlg_pressurezerocalib_newzero))
					.append(zeroOffset)
					.append(" %")
					.toString();
				Toast.makeText(NwkNode_TypeHygrometer_5TM_Activity.this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * After confirmation, the factory offset is read from a freshly constructed node, so the
	 * default value comes from NwkNode_TypeHygrometer_5TM. Only mCalibZero is reset; the chosen
	 * calibration table is left as it is.
	 */
	void setConfigCalibResetFactory() {
		if (mNode != null) {
			final NwkNode_TypeHygrometer_5TM tmpNode = (NwkNode_TypeHygrometer_5TM)mNode;
			
			String msg = getResources().getString(R.string.dlg_pressureresetfactory_question);
			
			NwkDialog.Dlg_StdYesNo(
				NwkNode_TypeHygrometer_5TM_Activity.this,
				R.drawable.null_drawable,
				R.string.dlg_calib,
				msg,
				new Runnable() {
					@Override
					public void run() {
						NwkNode_TypeHygrometer_5TM defaultNode = new NwkNode_TypeHygrometer_5TM();
						tmpNode.mCalibZero.fromDouble(defaultNode.mCalibZero.toDouble());
						transferToDB(2);
						Toast.makeText(NwkNode_TypeHygrometer_5TM_Activity.this, getResources().getString(R.string.dlg_pressureresetfactory_ok), Toast.LENGTH_SHORT).show();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						String msg = getResources().getString(R.string.dlg_calib_canceled);
						Toast.makeText(NwkNode_TypeHygrometer_5TM_Activity.this, msg, Toast.LENGTH_LONG).show();
					}
				}
			);
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensors_display);
		// Registered with NwkDebugClient under the class's simple name; onDestroy unregisters a
		// container built the same way.
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(this.findViewById(android.R.id.content).getRootView(), this.getClass().getSimpleName()));
		
		final LinearLayout main = (LinearLayout)findViewById(R.id.sensors_display_main_view);
		sensorsDisplay = new Sensors_displayView(getApplicationContext(), 26);
		
		LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);
		
		//register callbacks
		sensorsDisplay.showThresholdIndicator(false);
		// Both threshold indicators are hidden. Threshold values still reach the display through
		// the config map in transferToWidgets.
		sensorsDisplay.showThreshold2Indicator(false);
		((GaugeView)(sensorsDisplay.pressureWidget)).setEnabled(isReadOnly()==false);
		((GaugeView)(sensorsDisplay.pressureWidget)).enableExternalLighting(false);
		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener() {
			public void onClick(View v) {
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
			public void onClick(View v) {
				startScriptEditorActivity();
			}
		});
		sensorsDisplay.setMenuButtonCallback(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		// prepare params
		mParamSet_poll_rate = new ParameterSetView_Duration(this);
		// These views are fields because transferToWidgets refreshes them without null checks, so
		// they must exist before it runs.
		mParamSet_humidityThreshold_lo = new ParameterSetView_Percent(this);
		mParamSet_humidityThreshold_hi = new ParameterSetView_Percent(this);
		mParamSet_temperatureThreshold_lo = new ParameterSetView_Temperature(this);
		mParamSet_temperatureThreshold_hi = new ParameterSetView_Temperature(this);
		
		// set params' title, enable & default-click properties
		class ParamSetVarsDuration {
			/**
			 * Pairs a view with its title and the node field it edits. The field is null when
			 * mNode is null, and every callback then skips storing.
			 */
			ParameterSetView_Duration param; int titleID; NwkNodeDat_Number number;
			ParamSetVarsDuration(ParameterSetView_Duration param, int titleID, NwkNodeDat_Number number) {this.param = param; this.titleID = titleID; this.number = number;}
		}
		ParamSetVarsDuration[] paramPollRateArray = {
			new ParamSetVarsDuration(mParamSet_poll_rate, R.string.paramview_pollrate, mNode!=null?((NwkNode_TypeHygrometer_5TM)mNode).mRequestUpdateRate:null),
		};
		for (final ParamSetVarsDuration paramSet : paramPollRateArray) { 
			// Limits are passed as 15..900, and the entered value is divided by 15 before storing,
			// e.g. 300 becomes 20 node units.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, POLLRATE_MIN*15.0, POLLRATE_MAX*15.0, new NwkDialog.OnNewDoubleInputListener() {
				@Override
				public void onNewDoubleInput(double val) {
					if(paramSet.number != null) {
						paramSet.number.fromDouble(val / 15.0);
						transferToDB(2);
					}
				}
			});

			paramSet.param.set7SegProperties(5, 0);// 5 places, 0 decimals
			paramSet.param.setEnabled(isReadOnly()==false);
			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().duration);
			// The internal unit of seconds matches the Measure values set below and in
			// transferToWidgets; the display unit comes from the global unit bundle.
			paramSet.param.setInternalUnit(SI.SECOND);
			paramSet.param.setTitle(paramSet.titleID);
			
			sensorsDisplay.addParameterSetView(paramSet.param);
			
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					
					// Works in node units: it reads the shown seconds, divides by 15, then adds 15
					// units per 10000 of diffAngle10000. Example: 60 s is 4 units; a diff of 2000
					// adds 3, giving 7 units, shown as 105 s.
					float currentPollRate = (float)paramSet.param.getValue().to((SI.SECOND)).getValue() / 15.0f;
					currentPollRate = currentPollRate + (15.0f * diffAngle10000 / 10000.0f);
					// Turning past a limit stops the wheel, but the clamped value is still
					// displayed.
					if(isThresholdOverflow(currentPollRate, POLLRATE_MIN, POLLRATE_MAX) == true) {
						paramSet.param.stopWheel();
					}
					
					currentPollRate = capThreshold(currentPollRate, POLLRATE_MIN, POLLRATE_MAX);
					paramSet.param.setValue(Measure.valueOf(currentPollRate*15.0f, (SI.SECOND)));
				}

				@Override
				public void onStop(int angle10000) {
					// Only a finished turn is saved. onChange updates just the view, so the
					// database gets one write per turn; the value goes back through the division
					// by 15.
					if(paramSet.number != null) {
						//retrieve value from param set
						float tmpVal = (float)paramSet.param.getValue().to((SI.SECOND)).getValue() / 15.0f;
						paramSet.number.fromDouble(tmpVal);
						transferToDB(2);
					}
				}
			});
		}
		
		
		mParamSet_humidityzeroCalib = new ParameterSetView_Percent(this);
		// The offset dialog allows -100..100 percent and stores the entry unchanged.
		mParamSet_humidityzeroCalib.set7SegDefaultOnClickListener(R.string.paramview_level_zero_calibration, HUMIDITYCALIB_MIN, HUMIDITYCALIB_MAX, new NwkDialog.OnNewDoubleInputListener() {
			@Override
			public void onNewDoubleInput(double val) {
				if(mNode != null) {
					NwkNode_TypeHygrometer_5TM tmpNode = (NwkNode_TypeHygrometer_5TM)mNode;
					tmpNode.mCalibZero.fromDouble(val);
					transferToDB(2);
				}
			}
		});

		mParamSet_humidityzeroCalib.set7SegProperties(5, 1);// 5 places, 1 decimals
		mParamSet_humidityzeroCalib.setEnabled(isReadOnly()==false);
		mParamSet_humidityzeroCalib.setDisplayUnit(NwkGlobals.getUnitBundle().percent);
		mParamSet_humidityzeroCalib.setTitle(R.string.paramview_level_zero_calibration);
		
		sensorsDisplay.addParameterSetView(mParamSet_humidityzeroCalib);
		
		mParamSet_humidityzeroCalib.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
			@Override
			public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
				// Adds 20 percent per 10000 of diffAngle10000 to the shown offset, e.g. -5.0 with
				// a diff of 2500 becomes 0.0; the result is then clamped to -100..100.
				if(mNode != null) {
					float zeroCalib = (float)mParamSet_humidityzeroCalib.getValue().to((NonSI.PERCENT)).getValue();
					zeroCalib = zeroCalib + (20 * diffAngle10000 / 10000.0f);
					if(isHumidityCalibOverflow(zeroCalib) == true) {
						mParamSet_humidityzeroCalib.stopWheel();
					}
					zeroCalib = capHumidityCalib(zeroCalib);
					mParamSet_humidityzeroCalib.setValue(Measure.valueOf(zeroCalib, (NonSI.PERCENT)));
				}
			}
			
			@Override
			public void onStop(int angle10000) {
				// Unlike the looped views, this checks mNode itself and writes mCalibZero
				// directly.
				if(mNode != null) {
					NwkNode_TypeHygrometer_5TM tmpNode = (NwkNode_TypeHygrometer_5TM)mNode;
					float tmpVal = (float)mParamSet_humidityzeroCalib.getValue().to((NonSI.PERCENT)).getValue();
					tmpNode.mCalibZero.fromDouble(tmpVal);
					transferToDB(2);
				}
			}
		});
		
		
		
		//////////////////////////////////////////////////////////////////////
		class ParamSetVarsHumidity {
			ParameterSetView_Percent param; int titleID; NwkNodeDat_Number number;
			/**
			 * Same pairing as the duration helper, for the two percent threshold views.
			 */
			ParamSetVarsHumidity(ParameterSetView_Percent param, int titleID, NwkNodeDat_Number number) {this.param = param; this.titleID = titleID; this.number = number;}
		}
		ParamSetVarsHumidity[] paramHumidity = {
			new ParamSetVarsHumidity(mParamSet_humidityThreshold_lo, R.string.paramview_humidity_threshold_error_low, mNode!=null?((NwkNode_TypeHygrometer_5TM)mNode).mHumidityThresholdLo:null),
			new ParamSetVarsHumidity(mParamSet_humidityThreshold_hi, R.string.paramview_humidity_threshold_error_high, mNode!=null?((NwkNode_TypeHygrometer_5TM)mNode).mHumidityThresholdHi:null)
		};
		for (final ParamSetVarsHumidity paramSet : paramHumidity) { 
			// Humidity threshold entries are limited to 0..100 percent and stored unchanged.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, HUMIDITYTHRESHOLD_MIN, HUMIDITYTHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {
				@Override
				public void onNewDoubleInput(double val) {
					if(paramSet.number != null) {
						paramSet.number.fromDouble(val);
						transferToDB(2);
					}
				}
			});

			paramSet.param.set7SegProperties(5, 1);// 5 places, 1 decimals
			paramSet.param.setEnabled(isReadOnly()==false);
			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().percent);
			paramSet.param.setTitle(paramSet.titleID);
			
			sensorsDisplay.addParameterSetView(paramSet.param);
			
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					// Adds 20 percent per 10000 of diffAngle10000: 50.0 with a diff of 5000
					// becomes 60.0. Past 0 or 100 the wheel stops and the value is clamped.
					float currentErrorThreshold = (float)paramSet.param.getValue().to((NonSI.PERCENT)).getValue();
					currentErrorThreshold = currentErrorThreshold + (20 * diffAngle10000 / 10000.0f);
					if(isThresholdOverflow(currentErrorThreshold, HUMIDITYTHRESHOLD_MIN, HUMIDITYTHRESHOLD_MAX) == true) {
						paramSet.param.stopWheel();
					}
					currentErrorThreshold = capThreshold(currentErrorThreshold, HUMIDITYTHRESHOLD_MIN, HUMIDITYTHRESHOLD_MAX);
					paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, (NonSI.PERCENT)));
				}
				
				@Override
				public void onStop(int angle10000) {
					if(paramSet.number != null) {
						//retrieve value from param set
						float tmpVal = (float)paramSet.param.getValue().to((NonSI.PERCENT)).getValue();
						// Stored only once the wheel stops, like the other wheel views.
						paramSet.number.fromDouble(tmpVal);
						transferToDB(2);
					}
				}
			});
		}
		
		///////////////////////////////////////
		class ParamSetVarsTemperature {
			ParameterSetView_Temperature param; int titleID; NwkNodeDat_Number number;
			/**
			 * Same pairing again, for the two temperature threshold views.
			 */
			ParamSetVarsTemperature(ParameterSetView_Temperature param, int titleID, NwkNodeDat_Number number) {this.param = param; this.titleID = titleID; this.number = number;}
		}
		ParamSetVarsTemperature[] paramTemperature = {
			new ParamSetVarsTemperature(mParamSet_temperatureThreshold_lo, R.string.paramview_temperature_threshold_lo, mNode!=null?((NwkNode_TypeHygrometer_5TM)mNode).mTempThresholdLo:null),
			new ParamSetVarsTemperature(mParamSet_temperatureThreshold_hi, R.string.paramview_temperature_threshold_hi, mNode!=null?((NwkNode_TypeHygrometer_5TM)mNode).mTempThresholdHi:null)
		};
		for (final ParamSetVarsTemperature paramSet : paramTemperature) { 
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX, new NwkDialog.OnNewDoubleInputListener() {
				@Override
				public void onNewDoubleInput(double val) {
					if(paramSet.number != null) {
						paramSet.number.fromDouble(val);
						transferToDB(2);
					}
				}
			});

			paramSet.param.set7SegProperties(5, 1);// 5 places, 1 decimals
			paramSet.param.setEnabled(isReadOnly()==false);
			// Shown in the global temperature unit, while the handlers below read and write in
			// Celsius, so node thresholds stay in Celsius whichever unit is displayed.
			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);
			paramSet.param.setTitle(paramSet.titleID);
			
			sensorsDisplay.addParameterSetView(paramSet.param);
			
			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener() {
				@Override
				public void onChange(int angle10000, float diffAngle10000, float velAngle10000) {
					
					// Converts the shown value to Celsius before adding 20 degrees per 10000 of
					// diffAngle10000, so the step is in Celsius even when Fahrenheit is displayed.
					// The result is clamped to -100..100 °C.
					float currentErrorThreshold = (float)paramSet.param.getValue().to((SI.CELSIUS)).getValue();
					currentErrorThreshold = currentErrorThreshold + (20 * diffAngle10000 / 10000.0f);
					if(isThresholdOverflow(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX) == true) {
						paramSet.param.stopWheel();
					}
					currentErrorThreshold = capThreshold(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX);
					paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, (SI.CELSIUS)));
				}
				
				@Override
				public void onStop(int angle10000) {
					if(paramSet.number != null) {
						//retrieve value from param set
						float tmpVal = (float)paramSet.param.getValue().to((SI.CELSIUS)).getValue();
						paramSet.number.fromDouble(tmpVal);
						transferToDB(2);
					}
				}
			});
		}

		//add to main view and update
		main.addView(sensorsDisplay);
		// Runs after the display is attached to main; the sensor values themselves are filled in
		// by transferToWidgets through setSensorCfg.
		sensorsDisplay.SetSensorsDisplayParams();
		
		sensorsDisplay.showRSSIIndicator(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(this.findViewById(android.R.id.content).getRootView(), this.getClass().getSimpleName()));
		// sensorsDisplay is created in onCreate, so this relies on onCreate having completed.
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
	 * Set once in onCreate and refreshed by transferToWidgets whenever their wheel is idle.
	 */
	ParameterSetView_Duration mParamSet_poll_rate;
	ParameterSetView_Percent mParamSet_humidityzeroCalib;
	
	/**
	 * Both temperature threshold views carry Celsius values internally.
	 */
	ParameterSetView_Temperature mParamSet_temperatureThreshold_lo;
	ParameterSetView_Temperature mParamSet_temperatureThreshold_hi;
	ParameterSetView_Percent mParamSet_humidityThreshold_lo;
	ParameterSetView_Percent mParamSet_humidityThreshold_hi;
	
	@Override
	protected void transferToWidgets() {
		super.transferToWidgets();
		if((mCursor != null) && (mCursor.moveToFirst()==true)) {
			NwkNode_TypeHygrometer_5TM tmpNode = (NwkNode_TypeHygrometer_5TM)mNode;
			
			HashMap<String,Object> myMap = new HashMap<String,Object>();
			String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
			if(name != null){
				myMap.put("nameGauge", name);
			}
			
			//get status text from message vector
			boolean extLight = (tmpNode.getSpecialStatus()!=0);
			((GaugeView)(sensorsDisplay.pressureWidget)).enableExternalLighting(extLight);
			// The status string yields both a message resource and a status code. Only codes 0 to
			// 3 set statusFlag; any other code leaves that key out, while the message is still
			// shown.
			String rawStatus = tmpNode.createStatusString();
			if(rawStatus != null) {
				int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
				int statusID    = NwkSensor.Constants.Status.fetchStatus(rawStatus);
					myMap.put("msg", getResources().getString(statusMsgID));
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
					default:
						break;
				}
			}
			
			UnitScaleProp PercentUnit = t_unitScaleProp_Percent;
			UnitScaleProp TemperatureUnit;
			// Celsius in the unit bundle selects the Celsius gauge scale; any other temperature
			// unit gets the Fahrenheit scale.
			if(NwkGlobals.getUnitBundle().temperature == SI.CELSIUS) {
				TemperatureUnit = t_unitScaleProp_C;
			} else {
				TemperatureUnit = t_unitScaleProp_F;
			}
			if(NwkGlobals.getUnitBundle().temperature == SI.CELSIUS) {
				((GaugeView)(sensorsDisplay.pressureWidget)).setDisplayUnits(
						(NonSI.PERCENT),
						(NwkGlobals.getUnitBundle().temperature),
						PercentUnit,
						TemperatureUnit
					);
			} else {
				((GaugeView)(sensorsDisplay.pressureWidget)).setDisplayUnits(
						(NonSI.PERCENT),
						(NwkGlobals.getUnitBundle().temperature),
						PercentUnit,
						TemperatureUnit
					);
			}
			
			// data1 and data2 are sent as floats, and only when the node provides them.
			if(tmpNode.getData1Shortcut() != null) {
				myMap.put("data1", (float)tmpNode.getData1Shortcut().toDouble());
			}
			if(tmpNode.getData2Shortcut() != null) {
				myMap.put("data2", (float)tmpNode.getData2Shortcut().toDouble());
			}
			// A view whose wheel is turning is not overwritten, so a refresh during a drag does
			// not snap it back to the stored value. The poll rate is shown as node units times 15,
			// e.g. 4 shows as 60 s.
			if(mParamSet_poll_rate.isWheelMoving() == false) {
				mParamSet_poll_rate.setValue(Measure.valueOf(((float)tmpNode.mRequestUpdateRate.toDouble())*15.0f, (SI.SECOND)));
			}
			if(mParamSet_humidityzeroCalib.isWheelMoving() == false) {
				mParamSet_humidityzeroCalib.setValue(Measure.valueOf((float)tmpNode.mCalibZero.toDouble(), (NonSI.PERCENT)));
			}
			
			// Threshold keys are sent only while the matching wheel is idle: threshold and
			// threshold2 are the humidity low and high; threshold3 and threshold4 are the
			// temperature low and high in Celsius.
			if (mParamSet_humidityThreshold_lo.isWheelMoving() == false) {
				mParamSet_humidityThreshold_lo.setValue(Measure.valueOf((float)tmpNode.mHumidityThresholdLo.toDouble(), (NonSI.PERCENT)));
				
				myMap.put("threshold", (float)tmpNode.mHumidityThresholdLo.toDouble());
			}
			if (mParamSet_humidityThreshold_hi.isWheelMoving() == false) {
				mParamSet_humidityThreshold_hi.setValue(Measure.valueOf((float)tmpNode.mHumidityThresholdHi.toDouble(), (NonSI.PERCENT)));
				
				myMap.put("threshold2", (float)tmpNode.mHumidityThresholdHi.toDouble());
			}
			if (mParamSet_temperatureThreshold_lo.isWheelMoving() == false) {
				mParamSet_temperatureThreshold_lo.setValue(Measure.valueOf((float)tmpNode.mTempThresholdLo.toDouble(), (SI.CELSIUS)));
				
				myMap.put("threshold3", (float)tmpNode.mTempThresholdLo.toDouble());
			}
			if (mParamSet_temperatureThreshold_hi.isWheelMoving() == false) {
				mParamSet_temperatureThreshold_hi.setValue(Measure.valueOf((float)tmpNode.mTempThresholdHi.toDouble(), (SI.CELSIUS)));
				
				myMap.put("threshold4", (float)tmpNode.mTempThresholdHi.toDouble());
			}
			myMap.put("thresholdDerivative", (float)0.2);
		
			
			
			// Identity fields are added only when the cursor column is not null. Network and
			// channel come from the global RF defaults, not from this node.
			String mac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
			if(mac != null){
				myMap.put("MACaddress", mac);
			}
			String serial = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
			if(serial != null){
				myMap.put("serialNo", serial);
			}
			myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
			myMap.put("channelId", NwkGlobals.RF.getDefaultCh());
			
			myMap.put( "batteryLevelPercent", (float)tmpNode.mPower.toDouble());
			myMap.put( "batteryLevelVolt", (float)tmpNode.mVoltage.toDouble());
			// Special status 1 puts -666 in place of the node's RSSI, whereas external lighting
			// above is switched on for any nonzero special status.
			if(tmpNode.getSpecialStatus() == 1) {
				myMap.put("rssi", -666);
			} else {
				myMap.put("rssi", tmpNode.getRSSI());
			}
			int enableFlagsCombo=1;
			myMap.put("enableFlags", (int)enableFlagsCombo);
			
			sensorsDisplay.setSensorCfg(myMap);
			
			// The temperature indicator follows the node's own validity check and is set after the
			// config map has been applied.
			sensorsDisplay.showTemperatureIndicator(tmpNode.isTemperatureValid());
		}
	}

	static boolean dbgFlag = false;
}
