package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.units.NonSICustom;

/**
 * 4-20 mA transmitter node: outputs a loop current for a value set on the base station
 * (standard mode) or follows the loop (loop mode). Data: RSSI (bits 0-7), voltage (8-15,
 * 0.05 V). Configuration: mode (0), unit id (1-7, index of unitList), range minimum and
 * maximum (8-31, 32-55, signed), value (56-79, signed, 0.1), output current (80-95, µA).
 */
public class NwkNode_Type4_20mAT extends NwkNode_Battery {
	/** the units a range can be given in; index 0 (percent) is the default 0..100 range */
	public final List<Unit<?>> unitList = new ArrayList<>();

	NwkNodeDat_Number mMode = config("MODE", new NwkNodeDat_Number(UNSIGNED, 0, 1));
	NwkNodeDat_Number mUnitID = config("UNITID", new NwkNodeDat_Number(UNSIGNED, 1, 7));
	NwkNodeDat_Number mOffset = config("OFFSET", new NwkNodeDat_Number(SIGNED, 8, 24));
	NwkNodeDat_Number mMaxRange = config("MAXRANGE", new NwkNodeDat_Number(SIGNED, 32, 24));
	NwkNodeDat_DoubleSensor mRaw = config("VALUE", new NwkNodeDat_DoubleSensor(SIGNED, 56, 24, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mCurrent = config("CURRENT", new NwkNodeDat_DoubleSensor(UNSIGNED, 80, 16, 0.001, 0.0));

	public NwkNode_Type4_20mAT() {
		setStandardTemplates(0x10, 2, 12);
		unitList.add(NonSI.PERCENT);
		unitList.add(NonSICustom.PSI);
		unitList.add(NonSI.INCH_OF_MERCURY);
		unitList.add(NonSICustom.mH2O);
		unitList.add(NonSICustom.GPM);
		unitList.add(NonSICustom.LPM);
		unitList.add(SI.CELSIUS);
		unitList.add(NonSI.INCH);
		mOffset.fromInt(0);
		mMaxRange.fromInt(100);
		mCurrent.fromDouble(4);
		addToTableExport(R.string.tableexport_tag_current, mCurrent);
	}

	/**
	 * Works out the output current for the value: 4 mA at the range minimum, 20 mA at the
	 * maximum, clamped to 4..20. true if it changed (the configuration is then sent again).
	 */
	@Override
	public boolean specialExec() {
		double span = mMaxRange.toDouble() - mOffset.toDouble();
		double ma = (span == 0) ? 4 : 4 + 16 * (mRaw.toDouble() - mOffset.toDouble()) / span;
		ma = Math.max(4, Math.min(20, ma));
		long before = mCurrent.getRaw();
		mCurrent.fromDouble(ma);
		return before != mCurrent.getRaw();
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_Type4_20mAT_Activity.class; }

	@Override
	public String createStatusString() {
		return createStatus(new boolean[0], new int[0]);
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mCurrent.toDouble(), SI.MILLI(SI.AMPERE), SI.MILLI(SI.AMPERE), 2);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mRaw; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mCurrent; }
}
