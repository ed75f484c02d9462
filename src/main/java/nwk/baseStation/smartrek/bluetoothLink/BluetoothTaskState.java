/*
 * Base state for one Bluetooth-linked task. initialize stores the link's MAC, qualifier ID,
 * handlers, content resolver, shared list of pending receive matchers and output stream, then
 * hands over to the overridable onCreate hook. Subclasses override the no-op lifecycle and
 * fetch/reply/timeout callbacks, post handler Messages whose what packs a kind code and a sequence
 * number, write raw bytes to the stream, and find or cancel pending matchers by the what of their
 * timeout message.
 */
package nwk.baseStation.smartrek.bluetoothLink;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.OutputStream;
import java.util.ArrayList;

public class BluetoothTaskState {
	public static final String TAG_RX = "BluetoothRxRcvXmit";

	long qualID;
	String btmac;
	Context context;
	Handler handler;
	Handler globalHandler;
	ContentResolver contentResolver;
	/**
	 * Pending receive matchers; the helpers below assume every item has a non-null
	 * message_timeout, since they read its what without a check.
	 */
	ArrayList<nwk.baseStation.smartrek.bluetoothLink.BluetoothRx.RegExpMatcher> rxRawMatchList;
	OutputStream outputStream;

	/**
	 * Fields are assigned before onCreate runs, so a subclass's onCreate can already use the
	 * handler, stream and match list; being final, subclasses customise setup only through
	 * onCreate.
	 */
	protected final void initialize(ContentValues cv, String mac,						long qualifierID,
										Context _context, Handler _handler,				Handler _globalTaskHandler,
										ContentResolver _contentResolver,				ArrayList<nwk.baseStation.smartrek.bluetoothLink.BluetoothRx.RegExpMatcher> _rxRawMatchList,
										OutputStream _outputStream) {

		btmac = mac;

		qualID = qualifierID;

		context = _context.getApplicationContext(); // to avoid leaks, for we could get an Activity context here.

		handler = _handler;
		globalHandler = _globalTaskHandler;
		contentResolver = _contentResolver;
		rxRawMatchList = _rxRawMatchList;
		outputStream = _outputStream;

		onCreate(cv);
	}

	// low bits of every main message "what"; the type bits and (seq << 12) are OR-ed on top
	protected int mMainMsgID = (1 << 9) - 1;

	/**
	 * No-op hooks that each subclass overrides as needed; the base class never calls fetch, reply
	 * or timeout itself, only onCreate from initialize.
	 */
	public void onCreate(ContentValues cv)		{ return; }
	public void onDestroy()						{ return; }
	public void fetch(int qrid, int nDelay,		int nDuration,	Object obj)		{ return; }
	public void reply(int what, int qrid, int type, Object value,		long timestamp, byte[] valueRaw) 	{ return; }
	public void timeout(int what, int qrid, int type, Object value)					{ return; }

	/////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////
	// Message related
	//

	public boolean writeToOutput(byte[] src) throws Exception {
		// Returns true or throws; there is no false path, because any write failure propagates to
		// the caller.
		boolean res = true;
		try {
			// The bytes are logged before the write, so a failed write still shows up in the log.
			Log.d(TAG_RX, "->" + BluetoothRx.sprintByteBuffer(src));
			outputStream.write(src);
		} catch(Exception e) {
			throw(e);	// just re-throw
		}
		return(res);
	}

	/**
	 * These two use fixed what codes with no sequence bits, unlike the main messages below.
	 */
	protected final Message obtainMsgStartmainStd()			{ return(BtMessage.obtain( handler, 5,	0,0)); }
	protected final Message obtainMsgReconnectStd()			{ return(BtMessage.obtain( handler, 2,	0,0)); }

	/**
	 * With mMainMsgID = 0x1FF and qRid = 3, what = 0x1FF | 0x3000 = 0x31FF; the delay overload
	 * passes nDelay as the first int argument to BtMessage.obtain.
	 */
	protected final Message obtainMsgMainStd(int qRid)							{ return(BtMessage.obtain( handler, 0 | mMainMsgID | (qRid << 12),	0,0, (Object)null)); }
	protected final Message obtainMsgMainStd(int qRid, Object obj)				{ return(BtMessage.obtain( handler, 0 | mMainMsgID | (qRid << 12),	0,0, obj)); }
	protected final Message obtainMsgMainStd(int qRid, Object obj, int nDelay)	{ return(BtMessage.obtain( handler, 0 | mMainMsgID | (qRid << 12),	nDelay,0, obj)); }

	/**
	 * Same layout with bit 0x200 set: qRid = 3 gives 0x33FF, distinct from the plain main message
	 * for the same sequence.
	 */
	protected final Message obtainMsgMainRx(int qRid)							{ return(BtMessage.obtain( handler, 0x200 | mMainMsgID | (qRid << 12),	0,0, (Object)null)); }
	protected final Message obtainMsgMainRx(int qRid, Object obj)				{ return(BtMessage.obtain( handler, 0x200 | mMainMsgID | (qRid << 12),	0,0, obj)); }
	protected final Message obtainMsgMainRx(int qRid, Object obj, int nDelay)	{ return(BtMessage.obtain( handler, 0x200 | mMainMsgID | (qRid << 12),	nDelay,0, obj)); }

	/**
	 * 0x600 sets bits 9 and 10: qRid = 3 gives 0x37FF. The lookup helpers below rebuild this value
	 * to match matchers by sequence.
	 */
	protected final int obtainWhatMainTimeout(int qRid)	{ return(0x600 | mMainMsgID | (qRid << 12)); }
	protected final Message obtainMsgMainTimeout(int qRid)						{ return(BtMessage.obtain( handler, BluetoothTaskState.this.obtainWhatMainTimeout(qRid),	0,0, (Object)null)); }
	protected final Message obtainMsgMainTimeout(int qRid, Object obj)			{ return(BtMessage.obtain( handler, BluetoothTaskState.this.obtainWhatMainTimeout(qRid),	0,0, obj)); }
	protected final Message obtainMsgMainTimeout(int qRid, Object obj,  int nDelay){ return(BtMessage.obtain( handler, BluetoothTaskState.this.obtainWhatMainTimeout(qRid),	nDelay,0, obj)); }


	/**
	 * Removes every matcher tied to this sequence's timeout message and cancels that timeout on
	 * the handler.
	 */
	protected final void clearRxRawMatchListWithMainTimeoutMsgSeq(int qSeq) {
		int msgID = BluetoothTaskState.this.obtainWhatMainTimeout(qSeq);
		clearRxRawMatchListWithTimeoutMsgId_op(msgID);
	}
	private final void clearRxRawMatchListWithTimeoutMsgId_op(int msgID) {
		int i;
		BluetoothRx.RegExpMatcher tmp = null;

		// After remove(i) the next item shifts into slot i, so i is decremented to re-examine it;
		// without that, two adjacent matches would leave the second one in place.
		for (i = 0; i < rxRawMatchList.size(); i++) {				// for each item in [rxRawMatchList]...
			tmp = rxRawMatchList.get(i);

			if (tmp.message_timeout.what == msgID) {	// if this item's timeout message matches...
				// removeMessages with both what and obj cancels only pending timeouts carrying
				// this matcher's object, leaving other sequences' timeouts queued.
				handler.removeMessages(tmp.message_timeout.what, tmp.message_timeout.obj);  // cancel the pending timeout msg

				rxRawMatchList.remove(i);	// remove [tmp] from [rxRawMatchList] when found out
											// maintaining [i] will point to the next [tmp]
					i -= 1;			// rectify the increment
			}
		}
	}


	/**
	 * True when at least one pending matcher's timeout what equals the one built for qSeq.
	 */
	protected final boolean rxRawMatchListMainTimeoutMsgSeqExists(int qSeq) {
		int msgID = BluetoothTaskState.this.obtainWhatMainTimeout(qSeq);
		return(rxRawMatchListTimeoutMsgIdExists_op(msgID));
	}
	/**
	 * Linear scan that stops at the first match; an empty list gives false.
	 */
	private final boolean rxRawMatchListTimeoutMsgIdExists_op(int msgID) {
		int i;
		BluetoothRx.RegExpMatcher tmp = null;

		for (i = 0; i < rxRawMatchList.size(); i++) {				// for each item in [rxRawMatchList]...
			tmp = rxRawMatchList.get(i);

			if (tmp.message_timeout.what == msgID) return(true);	// if this item's timeout message matches
		}

		return(false);
	}


	/**
	 * Returns the first matcher for the sequence, or null when none is pending; duplicates beyond
	 * the first are not reported.
	 */
	protected final BluetoothRx.RegExpMatcher getRxRawMatchListMainTimeoutItemBySeq(int qSeq) {
		int msgID = BluetoothTaskState.this.obtainWhatMainTimeout(qSeq);
		return(getRxRawMatchListTimeoutItem_op(msgID));
	}
	private final BluetoothRx.RegExpMatcher getRxRawMatchListTimeoutItem_op(int msgID) {
		int i;
		BluetoothRx.RegExpMatcher tmp = null;

		for (i = 0; i < rxRawMatchList.size(); i++) {				// for each item in [rxRawMatchList]...
			tmp = rxRawMatchList.get(i);

			if (tmp.message_timeout.what == msgID) return(tmp);	// if this item's timeout message matches
		}

		return(null);
	}

}
