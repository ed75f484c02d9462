package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;
import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.units.NonSICustom;

/**
 * 4-20 mA receiver node: reads a loop current and shows it as a value of the chosen unit
 * (4 mA = range minimum, 20 mA = maximum, corrected by the scaling %); flow units also get a
 * totaliser that the node keeps (flow unit x seconds). Data: RSSI (bits 0-7), voltage (8-15,
 * 0.05 V), loop current (16-31, µA), totaliser (32-63, 0.1). Configuration: unit id (0-7,
 * index of unitList), range minimum and maximum (8-31, 32-55, signed), low and high thresholds
 * (56-79, 80-103, signed, 0.1), scaling (104-111, signed, 0.1 %), totaliser reset request (112).
 */
public class NwkNode_Type4_20mAR extends NwkNode_Battery {
	public static final List<Unit<?>> unitList = new ArrayList<>();
	/** flow unit to the volume or mass unit of its totaliser */
	public static final Map<Unit<?>, Unit<?>> MAP_TOTALIZER_UNITLIST = new HashMap<>();
	/** factor from the totaliser (flow unit x s) to its volume or mass unit */
	public static final Map<Unit<?>, Number> MAP_TOTALIZER_CONVERSION = new HashMap<>();

	static void addFlow(Unit<?> flow, Unit<?> total, double perSecond) {
		unitList.add(flow);
		MAP_TOTALIZER_UNITLIST.put(flow, total);
		MAP_TOTALIZER_CONVERSION.put(flow, perSecond);
	}

	static {
		unitList.add(NonSI.PERCENT);
		unitList.add(NonSICustom.PSI);
		unitList.add(NonSI.INCH_OF_MERCURY);
		unitList.add(NonSICustom.mH2O);
		addFlow(NonSICustom.GPS, NonSI.GALLON_LIQUID_US, 1);
		addFlow(NonSICustom.GPM, NonSI.GALLON_LIQUID_US, 1 / 60.0);
		addFlow(NonSICustom.GPH, NonSI.GALLON_LIQUID_US, 1 / 3600.0);
		addFlow(NonSICustom.GPS_UK, NonSI.GALLON_UK, 1);
		addFlow(NonSICustom.GPM_UK, NonSI.GALLON_UK, 1 / 60.0);
		addFlow(NonSICustom.GPH_UK, NonSI.GALLON_UK, 1 / 3600.0);
		addFlow(NonSICustom.LPS, NonSI.LITER, 1);
		addFlow(NonSICustom.LPM, NonSI.LITER, 1 / 60.0);
		addFlow(NonSICustom.LPH, NonSI.LITER, 1 / 3600.0);
		addFlow(NonSICustom.TPM_US, NonSI.TON_US, 1 / 60.0);
		addFlow(NonSICustom.TPH_US, NonSI.TON_US, 1 / 3600.0);
		addFlow(NonSICustom.TPM_UK, NonSI.TON_UK, 1 / 60.0);
		addFlow(NonSICustom.TPH_UK, NonSI.TON_UK, 1 / 3600.0);
		addFlow(NonSICustom.KGPM, SI.KILOGRAM, 1 / 60.0);
		addFlow(NonSICustom.KGPH, SI.KILOGRAM, 1 / 3600.0);
		addFlow(NonSICustom.LBPM, NonSI.POUND, 1 / 60.0);
		addFlow(NonSICustom.LBPH, NonSI.POUND, 1 / 3600.0);
		unitList.add(SI.CELSIUS);
		unitList.add(NonSI.INCH);
	}

	NwkNodeDat_DoubleSensor mLoopCurrent = data("LOOPCURRENT", new NwkNodeDat_DoubleSensor(UNSIGNED, 16, 16, 0.001, 0.0));
	NwkNodeDat_DoubleSensor mProcessedTotalizer = data("TOTALIZER", new NwkNodeDat_DoubleSensor(UNSIGNED, 32, 32, 0.1, 0.0));

	NwkNodeDat_Number mUnitID = config("UNITID", new NwkNodeDat_Number(UNSIGNED, 0, 8));
	NwkNodeDat_Number mOffset = config("OFFSET", new NwkNodeDat_Number(SIGNED, 8, 24));
	NwkNodeDat_Number mMaxRange = config("MAXRANGE", new NwkNodeDat_Number(SIGNED, 32, 24));
	NwkNodeDat_DoubleSensor mCurrentLo = config("THRESHOLDLO", new NwkNodeDat_DoubleSensor(SIGNED, 56, 24, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mCurrentHi = config("THRESHOLDHI", new NwkNodeDat_DoubleSensor(SIGNED, 80, 24, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mScaling = config("SCALING", new NwkNodeDat_DoubleSensor(SIGNED, 104, 8, 0.1, 0.0));
	NwkNodeDat_Number mResetCounterFLAG = config("RESETCOUNTER", new NwkNodeDat_Number(UNSIGNED, 112, 1));

	/** the loop current as a value of the range, with the scaling correction */
	NwkNodeDat_ArithNumber mValue = new NwkNodeDat_ArithNumber() {
		@Override
		public double toDouble() {
			double span = mMaxRange.toDouble() - mOffset.toDouble();
			return (mOffset.toDouble() + span * (mLoopCurrent.toDouble() - 4) / 16) * (1 + mScaling.toDouble() / 100);
		}

		@Override
		public void fromDouble(double val) { }
	};

	public NwkNode_Type4_20mAR() {
		setStandardTemplates(0x12, 8, 15);
		mLoopCurrent.fromDouble(4);
		mOffset.fromInt(0);
		mMaxRange.fromInt(100);
		mCurrentLo.fromDouble(0);
		mCurrentHi.fromDouble(100);
		addToTableExport(R.string.tableexport_tag_flow, mValue);
		addToTableExport(R.string.tableexport_tag_current, mLoopCurrent);
	}

	/** the unit of mUnitID (percent for an unknown id) */
	public Unit<?> getUnit() {
		int id = mUnitID.toInt();
		return unitList.get((id >= 0 && id < unitList.size()) ? id : 0);
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_Type4_20mAR_Activity.class; }

	@Override
	public String createStatusString() {
		return createStatus(new boolean[] { mLoopCurrent.toDouble() < 3.8 || mLoopCurrent.toDouble() > 20.5,
				outOfRange(mValue.toDouble(), mCurrentLo, mCurrentHi) },
				new int[] { R.string.status_warning_sensor, R.string.status_warning_range });
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mValue.toDouble(), getUnit(), getUnit(), 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mValue; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mLoopCurrent; }
}
