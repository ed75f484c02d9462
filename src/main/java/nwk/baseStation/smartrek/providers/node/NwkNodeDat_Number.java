package nwk.baseStation.smartrek.providers.node;

/**
 * An integer bit field of a node's data or configuration template. Bit n of a template is bit
 * (n % 8) of byte (n / 8), and a field's low bit comes first. The value is kept as the raw
 * field, clamped to what the field can hold.
 */
public class NwkNodeDat_Number extends NwkNodeDat_ArithNumber {
	final NwkNodeConst.Conversion mConversion;
	int mBitOffset;
	int mBitLength;
	long mRaw;
	boolean mWriteRaw;
	boolean mReadRaw;
	boolean mLateralTransferRaw;
	boolean mLowPassFilterable;
	/** true once a reading or stored value was loaded; the low-pass filter starts from it */
	boolean mHasValue;

	public NwkNodeDat_Number(NwkNodeConst.Conversion conversion, int bitOffset, int bitLength) {
		mConversion = conversion;
		mBitOffset = bitOffset;
		mBitLength = bitLength;
	}

	/** the field is written into the commands sent to the node */
	public NwkNodeDat_Number enableWriteRaw(boolean flag) { mWriteRaw = flag; return this; }

	/** the field is read from the node's replies (data) or from sniffed commands (configuration) */
	public NwkNodeDat_Number enableReadRaw(boolean flag) { mReadRaw = flag; return this; }

	/** the field is part of the lateral transfer template (the node log record) */
	public NwkNodeDat_Number enableLateralTransferRaw(boolean flag) { mLateralTransferRaw = flag; return this; }

	/** a new reading is averaged with the previous one */
	public NwkNodeDat_Number isLowPassFilterable(boolean flag) { mLowPassFilterable = flag; return this; }

	public void setBitsPosition(int bitOffset, int bitLength) {
		mBitOffset = bitOffset;
		mBitLength = bitLength;
		setRaw(mRaw);
	}

	public long getMinRaw() {
		return (mConversion == NwkNodeConst.Conversion.SIGNED) ? -(1L << (mBitLength - 1)) : 0;
	}

	public long getMaxRaw() {
		return (mConversion == NwkNodeConst.Conversion.SIGNED) ? (1L << (mBitLength - 1)) - 1 : (1L << mBitLength) - 1;
	}

	public long getRaw() { return mRaw; }

	public void setRaw(long raw) {
		mRaw = Math.max(getMinRaw(), Math.min(getMaxRaw(), raw));
	}

	double rawToValue(long raw) { return raw; }

	long valueToRaw(double val) { return Math.round(val); }

	@Override
	public double toDouble() { return rawToValue(mRaw); }

	@Override
	public void fromDouble(double val) { setRaw(valueToRaw(val)); }

	/** Reads the field from a template that starts at byteOffset; false if buf is too short. */
	public boolean readBits(byte[] buf, int byteOffset, boolean filter) {
		int lastByte = byteOffset + (mBitOffset + mBitLength - 1) / 8;
		if (buf == null || byteOffset < 0 || lastByte >= buf.length) return false;
		long raw = 0;
		for (int i = 0; i < mBitLength; i++) {
			int bit = mBitOffset + i;
			if ((buf[byteOffset + bit / 8] & (1 << (bit % 8))) != 0) raw |= (1L << i);
		}
		if (mConversion == NwkNodeConst.Conversion.SIGNED && (raw & (1L << (mBitLength - 1))) != 0) {
			raw -= (1L << mBitLength);
		}
		if (filter && mLowPassFilterable && mHasValue) {
			raw = Math.round((mRaw + raw) / 2.0);
		}
		setRaw(raw);
		mHasValue = true;
		return true;
	}

	/** Writes the field into a template that starts at byteOffset; false if buf is too short. */
	public boolean writeBits(byte[] buf, int byteOffset) {
		int lastByte = byteOffset + (mBitOffset + mBitLength - 1) / 8;
		if (buf == null || byteOffset < 0 || lastByte >= buf.length) return false;
		for (int i = 0; i < mBitLength; i++) {
			int bit = mBitOffset + i;
			int idx = byteOffset + bit / 8;
			if ((mRaw & (1L << i)) != 0) {
				buf[idx] |= (byte) (1 << (bit % 8));
			} else {
				buf[idx] &= (byte) ~(1 << (bit % 8));
			}
		}
		return true;
	}
}
