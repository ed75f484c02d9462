/*
 * Decodes the dissolved-oxygen node's data frame (oxygen, saturation, temperature) and its
 * configuration (poll period, compensations, thresholds, enable bits). An oxygen raw value of
 * 0xFFFF means no reading, and the status and short description check it before using any value.
 * Each check is gated by its own enable bit, and the two checks merge into one oxygen warning. The
 * calibration step is held in the configuration map beside the bit fields, for the calibration
 * screen to read and set.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.ElectricConductance;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.VolumetricDensity;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;

/**
 * Dissolved oxygen node. Data: RSSI (bits 0-7), voltage (8-15, 0.05 V), oxygen (16-31,
 * 0.01 mg/L; 0xFFFF = no reading), saturation (32-47, 0.1 %), temperature (48-63, signed,
 * 0.1 °C). Configuration: poll period (0-10, s; 0 = paused for calibration), temperature
 * compensation (11-20, 0.1 °C), salinity compensation (21-39, µS), pressure compensation
 * (40-50, mbar), oxygen high / low and saturation high / low thresholds (51-98, 12 bits each,
 * 0.1), enable flags (99-100: oxygen, saturation), pressure and salinity compensation flags
 * (101, 102). The calibration step is kept with the configuration but not sent.
 */
public class NwkNode_TypeDissolvedOxygen extends NwkNode_Battery {
	/**
	 * Milligrams per litre, typed as VolumetricDensity so it can be converted to the user's
	 * concentration unit.
	 */
	public final static Unit<VolumetricDensity> UNIT_OXYGEN = SI.MILLI(SI.GRAM).divide(NonSI.LITER).asType(VolumetricDensity.class);
	public final static Unit<Dimensionless> UNIT_SATURATION = NonSI.PERCENT;
	public final static Unit<Pressure> UNIT_PRESSURE = SI.MILLI(NonSI.BAR);
	public final static Unit<ElectricConductance> UNIT_SALINITY = SI.MICRO(SI.SIEMENS);
	/**
	 * All ones in the 16-bit oxygen field.
	 */
	public final static long OXYGEN_INVALID = 0xFFFF;

	NwkNodeDat_FloatSensor mOxygen = data("OXYGEN", new NwkNodeDat_FloatSensor(UNSIGNED, 16, 16, 0.01));
	NwkNodeDat_FloatSensor mSat = data("SATURATION", new NwkNodeDat_FloatSensor(UNSIGNED, 32, 16, 0.1));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.1, 0.0));

	/**
	 * Eleven bits give 0..2047 s; the default is 60.
	 */
	NwkNodeDat_Number mRequestUpdateRate = config("UPDATERATE", new NwkNodeDat_Number(UNSIGNED, 0, 11));
	NwkNodeDat_Number mTempComp = config("TEMPCOMP", new NwkNodeDat_DoubleSensor(UNSIGNED, 11, 10, 0.1, 0.0));
	/**
	 * Nineteen bits give 0..524287 µS.
	 */
	NwkNodeDat_Number mSalComp = config("SALCOMP", new NwkNodeDat_Number(UNSIGNED, 21, 19));
	/**
	 * Eleven bits give 0..2047 mbar; the default is 1013.
	 */
	NwkNodeDat_Number mPressComp = config("PRESSCOMP", new NwkNodeDat_Number(UNSIGNED, 40, 11));
	/**
	 * Twelve bits at 0.1 give 0..409.5; the high thresholds default to 400.
	 */
	NwkNodeDat_FloatSensor mDOThresholdHi = config("DOTHRESHOLDHI", new NwkNodeDat_FloatSensor(UNSIGNED, 51, 12, 0.1));
	NwkNodeDat_FloatSensor mDOThresholdLo = config("DOTHRESHOLDLO", new NwkNodeDat_FloatSensor(UNSIGNED, 63, 12, 0.1));
	NwkNodeDat_FloatSensor mSatThresholdHi = config("SATTHRESHOLDHI", new NwkNodeDat_FloatSensor(UNSIGNED, 75, 12, 0.1));
	NwkNodeDat_FloatSensor mSatThresholdLo = config("SATTHRESHOLDLO", new NwkNodeDat_FloatSensor(UNSIGNED, 87, 12, 0.1));
	NwkNodeDat_Number mEnableFlags = config("ENABLEFLAGS", new NwkNodeDat_Number(UNSIGNED, 99, 2));
	NwkNodeDat_Number mPressCompFLAG = config("PRESSCOMPFLAG", new NwkNodeDat_Number(UNSIGNED, 101, 1));
	NwkNodeDat_Number mSalCompFLAG = config("SALCOMPFLAG", new NwkNodeDat_Number(UNSIGNED, 102, 1));

	/**
	 * Bit 0 of the two-bit field enables the oxygen check, bit 1 the saturation check.
	 */
	NwkNodeDat_ArithNumber mEnableFlag_DO = bit(mEnableFlags, 0);
	NwkNodeDat_ArithNumber mEnableFlag_Sat = bit(mEnableFlags, 1);
	/** 0 idle, 1 dry calibration done, 2 zero calibration done */
	NwkNodeDat_ArithNumber_Long mCalibStep = new NwkNodeDat_ArithNumber_Long();

	public NwkNode_TypeDissolvedOxygen() {
		setStandardTemplates(0x0F, 8, 13);
		// Added to mConfigMap directly instead of through config(), so it has a name but no bit
		// offset or width in the frame.
		mConfigMap.put("CALIBSTEP", mCalibStep);
		// Starts invalid, so "--" is shown and no oxygen warning is raised before the first
		// reading.
		mOxygen.setRaw(OXYGEN_INVALID);
		mRequestUpdateRate.fromInt(60);
		mTempComp.fromDouble(25);
		mPressComp.fromInt(1013);
		mDOThresholdHi.fromDouble(400);
		mSatThresholdHi.fromDouble(400);
		addToTableExport(R.string.tableexport_tag_oxygen, mOxygen);
		addToTableExport(R.string.tableexport_tag_saturation, mSat);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	public int getCalibStep() { return mCalibStep.toInt(); }

	public void setCalibStep(int step) { mCalibStep.fromInt(step); }

	/**
	 * Compares the raw field, not the scaled value.
	 */
	public boolean isOxygenValid() { return mOxygen.getRaw() != OXYGEN_INVALID; }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeDissolvedOxygen_Activity.class; }

	@Override
	public String createStatusString() {
		// Both checks are gated on the oxygen marker, because saturation has no invalid value of
		// its own. An oxygen raw of 0xFFFF therefore suppresses the saturation warning too.
		boolean doOut = isOxygenValid() && mEnableFlag_DO.toBoolean() && outOfRange(mOxygen.toDouble(), mDOThresholdLo, mDOThresholdHi);
		boolean satOut = isOxygenValid() && mEnableFlag_Sat.toBoolean() && outOfRange(mSat.toDouble(), mSatThresholdLo, mSatThresholdHi);
		// The two checks merge into one flag, so one status_warning_oxygen covers either reading
		// out of range.
		return createStatus(new boolean[] { doOut || satOut }, new int[] { R.string.status_warning_oxygen });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		// Two separate graphs: oxygen on 0..20 mg/L and saturation on 0..200 %.
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mOxygen }, new int[] { R.string.tableexport_tag_oxygen },
				new int[] { Color.BLUE }, 0, 20, UNIT_OXYGEN, "concentration"),
				graph(c, new NwkNodeDat_ArithNumber[] { mSat }, new int[] { R.string.tableexport_tag_saturation },
				new int[] { Color.GREEN }, 0, 200, UNIT_SATURATION, "percent"));
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		// "--" stands in for the number when the oxygen raw value is the 0xFFFF marker.
		if (!isOxygenValid()) return "--";
		return describe(mOxygen.toDouble(), UNIT_OXYGEN, NwkGlobals.getUnitBundle().concentration, 2);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mOxygen; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mOxygen; }
}
