package nwk.baseStation.smartrek.camLink;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;

import nwk.baseStation.smartrek.bluetoothLink.BtConst;
import nwk.baseStation.smartrek.bluetoothLink.BtMisc2;
import nwk.baseStation.smartrek.providers.node.NwkNode_Router;

/**
 * The router nodes a gateway polls, kept in step with the store each round (flag all, re-add the
 * routers found, cull the rest), and the camera relay through them: data for the destination
 * camera hub goes out wrapped in the router's poll command, and what comes back is kept per router.
 */
public class RouterBundle {
	public final static String TAG = "RouterBundle";

	final RouterItem.RouterItemFactory mFactory;
	final SparseArray<RouterItem> mRouters = new SparseArray<RouterItem>();
	/** MAC of the router whose camera hub is being relayed; 0 while no camera relay is asked for */
	int mDestCamHubID = 0;

	public RouterBundle(Context context, int gatewayMacInt, RouterItem.RouterItemFactory factory) {
		mFactory = factory;
	}

	public void onCreate() {
	}

	public synchronized void onDestroy() {
		mRouters.clear();
	}

	public synchronized boolean isDestCamHubIDValid() {
		return mDestCamHubID != 0 && mRouters.get(mDestCamHubID) != null;
	}

	public boolean isReleased() {
		return !isDestCamHubIDValid();
	}

	public synchronized void flagAllForCull() {
		for (int i = 0; i < mRouters.size(); i++) mRouters.valueAt(i).mFlaggedForCull = true;
	}

	public synchronized void cull() {
		for (int i = mRouters.size() - 1; i >= 0; i--) {
			if (mRouters.valueAt(i).mFlaggedForCull) mRouters.removeAt(i);
		}
	}

	public synchronized void addNewRouterOrRemoveFromCullList(int macInt, NwkNode_Router node, long tableId) {
		RouterItem item = mRouters.get(macInt);
		if (item == null) {
			mRouters.put(macInt, mFactory.createRouterItem());
		} else {
			item.mFlaggedForCull = false;
		}
	}

	/** Keeps a router's reply; other nodes' replies need nothing. False only for no bytes. */
	public synchronized boolean setRouterBundleRx(int macInt, byte[] bytes) {
		if (bytes == null) return false;
		RouterItem item = mRouters.get(macInt);
		if (item != null) item.mLastRx = bytes.clone();
		return true;
	}

	/** True if macInt is a router; its waiting bytes are then moved to out. */
	public synchronized boolean getRouterBundleTx(int macInt, ByteArrayOutputStream out) {
		RouterItem item = mRouters.get(macInt);
		if (item == null) return false;
		byte[] tx = item.mTx.toByteArray();
		out.write(tx, 0, tx.length);
		item.mTx.reset();
		return true;
	}

	public synchronized void clear() {
		for (int i = 0; i < mRouters.size(); i++) {
			mRouters.valueAt(i).mTx.reset();
			mRouters.valueAt(i).mLastRx = null;
		}
	}

	/** The destination router's waiting bytes as a whole gateway command frame, or null. */
	public synchronized byte[] onSendWrappedToDNT_WithPreamble() {
		if (!isDestCamHubIDValid()) return null;
		ByteArrayOutputStream tx = new ByteArrayOutputStream();
		getRouterBundleTx(mDestCamHubID, tx);
		if (tx.size() == 0) return null;
		byte[] body = new byte[5 + tx.size()];
		body[1] = (byte) 0x80;
		BtMisc2.encodeMac(mDestCamHubID, body, 2);
		System.arraycopy(tx.toByteArray(), 0, body, 5, tx.size());
		return BtConst.frame(BtConst.TYPE_GATEWAYCMD, body);
	}

	/** Relayed camera data (26 ch len ...) from offset off on, kept for the destination router. */
	public synchronized boolean onReceiveRawFromDNT(byte[] buf, int off) {
		if (buf == null || off >= buf.length || !isDestCamHubIDValid()) return false;
		byte[] data = new byte[buf.length - off];
		System.arraycopy(buf, off, data, 0, data.length);
		Log.d(TAG, "camera relay rx " + data.length + " bytes");
		return setRouterBundleRx(mDestCamHubID, data);
	}
}
