package nwk.baseStation.smartrek.providers.node;

import java.util.Locale;

/**
 * The dynamic polling settings of a gateway radio (6 bytes in its dyn register):
 * byte 0 phases per poll (1..4), byte 1 duty cycle divider, bytes 2-3 slots per broadcast
 * cycle and bytes 4-5 slot length in ms (both low byte first).
 */
public class NwkNodeDat_Dyn {
	public final static int RAW_LEN = 6;

	public int mPhaseInCount = 1;
	public int mDutyCycleDiv = 1;
	public int mSlotCount = 100;
	public int mSlotLenMsec = 10;

	public void setValues(NwkNodeDat_Dyn src) {
		mPhaseInCount = src.mPhaseInCount;
		mDutyCycleDiv = src.mDutyCycleDiv;
		mSlotCount = src.mSlotCount;
		mSlotLenMsec = src.mSlotLenMsec;
	}

	public byte[] convertToRawBytes() {
		return new byte[] { (byte) mPhaseInCount, (byte) mDutyCycleDiv, (byte) mSlotCount, (byte) (mSlotCount >> 8),
				(byte) mSlotLenMsec, (byte) (mSlotLenMsec >> 8) };
	}

	/** false (and nothing changed) if fewer than 6 bytes follow off */
	public boolean decodeFromRawBytes(byte[] buf, int off) {
		if (buf == null || off < 0 || buf.length - off < RAW_LEN) return false;
		mPhaseInCount = buf[off] & 0xFF;
		mDutyCycleDiv = buf[off + 1] & 0xFF;
		mSlotCount = (buf[off + 2] & 0xFF) | ((buf[off + 3] & 0xFF) << 8);
		mSlotLenMsec = (buf[off + 4] & 0xFF) | ((buf[off + 5] & 0xFF) << 8);
		return true;
	}

	/** hex of the 6 raw bytes */
	public String encodeString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : convertToRawBytes()) sb.append(String.format(Locale.US, "%02X", b & 0xFF));
		return sb.toString();
	}

	public boolean decodeString(String str) {
		if (str == null || str.length() != 2 * RAW_LEN) return false;
		byte[] buf = new byte[RAW_LEN];
		try {
			for (int i = 0; i < RAW_LEN; i++) buf[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		} catch (NumberFormatException e) {
			return false;
		}
		return decodeFromRawBytes(buf, 0);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof NwkNodeDat_Dyn) && encodeString().equals(((NwkNodeDat_Dyn) o).encodeString());
	}

	@Override
	public int hashCode() { return encodeString().hashCode(); }
}
