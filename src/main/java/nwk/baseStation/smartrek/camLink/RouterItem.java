package nwk.baseStation.smartrek.camLink;

import java.io.ByteArrayOutputStream;

/**
 * A router node (type 9) of the mesh as the gateway's camera relay sees it: the bytes waiting to go
 * out through it and the last bytes that came back from it.
 */
public class RouterItem {
	public static class RouterItemFactory {
		public RouterItem createRouterItem() {
			return new RouterItem();
		}
	}

	boolean mFlaggedForCull = false;
	final ByteArrayOutputStream mTx = new ByteArrayOutputStream();
	byte[] mLastRx = null;
}
