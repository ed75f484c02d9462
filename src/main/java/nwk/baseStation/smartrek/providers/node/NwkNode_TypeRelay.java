/*
 * Models the mains-powered relay and current monitor node. The field declarations register bit
 * fields in the data and configuration frames, and the bit() views expose the single enable bits
 * of ENABLEFLAGS. Those bits decide which checks createStatusString makes. The status combines
 * three warnings: a current outside its thresholds, a relay whose reported state differs from the
 * requested one, and a weak radio signal. Power is reported from a constant 100 rather than a
 * battery reading.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import javax.measure.unit.SI;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;

/**
 * Relay / current monitor node (mains powered). Data: RSSI (bits 0-7), currents 1-2 (8-23,
 * 24-39, signed, 0.01 A), relay 1, relay 2, bypass and mechanical switch states (40, 41, 42,
 * 43), current counters 1-2 and mechanical counter (48-71, 72-95, 96-119). Configuration:
 * requested relay states 1-2 (0, 1), counter reset requests 1, 2, mechanical (2, 3, 4), switch
 * triggers on high / low (5, 6), enable flags (8-15: relay 1, relay 2, current 1, current 2,
 * current counter 1, current counter 2, mechanical counter, mechanical switch), mechanical
 * switch type (16-17; 0 counter, 1 volume), current low / high thresholds 1 and 2 (18-65,
 * 12 bits each, signed, 0.1 A), high hysteresis 1-2 (66-76, 77-87, 0.1 A), low hysteresis
 * ratios 1-2 (88-94, 95-101, %).
 */
public class NwkNode_TypeRelay extends NwkNode_Long {
	/**
	 * This field is marked low-pass filterable, and createStatusString compares it with MIN_RSSI
	 * for the low-signal warning.
	 */
	NwkNodeDat_Number mRSSI = data("RSSI", new NwkNodeDat_Number(UNSIGNED, 0, 8)).isLowPassFilterable(true);
	/**
	 * The value is signed 16 bits at 0.01 A, so raw -150 reads -1.50 A and the range is -327.68 to
	 * 327.67 A.
	 */
	NwkNodeDat_DoubleSensor mCurrent1 = data("CURRENT1", new NwkNodeDat_DoubleSensor(SIGNED, 8, 16, 0.01, 0.0));
	NwkNodeDat_DoubleSensor mCurrent2 = data("CURRENT2", new NwkNodeDat_DoubleSensor(SIGNED, 24, 16, 0.01, 0.0));
	NwkNodeDat_Number mCH1FLAG = data("CH1", new NwkNodeDat_Number(UNSIGNED, 40, 1));
	NwkNodeDat_Number mCH2FLAG = data("CH2", new NwkNodeDat_Number(UNSIGNED, 41, 1));
	NwkNodeDat_Number mBYPASSFLAG = data("BYPASS", new NwkNodeDat_Number(UNSIGNED, 42, 1));
	NwkNodeDat_Number mMechSwFLAG = data("MECHSW", new NwkNodeDat_Number(UNSIGNED, 43, 1));
	/**
	 * Each counter is 24 bits unsigned, so it holds 0 to 16777215.
	 */
	NwkNodeDat_Number mCurrentCounter1 = data("CURRENTCOUNTER1", new NwkNodeDat_Number(UNSIGNED, 48, 24));
	NwkNodeDat_Number mCurrentCounter2 = data("CURRENTCOUNTER2", new NwkNodeDat_Number(UNSIGNED, 72, 24));
	NwkNodeDat_Number mMechCounter = data("MECHCOUNTER", new NwkNodeDat_Number(UNSIGNED, 96, 24));

	NwkNodeDat_Number mExpectedCH1FLAG = config("EXPECTEDCH1", new NwkNodeDat_Number(UNSIGNED, 0, 1));
	NwkNodeDat_Number mExpectedCH2FLAG = config("EXPECTEDCH2", new NwkNodeDat_Number(UNSIGNED, 1, 1));
	NwkNodeDat_Number mResetCurrentCounter1FLAG = config("RESETCOUNTER1", new NwkNodeDat_Number(UNSIGNED, 2, 1));
	NwkNodeDat_Number mResetCurrentCounter2FLAG = config("RESETCOUNTER2", new NwkNodeDat_Number(UNSIGNED, 3, 1));
	NwkNodeDat_Number mResetMechCounterFLAG = config("RESETMECHCOUNTER", new NwkNodeDat_Number(UNSIGNED, 4, 1));
	NwkNodeDat_Number mMechSw_TriggerOnHi = config("MECHSWTRIGGERHI", new NwkNodeDat_Number(UNSIGNED, 5, 1));
	NwkNodeDat_Number mMechSw_TriggerOnLo = config("MECHSWTRIGGERLO", new NwkNodeDat_Number(UNSIGNED, 6, 1));
	/**
	 * This is one byte of enable bits, and the bit() views below pick bit 0 through bit 7 in
	 * order.
	 */
	NwkNodeDat_Number mEnableFlags = config("ENABLEFLAGS", new NwkNodeDat_Number(UNSIGNED, 8, 8));
	NwkNodeDat_Number mMechSw_TypeSelector = config("MECHSWTYPE", new NwkNodeDat_Number(UNSIGNED, 16, 2));
	/**
	 * Each threshold is 12-bit signed at 0.1 A, so it spans -204.8 to 204.7 A.
	 */
	NwkNodeDat_Number mCurrentThreshLo1 = config("CURRENTTHRESHLO1", new NwkNodeDat_DoubleSensor(SIGNED, 18, 12, 0.1, 0.0));
	NwkNodeDat_Number mCurrentThreshHi1 = config("CURRENTTHRESHHI1", new NwkNodeDat_DoubleSensor(SIGNED, 30, 12, 0.1, 0.0));
	NwkNodeDat_Number mCurrentThreshLo2 = config("CURRENTTHRESHLO2", new NwkNodeDat_DoubleSensor(SIGNED, 42, 12, 0.1, 0.0));
	NwkNodeDat_Number mCurrentThreshHi2 = config("CURRENTTHRESHHI2", new NwkNodeDat_DoubleSensor(SIGNED, 54, 12, 0.1, 0.0));
	NwkNodeDat_Number mCurrentHysterHi1 = config("CURRENTHYSTERHI1", new NwkNodeDat_DoubleSensor(UNSIGNED, 66, 11, 0.1, 0.0));
	NwkNodeDat_Number mCurrentHysterHi2 = config("CURRENTHYSTERHI2", new NwkNodeDat_DoubleSensor(UNSIGNED, 77, 11, 0.1, 0.0));
	/**
	 * The ratio is 7 bits, so it holds 0 to 127 percent.
	 */
	NwkNodeDat_Number mCurrentHysterLoRatio1 = config("CURRENTHYSTERLORATIO1", new NwkNodeDat_Number(UNSIGNED, 88, 7));
	NwkNodeDat_Number mCurrentHysterLoRatio2 = config("CURRENTHYSTERLORATIO2", new NwkNodeDat_Number(UNSIGNED, 95, 7));

	NwkNodeDat_ArithNumber mEnableFlag_Ch1 = bit(mEnableFlags, 0);
	NwkNodeDat_ArithNumber mEnableFlag_Ch2 = bit(mEnableFlags, 1);
	NwkNodeDat_ArithNumber mEnableFlag_Current1 = bit(mEnableFlags, 2);
	NwkNodeDat_ArithNumber mEnableFlag_Current2 = bit(mEnableFlags, 3);
	NwkNodeDat_ArithNumber mEnableFlag_CurrentCounter1 = bit(mEnableFlags, 4);
	NwkNodeDat_ArithNumber mEnableFlag_CurrentCounter2 = bit(mEnableFlags, 5);
	NwkNodeDat_ArithNumber mEnableFlag_MechCounter = bit(mEnableFlags, 6);
	NwkNodeDat_ArithNumber mEnableFlag_MechSw = bit(mEnableFlags, 7);
	/** volume of the mechanical switch in volume mode (litres; the meter gives one pulse per litre) */
	NwkNodeDat_ArithNumber_DblMultConstant mProcessedMechSw = new NwkNodeDat_ArithNumber_DblMultConstant(1.0, mMechCounter);
	/** mains powered: always full */
	NwkNodeDat_ArithNumber_Dbl mFakePower = new NwkNodeDat_ArithNumber_Dbl();

	public NwkNode_TypeRelay() {
		setStandardTemplates(0x03, 15, 13);
		mRSSI.fromInt(255);
		mFakePower.fromDouble(100);
		// The value 0x0F enables relays 1-2 and currents 1-2, while the three counters and the
		// mechanical switch start disabled.
		mEnableFlags.fromInt(0x0F);
		// The default window runs from -1 to 100 A, so a zero current sits inside it.
		mCurrentThreshLo1.fromDouble(-1);
		mCurrentThreshLo2.fromDouble(-1);
		mCurrentThreshHi1.fromDouble(100);
		mCurrentThreshHi2.fromDouble(100);
		addToTableExport(R.string.tableexport_tag_current, mCurrent1);
		addToTableExport(R.string.tableexport_tag_current2, mCurrent2);
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeRelay_Activity.class; }

	public int getRSSI() { return mRSSI.toInt(); }

	/**
	 * A disabled input never warns. For example, with enable on, a value of 105, lo -1 and hi 100
	 * give true; with enable off, the result is false whatever the value.
	 */
	static boolean outOfRange(NwkNodeDat_ArithNumber enable, NwkNodeDat_ArithNumber val, NwkNodeDat_ArithNumber lo, NwkNodeDat_ArithNumber hi) {
		return enable.toBoolean() && (val.toDouble() < lo.toDouble() || val.toDouble() > hi.toDouble());
	}

	@Override
	public String createStatusString() {
		// A channel mismatches only when it is enabled, its reported bit differs from the
		// requested bit, and the bypass flag is clear. A set bypass flag therefore suppresses the
		// check on both channels.
		boolean relayMismatch = (mEnableFlag_Ch1.toBoolean() && ((mCH1FLAG.toInt() & 1) != mExpectedCH1FLAG.toInt()) && !mBYPASSFLAG.toBoolean())
				|| (mEnableFlag_Ch2.toBoolean() && ((mCH2FLAG.toInt() & 1) != mExpectedCH2FLAG.toInt()) && !mBYPASSFLAG.toBoolean());
		// The flags and message ids pair by index: current, relay, then low RSSI.
		return createWarningStatus(new boolean[] { outOfRange(mEnableFlag_Current1, mCurrent1, mCurrentThreshLo1, mCurrentThreshHi1)
				|| outOfRange(mEnableFlag_Current2, mCurrent2, mCurrentThreshLo2, mCurrentThreshHi2), relayMismatch,
				mRSSI.toDouble() < MIN_RSSI },
				new int[] { R.string.status_warning_current, R.string.status_warning_relay, R.string.status_warning_lowRSSI });
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		List<GraphObj> ret = new ArrayList<>();
		// Both currents share one graph on a fixed 0-100 A axis.
		ret.add(graph(c, new NwkNodeDat_ArithNumber[] { mCurrent1, mCurrent2 }, new int[] { R.string.tableexport_tag_current, R.string.tableexport_tag_current2 },
				new int[] { Color.BLUE, Color.GREEN }, 0, 100, SI.AMPERE, "current"));
		return ret;
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		// Only current 1 appears in the short text, with one decimal.
		return describe(mCurrent1.toDouble(), SI.AMPERE, NwkGlobals.getUnitBundle().electricCurrent, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mCurrent1; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mCurrent2; }

	/**
	 * This always returns 100, set in the constructor, because the node is mains powered and has
	 * no battery level.
	 */
	@Override
	public NwkNodeDat_ArithNumber getDataPowerShortcut() { return mFakePower; }

	/**
	 * The delay is 45 minutes, that is 45 × 60 × 1000 = 2 700 000 ms.
	 */
	@Override
	public long getErrorRefreshDelayThresholdMsec() { return 45 * 60 * 1000; }
}
