/*
 * Shared base for the one-to-three sensor pressure nodes: a subclass passes its opcode,
 * configuration size and field widths, and the constructor lays out the configuration fields end
 * to end from those widths. Each raw pressure is added to its zero offset, and that corrected
 * value is what gets exported, graphed, compared with the minimum and used as the first shortcut.
 * The status combines the temperature threshold check with a single low-pressure warning raised
 * when any of the three sensors is under its minimum.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.R;

/**
 * Base of the nodes with up to three pressure (or tension) sensors. Data: RSSI (bits 0-7),
 * voltage (8-15, 0.05 V), sensors 1-3 (16-31, 32-47, 48-63, signed, 0.01 unit; 320 = no sensor),
 * temperature (64-79, signed, 0.1 °C). Configuration: zero offsets 1-3 (zeroBits each from bit
 * 0), minimum pressures 1-3 (minBits each, 0.01 unit), temperature high and low thresholds (8
 * bits each, signed, 1 °C), in that order.
 */
public abstract class NwkNode_PressureTriple extends NwkNode_Battery {
	NwkNodeDat_DoubleSensor mPressureRaw = data("PRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw2 = data("PRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw3 = data("PRESSURE3", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 64, 16, 0.1, 0.0));

	/**
	 * These are final and set in the constructor rather than inline because their bit offsets and
	 * widths come from the constructor arguments.
	 */
	final NwkNodeDat_Number mCalibZero, mCalibZero2, mCalibZero3;
	final NwkNodeDat_Number mMinPressure, mMinPressure2, mMinPressure3;
	final NwkNodeDat_Number mTempThresholdHi, mTempThresholdLo;
	final NwkNodeDat_ArithNumber mPressureZeroCorrected, mPressureZeroCorrected2, mPressureZeroCorrected3;
	/** the table export tags of sensors 1-3 */
	final int[] mTags;

	NwkNode_PressureTriple(int opcode, int configBytes, int zeroBits, double zeroScale, int minBits, double minDefault, int[] tags) {
		// The 10 matches the data layout above, which ends at bit 79 (80 bits).
		setStandardTemplates(opcode, 10, configBytes);
		mCalibZero = config("CALIBZERO1", new NwkNodeDat_DoubleSensor(SIGNED, 0, zeroBits, zeroScale, 0.0));
		mCalibZero2 = config("CALIBZERO2", new NwkNodeDat_DoubleSensor(SIGNED, zeroBits, zeroBits, zeroScale, 0.0));
		mCalibZero3 = config("CALIBZERO3", new NwkNodeDat_DoubleSensor(SIGNED, 2 * zeroBits, zeroBits, zeroScale, 0.0));
		// Worked layout with zeroBits 10 and minBits 12: zero offsets at 0-29, minStart 30,
		// minimums at 30-65, tempStart 66, high threshold 66-73, low threshold 74-81. The whole
		// layout therefore spans tempStart + 16 bits.
		int minStart = 3 * zeroBits, tempStart = minStart + 3 * minBits;
		mMinPressure = config("MINPRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, minStart, minBits, 0.01, 0.0));
		mMinPressure2 = config("MINPRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, minStart + minBits, minBits, 0.01, 0.0));
		mMinPressure3 = config("MINPRESSURE3", new NwkNodeDat_DoubleSensor(SIGNED, minStart + 2 * minBits, minBits, 0.01, 0.0));
		mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, tempStart, 8));
		mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, tempStart + 8, 8));
		// Corrected pressure = raw reading + zero offset, e.g. a raw 12.50 with an offset of -0.30
		// gives 12.20.
		mPressureZeroCorrected = sum(mPressureRaw, mCalibZero);
		mPressureZeroCorrected2 = sum(mPressureRaw2, mCalibZero2);
		mPressureZeroCorrected3 = sum(mPressureRaw3, mCalibZero3);
		mTags = tags;
		// Sensors 2 and 3 start out marked as absent; a one-sensor node sends nothing else for
		// them, so they keep this value.
		mPressureRaw2.fromDouble(PRESSURE_NONEXISTENT);
		mPressureRaw3.fromDouble(PRESSURE_NONEXISTENT);
		mMinPressure.fromDouble(minDefault);
		mMinPressure2.fromDouble(minDefault);
		mMinPressure3.fromDouble(minDefault);
		// Defaults of 100 and -99 °C fit the signed 8-bit range -128..127 of these fields.
		mTempThresholdHi.fromInt(100);
		mTempThresholdLo.fromInt(-99);
		// tags must have at least three entries, or this throws ArrayIndexOutOfBoundsException;
		// the same array labels the graph series.
		addToTableExport(tags[0], mPressureZeroCorrected);
		addToTableExport(tags[1], mPressureZeroCorrected2);
		addToTableExport(tags[2], mPressureZeroCorrected3);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	public boolean isTemperatureValid() { return isValidTemperature(mTemperature); }

	@Override
	public String createStatusString() {
		// The three low-pressure checks are ORed into one flag, so a single
		// status_warning_lowPressure stands for whichever sensor is low.
		return createStatus(isTemperatureValid(), mTemperature, mTempThresholdLo, mTempThresholdHi,
				new boolean[] { isBelow(mPressureRaw, mPressureZeroCorrected, mMinPressure)
						|| isBelow(mPressureRaw2, mPressureZeroCorrected2, mMinPressure2) || isBelow(mPressureRaw3, mPressureZeroCorrected3, mMinPressure3) },
				new int[] { R.string.status_warning_lowPressure });
	}

	/** the graph of the three sensors over min..max */
	List<GraphObj> graphs(Context c, double min, double max, Unit<?> unit, String unitKey) {
		// A null context gives null rather than an empty list.
		if (c == null) return null;
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mPressureZeroCorrected, mPressureZeroCorrected2, mPressureZeroCorrected3 },
				mTags, new int[] { Color.BLUE, Color.GREEN, Color.MAGENTA }, min, max, unit, unitKey));
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mPressureZeroCorrected; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }
}
