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
 * Vacuum node with one sensor (inHg). Data: RSSI (bits 0-7), voltage (8-15, 0.05 V), pressure
 * (16-31, signed, 0.01 inHg), temperature (32-47, signed, 0.1 °C). Configuration: zero offset
 * (0-11, signed, 0.001 inHg), minimum and maximum pressures (12-24, 25-37, signed, 0.01 inHg),
 * temperature high and low thresholds (38-45, 46-53, signed, 1 °C).
 */
public class NwkNode_TypePressureSimple extends NwkNode_Long {
	public final static Unit<Pressure> UNIT_PRESSURE = NonSI.INCH_OF_MERCURY;
	public final static Unit<Temperature> UNIT_TEMPERATURE = SI.CELSIUS;

	NwkNodeDat_Number mRSSI = data("RSSI", new NwkNodeDat_Number(UNSIGNED, 0, 8)).isLowPassFilterable(true);
	NwkNodeDat_DoubleSensor mVoltage = data("VOLTAGE", new NwkNodeDat_DoubleSensor(UNSIGNED, 8, 8, 0.05, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw = data("PRESSURE", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.1, 0.0));

	NwkNodeDat_Number mCalibZero = config("CALIBZERO", new NwkNodeDat_DoubleSensor(SIGNED, 0, 12, 0.001, 0.0));
	NwkNodeDat_Number mMinPressure = config("MINPRESSURE", new NwkNodeDat_DoubleSensor(SIGNED, 12, 13, 0.01, 0.0));
	NwkNodeDat_Number mMaxPressure = config("MAXPRESSURE", new NwkNodeDat_DoubleSensor(SIGNED, 25, 13, 0.01, 0.0));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 38, 8));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 46, 8));

	NwkNodeDat_ArithNumber mPressureZeroCorrected = sum(mPressureRaw, mCalibZero);
	NwkNodeDat_ArithNumber_DblMultConstant mPower = power(mVoltage);

	public NwkNode_TypePressureSimple() {
		setStandardTemplates(0x11, 6, 7);
		mVoltage.fromDouble(4.5);
		mRSSI.fromInt(255);
		mMinPressure.fromDouble(-20);
		mMaxPressure.fromDouble(31);
		mTempThresholdHi.fromInt(100);
		mTempThresholdLo.fromInt(-99);
		addToTableExport(R.string.tableexport_tag_pressure, mPressureZeroCorrected);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	public boolean isTemperatureValid() {
		return mTemperature.toDouble() > -100 && mTemperature.toDouble() < 150;
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypePressureSimple_Activity.class; }

	public int getRSSI() { return mRSSI.toInt(); }

	@Override
	public String createStatusString() {
		boolean tValid = isTemperatureValid();
		double p = mPressureZeroCorrected.toDouble();
		return createWarningStatus(new boolean[] { tValid && mTemperature.toDouble() < mTempThresholdLo.toDouble(),
				tValid && mTemperature.toDouble() > mTempThresholdHi.toDouble(), p < mMinPressure.toDouble(), p > mMaxPressure.toDouble(),
				mVoltage.toDouble() < MIN_VOLTAGE, mRSSI.toDouble() < MIN_RSSI },
				new int[] { R.string.status_warning_lowTemperature, R.string.status_warning_hiTemperature, R.string.status_warning_lowPressure,
						R.string.status_warning_hiPressure, R.string.status_warning_lowVoltage, R.string.status_warning_lowRSSI });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		List<GraphObj> ret = new ArrayList<>();
		ret.add(graph(c, new NwkNodeDat_ArithNumber[] { mPressureZeroCorrected }, new int[] { R.string.tableexport_tag_pressure },
				new int[] { Color.BLUE }, -5, 31, UNIT_PRESSURE, "pressure"));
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
