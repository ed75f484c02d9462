/*
 * Models one soil moisture node as a set of bit fields and derives water content from them. The
 * node reports permittivity and temperature in its data fields, and the settings sit in its
 * configuration fields. mHumidity reads the calibration code, the permittivity and the zero offset
 * each time it is asked for a value. Status text, graphs, the table export and the short
 * description all read mHumidity and mTemperature, so a change to the formula reaches all of them
 * at once.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.measure.quantity.Dimensionless;
import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;

/**
 * Soil moisture node (5TM sensor). The node reports the soil's dielectric permittivity; the
 * volumetric water content (%) comes from the calibration's cubic in the permittivity, plus
 * the zero offset. Data: RSSI (bits 0-7), voltage (8-15, 0.05 V), permittivity (16-31,
 * 0.01), temperature (32-47, signed, 0.1 °C). Configuration: calibration code (0-7), zero
 * offset (8-23, signed, 0.1 %), poll period (24-31, in 15 s), humidity low and high
 * thresholds (32-39, 40-47, %), temperature low and high thresholds (48-55, 56-63, signed, 1 °C).
 */
public class NwkNode_TypeHygrometer_5TM extends NwkNode_Battery {
	public final static Unit<Dimensionless> UNIT_HUMIDITY = NonSI.PERCENT;

	/** water content (fraction) = a3 e^3 + a2 e^2 + a1 e + a0 for permittivity e */
	public static class CalibrationCoeff {
		final int mNameID;
		/**
		 * Coefficients in ascending power order, a0 first, which is the order the Horner
		 * evaluation below depends on.
		 */
		final double[] mCoeffs;

		CalibrationCoeff(int nameID, double a0, double a1, double a2, double a3) {
			mNameID = nameID;
			mCoeffs = new double[] { a0, a1, a2, a3 };
		}

		public int getNameID() { return mNameID; }

		double toWaterContentPercent(double e) {
			// Horner form of the cubic, scaled from fraction to percent. For e = 20: 100 × (-0.053
			// + 0.584 - 0.22 + 0.0344) = 34.54 %.
			return 100 * (mCoeffs[0] + e * (mCoeffs[1] + e * (mCoeffs[2] + e * mCoeffs[3])));
		}
	}

	/** Topp's equation for mineral soils */
	public static final ArrayList<CalibrationCoeff> calibrationCoeffList = new ArrayList<>();
	static {
		// The list holds one entry, so index 0 is the only valid calibration code.
		calibrationCoeffList.add(new CalibrationCoeff(R.string.calib_5tm_mineral, -5.3e-2, 2.92e-2, -5.5e-4, 4.3e-6));
	}

	NwkNodeDat_DoubleSensor mDielectric = data("DIELECTRIC", new NwkNodeDat_DoubleSensor(UNSIGNED, 16, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.1, 0.0));

	NwkNodeDat_Number mCalibrationCode = config("CALIBRATION", new NwkNodeDat_Number(UNSIGNED, 0, 8));
	NwkNodeDat_Number mCalibZero = config("CALIBZERO", new NwkNodeDat_DoubleSensor(SIGNED, 8, 16, 0.1, 0.0));
	NwkNodeDat_Number mRequestUpdateRate = config("UPDATERATE", new NwkNodeDat_Number(UNSIGNED, 24, 8));
	NwkNodeDat_Number mHumidityThresholdLo = config("HUMIDITYTHRESHOLDLO", new NwkNodeDat_Number(UNSIGNED, 32, 8));
	NwkNodeDat_Number mHumidityThresholdHi = config("HUMIDITYTHRESHOLDHI", new NwkNodeDat_Number(UNSIGNED, 40, 8));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 48, 8));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 56, 8));

	/** water content in %, with the zero offset */
	NwkNodeDat_ArithNumber mHumidity = new NwkNodeDat_ArithNumber() {
		@Override
		public double toDouble() {
			int code = mCalibrationCode.toInt();
			// Any code outside the list falls back to index 0. For example, code 5 with the
			// one-entry list uses the mineral calibration.
			CalibrationCoeff coeff = calibrationCoeffList.get((code >= 0 && code < calibrationCoeffList.size()) ? code : 0);
			// The offset is added after the percent conversion, so a stored 2.5 shifts the result
			// by 2.5 percentage points.
			return coeff.toWaterContentPercent(mDielectric.toDouble()) + mCalibZero.toDouble();
		}

		@Override
		public void fromDouble(double val) { }
	};

	public NwkNode_TypeHygrometer_5TM() {
		setStandardTemplates(0x08, 6, 8);
		// With permittivity 1 and no offset, humidity reads 100 × (-0.053 + 0.0292 - 0.00055 +
		// 0.0000043) ≈ -2.43 %.
		mDielectric.fromDouble(1);
		// 4 poll units of 15 s give one poll every 60 s.
		mRequestUpdateRate.fromInt(4);
		mHumidityThresholdLo.fromInt(0);
		mHumidityThresholdHi.fromInt(100);
		// The default thresholds span -99 to 100 °C, so temperature warnings stay off until they
		// are configured.
		mTempThresholdLo.fromInt(-99);
		mTempThresholdHi.fromInt(100);
		addToTableExport(R.string.tableexport_tag_humidity, mHumidity);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	/** selects a calibration of calibrationCoeffList; other indexes are ignored */
	public void setCalibration(int idx) {
		// Out-of-range indexes leave the stored code unchanged instead of clamping it.
		if (idx >= 0 && idx < calibrationCoeffList.size()) mCalibrationCode.fromInt(idx);
	}

	public boolean isTemperatureValid() { return isValidTemperature(mTemperature); }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeHygrometer_5TM_Activity.class; }

	@Override
	public String createStatusString() {
		// Humidity is computed once so both threshold checks see the same value. The comparisons
		// are strict, so a value equal to a threshold raises no warning.
		double h = mHumidity.toDouble();
		// Each flag in the boolean array is paired by index with the string id at the same
		// position.
		return createStatus(isTemperatureValid(), mTemperature, mTempThresholdLo, mTempThresholdHi,
				new boolean[] { h < mHumidityThresholdLo.toDouble(), h > mHumidityThresholdHi.toDouble() },
				new int[] { R.string.status_warning_lowHumidity, R.string.status_warning_hiHumidity });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		// A null context yields null rather than a list.
		if (c == null) return null;
		// Both graphs use fixed scales, 0 to 100 % for humidity and -40 to 60 for temperature,
		// whatever the thresholds are.
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mHumidity }, new int[] { R.string.tableexport_tag_humidity },
				new int[] { Color.BLUE }, 0, 100, UNIT_HUMIDITY, "percent"),
				graph(c, new NwkNodeDat_ArithNumber[] { mTemperature }, new int[] { R.string.tableexport_tag_temperature },
				new int[] { Color.RED }, -40, 60, UNIT_TEMPERATURE, "temperature"));
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mHumidity.toDouble(), UNIT_HUMIDITY, NwkGlobals.getUnitBundle().percent, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mHumidity; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }
}
