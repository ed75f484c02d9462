package nwk.baseStation.smartrek.chat;

import java.security.MessageDigest;
import java.util.Arrays;

/* One chat message: who sent it (MAC), to which MACs (-1 = all), the sender's avatar and name, the text, its time
 * ("yyyy-MM-dd HH:mm:ss") and, for a message sent from here, whether the mesh delivered it.
 */
public class Message {

	public final static int STATUS_FAILED = 0;
	public final static int STATUS_DELIVERED = 1;
	public final static int STATUS_PENDING = 2;

	private final int mSrcMac;
	private final int[] mDestMac;
	private final int mAvatar;
	private final String mSenderName;
	private final String mText;
	private final String mTime;
	private int mSentStatus = STATUS_PENDING;

	public Message(int srcMac, int[] destMac, int avatar, String senderName, String text, String time) {
		mSrcMac = srcMac;
		mDestMac = destMac;
		mAvatar = avatar;
		mSenderName = senderName;
		mText = text;
		mTime = time;
	}

	public int getSrcMac() { return mSrcMac; }
	public int[] getDestMac() { return mDestMac; }
	public int getAvatar() { return mAvatar; }
	public String getSenderName() { return mSenderName; }
	public String getText() { return mText; }
	public String getTime() { return mTime; }
	public int getSentStatus() { return mSentStatus; }

	public void setSentStatus(int status) {
		mSentStatus = status;
	}

	// the hash the mesh pipe's confirmations name a message by: the same for the sender's and the pipe's copy
	public String getMd5() {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((mSrcMac + "|" + Arrays.toString(mDestMac) + "|" + mTime + "|" + mText).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
