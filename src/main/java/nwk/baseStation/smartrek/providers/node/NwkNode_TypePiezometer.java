/*
 * Models a piezometer node that turns gauge pressure into water height in mH2O.
 * mBaroCorrectedPressure subtracts the barometer reading, converted from kPa, and adds the zero
 * offset. Status, graph, table export, description and the first shortcut all read that corrected
 * value. A sensor code selects an entry of SENSORS, whose gauge scale sets the graph bounds.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import javax.measure.quantity.Pressure;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.units.NonSICustom;

/**
 * Piezometer (water level through pressure, mH2O) with an external barometer. Data: RSSI
 * (bits 0-7), voltage (8-15, 0.05 V), sensor pressure (16-31, signed, 0.01 mH2O), temperature
 * (32-47, signed, 0.1 °C), barometer (48-63, 0.01 kPa), barometer temperature (64-79, signed,
 * 0.1 °C), sensor supply voltage (80-87, 0.05 V). Configuration: sensor code (0-7), zero offset
 * (8-23, signed, 0.001 mH2O; also holds the dry contact settings), zero request flag (24),
 * display mode (25-26), display MSB (27), poll period (28-35, in 15 s), heights 1-2 (36-51,
 * 52-67, signed), minimum and maximum pressures (68-83, 84-99, signed, 0.01 mH2O), temperature
 * high and low thresholds (100-107, 108-115, signed, 1 °C).
 */
public class NwkNode_TypePiezometer extends NwkNode_Battery {
	public final static Unit<Pressure> UNIT_PRESSURE = NonSICustom.mH2O;
	public final static Unit<Pressure> UNIT_PRESSURE_BARO = SI.KILO(SI.PASCAL);
	/**
	 * The code of the last SENSORS entry, whose scale runs from -1 to 120.
	 */
	public final static int SENSORCODE_CUSTOM = 201;

	/**
	 * Each entry pairs a code with a scale minimum and maximum: codes 1 to 3 start at 0 and end at
	 * 10, 35 and 70.
	 */
	static final SensorType[] SENSORS = { new SensorType(1, 0, 10), new SensorType(2, 0, 35), new SensorType(3, 0, 70),
			new SensorType(SENSORCODE_CUSTOM, -1, 120) };

	NwkNodeDat_DoubleSensor mPressure = data("PRESSURE", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.1, 0.0));
	/**
	 * The barometer field is unsigned, unlike the signed sensor pressure, and is read in kPa.
	 */
	NwkNodeDat_DoubleSensor mPressureExternalBaro = data("BARO", new NwkNodeDat_DoubleSensor(UNSIGNED, 48, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperatureExternalBaro = data("BAROTEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 64, 16, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mVoltageSensor = data("VOLTAGESENSOR", new NwkNodeDat_DoubleSensor(UNSIGNED, 80, 8, 0.05, 0.0));

	NwkNodeDat_Number mSensorCode = config("SENSORCODE", new NwkNodeDat_Number(UNSIGNED, 0, 8));
	NwkNodeDat_Number mCalibZero = config("CALIBZERO", new NwkNodeDat_DoubleSensor(SIGNED, 8, 16, 0.001, 0.0));
	/**
	 * A one-bit flag, so it can only hold 0 or 1.
	 */
	NwkNodeDat_Number mCalib = config("CALIB", new NwkNodeDat_Number(UNSIGNED, 24, 1));
	NwkNodeDat_Number mDisplay = config("DISPLAY", new NwkNodeDat_Number(UNSIGNED, 25, 2));
	NwkNodeDat_Number mDisplayMSB = config("DISPLAYMSB", new NwkNodeDat_Number(UNSIGNED, 27, 1));
	/**
	 * 4 poll units of 15 s give one poll every 60 s.
	 */
	NwkNodeDat_Number mRequestUpdateRate = config("UPDATERATE", new NwkNodeDat_Number(UNSIGNED, 28, 8));
	NwkNodeDat_Number mHeight1 = config("HEIGHT1", new NwkNodeDat_Number(SIGNED, 36, 16));
	NwkNodeDat_Number mHeight2 = config("HEIGHT2", new NwkNodeDat_Number(SIGNED, 52, 16));
	NwkNodeDat_Number mMinPressure = config("MINPRESSURE", new NwkNodeDat_DoubleSensor(SIGNED, 68, 16, 0.01, 0.0));
	NwkNodeDat_Number mMaxPressure = config("MAXPRESSURE", new NwkNodeDat_DoubleSensor(SIGNED, 84, 16, 0.01, 0.0));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 100, 8));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 108, 8));

	/** sensor pressure less the barometer, plus the zero offset (mH2O) */
	NwkNodeDat_ArithNumber mBaroCorrectedPressure = new NwkNodeDat_ArithNumber() {
		@Override
		public double toDouble() {
			// The barometer value is converted from kPa to mH2O before the subtraction, so all
			// three terms share one unit. Changing either unit constant changes this conversion.
			return mPressure.toDouble() - UNIT_PRESSURE_BARO.getConverterTo(UNIT_PRESSURE).convert(mPressureExternalBaro.toDouble())
					+ mCalibZero.toDouble();
		}

		@Override
		public void fromDouble(double val) { }
	};
	/**
	 * An alias of the same object, not a copy.
	 */
	NwkNodeDat_ArithNumber mWaterDepthPressure = mBaroCorrectedPressure;
	NwkNodeDat_ArithNumber mDrawdownPressure = null;
	NwkNodeDat_ArithNumber mWaterBasinPressure = null;
	NwkNodeDat_ArithNumber mWaterHASLPressure = null;

	public NwkNode_TypePiezometer() {
		setStandardTemplates(0x0D, 11, 15);
		mSensorCode.fromInt(1);
		mRequestUpdateRate.fromInt(4);
		// The barometer starts at the standard atmosphere, 101.33 kPa.
		mPressureExternalBaro.fromDouble(101.33);
		// The defaults of -1 and 120 match the scale of the SENSORCODE_CUSTOM entry.
		mMinPressure.fromDouble(-1);
		mMaxPressure.fromDouble(120);
		mTempThresholdHi.fromInt(100);
		mTempThresholdLo.fromInt(-99);
		addToTableExport(R.string.tableexport_tag_level, mBaroCorrectedPressure);
		// The export carries the raw barometer in kPa, not a corrected value.
		addToTableExport(R.string.tableexport_tag_pressure, mPressureExternalBaro);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	/** the sensor model of a code (gauge scale in mH2O), or null for an unknown code */
	public SensorType getSensor(NwkNodeDat_Number code) { return findSensor(SENSORS, code); }

	public boolean isTemperatureValid() { return isValidTemperature(mTemperature); }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypePiezometer_Activity.class; }

	@Override
	public String createStatusString() {
		// Computed once so both bounds are tested on the same reading. The comparisons are strict.
		double p = mBaroCorrectedPressure.toDouble();
		return createStatus(isTemperatureValid(), mTemperature, mTempThresholdLo, mTempThresholdHi,
				new boolean[] { p < mMinPressure.toDouble(), p > mMaxPressure.toDouble() },
				new int[] { R.string.status_warning_lowLevel, R.string.status_warning_hiLevel });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		// An unknown code gives null, and the graph then falls back to -1 to 120.
		SensorType sensor = getSensor(mSensorCode);
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mBaroCorrectedPressure }, new int[] { R.string.tableexport_tag_level },
				new int[] { Color.BLUE }, (sensor == null) ? -1 : sensor.mScaleMin, (sensor == null) ? 120 : sensor.mScaleMax, UNIT_PRESSURE,
				"pressureHeight"));
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mBaroCorrectedPressure.toDouble(), UNIT_PRESSURE, NwkGlobals.getUnitBundle().pressureHeight, 2);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mBaroCorrectedPressure; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }
}
