/*
 * Models a four-sensor pressure node in inHg. Each raw reading plus its own zero offset gives a
 * corrected pressure. Status raises a single low-pressure warning if any of the four isBelow
 * checks is true. The graph plots all four corrected values on a fixed scale. The table export
 * lists them, followed by temperature.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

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
 * Pressure node with four sensors (inHg; sensor code 0: all vacuum, 1: sensors 3 and 4 read
 * positive pressure). Data: RSSI (bits 0-7), voltage (8-15, 0.05 V), pressures 1-4 (16-79,
 * 16 bits each, signed, 0.01 inHg; 320 = no sensor), temperature (80-95, signed, 0.1 °C).
 * Configuration: zero offsets 1-4 (0-31, 8 bits each, signed, 0.005 inHg), minimum pressures
 * 1-4 (32-87, 14 bits each, signed, 0.01 inHg), temperature high and low thresholds (88-95,
 * 96-103, signed, 1 °C), sensor code (104-111).
 */
public class NwkNode_TypePressureExtended extends NwkNode_Battery {
	public final static Unit<Pressure> UNIT_PRESSURE = NonSI.INCH_OF_MERCURY;

	NwkNodeDat_DoubleSensor mPressureRaw = data("PRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw2 = data("PRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw3 = data("PRESSURE3", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw4 = data("PRESSURE4", new NwkNodeDat_DoubleSensor(SIGNED, 64, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 80, 16, 0.1, 0.0));

	/**
	 * 8 signed bits at 0.005 inHg allow offsets from -0.640 to 0.635 inHg.
	 */
	NwkNodeDat_Number mCalibZero = config("CALIBZERO1", new NwkNodeDat_DoubleSensor(SIGNED, 0, 8, 0.005, 0.0));
	NwkNodeDat_Number mCalibZero2 = config("CALIBZERO2", new NwkNodeDat_DoubleSensor(SIGNED, 8, 8, 0.005, 0.0));
	NwkNodeDat_Number mCalibZero3 = config("CALIBZERO3", new NwkNodeDat_DoubleSensor(SIGNED, 16, 8, 0.005, 0.0));
	NwkNodeDat_Number mCalibZero4 = config("CALIBZERO4", new NwkNodeDat_DoubleSensor(SIGNED, 24, 8, 0.005, 0.0));
	/**
	 * The four 14-bit minima sit back to back at bits 32, 46, 60 and 74. Each holds -81.92 to
	 * 81.91 inHg.
	 */
	NwkNodeDat_Number mMinPressure = config("MINPRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 32, 14, 0.01, 0.0));
	NwkNodeDat_Number mMinPressure2 = config("MINPRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 46, 14, 0.01, 0.0));
	NwkNodeDat_Number mMinPressure3 = config("MINPRESSURE3", new NwkNodeDat_DoubleSensor(SIGNED, 60, 14, 0.01, 0.0));
	NwkNodeDat_Number mMinPressure4 = config("MINPRESSURE4", new NwkNodeDat_DoubleSensor(SIGNED, 74, 14, 0.01, 0.0));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 88, 8));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 96, 8));
	NwkNodeDat_Number mSensorCode = config("SENSORCODE", new NwkNodeDat_Number(UNSIGNED, 104, 8));

	/**
	 * Corrected pressure = raw + offset. For example, -15.20 + 0.010 = -15.19 inHg.
	 */
	NwkNodeDat_ArithNumber mPressureZeroCorrected = sum(mPressureRaw, mCalibZero);
	NwkNodeDat_ArithNumber mPressureZeroCorrected2 = sum(mPressureRaw2, mCalibZero2);
	NwkNodeDat_ArithNumber mPressureZeroCorrected3 = sum(mPressureRaw3, mCalibZero3);
	NwkNodeDat_ArithNumber mPressureZeroCorrected4 = sum(mPressureRaw4, mCalibZero4);

	public NwkNode_TypePressureExtended() {
		setStandardTemplates(0x06, 12, 14);
		// Sensors 2 to 4 start as the no-sensor marker, and sensor 1 does not.
		mPressureRaw2.fromDouble(PRESSURE_NONEXISTENT);
		mPressureRaw3.fromDouble(PRESSURE_NONEXISTENT);
		mPressureRaw4.fromDouble(PRESSURE_NONEXISTENT);
		// All four minima default to -31 inHg, the bottom of the graph scale.
		mMinPressure.fromDouble(-31);
		mMinPressure2.fromDouble(-31);
		mMinPressure3.fromDouble(-31);
		mMinPressure4.fromDouble(-31);
		mTempThresholdHi.fromInt(100);
		mTempThresholdLo.fromInt(-99);
		addToTableExport(R.string.tableexport_tag_pressure, mPressureZeroCorrected);
		addToTableExport(R.string.tableexport_tag_pressure2, mPressureZeroCorrected2);
		addToTableExport(R.string.tableexport_tag_pressure3, mPressureZeroCorrected3);
		addToTableExport(R.string.tableexport_tag_pressure4, mPressureZeroCorrected4);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	public boolean isTemperatureValid() { return isValidTemperature(mTemperature); }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypePressureExtended_Activity.class; }

	@Override
	public String createStatusString() {
		// Only low pressure is checked, and any of the four sensors sets the same single flag.
		// Each isBelow call gets the raw field along with the corrected value and its minimum.
		return createStatus(isTemperatureValid(), mTemperature, mTempThresholdLo, mTempThresholdHi,
				new boolean[] { isBelow(mPressureRaw, mPressureZeroCorrected, mMinPressure)
						|| isBelow(mPressureRaw2, mPressureZeroCorrected2, mMinPressure2) || isBelow(mPressureRaw3, mPressureZeroCorrected3, mMinPressure3)
						|| isBelow(mPressureRaw4, mPressureZeroCorrected4, mMinPressure4) },
				new int[] { R.string.status_warning_lowPressure });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		// The scale is fixed at -31 to 123 inHg, wide enough for vacuum and positive readings on
		// one axis.
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mPressureZeroCorrected, mPressureZeroCorrected2, mPressureZeroCorrected3, mPressureZeroCorrected4 },
				new int[] { R.string.tableexport_tag_pressure, R.string.tableexport_tag_pressure2, R.string.tableexport_tag_pressure3, R.string.tableexport_tag_pressure4 },
				new int[] { Color.BLUE, Color.GREEN, Color.MAGENTA, Color.CYAN }, -31, 123, UNIT_PRESSURE, "pressure"));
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
