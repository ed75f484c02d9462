package nwk.baseStation.smartrek.camLink;

import java.io.ByteArrayOutputStream;

import nwk.baseStation.smartrek.providers.node.NwkNode_Router;

/**
 * A router node (type 9) of the mesh as the gateway's camera relay sees it: its row, the bytes
 * waiting to go out through it and the last bytes that came back from it.
 */
public class RouterItem {
	public static class RouterItemFactory {
		public RouterItem createRouterItem(int macInt, NwkNode_Router node, long tableId) {
			return new RouterItem(macInt, node, tableId);
		}
	}

	final int mMacInt;
	NwkNode_Router mNode;
	long mTableId;
	boolean mFlaggedForCull = false;
	final ByteArrayOutputStream mTx = new ByteArrayOutputStream();
	byte[] mLastRx = null;

	public RouterItem(int macInt, NwkNode_Router node, long tableId) {
		mMacInt = macInt;
		mNode = node;
		mTableId = tableId;
	}
}
