/*
 * Models a single-sensor vacuum node in inHg. The raw pressure plus the zero offset gives the
 * corrected pressure. Status, graph, table export, description and the first shortcut all read
 * that corrected value, and temperature serves as the second shortcut.
 */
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
 * Vacuum node with one sensor (inHg). Data: RSSI (bits 0-7), voltage (8-15, 0.05 V), pressure
 * (16-31, signed, 0.01 inHg), temperature (32-47, signed, 0.1 °C). Configuration: zero offset
 * (0-11, signed, 0.001 inHg), minimum and maximum pressures (12-24, 25-37, signed, 0.01 inHg),
 * temperature high and low thresholds (38-45, 46-53, signed, 1 °C).
 */
public class NwkNode_TypePressureSimple extends NwkNode_Battery {
	public final static Unit<Pressure> UNIT_PRESSURE = NonSI.INCH_OF_MERCURY;

	NwkNodeDat_DoubleSensor mPressureRaw = data("PRESSURE", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.1, 0.0));

	/**
	 * 12 signed bits at 0.001 inHg allow offsets from -2.048 to 2.047 inHg.
	 */
	NwkNodeDat_Number mCalibZero = config("CALIBZERO", new NwkNodeDat_DoubleSensor(SIGNED, 0, 12, 0.001, 0.0));
	/**
	 * 13 signed bits at 0.01 inHg allow limits from -40.96 to 40.95 inHg.
	 */
	NwkNodeDat_Number mMinPressure = config("MINPRESSURE", new NwkNodeDat_DoubleSensor(SIGNED, 12, 13, 0.01, 0.0));
	NwkNodeDat_Number mMaxPressure = config("MAXPRESSURE", new NwkNodeDat_DoubleSensor(SIGNED, 25, 13, 0.01, 0.0));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 38, 8));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 46, 8));

	/**
	 * Corrected pressure = raw + offset. For example, -18.40 + 0.025 = -18.375 inHg.
	 */
	NwkNodeDat_ArithNumber mPressureZeroCorrected = sum(mPressureRaw, mCalibZero);

	public NwkNode_TypePressureSimple() {
		setStandardTemplates(0x11, 6, 7);
		// The default limits of -20 and 31 inHg apply until configuration changes them.
		mMinPressure.fromDouble(-20);
		mMaxPressure.fromDouble(31);
		mTempThresholdHi.fromInt(100);
		mTempThresholdLo.fromInt(-99);
		addToTableExport(R.string.tableexport_tag_pressure, mPressureZeroCorrected);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	public boolean isTemperatureValid() { return isValidTemperature(mTemperature); }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypePressureSimple_Activity.class; }

	@Override
	public String createStatusString() {
		// Computed once so both limits are tested on the same reading. The comparisons are strict.
		double p = mPressureZeroCorrected.toDouble();
		return createStatus(isTemperatureValid(), mTemperature, mTempThresholdLo, mTempThresholdHi,
				new boolean[] { p < mMinPressure.toDouble(), p > mMaxPressure.toDouble() },
				new int[] { R.string.status_warning_lowPressure, R.string.status_warning_hiPressure });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		// The scale is fixed at -5 to 31 inHg and does not follow the configured limits.
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mPressureZeroCorrected }, new int[] { R.string.tableexport_tag_pressure },
				new int[] { Color.BLUE }, -5, 31, UNIT_PRESSURE, "pressure"));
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
