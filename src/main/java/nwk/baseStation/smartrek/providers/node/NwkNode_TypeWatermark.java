/*
 * Models the Watermark soil tension node with up to three gauges. Each raw tension plus its own
 * zero offset forms a corrected tension, and these corrected values feed the status, graph, export
 * and first data shortcut. Gauge 1 is always checked. Gauges 2 and 3 are checked only when their
 * resistance reads below RESISTANCE_NOGAUGE, and the constructor starts both at that value so they
 * count as absent until a frame reports otherwise. All three tension checks collapse into one
 * warning.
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
 * Watermark soil tension node with up to three gauges (cbar). Data: RSSI (bits 0-7), voltage
 * (8-15, 0.05 V), tensions 1-3 (16-63, 16 bits each, 0.1 cbar), resistances of gauges 2-3
 * (64-79, 80-95, 10 ohm; 0xFFFF = no gauge), temperature (96-111, signed, 0.1 °C).
 * Configuration: zero offsets 1-3 (0-23, 8 bits each, signed, 0.02 cbar), maximum tensions 1-3
 * (24-47) and minimum tensions 1-3 (48-71, 8 bits each, cbar), temperature high and low
 * thresholds (72-79, 80-87, signed, 1 °C).
 */
public class NwkNode_TypeWatermark extends NwkNode_Battery {
	public final static Unit<Pressure> UNIT_PRESSURECBAR = SI.CENTI(NonSI.BAR);
	/**
	 * This is the raw 16-bit register value, not the scaled ohm value. Gauge 1 has no resistance
	 * field, so it cannot be marked absent.
	 */
	public final static long RESISTANCE_NOGAUGE = 0xFFFF;

	/**
	 * The value is unsigned 16 bits at 0.1 cbar, so raw 455 reads 45.5 cbar.
	 */
	NwkNodeDat_DoubleSensor mTension1 = data("TENSION1", new NwkNodeDat_DoubleSensor(UNSIGNED, 16, 16, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mTension2 = data("TENSION2", new NwkNodeDat_DoubleSensor(UNSIGNED, 32, 16, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mTension3 = data("TENSION3", new NwkNodeDat_DoubleSensor(UNSIGNED, 48, 16, 0.1, 0.0));
	/**
	 * The scale is 10, so raw 250 reads 2500 ohm.
	 */
	NwkNodeDat_DoubleSensor mResistance2 = data("RESISTANCE2", new NwkNodeDat_DoubleSensor(UNSIGNED, 64, 16, 10, 0.0));
	NwkNodeDat_DoubleSensor mResistance3 = data("RESISTANCE3", new NwkNodeDat_DoubleSensor(UNSIGNED, 80, 16, 10, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 96, 16, 0.1, 0.0));

	/**
	 * The offset is signed 8 bits at 0.02 cbar, giving -2.56 to 2.54 cbar; raw -10 gives -0.2
	 * cbar.
	 */
	NwkNodeDat_Number mCalibZero1 = config("CALIBZERO1", new NwkNodeDat_DoubleSensor(SIGNED, 0, 8, 0.02, 0.0));
	NwkNodeDat_Number mCalibZero2 = config("CALIBZERO2", new NwkNodeDat_DoubleSensor(SIGNED, 8, 8, 0.02, 0.0));
	NwkNodeDat_Number mCalibZero3 = config("CALIBZERO3", new NwkNodeDat_DoubleSensor(SIGNED, 16, 8, 0.02, 0.0));
	/**
	 * Each limit is in whole cbar in 8 bits, so it holds 0 to 255, and the constructor sets each
	 * maximum to 200.
	 */
	NwkNodeDat_Number mMaxTension1 = config("MAXTENSION1", new NwkNodeDat_Number(UNSIGNED, 24, 8));
	NwkNodeDat_Number mMaxTension2 = config("MAXTENSION2", new NwkNodeDat_Number(UNSIGNED, 32, 8));
	NwkNodeDat_Number mMaxTension3 = config("MAXTENSION3", new NwkNodeDat_Number(UNSIGNED, 40, 8));
	NwkNodeDat_Number mMinTension1 = config("MINTENSION1", new NwkNodeDat_Number(UNSIGNED, 48, 8));
	NwkNodeDat_Number mMinTension2 = config("MINTENSION2", new NwkNodeDat_Number(UNSIGNED, 56, 8));
	NwkNodeDat_Number mMinTension3 = config("MINTENSION3", new NwkNodeDat_Number(UNSIGNED, 64, 8));
	/**
	 * The thresholds are signed 8 bits, so they hold -128 to 127 °C.
	 */
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 72, 8));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 80, 8));

	/**
	 * For example, a tension of 45.5 cbar with an offset of -0.2 gives 45.3 cbar.
	 */
	NwkNodeDat_ArithNumber mTensionZeroCorrected1 = sum(mTension1, mCalibZero1);
	NwkNodeDat_ArithNumber mTensionZeroCorrected2 = sum(mTension2, mCalibZero2);
	NwkNodeDat_ArithNumber mTensionZeroCorrected3 = sum(mTension3, mCalibZero3);

	public NwkNode_TypeWatermark() {
		setStandardTemplates(0x05, 14, 11);
		// Gauges 2 and 3 start absent, so their tensions are left out of the status check until
		// data reports a resistance below 0xFFFF.
		mResistance2.setRaw(RESISTANCE_NOGAUGE);
		mResistance3.setRaw(RESISTANCE_NOGAUGE);
		mMaxTension1.fromInt(200);
		mMaxTension2.fromInt(200);
		mMaxTension3.fromInt(200);
		mTempThresholdHi.fromInt(100);
		mTempThresholdLo.fromInt(-99);
		addToTableExport(R.string.tableexport_tag_tension, mTensionZeroCorrected1);
		addToTableExport(R.string.tableexport_tag_tension2, mTensionZeroCorrected2);
		addToTableExport(R.string.tableexport_tag_tension3, mTensionZeroCorrected3);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	/** a gauge is connected when its resistance reads below the open-circuit value */
	public static boolean isTensionGaugeVisible(NwkNodeDat_Number resistance) {
		// The comparison uses getRaw rather than the scaled value, so the test is against 0xFFFF
		// itself and not against 655350 ohm.
		return resistance.getRaw() < RESISTANCE_NOGAUGE;
	}

	public boolean isTemperatureValid() { return isValidTemperature(mTemperature); }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeWatermark_Activity.class; }

	@Override
	public String createStatusString() {
		// Gauges 2 and 3 short-circuit on visibility, so an absent gauge never raises the tension
		// warning.
		return createStatus(isTemperatureValid(), mTemperature, mTempThresholdLo, mTempThresholdHi,
				new boolean[] { outOfRange(mTensionZeroCorrected1.toDouble(), mMinTension1, mMaxTension1)
						|| (isTensionGaugeVisible(mResistance2) && outOfRange(mTensionZeroCorrected2.toDouble(), mMinTension2, mMaxTension2))
						|| (isTensionGaugeVisible(mResistance3) && outOfRange(mTensionZeroCorrected3.toDouble(), mMinTension3, mMaxTension3)) },
				new int[] { R.string.status_warning_hiTension });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		// All three series are plotted regardless of gauge visibility, on a fixed 0-200 cbar axis.
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mTensionZeroCorrected1, mTensionZeroCorrected2, mTensionZeroCorrected3 },
				new int[] { R.string.tableexport_tag_tension, R.string.tableexport_tag_tension2, R.string.tableexport_tag_tension3 },
				new int[] { Color.BLUE, Color.GREEN, Color.MAGENTA }, 0, 200, UNIT_PRESSURECBAR, "pressureTensio"));
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		// Only gauge 1 appears in the short text, shown with zero decimals.
		return describe(mTensionZeroCorrected1.toDouble(), UNIT_PRESSURECBAR, NwkGlobals.getUnitBundle().pressureTensio, 0);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mTensionZeroCorrected1; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }
}
