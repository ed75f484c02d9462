/*
 * Models a pressure node with up to two sensors in psi. Each raw reading plus its own zero offset
 * gives a corrected pressure. The second sensor counts in status checks only when its raw field
 * does not hold the no-sensor marker. A sensor code selects an Anfield entry whose scale bounds
 * the graph, which plots both corrected pressures.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import javax.measure.quantity.Pressure;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.units.NonSICustom;

/**
 * Pressure node with one or two sensors (psi). Data: RSSI (bits 0-7), voltage (8-15, 0.05 V),
 * pressures 1-2 (16-31, 32-47, signed, 0.01 psi; 320 = no sensor), temperature (48-63, signed,
 * 0.1 °C). Configuration: sensor code (0-7), zero offsets 1-2 (8-19, 20-31, signed, 0.001 psi),
 * minimum pressures 1-2 and maximum pressures 1-2 (32-47, 48-63, 64-79, 80-95, signed, 0.01 psi),
 * temperature high and low thresholds (96-103, 104-111, signed, 1 °C).
 */
public class NwkNode_TypePressureAnfield extends NwkNode_Battery {
	public final static Unit<Pressure> UNIT_PRESSURE = NonSICustom.PSI;

	/** a sensor model: its code and gauge scale (psi) */
	public static class Anfield extends SensorType {
		/**
		 * Adds nothing to SensorType. It only gives this node its own sensor type.
		 */
		Anfield(int sensorCode, float scaleMin, float scaleMax) { super(sensorCode, scaleMin, scaleMax); }
	}

	/**
	 * Codes 1, 2 and 3 cover 0 to 30, 100 and 300 psi; code 100 covers -1 to 15 psi.
	 */
	static final Anfield[] SENSORS = { new Anfield(1, 0, 30), new Anfield(2, 0, 100), new Anfield(3, 0, 300), new Anfield(100, -1, 15) };

	NwkNodeDat_DoubleSensor mPressureRaw = data("PRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw2 = data("PRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.1, 0.0));

	NwkNodeDat_Number mSensorCode = config("SENSORCODE", new NwkNodeDat_Number(UNSIGNED, 0, 8));
	/**
	 * 12 signed bits at 0.001 psi allow offsets from -2.048 to 2.047 psi.
	 */
	NwkNodeDat_Number mCalibZero = config("CALIBZERO1", new NwkNodeDat_DoubleSensor(SIGNED, 8, 12, 0.001, 0.0));
	NwkNodeDat_Number mCalibZero2 = config("CALIBZERO2", new NwkNodeDat_DoubleSensor(SIGNED, 20, 12, 0.001, 0.0));
	NwkNodeDat_Number mMinPressure = config("MINPRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.01, 0.0));
	NwkNodeDat_Number mMinPressure2 = config("MINPRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.01, 0.0));
	NwkNodeDat_Number mMaxPressure = config("MAXPRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 64, 16, 0.01, 0.0));
	NwkNodeDat_Number mMaxPressure2 = config("MAXPRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 80, 16, 0.01, 0.0));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 96, 8));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 104, 8));

	/**
	 * Corrected pressure = raw + offset. For example, 25.00 + (-0.150) = 24.85 psi.
	 */
	NwkNodeDat_ArithNumber mProcessedPressure = sum(mPressureRaw, mCalibZero);
	NwkNodeDat_ArithNumber mPressureZeroCorrected2 = sum(mPressureRaw2, mCalibZero2);

	public NwkNode_TypePressureAnfield() {
		setStandardTemplates(0x0C, 8, 14);
		mSensorCode.fromInt(1);
		// The second pressure starts as the no-sensor marker, so the node behaves as single-sensor
		// until the field changes.
		mPressureRaw2.fromDouble(PRESSURE_NONEXISTENT);
		mMinPressure.fromDouble(-1);
		mMinPressure2.fromDouble(-1);
		// The default maxima of 300 psi match the widest sensor's scale.
		mMaxPressure.fromDouble(300);
		mMaxPressure2.fromDouble(300);
		mTempThresholdHi.fromInt(100);
		mTempThresholdLo.fromInt(-99);
		addToTableExport(R.string.tableexport_tag_pressure, mProcessedPressure);
		addToTableExport(R.string.tableexport_tag_pressure2, mPressureZeroCorrected2);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	/** the sensor model of a code, or null for an unknown code */
	public Anfield getSensor(NwkNodeDat_Number code) { return (Anfield) findSensor(SENSORS, code); }

	public boolean isTemperatureValid() { return isValidTemperature(mTemperature); }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypePressureAnfield_Activity.class; }

	@Override
	public String createStatusString() {
		// The test reads the raw field, before the zero offset is added.
		boolean second = !isPressureSensorNonexistent(mPressureRaw2);
		double p1 = mProcessedPressure.toDouble();
		double p2 = mPressureZeroCorrected2.toDouble();
		// Either sensor going out of range raises the same low or high warning. When the second
		// sensor is absent, only the first is checked.
		return createStatus(isTemperatureValid(), mTemperature, mTempThresholdLo, mTempThresholdHi,
				new boolean[] { p1 < mMinPressure.toDouble() || (second && p2 < mMinPressure2.toDouble()),
						p1 > mMaxPressure.toDouble() || (second && p2 > mMaxPressure2.toDouble()) },
				new int[] { R.string.status_warning_lowPressure, R.string.status_warning_hiPressure });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		// An unknown code gives null, and the graph then falls back to 0 to 300 psi.
		Anfield sensor = getSensor(mSensorCode);
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mProcessedPressure, mPressureZeroCorrected2 },
				new int[] { R.string.tableexport_tag_pressure, R.string.tableexport_tag_pressure2 }, new int[] { Color.BLUE, Color.GREEN },
				(sensor == null) ? 0 : sensor.mScaleMin, (sensor == null) ? 300 : sensor.mScaleMax, UNIT_PRESSURE, "pressurePositive"));
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mProcessedPressure.toDouble(), UNIT_PRESSURE, NwkGlobals.getUnitBundle().pressurePositive, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mProcessedPressure; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }
}
