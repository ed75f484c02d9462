package nwk.baseStation.smartrek.programmer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.LinkedList;

import nwk.baseStation.smartrek.NwkBaseStationActivity;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.bluetoothLink.BluetoothRx;
import nwk.baseStation.smartrek.bluetoothLink.BtConst;
import nwk.baseStation.smartrek.bluetoothLink.BtMisc2;
import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Radio side of the node programmer: takes the node screens' requests (NodeProgrammerFrontEnd:
 * reset a node, read its properties) and, while the gateway runs its programming mode, sends
 * each as a programming command (0D) to the node, one broadcast cycle in TRANSACTION_DELAY_ITR,
 * until the node answers (2D 00 rssi 9D mac data) or MAX_ATTEMPTS went unanswered.
 */
public class NodeProgrammer {
	public final static String TAG = "NodeProgrammer";
	public final static int CMD_PROGRAM = 0x0D, REPLY_PROGRAM = 0x9D;
	public final static int OP_RESET = 0x01, OP_READPROPERTIES = 0x02;
	public final static int TRANSACTION_DELAY_ITR = 2;
	public final static int MAX_ATTEMPTS = 5;

	static class Request {
		final int mOp, mMacInt;
		int mAttempts = 0;

		Request(int op, int macInt) {
			mOp = op;
			mMacInt = macInt;
		}
	}

	final Context mContext;
	final LinkedList<Request> mRequests = new LinkedList<Request>();
	int mDelayItr = 0;
	boolean mRegistered = false;

	final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int op = NodeProgrammerFrontEnd.ACTION_RESETNODE.equals(intent.getAction()) ? OP_RESET : OP_READPROPERTIES;
			int macInt = intent.getIntExtra(NodeProgrammerFrontEnd.EXTRA_MAC, 0);
			if (macInt != 0) {
				synchronized (NodeProgrammer.this) {
					mRequests.add(new Request(op, macInt));
				}
			}
		}
	};

	public NodeProgrammer(Context context) {
		mContext = context.getApplicationContext();
	}

	public void onCreate() {
		IntentFilter filter = new IntentFilter(NodeProgrammerFrontEnd.ACTION_RESETNODE);
		filter.addAction(NodeProgrammerFrontEnd.ACTION_READPROPERTIES);
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}
		mRegistered = true;
	}

	public void onDestroy() {
		if (mRegistered) mContext.unregisterReceiver(mReceiver);
		mRegistered = false;
	}

	public synchronized boolean isActive() {
		return !mRequests.isEmpty();
	}

	/** Counts broadcast cycles; true on the cycle a command may go out. */
	public synchronized boolean incTransactionDelayItr() {
		if (++mDelayItr < TRANSACTION_DELAY_ITR) return false;
		mDelayItr = 0;
		return true;
	}

	/** The first request's command as a gateway command frame, or null once it ran out of attempts. */
	public synchronized byte[] onSendWrappedToDNT_WithPreamble() {
		Request req = mRequests.peek();
		if (req == null) return null;
		if (++req.mAttempts > MAX_ATTEMPTS) {
			mRequests.poll();
			NwkBaseStationActivity.sendLogBarEvent(mContext, mContext.getString(R.string.nodeprogrammer_noreply,
					NwkSensor.Constants.Mac.getMACString(req.mMacInt)), true);
			return null;
		}
		byte[] body = { 0, (byte) (0x80 | CMD_PROGRAM), 0, 0, 0, 0, (byte) req.mOp };
		BtMisc2.encodeMac(req.mMacInt, body, 2);
		return BtConst.frame(BtConst.TYPE_GATEWAYCMD, body);
	}

	/** A programming reply (9D mac data) from offset off; true if it answers the first request. */
	public synchronized boolean onReceiveRawFromDNT(byte[] buf, int off) {
		Request req = mRequests.peek();
		if (req == null || buf == null || buf.length < off + 4 || BluetoothRx.uint8_t_to_jint(buf[off]) != REPLY_PROGRAM
				|| BtMisc2.decodeMac(buf, off + 1) != (req.mMacInt & 0xFFFFFF)) {
			return false;
		}
		mRequests.poll();
		byte[] data = new byte[buf.length - off - 4];
		System.arraycopy(buf, off + 4, data, 0, data.length);
		Log.d(TAG, "node " + req.mMacInt + " op " + req.mOp + " answered: " + BluetoothRx.sprintByteBuffer(data));
		NwkBaseStationActivity.sendLogBarEvent(mContext, mContext.getString(R.string.nodeprogrammer_done,
				NwkSensor.Constants.Mac.getMACString(req.mMacInt), BluetoothRx.sprintByteBuffer(data)), false);
		return true;
	}

	public synchronized void clear() {
		mDelayItr = 0;
	}
}
