/*
 * Models a level node whose reported absolute level becomes a relative level by adding the
 * configured empty level. Every check, graph, export and description reads that relative level.
 * Status checks the low and high warning thresholds first and then the error level. A third
 * threshold switches the node to fast polling. A subclass can reuse the field layout with its own
 * opcode through the package-private constructor.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.SIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import javax.measure.quantity.Length;
import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Level node (inches). Data: RSSI (bits 0-7), voltage (8-15, 0.05 V), absolute level (16-31,
 * signed, 0.1 inch). Configuration: empty level (0-15, signed, 0.1 inch; relative level =
 * absolute + empty), error, warning and priority levels (16-31, 32-47, 48-63, signed, 0.1 inch),
 * low warning level (64-79, signed, 0.1 inch). Above the priority level the node is polled fast.
 */
public class NwkNode_TypeLevel extends NwkNode_Battery {
	public final static Unit<Length> UNIT_LEVEL = NonSI.INCH;
	/**
	 * 2 × 60 × 1000 = 120000 ms.
	 */
	public final static long MAX_REFRESH_DELAY_MSEC_FASTPOLLING = 2 * 60 * 1000;

	NwkNodeDat_DoubleSensor mProcessedAbsoluteLevel = data("LEVEL", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.1, 0.0));

	NwkNodeDat_Number mEmptyLevel = config("EMPTYLEVEL", new NwkNodeDat_DoubleSensor(SIGNED, 0, 16, 0.1, 0.0));
	/**
	 * Serves as the error level in the status check and as the graph's upper bound.
	 */
	NwkNodeDat_Number mLevelRange = config("LEVELRANGE", new NwkNodeDat_DoubleSensor(SIGNED, 16, 16, 0.1, 0.0));
	NwkNodeDat_Number mRelativeThreshold = config("THRESHOLD", new NwkNodeDat_DoubleSensor(SIGNED, 32, 16, 0.1, 0.0));
	NwkNodeDat_Number mRelativeThreshold2 = config("THRESHOLD2", new NwkNodeDat_DoubleSensor(SIGNED, 48, 16, 0.1, 0.0));
	NwkNodeDat_Number mRelativeThresholdLow = config("THRESHOLDLOW", new NwkNodeDat_DoubleSensor(SIGNED, 64, 16, 0.1, 0.0));

	/**
	 * Relative level = absolute + empty. For example, an absolute -120.0 with an empty level of
	 * 200.0 gives 80.0 inches.
	 */
	NwkNodeDat_ArithNumber mProcessedRelativeLevel = sum(mProcessedAbsoluteLevel, mEmptyLevel);

	public NwkNode_TypeLevel() {
		// Opcode 0x04 identifies this node type. Subclasses pass their own opcode to the
		// constructor below.
		this(0x04);
	}

	NwkNode_TypeLevel(int opcode) {
		setStandardTemplates(opcode, 4, 10);
		// The defaults put the error, warning and fast-polling levels at 250 and the low warning
		// at -250, in the same units as the relative level.
		mLevelRange.fromDouble(250);
		mRelativeThreshold.fromDouble(250);
		mRelativeThreshold2.fromDouble(250);
		mRelativeThresholdLow.fromDouble(-250);
		addToTableExport(R.string.tableexport_tag_level, mProcessedRelativeLevel);
		addToTableExport(R.string.tableexport_tag_thresholdhi, mRelativeThreshold);
		addToTableExport(R.string.tableexport_tag_thresholdlo, mRelativeThresholdLow);
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeLevel_Activity.class; }

	/** the error level beats every warning; then the last true check of the warnings */
	@Override
	public String createStatusString() {
		double level = mProcessedRelativeLevel.toDouble();
		// The two flags are paired by index with the low and high warning strings.
		String ret = createStatus(new boolean[] { level < mRelativeThresholdLow.toDouble(), level > mRelativeThreshold.toDouble() },
				new int[] { R.string.status_warning_lowLevel, R.string.status_warning_hiLevel });
		// The error replaces the result only when the fetched status code is below 2. With a range
		// of 250 and a level of 260, a high warning becomes the high-level error.
		if (NwkSensor.Constants.Status.fetchStatus(ret) < 2 && level > mLevelRange.toDouble()) {
			ret = NwkSensor.Constants.Status.constructRawStatus(2, R.string.status_error_hiLevel);
		}
		return ret;
	}

	@Override
	public boolean isFastPollingEnabled() { return mProcessedRelativeLevel.toDouble() > mRelativeThreshold2.toDouble(); }

	@Override
	public long getMaxRefreshDelayMsec_FastPolling() { return MAX_REFRESH_DELAY_MSEC_FASTPOLLING; }

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		// Math.max keeps the top of the scale at 1 or more, so a range of 0 or less still gives a
		// 0 to 1 axis.
		return Arrays.asList(graph(c, new NwkNodeDat_ArithNumber[] { mProcessedRelativeLevel }, new int[] { R.string.tableexport_tag_level },
				new int[] { Color.BLUE }, 0, Math.max(1, mLevelRange.toDouble()), UNIT_LEVEL, "height"));
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mProcessedRelativeLevel.toDouble(), UNIT_LEVEL, NwkGlobals.getUnitBundle().height, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mProcessedRelativeLevel; }
}
