package nwk.baseStation.smartrek.providers.node;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Base of every node type model. A model turns the node's stored data and configuration text
 * into values, a status, spoken alerts, graphs and table export, and back.
 */
public abstract class NwkNode {
	public final static String TAG = "NwkNode";

	/** special status set by the radio link: 0 normal, 1 no reply, 8 command too long, 9 poll cycle too short for the node, 10 bad reply */
	int mSpecialStatus = 0;

	/** 5 bits of the command's status byte */
	public static boolean isSpecialStatusValid(int specialStatus) {
		return specialStatus >= 0 && specialStatus <= 0x1F;
	}

	public int getSpecialStatus() { return mSpecialStatus; }

	public void setSpecialStatus(int specialStatus) {
		if (isSpecialStatusValid(specialStatus)) mSpecialStatus = specialStatus;
	}

	public abstract void decodeDataString(String str);

	public abstract void decodeConfigString(String str);

	public abstract String encodeDataString();

	public abstract String encodeConfigString();

	/** the node's values as one node log record, stamped with tstamp (ms) */
	public byte[] encodeDataLog(long tstamp) { return null; }

	/** loads one node log record; its timestamp (ms), or -1 if the record doesn't fit this type */
	public long decodeDataLog(byte[] record) { return -1; }

	/**
	 * The status that the radio link's special status implies, or null when it is normal.
	 * Node types add their own warnings on top of it.
	 */
	public String createStatusString() {
		switch (mSpecialStatus) {
			case 0: return null;
			case 1: return NwkSensor.Constants.Status.constructRawStatus(2, R.string.status_error_noreply);
			case 9: return NwkSensor.Constants.Status.constructRawStatus(1, R.string.status_warning_pollcycle);
			default: return NwkSensor.Constants.Status.constructRawStatus(2, R.string.status_error_link);
		}
	}

	public String createTTSString(Context c, String name, boolean isLongMsg) { return null; }

	public Class<?> getActivityClass() { return null; }

	/** a static icon: the type's drawable */
	public Drawable getIconDynamic(Context c, int width, int height, int fgnd) {
		int type = NwkSensor.Constants.Type.getTypeOfNode(this);
		return c.getResources().getDrawable(NwkSensor.Constants.Type.getDrawableID_OK(type));
	}

	public String getShortDescription(Context c, boolean isBigDisplay) { return ""; }

	public List<GraphObj> getGraphObjs(Context c) { return null; }

	public boolean isTableExportEmpty() { return true; }

	public void exportToTableLineHeader(Context c, ArrayList<String> out) { }

	public void exportToTableLineData(Context c, ArrayList<String> out, byte[] record) { }

	public long getMaxRefreshDelayMsec() { return -1; }

	public long getErrorRefreshDelayThresholdMsec() { return -1; }

	public boolean isFastPollingEnabled() { return false; }

	public long getMaxRefreshDelayMsec_FastPolling() { return getMaxRefreshDelayMsec(); }

	public NwkNodeDat_ArithNumber getData1Shortcut() { return null; }

	public NwkNodeDat_ArithNumber getData2Shortcut() { return null; }

	public NwkNodeDat_ArithNumber getDataPowerShortcut() { return null; }

	/** logcat filter specs (tag:level) for the debug log of this node */
	public String[] getLogcatFilterSpec() { return new String[] { TAG + ":V" }; }

	// ---------------------------------------------------------------- radio

	public NwkNodeConst.MeshNodeType getPropertyType() { return NwkNodeConst.MeshNodeType.ENDNODE; }

	public NwkNodeConst.PresetRF getPropertyPresetRF() { return NwkNodeConst.PresetRF.LONGRANGE; }

	public int getPropertySnifferFlagsMask() { return 0; }

	public int getPropertyNotificationFlagsMask() { return 0; }

	public NwkNodeConst.MeshNodeTransceiver getPropertyTransceiver() { return NwkNodeConst.MeshNodeTransceiver.NONE; }

	public long getMinDelayBetweenBroadcastsMsec() { return 0; }

	/** the command that polls (and configures) the node, or null if it is not polled */
	public byte[] createUnwrappedCommand() { return null; }

	public String getUnwrappedRegexFilterPreamble() { return null; }

	public String getUnwrappedRegexFilter() { return null; }

	/** loads the data of a node reply; false if it doesn't decode */
	public boolean decodeUnwrappedReply(byte[] unwrapped) { return false; }

	/** loads the configuration of a command sent to the node (by another base station) */
	public void decodeUnwrappedCommand(byte[] unwrapped) { }

	/** the command followed by the router's payload */
	public byte[] createCombinedCommand(byte[] cmd, byte[] routerTx) {
		byte[] ret = new byte[cmd.length + routerTx.length];
		System.arraycopy(cmd, 0, ret, 0, cmd.length);
		System.arraycopy(routerTx, 0, ret, cmd.length, routerTx.length);
		return ret;
	}

	/** runs after each decode; true if the configuration changed and must be saved */
	public boolean specialExec() { return false; }

	/** {latitudeE6, longitudeE6} if the node reported a position */
	public int[] specialTransferToGPS(Context c, int macInt) { return null; }

	public interface OnPostDecodeUnwrappedListener {
		void decode(NwkNode src, long tableId, int macInt, int type, byte[] bytes, int upperStatus, int lowerStatus);
	}

	public void postDecodeUnwrappedReplyExt(byte[] bytes, long tableId, int macInt, int type, OnPostDecodeUnwrappedListener listener) {
		if (listener != null) {
			listener.decode(this, tableId, macInt, type, bytes, NwkSensor.Constants.Status.fetchStatus(createStatusString()), mSpecialStatus);
		}
	}

	// ---------------------------------------------------------------- graphs

	/**
	 * One graph of a node: its sets (one per value), range and units. Values are kept in the
	 * internal unit and shown in the unit held by a field of the graph unit bundle.
	 */
	public static class GraphObj {
		public static class Set {
			final NwkNodeDat_ArithNumber mSrc;
			final String mName;
			final int mColor;

			Set(NwkNodeDat_ArithNumber src, String name, int color) {
				mSrc = src;
				mName = name;
				mColor = color;
			}

			public int getColor() { return mColor; }

			public String getName() { return mName; }

			public NwkNodeDat_ArithNumber getSrcObj() { return mSrc; }
		}

		final List<Set> mSets = new ArrayList<>();
		final double mMin;
		final double mMax;
		String mUnitName;
		final Unit<?> mInternalUnit;
		Field mDisplayUnit;

		public GraphObj(NwkNodeDat_ArithNumber[] srcObjs, String[] setNames, int[] setColors, double min, double max,
				String unitName, Unit<?> internalUnit, Field displayUnit, String displayUnitSymbol) {
			for (int i = 0; i < srcObjs.length; i++) mSets.add(new Set(srcObjs[i], setNames[i], setColors[i]));
			mMin = min;
			mMax = max;
			mUnitName = unitName;
			mInternalUnit = internalUnit;
			mDisplayUnit = displayUnit;
		}

		public List<Set> getSets() { return mSets; }

		public Field getDisplayUnit() { return mDisplayUnit; }

		public void changeDisplayUnit(Field displayUnit) { mDisplayUnit = displayUnit; }

		public String getUnitName() { return mUnitName; }

		public void changeUnitName(String unitName) { mUnitName = unitName; }

		public double getConvertedMin() { return convertValue(mMin); }

		public double getConvertedMax() { return convertValue(mMax); }

		/** internal unit to the graph display unit; unchanged when the units don't convert */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public double convertValue(double val) {
			try {
				Unit display = (mDisplayUnit == null) ? null : (Unit) mDisplayUnit.get(NwkGlobals.getUnitBundleGraphDisplay());
				if (display != null && mInternalUnit != null && mInternalUnit.isCompatible(display)) {
					return ((Unit) mInternalUnit).getConverterTo(display).convert(val);
				}
			} catch (IllegalAccessException e) {
			}
			return val;
		}
	}
}
