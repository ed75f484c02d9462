/*
 * Models the RTD thermometer node. The raw temperature plus a zero offset forms
 * mProcessedTemperature, which drives the status, graph, short text and export. Validity, however,
 * is judged on the raw reading and the conversion error flag. One validity result is passed to
 * createStatus together with the thresholds and also raises the sensor warning.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;

/**
 * RTD thermometer. Data: RSSI (bits 0-7), voltage (8-15, 0.05 V), temperature (16-31, signed,
 * 0.1 °C), conversion error flag (40-47). Configuration: zero offset (0-15, signed, 0.01 °C),
 * high and low thresholds (16-31, 32-47, signed, 0.1 °C).
 */
public class NwkNode_TypeThermometer_RTD extends NwkNode_Battery {
	/**
	 * These bounds set the valid raw range of -200 to 850 °C, and readings outside it count as a
	 * sensor fault.
	 */
	public final static double TEMPERATURE_MIN = -200;
	public final static double TEMPERATURE_MAX = 850;

	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.1, 0.0));
	NwkNodeDat_Number mErrorConversion = data("ERRORCONVERSION", new NwkNodeDat_Number(UNSIGNED, 40, 8));

	/**
	 * The offset uses 0.01 °C steps while the reading uses 0.1 °C, so raw 15 adds 0.15 °C.
	 */
	NwkNodeDat_Number mCalibZero = config("CALIBZERO", new NwkNodeDat_DoubleSensor(SIGNED, 0, 16, 0.01, 0.0));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.1, 0.0));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.1, 0.0));

	/** temperature with the zero offset applied */
	NwkNodeDat_ArithNumber mProcessedTemperature = sum(mTemperature, mCalibZero);

	public NwkNode_TypeThermometer_RTD() {
		setStandardTemplates(0x02, 6, 6);
		mCalibZero.fromDouble(0);
		mTempThresholdHi.fromDouble(100);
		mTempThresholdLo.fromDouble(-100);
		// Besides the corrected temperature, the export also carries the offset and both
		// thresholds.
		addToTableExport(R.string.tableexport_tag_temperature, mProcessedTemperature);
		addToTableExport(R.string.tableexport_tag_zero, mCalibZero);
		addToTableExport(R.string.tableexport_tag_thresholdhi, mTempThresholdHi);
		addToTableExport(R.string.tableexport_tag_thresholdlo, mTempThresholdLo);
	}

	/**
	 * The check uses the raw reading, before the offset is applied. A reading of 851.0 fails even
	 * with a -2 °C offset, and a set conversion error flag fails regardless of the reading.
	 */
	public boolean isTemperatureValid() {
		double t = mTemperature.toDouble();
		return t >= TEMPERATURE_MIN && t <= TEMPERATURE_MAX && !mErrorConversion.toBoolean();
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeThermometer_RTD_Activity.class; }

	@Override
	public String createStatusString() {
		boolean valid = isTemperatureValid();
		// The same validity result feeds both createStatus and the single sensor warning.
		return createStatus(valid, mProcessedTemperature, mTempThresholdLo, mTempThresholdHi, new boolean[] { !valid },
				new int[] { R.string.status_warning_sensor });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		// The graph uses a fixed axis of -50 to 150 in UNIT_TEMPERATURE.
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mProcessedTemperature }, new int[] { R.string.tableexport_tag_temperature },
				new int[] { Color.RED }, -50, 150, UNIT_TEMPERATURE, "temperature"));
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mProcessedTemperature.toDouble(), UNIT_TEMPERATURE, NwkGlobals.getUnitBundle().temperature, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mProcessedTemperature; }
}
