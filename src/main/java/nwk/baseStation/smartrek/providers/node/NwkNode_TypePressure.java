package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import javax.measure.quantity.Pressure;
import javax.measure.unit.NonSI;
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
public class NwkNode_TypePressure extends NwkNode_Battery {
	public final static Unit<Pressure> UNIT_PRESSURE = NonSI.INCH_OF_MERCURY;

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

	public NwkNode_TypePressure() {
		setStandardTemplates(0x01, 10, 12);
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

	public boolean isTemperatureValid() { return isValidTemperature(mTemperature); }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypePressure_Activity.class; }

	@Override
	public String createStatusString() {
		return createStatus(isTemperatureValid(), mTemperature, mTempThresholdLo, mTempThresholdHi,
				new boolean[] { isBelow(mPressureRaw, mPressureZeroCorrected, mMinPressure)
						|| isBelow(mPressureRaw2, mPressureZeroCorrected2, mMinPressure2) || isBelow(mPressureRaw3, mPressureZeroCorrected3, mMinPressure3) },
				new int[] { R.string.status_warning_lowPressure });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mPressureZeroCorrected, mPressureZeroCorrected2, mPressureZeroCorrected3 },
				new int[] { R.string.tableexport_tag_pressure, R.string.tableexport_tag_pressure2, R.string.tableexport_tag_pressure3 },
				new int[] { Color.BLUE, Color.GREEN, Color.MAGENTA }, -5, 31, UNIT_PRESSURE, "pressure"));
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mPressureZeroCorrected.toDouble(), UNIT_PRESSURE, NwkGlobals.getUnitBundle().pressure, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mPressureZeroCorrected; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }
}
