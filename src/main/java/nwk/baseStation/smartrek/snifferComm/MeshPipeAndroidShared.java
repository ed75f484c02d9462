package nwk.baseStation.smartrek.snifferComm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import nwk.baseStation.smartrek.NwkComActivity;
import nwk.baseStation.smartrek.bluetoothLink.BtConst;
import nwk.baseStation.smartrek.chat.Message;

/**
 * The mesh pipe as the radio link sees it: whole frames waiting to go out through the current
 * radio (gateway or handheld) and the pipe messages (26 ...) that come back. It is idle while
 * nothing is queued and no traffic is recent; the radio link then polls the nodes as usual.
 *
 * Chat: a chat text the chat tab sends (NwkComActivity.ACTION_SENTCHATTEXT) goes out as the frame
 * FB lenLo lenHi 26 00 'C' seq srcMac(4) n destMac(4 each) avatar(4) sender time text (strings as
 * DataOutput UTF). From the radio, 26 ch 'C' ... is a chat text of another station (handed on as
 * NwkComActivity.ACTION_RECEIVECHATTEXT) and 26 ch 'K' seq event (1 delivered, 2 failed) confirms
 * the message sent with that seq (handed on as MeshPipeAndroidConfirmer.ACTION_PIPECONFIRM).
 */
public class MeshPipeAndroidShared {
	public final static String TAG = "MeshPipeAndroid1";

	static int sCurrentMacInt = 0;
	static final LinkedList<byte[]> sTxQueue = new LinkedList<byte[]>();
	static long sLastActivity = -1;
	/** how long the pipe keeps the radio after its last traffic, set by the gateway's looper */
	static long sHoldMsec = 0;

	public final static byte PAYLOAD_CHAT = 'C';
	public final static byte PAYLOAD_CONFIRM = 'K';
	/** longest payload a pipe message carries */
	public final static int MAX_PAYLOAD = 254;
	static Context sContext;
	static int sChatSeq = 0;
	/** per seq, the MD5 and sender of the chat message sent with it, until confirmed */
	static final Feedback[] sPendingChat = new Feedback[256];

	static final BroadcastReceiver sChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sendChat(new Message(intent.getIntExtra(NwkComActivity.EXTRA_MACINT, 0), intent.getIntArrayExtra(NwkComActivity.EXTRA_DESTMACINT),
					intent.getIntExtra(NwkComActivity.EXTRA_AVATAR, 0), intent.getStringExtra(NwkComActivity.EXTRA_SENDERNAME),
					intent.getStringExtra(NwkComActivity.EXTRA_MESSAGE), intent.getStringExtra(NwkComActivity.EXTRA_TIMESTAMP)));
		}
	};

	/** Starts carrying the chat tab's texts (from the main screen's start to its end). */
	public static synchronized void onCreate(Context context) {
		sContext = context.getApplicationContext();
		IntentFilter filter = new IntentFilter(NwkComActivity.ACTION_SENTCHATTEXT);
		if (Build.VERSION.SDK_INT >= 33) sContext.registerReceiver(sChatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else sContext.registerReceiver(sChatReceiver, filter);
	}

	public static synchronized void onDestroy() {
		if (sContext != null) sContext.unregisterReceiver(sChatReceiver);
		sContext = null;
	}

	/** Queues a chat message for the radio; one too long for a pipe message is confirmed failed at once. */
	static synchronized void sendChat(Message msg) {
		Feedback pending = new Feedback(msg.getMd5(), msg.getSrcMac(), Feedback.EVENT_FAILED);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.write(new byte[] {0, PAYLOAD_CHAT, (byte) sChatSeq});
			out.writeInt(msg.getSrcMac());
			out.writeByte(msg.getDestMac().length);
			for (int mac : msg.getDestMac()) out.writeInt(mac);
			out.writeInt(msg.getAvatar());
			out.writeUTF(msg.getSenderName() == null ? "" : msg.getSenderName());
			out.writeUTF(msg.getTime());
			out.writeUTF(msg.getText());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (bytes.size() - 1 > MAX_PAYLOAD) {
			MeshPipeAndroidConfirmer.sendMeshPipeFeedback(sContext, pending);
			return;
		}
		sPendingChat[sChatSeq] = pending;
		sChatSeq = (sChatSeq + 1) & 0xFF;
		sTxQueue.add(BtConst.frame(0x26, bytes.toByteArray()));
	}

	/** Hands on a chat text or a confirmation of the pipe message buf (26 ch payload). */
	static void rxChat(byte[] buf) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 3, buf.length - 3));
		int seq = in.readUnsignedByte();
		if (buf[2] == PAYLOAD_CONFIRM) {
			Feedback sent = sPendingChat[seq];
			sPendingChat[seq] = null;
			if (sent != null) MeshPipeAndroidConfirmer.sendMeshPipeFeedback(sContext, new Feedback(sent.hash, sent.srcMacInt, in.readUnsignedByte()));
		} else if (buf[2] == PAYLOAD_CHAT) {
			Intent intent = new Intent(NwkComActivity.ACTION_RECEIVECHATTEXT).setPackage(sContext.getPackageName());
			intent.putExtra(NwkComActivity.EXTRA_MACINT, in.readInt());
			int[] dest = new int[in.readUnsignedByte()];
			for (int i = 0; i < dest.length; i++) dest[i] = in.readInt();
			intent.putExtra(NwkComActivity.EXTRA_DESTMACINT, dest).putExtra(NwkComActivity.EXTRA_AVATAR, in.readInt());
			intent.putExtra(NwkComActivity.EXTRA_SENDERNAME, in.readUTF()).putExtra(NwkComActivity.EXTRA_TIMESTAMP, in.readUTF());
			sContext.sendBroadcast(intent.putExtra(NwkComActivity.EXTRA_MESSAGE, in.readUTF()));
		}
	}

	public static synchronized void setCurrentMac(int macInt, boolean isHandheld) {
		sCurrentMacInt = macInt;
	}

	public static synchronized boolean isActive() {
		return !sTxQueue.isEmpty() || (sLastActivity >= 0 && SystemClock.uptimeMillis() - sLastActivity < sHoldMsec);
	}

	public static boolean isIdle() {
		return !isActive();
	}

	/**
	 * Run by the gateway each cycle: in round robin fast polling mode the pipe holds the radio for
	 * the bypass time after its last traffic, so that answers can come back; otherwise it lets go
	 * as soon as its queue is empty.
	 */
	public static synchronized void gatewayHandheldPriorityLooper(long bypassTimeoutMsec, boolean roundRobinFastPollingMode) {
		sHoldMsec = roundRobinFastPollingMode ? bypassTimeoutMsec : 0;
	}

	/** The next frame to write to the radio, or null. */
	public static synchronized byte[] txLoop() {
		byte[] frame = sTxQueue.poll();
		if (frame != null) sLastActivity = SystemClock.uptimeMillis();
		return frame;
	}

	/** A pipe message from the radio (26 channel data...). */
	public static synchronized void rx(byte[] buf) {
		if (buf == null) return;
		sLastActivity = SystemClock.uptimeMillis();
		Log.d(TAG, "rx " + buf.length + " bytes for mac " + sCurrentMacInt);
		if (buf.length > 3 && sContext != null) {
			try {
				rxChat(buf);
			} catch (IOException e) {
				Log.e(TAG, "bad chat pipe message " + Arrays.toString(buf), e);
			}
		}
	}
}
