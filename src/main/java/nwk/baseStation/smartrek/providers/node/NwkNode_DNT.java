package nwk.baseStation.smartrek.providers.node;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * The gateway radio (a DNT module behind Bluetooth). It isn't polled; its configuration text
 * holds the dyn settings it must run with ("DYN=" + 12 hex digits).
 */
public class NwkNode_DNT extends NwkNode_Long {
	public final static String KEY_DYN = "DYN";

	final NwkNodeDat_Dyn mDyn = new NwkNodeDat_Dyn();

	public NwkNodeDat_Dyn getDyn() { return mDyn; }

	@Override
	public void decodeConfigString(String str) {
		super.decodeConfigString(str);
		for (String[] item : splitItems(str)) {
			if (KEY_DYN.equals(item[0])) mDyn.decodeString(item[1]);
		}
	}

	@Override
	public String encodeConfigString() {
		String str = super.encodeConfigString();
		return (str.isEmpty() ? "" : str + ";") + KEY_DYN + "=" + mDyn.encodeString();
	}

	/** special statuses the radio link writes into its radio's row */
	static final int[][] LINK_STATUS = { { 0, R.string.status_link_connected }, { 1, R.string.status_link_failed },
			{ 2, R.string.status_link_reconnecting }, { 1, R.string.status_link_rxfailure }, { 1, R.string.status_link_seekmode },
			{ 1, R.string.status_link_nogateway } };

	/** the link state of a radio's row (an error only while reconnecting, which the link checks for) */
	static String createLinkStatusString(int specialStatus) {
		int[] s = (specialStatus < LINK_STATUS.length) ? LINK_STATUS[specialStatus] : new int[] { 2, R.string.status_error_link };
		return NwkSensor.Constants.Status.constructRawStatus(s[0], s[1]);
	}

	@Override
	public String createStatusString() { return createLinkStatusString(getSpecialStatus()); }

	@Override
	public NwkNodeConst.MeshNodeType getPropertyType() { return NwkNodeConst.MeshNodeType.GATEWAY; }

	@Override
	public NwkNodeConst.MeshNodeTransceiver getPropertyTransceiver() { return NwkNodeConst.MeshNodeTransceiver.DNT; }

	@Override
	public int getPropertyNotificationFlagsMask() { return 1; }
}
