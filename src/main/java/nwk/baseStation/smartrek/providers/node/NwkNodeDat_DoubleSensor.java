package nwk.baseStation.smartrek.providers.node;

/** A scaled bit field: value = raw * scale + offset. */
public class NwkNodeDat_DoubleSensor extends NwkNodeDat_Number {
	double mScale;
	final double mOffset;

	public NwkNodeDat_DoubleSensor(NwkNodeConst.Conversion conversion, int bitOffset, int bitLength, double scale, double offset) {
		super(conversion, bitOffset, bitLength);
		mScale = scale;
		mOffset = offset;
	}

	/** Changes the scale; the value is kept. */
	public void setScaling(double scale) {
		double val = toDouble();
		mScale = scale;
		fromDouble(val);
	}

	@Override
	double rawToValue(long raw) { return raw * mScale + mOffset; }

	@Override
	long valueToRaw(double val) { return Math.round((val - mOffset) / mScale); }
}
