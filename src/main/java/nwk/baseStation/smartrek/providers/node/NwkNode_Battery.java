package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import java.util.Arrays;

import javax.measure.quantity.Temperature;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.R;

/**
 * Base of the battery-powered long range nodes: their data template starts with the RSSI (bits
 * 0-7) and the supply voltage (8-15, 0.05 V), they warn of a low voltage or RSSI after their own
 * checks and their error refresh delay is 45 minutes. Also the checks and sensor models several of
 * them share.
 */
public class NwkNode_Battery extends NwkNode_Long {
	public final static Unit<Temperature> UNIT_TEMPERATURE = SI.CELSIUS;
	/** the reading of a pressure or tension sensor that isn't there */
	public final static double PRESSURE_NONEXISTENT = 320.0;

	/** a sensor model: its code and gauge scale */
	public static class SensorType {
		final int mSensorCode;
		final float mScaleMin;
		final float mScaleMax;

		SensorType(int sensorCode, float scaleMin, float scaleMax) {
			mSensorCode = sensorCode;
			mScaleMin = scaleMin;
			mScaleMax = scaleMax;
		}

		public int getSensorCode() { return mSensorCode; }

		public float getScaleMin() { return mScaleMin; }

		public float getScaleMax() { return mScaleMax; }
	}

	NwkNodeDat_Number mRSSI = data("RSSI", new NwkNodeDat_Number(UNSIGNED, 0, 8)).isLowPassFilterable(true);
	NwkNodeDat_DoubleSensor mVoltage = data("VOLTAGE", new NwkNodeDat_DoubleSensor(UNSIGNED, 8, 8, 0.05, 0.0));
	NwkNodeDat_ArithNumber_DblMultConstant mPower = power(mVoltage);

	public NwkNode_Battery() {
		mVoltage.fromDouble(4.5);
		mRSSI.fromInt(255);
	}

	public int getRSSI() { return mRSSI.toInt(); }

	@Override
	public NwkNodeDat_ArithNumber getDataPowerShortcut() { return mPower; }

	@Override
	public long getErrorRefreshDelayThresholdMsec() { return 45 * 60 * 1000; }

	/** the type's checks, then low voltage and low RSSI (the last true check wins) */
	protected String createStatus(boolean[] checks, int[] msgIds) {
		int n = checks.length;
		boolean[] all = Arrays.copyOf(checks, n + 2);
		int[] msgs = Arrays.copyOf(msgIds, n + 2);
		all[n] = mVoltage.toDouble() < MIN_VOLTAGE;
		msgs[n] = R.string.status_warning_lowVoltage;
		all[n + 1] = mRSSI.toDouble() < MIN_RSSI;
		msgs[n + 1] = R.string.status_warning_lowRSSI;
		return createWarningStatus(all, msgs);
	}

	/** as createStatus, with low and high temperature (checked for a valid reading only) first */
	protected String createStatus(boolean tValid, NwkNodeDat_ArithNumber t, NwkNodeDat_ArithNumber lo, NwkNodeDat_ArithNumber hi,
			boolean[] checks, int[] msgIds) {
		boolean[] all = new boolean[checks.length + 2];
		int[] msgs = new int[checks.length + 2];
		all[0] = tValid && t.toDouble() < lo.toDouble();
		msgs[0] = R.string.status_warning_lowTemperature;
		all[1] = tValid && t.toDouble() > hi.toDouble();
		msgs[1] = R.string.status_warning_hiTemperature;
		System.arraycopy(checks, 0, all, 2, checks.length);
		System.arraycopy(msgIds, 0, msgs, 2, msgIds.length);
		return createStatus(all, msgs);
	}

	/** the usual range of a valid temperature reading (°C) */
	static boolean isValidTemperature(NwkNodeDat_ArithNumber t) {
		return t.toDouble() > -100 && t.toDouble() < 150;
	}

	static boolean outOfRange(double val, NwkNodeDat_ArithNumber min, NwkNodeDat_ArithNumber max) {
		return val < min.toDouble() || val > max.toDouble();
	}

	public static boolean isPressureSensorNonexistent(NwkNodeDat_ArithNumber pressureRaw) {
		return Math.abs(pressureRaw.toDouble() - PRESSURE_NONEXISTENT) < 0.005;
	}

	/** a sensor that is there and reads below its minimum */
	static boolean isBelow(NwkNodeDat_ArithNumber raw, NwkNodeDat_ArithNumber corrected, NwkNodeDat_ArithNumber min) {
		return !isPressureSensorNonexistent(raw) && corrected.toDouble() < min.toDouble();
	}

	/** the sensor model of a code, or null for an unknown code */
	static SensorType findSensor(SensorType[] sensors, NwkNodeDat_Number code) {
		for (SensorType s : sensors) if (s.mSensorCode == code.toInt()) return s;
		return null;
	}
}
