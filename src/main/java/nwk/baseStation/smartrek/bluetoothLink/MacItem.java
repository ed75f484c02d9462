package nwk.baseStation.smartrek.bluetoothLink;

/** One radio the service keeps a link to: its Bluetooth MAC and the qualifier (node type) of its row. */
public class MacItem {
	public interface OnSyncListener {
		void onAdded(MacItem item);
		void onRemoved(MacItem item);
	}

	private final String mMac;
	private final long mQualifierId;
	private OnSyncListener mListener = null;

	public MacItem(String mac, long qualifierId) {
		mMac = mac;
		mQualifierId = qualifierId;
	}

	public String getMac() {
		return mMac;
	}

	public long getQualifierId() {
		return mQualifierId;
	}

	/** Same key, same task: a changed type gives a new key, so the task is restarted. */
	public String getMacItemKey() {
		return mMac + "/" + mQualifierId;
	}

	public void setOnSyncListener(OnSyncListener listener) {
		mListener = listener;
	}

	OnSyncListener getOnSyncListener() {
		return mListener;
	}
}
