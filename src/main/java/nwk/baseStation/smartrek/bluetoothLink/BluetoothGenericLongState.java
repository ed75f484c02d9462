package nwk.baseStation.smartrek.bluetoothLink;

import android.content.ContentResolver;
import android.os.SystemClock;
import android.util.Log;

import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNode;
import nwk.baseStation.smartrek.providers.node.NwkNodeDat_Dyn;
import nwk.baseStation.smartrek.providers.node.NwkNode_DNT;

/**
 * Broadcast cycle bookkeeping of a long-range radio: the dyn the radio runs now (current), the
 * one it ran when the cycle began (instantaneous) and the one it should run (target: the dyn
 * configured in the radio's row, or a faster one while a "bypass" asks for faster polling).
 */
public class BluetoothGenericLongState {
	/** how long a faster bypass dyn stays before the configured one comes back */
	public final static long BYPASS_TIMEOUT_MSEC = 60000L;
	/** duty cycle divider of the alternate fast polling mode */
	public final static int ALT_DUTYCYCLEDIV = 4;

	public interface OnClearDynBypassedListener {
		void onClearDynBypassed();
	}

	protected final int mSlotLenMsec;
	protected final String mLogTag;
	protected final ContentResolver mContentResolver;
	protected final String mBtmac;
	protected final long mQualID;

	public final NwkNodeDat_Dyn mDynCurrent = new NwkNodeDat_Dyn();
	public final NwkNodeDat_Dyn mDynCurrentInstantaneous = new NwkNodeDat_Dyn();
	public final NwkNodeDat_Dyn mDynTarget = new NwkNodeDat_Dyn();

	private NwkNodeDat_Dyn mDynBypassed = null;
	private long mDynBypassedUntil = 0;
	private String mTempConstrainQueryClause = null;
	private OnClearDynBypassedListener mOnClearDynBypassedListener = null;

	public BluetoothGenericLongState(int slotLenMsec, String logTag, ContentResolver cr, String btmac, long qualID) {
		mSlotLenMsec = slotLenMsec;
		mLogTag = logTag;
		mContentResolver = cr;
		mBtmac = btmac;
		mQualID = qualID;
	}

	public void onDestroy() {
		mOnClearDynBypassedListener = null;
	}

	long getIntervalMsec(NwkNodeDat_Dyn dyn) {
		int slotLen = (dyn.mSlotLenMsec > 0) ? dyn.mSlotLenMsec : mSlotLenMsec;
		return ((long) dyn.mSlotCount * slotLen) / Math.max(1, dyn.mDutyCycleDiv);
	}

	/** time between two broadcast cycles of the radio */
	public long getExpectedBroadcastIntervalTimeMsec() {
		return Math.max(getIntervalMsec(mDynCurrent), getIntervalMsec(mDynCurrentInstantaneous));
	}

	/** how long to wait for a cycle's marker before the radio counts as silent */
	public int getExpectedBroadcastTimeoutIntervalMsec() {
		return (int) (2 * getExpectedBroadcastIntervalTimeMsec() + 1000);
	}

	public long getBypassedDynTimeoutMsec() {
		return BYPASS_TIMEOUT_MSEC;
	}

	/** the dyn configured in the radio's row (defaults if none) */
	NwkNodeDat_Dyn readConfiguredDyn(String btmac, long qualID) {
		NwkNode node = NwkSensor.Constants.Type.createNode(BtQuery.decodeQualifierTypeID(qualID));
		if (!(node instanceof NwkNode_DNT)) return new NwkNodeDat_Dyn();
		node.decodeConfigString(BtQuery.getConfigRawString(mContentResolver, btmac, qualID));
		return ((NwkNode_DNT) node).getDyn();
	}

	private synchronized NwkNodeDat_Dyn getWantedDyn(String btmac, long qualID) {
		if ((mDynBypassed != null || mTempConstrainQueryClause != null) && SystemClock.uptimeMillis() > mDynBypassedUntil) {
			Log.d(mLogTag, "dyn bypass over");
			mDynBypassed = null;
			mTempConstrainQueryClause = null;
			if (mOnClearDynBypassedListener != null) mOnClearDynBypassedListener.onClearDynBypassed();
		}
		return (mDynBypassed != null) ? mDynBypassed : readConfiguredDyn(btmac, qualID);
	}

	public void checkForNewDynTargetNoThreadRightAway(String btmac, long qualID) {
		mDynTarget.setValues(getWantedDyn(btmac, qualID));
	}

	/** false if the wanted dyn differs from the current one: it is then the target, to be written to the radio */
	public boolean checkForNewDynTarget(String btmac, long qualID) {
		NwkNodeDat_Dyn wanted = getWantedDyn(btmac, qualID);
		if (wanted.equals(mDynCurrent)) return true;
		mDynTarget.setValues(wanted);
		return false;
	}

	public void updateDynCurrentToDynTarget() {
		mDynCurrent.setValues(mDynTarget);
	}

	public void updateDynInstantaneousToDynCurrent() {
		mDynCurrentInstantaneous.setValues(mDynCurrent);
	}

	public NwkNodeDat_Dyn getDynTarget() {
		return mDynTarget;
	}

	/** Polls faster for a while: the configured dyn with this duty cycle divider, if that is faster than now. */
	public synchronized void setBypassedDynIfFasterThanCurrent(int dutyCycleDiv) {
		if (dutyCycleDiv <= 0) return;
		NwkNodeDat_Dyn dyn = new NwkNodeDat_Dyn();
		dyn.setValues(readConfiguredDyn(mBtmac, mQualID));
		dyn.mDutyCycleDiv = dutyCycleDiv;
		if (getIntervalMsec(dyn) <= getIntervalMsec(mDynCurrent)) {
			mDynBypassed = dyn;
			mDynBypassedUntil = SystemClock.uptimeMillis() + BYPASS_TIMEOUT_MSEC;
			Log.d(mLogTag, "dyn bypassed: " + dyn.encodeString());
		}
	}

	public void setBypassedDynToAltIfFasterThanCurrent() {
		setBypassedDynIfFasterThanCurrent(ALT_DUTYCYCLEDIV);
	}

	public synchronized String getTempConstrainQueryClause() {
		return mTempConstrainQueryClause;
	}

	public synchronized void setTempConstrainQueryClause(String clause) {
		mTempConstrainQueryClause = clause;
		mDynBypassedUntil = Math.max(mDynBypassedUntil, SystemClock.uptimeMillis() + BYPASS_TIMEOUT_MSEC);
	}

	public void setOnClearDynBypassedListener(OnClearDynBypassedListener listener) {
		mOnClearDynBypassedListener = listener;
	}
}
