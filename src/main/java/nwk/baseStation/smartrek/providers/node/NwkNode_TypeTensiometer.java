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
 * Tensiometer node with up to three sensors (cbar). Data: RSSI (bits 0-7), voltage (8-15,
 * 0.05 V), tensions 1-3 (16-31, 32-47, 48-63, signed, 0.01 cbar; 320 = no sensor), temperature
 * (64-79, signed, 0.1 °C). Configuration: zero offsets 1-3 (0-47, 16 bits each, signed,
 * 0.0001 cbar), minimum pressures 1-3 (48-95, 16 bits each, signed, 0.01 cbar), temperature
 * high and low thresholds (96-103, 104-111, signed, 1 °C).
 */
public class NwkNode_TypeTensiometer extends NwkNode_Long {
	public final static Unit<Temperature> UNIT_TEMPERATURE = SI.CELSIUS;
	public final static Unit<Pressure> UNIT_PRESSURECBAR = SI.CENTI(NonSI.BAR);

	NwkNodeDat_Number mRSSI = data("RSSI", new NwkNodeDat_Number(UNSIGNED, 0, 8)).isLowPassFilterable(true);
	NwkNodeDat_DoubleSensor mVoltage = data("VOLTAGE", new NwkNodeDat_DoubleSensor(UNSIGNED, 8, 8, 0.05, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw = data("PRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw2 = data("PRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mPressureRaw3 = data("PRESSURE3", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 64, 16, 0.1, 0.0));

	NwkNodeDat_Number mCalibZero = config("CALIBZERO1", new NwkNodeDat_DoubleSensor(SIGNED, 0, 16, 0.0001, 0.0));
	NwkNodeDat_Number mCalibZero2 = config("CALIBZERO2", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.0001, 0.0));
	NwkNodeDat_Number mCalibZero3 = config("CALIBZERO3", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.0001, 0.0));
	NwkNodeDat_Number mMinPressure = config("MINPRESSURE1", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.01, 0.0));
	NwkNodeDat_Number mMinPressure2 = config("MINPRESSURE2", new NwkNodeDat_DoubleSensor(SIGNED, 64, 16, 0.01, 0.0));
	NwkNodeDat_Number mMinPressure3 = config("MINPRESSURE3", new NwkNodeDat_DoubleSensor(SIGNED, 80, 16, 0.01, 0.0));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 96, 8));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 104, 8));

	NwkNodeDat_ArithNumber mPressureZeroCorrected = sum(mPressureRaw, mCalibZero);
	NwkNodeDat_ArithNumber mPressureZeroCorrected2 = sum(mPressureRaw2, mCalibZero2);
	NwkNodeDat_ArithNumber mPressureZeroCorrected3 = sum(mPressureRaw3, mCalibZero3);
	NwkNodeDat_ArithNumber_DblMultConstant mPower = power(mVoltage);

	public NwkNode_TypeTensiometer() {
		setStandardTemplates(0x0A, 10, 14);
		mVoltage.fromDouble(4.5);
		mRSSI.fromInt(255);
		mPressureRaw2.fromDouble(NwkNode_TypePressure.PRESSURE_NONEXISTENT);
		mPressureRaw3.fromDouble(NwkNode_TypePressure.PRESSURE_NONEXISTENT);
		mMinPressure.fromDouble(-1);
		mMinPressure2.fromDouble(-1);
		mMinPressure3.fromDouble(-1);
		mTempThresholdHi.fromInt(100);
		mTempThresholdLo.fromInt(-99);
		addToTableExport(R.string.tableexport_tag_tension, mPressureZeroCorrected);
		addToTableExport(R.string.tableexport_tag_tension2, mPressureZeroCorrected2);
		addToTableExport(R.string.tableexport_tag_tension3, mPressureZeroCorrected3);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	public static boolean isPressureSensorNonexistent(NwkNodeDat_ArithNumber pressureRaw) {
		return NwkNode_TypePressure.isPressureSensorNonexistent(pressureRaw);
	}

	public boolean isTemperatureValid() {
		return mTemperature.toDouble() > -100 && mTemperature.toDouble() < 150;
	}

	public int getRSSI() { return mRSSI.toInt(); }

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeTensiometer_Activity.class; }

	@Override
	public String createStatusString() {
		boolean tValid = isTemperatureValid();
		return createWarningStatus(new boolean[] { tValid && mTemperature.toDouble() < mTempThresholdLo.toDouble(),
				tValid && mTemperature.toDouble() > mTempThresholdHi.toDouble(),
				NwkNode_TypePressure.isBelow(mPressureRaw, mPressureZeroCorrected, mMinPressure)
						|| NwkNode_TypePressure.isBelow(mPressureRaw2, mPressureZeroCorrected2, mMinPressure2)
						|| NwkNode_TypePressure.isBelow(mPressureRaw3, mPressureZeroCorrected3, mMinPressure3),
				mVoltage.toDouble() < MIN_VOLTAGE, mRSSI.toDouble() < MIN_RSSI },
				new int[] { R.string.status_warning_lowTemperature, R.string.status_warning_hiTemperature, R.string.status_warning_lowPressure,
						R.string.status_warning_lowVoltage, R.string.status_warning_lowRSSI });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		List<GraphObj> ret = new ArrayList<>();
		ret.add(graph(c, new NwkNodeDat_ArithNumber[] { mPressureZeroCorrected, mPressureZeroCorrected2, mPressureZeroCorrected3 },
				new int[] { R.string.tableexport_tag_tension, R.string.tableexport_tag_tension2, R.string.tableexport_tag_tension3 },
				new int[] { Color.BLUE, Color.GREEN, Color.MAGENTA }, -1, 100, UNIT_PRESSURECBAR, "pressureTensio"));
		return ret;
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mPressureZeroCorrected.toDouble(), UNIT_PRESSURECBAR, NwkGlobals.getUnitBundle().pressureTensio, 1);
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
