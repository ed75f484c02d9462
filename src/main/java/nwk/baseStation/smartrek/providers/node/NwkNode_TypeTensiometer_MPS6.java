/*
 * Models the MPS-6 soil water potential node. The raw tension plus the configured zero offset
 * forms mTension, and the status, graph, short text, table export and first data shortcut all use
 * that corrected value. The temperature is used as received. createStatusString passes the
 * temperature's validity and thresholds to createStatus and adds one tension warning for when the
 * corrected tension leaves its low/high window.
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
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;

/**
 * MPS-6 soil water potential node (cbar). Data: RSSI (bits 0-7), voltage (8-15, 0.05 V),
 * tension (16-39, unsigned, 0.1 cbar), temperature (40-55, signed, 0.1 °C). Configuration:
 * poll period (0-7, in 15 s), zero offset (8-23, signed, 0.1 cbar), tension low and high
 * thresholds (24-47, 48-71, 0.1 cbar), temperature low and high thresholds (72-79, 80-87,
 * signed, 1 °C).
 */
public class NwkNode_TypeTensiometer_MPS6 extends NwkNode_Battery {
	public final static Unit<Pressure> UNIT_PRESSURECBAR = SI.CENTI(NonSI.BAR);

	/**
	 * The field is 24 bits at 0.1 cbar, so raw 1234 reads 123.4 cbar, up to 1677721.5 cbar.
	 */
	NwkNodeDat_DoubleSensor mTensionRaw = data("TENSION", new NwkNodeDat_DoubleSensor(UNSIGNED, 16, 24, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 40, 16, 0.1, 0.0));

	NwkNodeDat_Number mRequestUpdateRate = config("UPDATERATE", new NwkNodeDat_Number(UNSIGNED, 0, 8));
	/**
	 * The offset is signed 16 bits at 0.1 cbar, so it ranges from -3276.8 to 3276.7 cbar.
	 */
	NwkNodeDat_Number mCalibZero = config("CALIBZERO", new NwkNodeDat_DoubleSensor(SIGNED, 8, 16, 0.1, 0.0));
	NwkNodeDat_Number mTensionThresholdLo = config("TENSIONTHRESHOLDLO", new NwkNodeDat_DoubleSensor(UNSIGNED, 24, 24, 0.1, 0.0));
	NwkNodeDat_Number mTensionThresholdHi = config("TENSIONTHRESHOLDHI", new NwkNodeDat_DoubleSensor(UNSIGNED, 48, 24, 0.1, 0.0));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 72, 8));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 80, 8));

	/**
	 * This value is derived here, not sent by the node. For example, a raw 123.4 cbar with a zero
	 * offset of -2.0 gives 121.4 cbar.
	 */
	NwkNodeDat_ArithNumber mTension = sum(mTensionRaw, mCalibZero);

	public NwkNode_TypeTensiometer_MPS6() {
		setStandardTemplates(0x09, 7, 11);
		// The default is 4 periods of 15 s, which makes a 60 s poll.
		mRequestUpdateRate.fromInt(4);
		mTensionThresholdLo.fromDouble(0);
		// The default window runs from 0 to 100000 cbar, far above the graph's 1000 cbar top.
		mTensionThresholdHi.fromDouble(100000);
		// The signed 8-bit thresholds hold -128 to 127 °C, and the defaults here are -40 and 60.
		mTempThresholdLo.fromInt(-40);
		mTempThresholdHi.fromInt(60);
		addToTableExport(R.string.tableexport_tag_tension, mTension);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	public boolean isTemperatureValid() { return isValidTemperature(mTemperature); }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeTensiometer_MPS6_Activity.class; }

	@Override
	public String createStatusString() {
		// The tension check is part of the status whether or not the temperature is valid.
		return createStatus(isTemperatureValid(), mTemperature, mTempThresholdLo, mTempThresholdHi,
				new boolean[] { outOfRange(mTension.toDouble(), mTensionThresholdLo, mTensionThresholdHi) },
				new int[] { R.string.status_warning_hiTension });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mTension }, new int[] { R.string.tableexport_tag_tension },
				new int[] { Color.BLUE }, 0, 1000, UNIT_PRESSURECBAR, "pressureTensio"));
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mTension.toDouble(), UNIT_PRESSURECBAR, NwkGlobals.getUnitBundle().pressureTensio, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mTension; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }
}
