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
 * MPS-6 soil water potential node (cbar). Data: RSSI (bits 0-7), voltage (8-15, 0.05 V),
 * tension (16-39, unsigned, 0.1 cbar), temperature (40-55, signed, 0.1 °C). Configuration:
 * poll period (0-7, in 15 s), zero offset (8-23, signed, 0.1 cbar), tension low and high
 * thresholds (24-47, 48-71, 0.1 cbar), temperature low and high thresholds (72-79, 80-87,
 * signed, 1 °C).
 */
public class NwkNode_TypeTensiometer_MPS6 extends NwkNode_Long {
	public final static Unit<Pressure> UNIT_PRESSURECBAR = SI.CENTI(NonSI.BAR);
	public final static Unit<Temperature> UNIT_TEMPERATURE = SI.CELSIUS;

	NwkNodeDat_Number mRSSI = data("RSSI", new NwkNodeDat_Number(UNSIGNED, 0, 8)).isLowPassFilterable(true);
	NwkNodeDat_DoubleSensor mVoltage = data("VOLTAGE", new NwkNodeDat_DoubleSensor(UNSIGNED, 8, 8, 0.05, 0.0));
	NwkNodeDat_DoubleSensor mTensionRaw = data("TENSION", new NwkNodeDat_DoubleSensor(UNSIGNED, 16, 24, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mTemperature = data("TEMPERATURE", new NwkNodeDat_DoubleSensor(SIGNED, 40, 16, 0.1, 0.0));

	NwkNodeDat_Number mRequestUpdateRate = config("UPDATERATE", new NwkNodeDat_Number(UNSIGNED, 0, 8));
	NwkNodeDat_Number mCalibZero = config("CALIBZERO", new NwkNodeDat_DoubleSensor(SIGNED, 8, 16, 0.1, 0.0));
	NwkNodeDat_Number mTensionThresholdLo = config("TENSIONTHRESHOLDLO", new NwkNodeDat_DoubleSensor(UNSIGNED, 24, 24, 0.1, 0.0));
	NwkNodeDat_Number mTensionThresholdHi = config("TENSIONTHRESHOLDHI", new NwkNodeDat_DoubleSensor(UNSIGNED, 48, 24, 0.1, 0.0));
	NwkNodeDat_Number mTempThresholdLo = config("TEMPTHRESHOLDLO", new NwkNodeDat_Number(SIGNED, 72, 8));
	NwkNodeDat_Number mTempThresholdHi = config("TEMPTHRESHOLDHI", new NwkNodeDat_Number(SIGNED, 80, 8));

	NwkNodeDat_ArithNumber mTension = sum(mTensionRaw, mCalibZero);
	NwkNodeDat_ArithNumber_DblMultConstant mPower = power(mVoltage);

	public NwkNode_TypeTensiometer_MPS6() {
		setStandardTemplates(0x09, 7, 11);
		mVoltage.fromDouble(4.5);
		mRSSI.fromInt(255);
		mRequestUpdateRate.fromInt(4);
		mTensionThresholdLo.fromDouble(0);
		mTensionThresholdHi.fromDouble(100000);
		mTempThresholdLo.fromInt(-40);
		mTempThresholdHi.fromInt(60);
		addToTableExport(R.string.tableexport_tag_tension, mTension);
		addToTableExport(R.string.tableexport_tag_temperature, mTemperature);
	}

	public boolean isTemperatureValid() {
		return mTemperature.toDouble() > -100 && mTemperature.toDouble() < 150;
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeTensiometer_MPS6_Activity.class; }

	public int getRSSI() { return mRSSI.toInt(); }

	@Override
	public String createStatusString() {
		boolean tValid = isTemperatureValid();
		double t = mTension.toDouble();
		return createWarningStatus(new boolean[] { tValid && mTemperature.toDouble() < mTempThresholdLo.toDouble(),
				tValid && mTemperature.toDouble() > mTempThresholdHi.toDouble(),
				t < mTensionThresholdLo.toDouble() || t > mTensionThresholdHi.toDouble(),
				mVoltage.toDouble() < MIN_VOLTAGE, mRSSI.toDouble() < MIN_RSSI },
				new int[] { R.string.status_warning_lowTemperature, R.string.status_warning_hiTemperature, R.string.status_warning_hiTension,
						R.string.status_warning_lowVoltage, R.string.status_warning_lowRSSI });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		List<GraphObj> ret = new ArrayList<>();
		ret.add(graph(c, new NwkNodeDat_ArithNumber[] { mTension }, new int[] { R.string.tableexport_tag_tension },
				new int[] { Color.BLUE }, 0, 1000, UNIT_PRESSURECBAR, "pressureTensio"));
		return ret;
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mTension.toDouble(), UNIT_PRESSURECBAR, NwkGlobals.getUnitBundle().pressureTensio, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mTension; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mTemperature; }

	@Override
	public NwkNodeDat_ArithNumber getDataPowerShortcut() { return mPower; }

	@Override
	public long getErrorRefreshDelayThresholdMsec() { return 45 * 60 * 1000; }
}
