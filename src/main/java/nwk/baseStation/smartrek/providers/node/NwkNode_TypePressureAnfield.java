package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import javax.measure.quantity.Pressure;
import javax.measure.quantity.Temperature;
import javax.measure.unit.SI;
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
public class NwkNode_TypePressureAnfield extends NwkNode_Long {
	public final static Unit<Pressure> UNIT_PRESSURE = NonSICustom.PSI;
	public final static Unit<Temperature> UNIT_TEMPERATURE = SI.CELSIUS;

	/** a sensor model: its code and gauge scale (psi) */
	public static class Anfield {
		final int mSensorCode;
		final float mScaleMin;
		final float mScaleMax;

		Anfield(int sensorCode, float scaleMin, float scaleMax) {
			mSensorCode = sensorCode;
			mScaleMin = scaleMin;
			mScaleMax = scaleMax;
		}

		public int getSensorCode() { return mSensorCode; }

		public float getScaleMin() { return mScaleMin; }

		public float getScaleMax() { return mScaleMax; }
	}

	static final Anfield[] SENSORS = { new Anfield(1, 0, 30), new Anfield(2, 0, 100), new Anfield(3, 0, 300), new Anfield(100, -1, 15) };

	NwkNodeDat_Number mRSSI = data("RSSI", new NwkNodeDat_Number(UNSIGNED, 0, 8)).isLowPassFilterable(true);
	NwkNodeDat_DoubleSensor mVoltage = data("VOLTAGE", new NwkNodeDat_DoubleSensor(UNSIGNED, 8, 8, 0.05, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw = data("PRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw2 = data("PRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.1, 0.0));

	NwkNodeDat_Number mSensorCode = config("SENSORCODE", new NwkNodeDat_Number(UNSIGNED, 0, 8));
	NwkNodeDat_Number mCalibZero = config("CALIBZERO1", new NwkNodeDat_DoubleSensor(SIGNED, 8, 12, 0.001, 0.0));
	NwkNodeDat_Number mCalibZero2 = config("CALIBZERO2", new NwkNodeDat_DoubleSensor(SIGNED, 20, 12, 0.001, 0.0));
	NwkNodeDat_Number mMinPressure = config("MINPRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.01, 0.0));
	NwkNodeDat_Number mMinPressure2 = config("MINPRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.01, 0.0));
	NwkNodeDat_Number mMaxPressure = config("MAXPRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 64, 16, 0.01, 0.0));
	NwkNodeDat_Number mMaxPressure2 = config("MAXPRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 80, 16, 0.01, 0.0));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 96, 8));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 104, 8));

	NwkNodeDat_ArithNumber mProcessedPressure = sum(mPressureRaw, mCalibZero);
	NwkNodeDat_ArithNumber mPressureZeroCorrected2 = sum(mPressureRaw2, mCalibZero2);
	NwkNodeDat_ArithNumber_DblMultConstant mPower = power(mVoltage);

	public NwkNode_TypePressureAnfield() {
		setStandardTemplates(0x0C, 8, 14);
		mVoltage.fromDouble(4.5);
		mRSSI.fromInt(255);
		mSensorCode.fromInt(1);
		mPressureRaw2.fromDouble(NwkNode_TypePressure.PRESSURE_NONEXISTENT);
		mMinPressure.fromDouble(-1);
		mMinPressure2.fromDouble(-1);
		mMaxPressure.fromDouble(300);
		mMaxPressure2.fromDouble(300);
		mTempThresholdHi.fromInt(100);
		mTempThresholdLo.fromInt(-99);
		addToTableExport(R.string.tableexport_tag_pressure, mProcessedPressure);
		addToTableExport(R.string.tableexport_tag_pressure2, mPressureZeroCorrected2);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	/** the sensor model of a code, or null for an unknown code */
	public Anfield getSensor(NwkNodeDat_Number code) {
		for (Anfield a : SENSORS) if (a.mSensorCode == code.toInt()) return a;
		return null;
	}

	public static boolean isPressureSensorNonexistent(NwkNodeDat_ArithNumber pressureRaw) {
		return NwkNode_TypePressure.isPressureSensorNonexistent(pressureRaw);
	}

	public boolean isTemperatureValid() {
		return mTemperature.toDouble() > -100 && mTemperature.toDouble() < 150;
	}

	public int getRSSI() { return mRSSI.toInt(); }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypePressureAnfield_Activity.class; }

	@Override
	public String createStatusString() {
		boolean tValid = isTemperatureValid();
		boolean second = !isPressureSensorNonexistent(mPressureRaw2);
		double p1 = mProcessedPressure.toDouble();
		double p2 = mPressureZeroCorrected2.toDouble();
		return createWarningStatus(new boolean[] { tValid && mTemperature.toDouble() < mTempThresholdLo.toDouble(),
				tValid && mTemperature.toDouble() > mTempThresholdHi.toDouble(),
				p1 < mMinPressure.toDouble() || (second && p2 < mMinPressure2.toDouble()),
				p1 > mMaxPressure.toDouble() || (second && p2 > mMaxPressure2.toDouble()),
				mVoltage.toDouble() < MIN_VOLTAGE, mRSSI.toDouble() < MIN_RSSI },
				new int[] { R.string.status_warning_lowTemperature, R.string.status_warning_hiTemperature, R.string.status_warning_lowPressure,
						R.string.status_warning_hiPressure, R.string.status_warning_lowVoltage, R.string.status_warning_lowRSSI });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		Anfield sensor = getSensor(mSensorCode);
		List<GraphObj> ret = new ArrayList<>();
		ret.add(graph(c, new NwkNodeDat_ArithNumber[] { mProcessedPressure, mPressureZeroCorrected2 },
				new int[] { R.string.tableexport_tag_pressure, R.string.tableexport_tag_pressure2 }, new int[] { Color.BLUE, Color.GREEN },
				(sensor == null) ? 0 : sensor.mScaleMin, (sensor == null) ? 300 : sensor.mScaleMax, UNIT_PRESSURE, "pressurePositive"));
		return ret;
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mProcessedPressure.toDouble(), UNIT_PRESSURE, NwkGlobals.getUnitBundle().pressurePositive, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mProcessedPressure; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }

	@Override
	public NwkNodeDat_ArithNumber getDataPowerShortcut() { return mPower; }

	@Override
	public long getErrorRefreshDelayThresholdMsec() { return 45 * 60 * 1000; }
}
