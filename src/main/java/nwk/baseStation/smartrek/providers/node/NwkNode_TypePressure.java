package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import javax.measure.quantity.Pressure;
import javax.measure.quantity.Temperature;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;

/**
 * Vacuum node with three sensors (inHg). Data: RSSI (bits 0-7), voltage (8-15, 0.05 V),
 * pressures 1-3 (16-31, 32-47, 48-63, signed, 0.01 inHg; 320 = no sensor), temperature (64-79,
 * signed, 0.1 °C). Configuration: zero offsets 1-3 (0-35, 12 bits each, signed, 0.001 inHg),
 * minimum pressures 1-3 (36-74, 13 bits each, signed, 0.01 inHg), temperature high and low
 * thresholds (75-82, 83-90, signed, 1 °C).
 */
public class NwkNode_TypePressure extends NwkNode_Long {
	public final static Unit<Pressure> UNIT_PRESSURE = NonSI.INCH_OF_MERCURY;
	public final static Unit<Temperature> UNIT_TEMPERATURE = SI.CELSIUS;
	/** the reading of a sensor that isn't there */
	public final static double PRESSURE_NONEXISTENT = 320.0;
	public final static double MAX_EXPECTED_ZERO_OFFSET = 1.0;

	NwkNodeDat_Number mRSSI = data("RSSI", new NwkNodeDat_Number(UNSIGNED, 0, 8)).isLowPassFilterable(true);
	NwkNodeDat_DoubleSensor mVoltage = data("VOLTAGE", new NwkNodeDat_DoubleSensor(UNSIGNED, 8, 8, 0.05, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw = data("PRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw2 = data("PRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw3 = data("PRESSURE3", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 64, 16, 0.1, 0.0));

	NwkNodeDat_Number mCalibZero = config("CALIBZERO1", new NwkNodeDat_DoubleSensor(SIGNED, 0, 12, 0.001, 0.0));
	NwkNodeDat_Number mCalibZero2 = config("CALIBZERO2", new NwkNodeDat_DoubleSensor(SIGNED, 12, 12, 0.001, 0.0));
	NwkNodeDat_Number mCalibZero3 = config("CALIBZERO3", new NwkNodeDat_DoubleSensor(SIGNED, 24, 12, 0.001, 0.0));
	NwkNodeDat_Number mMinPressure = config("MINPRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 36, 13, 0.01, 0.0));
	NwkNodeDat_Number mMinPressure2 = config("MINPRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 49, 13, 0.01, 0.0));
	NwkNodeDat_Number mMinPressure3 = config("MINPRESSURE3", new NwkNodeDat_DoubleSensor(SIGNED, 62, 13, 0.01, 0.0));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 75, 8));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 83, 8));

	NwkNodeDat_ArithNumber mPressureZeroCorrected = sum(mPressureRaw, mCalibZero);
	NwkNodeDat_ArithNumber mPressureZeroCorrected2 = sum(mPressureRaw2, mCalibZero2);
	NwkNodeDat_ArithNumber mPressureZeroCorrected3 = sum(mPressureRaw3, mCalibZero3);
	NwkNodeDat_ArithNumber_DblMultConstant mPower = power(mVoltage);

	public NwkNode_TypePressure() {
		setStandardTemplates(0x01, 10, 12);
		mVoltage.fromDouble(4.5);
		mRSSI.fromInt(255);
		mPressureRaw2.fromDouble(PRESSURE_NONEXISTENT);
		mPressureRaw3.fromDouble(PRESSURE_NONEXISTENT);
		mMinPressure.fromDouble(-20);
		mMinPressure2.fromDouble(-20);
		mMinPressure3.fromDouble(-20);
		mTempThresholdHi.fromInt(100);
		mTempThresholdLo.fromInt(-99);
		addToTableExport(R.string.tableexport_tag_pressure, mPressureZeroCorrected);
		addToTableExport(R.string.tableexport_tag_pressure2, mPressureZeroCorrected2);
		addToTableExport(R.string.tableexport_tag_pressure3, mPressureZeroCorrected3);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	public static boolean isPressureSensorNonexistent(NwkNodeDat_ArithNumber pressureRaw) {
		return Math.abs(pressureRaw.toDouble() - PRESSURE_NONEXISTENT) < 0.005;
	}

	public boolean isTemperatureValid() {
		return mTemperature.toDouble() > -100 && mTemperature.toDouble() < 150;
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypePressure_Activity.class; }

	public int getRSSI() { return mRSSI.toInt(); }

	/** a sensor that is there and reads below its minimum */
	static boolean isBelow(NwkNodeDat_ArithNumber raw, NwkNodeDat_ArithNumber corrected, NwkNodeDat_ArithNumber min) {
		return !isPressureSensorNonexistent(raw) && corrected.toDouble() < min.toDouble();
	}

	@Override
	public String createStatusString() {
		boolean tValid = isTemperatureValid();
		return createWarningStatus(new boolean[] { tValid && mTemperature.toDouble() < mTempThresholdLo.toDouble(),
				tValid && mTemperature.toDouble() > mTempThresholdHi.toDouble(),
				isBelow(mPressureRaw, mPressureZeroCorrected, mMinPressure) || isBelow(mPressureRaw2, mPressureZeroCorrected2, mMinPressure2)
						|| isBelow(mPressureRaw3, mPressureZeroCorrected3, mMinPressure3),
				mVoltage.toDouble() < MIN_VOLTAGE, mRSSI.toDouble() < MIN_RSSI },
				new int[] { R.string.status_warning_lowTemperature, R.string.status_warning_hiTemperature, R.string.status_warning_lowPressure,
						R.string.status_warning_lowVoltage, R.string.status_warning_lowRSSI });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		List<GraphObj> ret = new ArrayList<>();
		ret.add(graph(c, new NwkNodeDat_ArithNumber[] { mPressureZeroCorrected, mPressureZeroCorrected2, mPressureZeroCorrected3 },
				new int[] { R.string.tableexport_tag_pressure, R.string.tableexport_tag_pressure2, R.string.tableexport_tag_pressure3 },
				new int[] { Color.BLUE, Color.GREEN, Color.MAGENTA }, -5, 31, UNIT_PRESSURE, "pressure"));
		return ret;
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mPressureZeroCorrected.toDouble(), UNIT_PRESSURE, NwkGlobals.getUnitBundle().pressure, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mPressureZeroCorrected; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }

	@Override
	public NwkNodeDat_ArithNumber getDataPowerShortcut() { return mPower; }

	@Override
	public long getErrorRefreshDelayThresholdMsec() { return 45 * 60 * 1000; }
}
