package nwk.baseStation.smartrek.bluetoothLink;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receive side of the radio link. The radio sends frames laid out like the host's own:
 * FB lenLo lenHi, then len bytes of message starting at its type byte. readRxStream splits the
 * byte stream into messages and posts each, header removed, to the task handler as a raw-Rx
 * message (one char per byte, so the task's regular expressions can match it).
 */
public class BluetoothRx {
	public final static String TAG = "BluetoothRx";
	public final static int FRAME_START = 0xFB;
	public final static int MAX_MSG_LEN = 512;
	public final static int MSG_CAT_RXRAW = 0x400;

	/** Bytes read but not yet split into messages. */
	public static class Buffer {
		final byte[] mData;
		int mLen = 0;

		public Buffer(int capacity) {
			mData = new byte[capacity];
		}

		public synchronized void clear() {
			mLen = 0;
		}

		synchronized void append(byte[] src, int n) {
			if (mLen + n > mData.length) {
				Log.e(TAG, "Rx buffer overflow: dropping " + mLen + " unframed bytes.");
				mLen = 0;
			}
			System.arraycopy(src, 0, mData, mLen, n);
			mLen += n;
		}

		/** Next complete message, or null. Bytes before a frame start and frames with a bad length are dropped. */
		synchronized byte[] nextMessage() {
			while (true) {
				int skip = 0;
				while (skip < mLen && uint8_t_to_jint(mData[skip]) != FRAME_START) skip++;
				if (skip > 0) {
					Log.w(TAG, "dropped " + skip + " bytes outside a frame");
					drop(skip);
				}
				if (mLen < 3) return null;
				int len = uint8_t_to_jint(mData[1]) | (uint8_t_to_jint(mData[2]) << 8);
				if (len == 0 || len > MAX_MSG_LEN) {
					Log.w(TAG, "bad frame length " + len);
					drop(1);
					continue;
				}
				if (mLen < 3 + len) return null;
				byte[] msg = new byte[len];
				System.arraycopy(mData, 3, msg, 0, len);
				drop(3 + len);
				return msg;
			}
		}

		private void drop(int n) {
			System.arraycopy(mData, n, mData, 0, mLen - n);
			mLen -= n;
		}
	}

	/** A pending wait for a message matching regexp: message_dest is dispatched on a match, message_timeout otherwise. */
	public static class RegExpMatcher {
		public String regexp;
		public Message message_dest;
		public Message message_timeout;

		public RegExpMatcher(String regexp, Message message_dest, Message message_timeout) {
			this.regexp = regexp;
			this.message_dest = message_dest;
			this.message_timeout = message_timeout;
		}
	}

	public static class RawRxMsg {
		public byte[] msgBuf;
		public long timestamp;

		public RawRxMsg(byte[] msgBuf, long timestamp) {
			this.msgBuf = msgBuf;
			this.timestamp = timestamp;
		}
	}

	/**
	 * One blocking read of at most maxRead bytes, then posts every complete message. Returns false
	 * when the stream failed or ended.
	 */
	public static boolean readRxStream(InputStream in, Handler handler, Buffer buf, int maxRead) {
		byte[] tmp = new byte[maxRead];
		int n;
		try {
			n = in.read(tmp);
		} catch (IOException e) {
			return false;
		}
		if (n < 0) return false;
		buf.append(tmp, n);
		byte[] msg;
		while ((msg = buf.nextMessage()) != null) {
			long ts = SystemClock.uptimeMillis();
			handler.sendMessage(BtMessage.obtain(handler, MSG_CAT_RXRAW, (int) (ts & 0xFFFF), (int) ((ts >> 16) & 0xFFFF),
					new String(toChars(msg))));
		}
		return true;
	}

	static char[] toChars(byte[] msg) {
		char[] chars = new char[msg.length];
		for (int i = 0; i < msg.length; i++) chars[i] = (char) uint8_t_to_jint(msg[i]);
		return chars;
	}

	public static byte[] fetchByteBufFromString(String str) {
		byte[] buf = new byte[str.length()];
		for (int i = 0; i < buf.length; i++) buf[i] = (byte) str.charAt(i);
		return buf;
	}

	public static String sprintByteBuffer(byte[] buf) {
		if (buf == null) return "null";
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) sb.append(String.format("%02X ", b & 0xFF));
		return sb.toString().trim();
	}

	public static int uint8_t_to_jint(byte b) {
		return b & 0xFF;
	}
}
