/*
 * Carries row-flash events on a broadcast scoped to this package. sendRowFlaggerIntent packs a MAC
 * integer and a direction into ACTION_ROWFLAG. An instance registered through onCreate unpacks
 * them into a RowFlaggerDatum for its one listener. onCreate and onDestroy should follow the
 * hosting screen's lifecycle, and mRegistered makes repeated calls of either harmless.
 */
package nwk.baseStation.smartrek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Carries "this node's row should flash" from the radio side to the node list. The radio sends
 * sendRowFlaggerIntent(ctx, mac, 1) for a command sent to a node and -1 for data received from it.
 */
public class NwkNodesRowFlagger {
	public final static String TAG = "NwkNodesRowFlagger";
	public final static String ACTION_ROWFLAG = "nwk.baseStation.smartrek.NwkNodesRowFlagger.ACTION_ROWFLAG";
	public final static String EXTRA_MACINT = "macInt";
	public final static String EXTRA_DIRECTION = "direction";

	public static class RowFlaggerDatum {
		public int macInt;
		public int direction;
	}

	public interface OnRowFlaggedListener {
		void onRowFlagged(RowFlaggerDatum rowFlaggerDatum);
	}

	/**
	 * The receiver is registered on this context, and onDestroy unregisters it from the same one.
	 */
	private final Context mContext;
	private OnRowFlaggedListener mListener = null;
	private boolean mRegistered = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RowFlaggerDatum datum = new RowFlaggerDatum();
			// A missing extra reads as 0, so a broadcast without extras yields macInt 0 and
			// direction 0.
			datum.macInt = intent.getIntExtra(EXTRA_MACINT, 0);
			datum.direction = intent.getIntExtra(EXTRA_DIRECTION, 0);
			// A broadcast that arrives while no listener is set is dropped, not queued.
			if (mListener != null)
				mListener.onRowFlagged(datum);
		}
	};

	public NwkNodesRowFlagger(Context context) {
		mContext = context;
	}

	public void setOnRowFlaggedListener(OnRowFlaggedListener listener) {
		mListener = listener;
	}

	public void onCreate() {
		if (mRegistered)
			return;
		NwkMisc.registerReceiver(mContext, mReceiver, new IntentFilter(ACTION_ROWFLAG));
		mRegistered = true;
	}

	public void onDestroy() {
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// hence the guard.
		if (mRegistered)
			mContext.unregisterReceiver(mReceiver);
		mRegistered = false;
	}

	public static void sendRowFlaggerIntent(Context context, int macInt, int direction) {
		Intent intent = new Intent(ACTION_ROWFLAG);
		// setPackage limits delivery to this program's own receivers, matching the not-exported
		// registration.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MACINT, macInt);
		intent.putExtra(EXTRA_DIRECTION, direction);
		context.sendBroadcast(intent);
	}
}
