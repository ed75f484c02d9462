package nwk.baseStation.smartrek.providers.node;

/** A scaled bit field whose value is kept at float precision: value = (float) (raw * scale). */
public class NwkNodeDat_FloatSensor extends NwkNodeDat_Number {
	final double mScale;

	public NwkNodeDat_FloatSensor(NwkNodeConst.Conversion conversion, int bitOffset, int bitLength, double scale) {
		super(conversion, bitOffset, bitLength);
		mScale = scale;
	}

	@Override
	double rawToValue(long raw) { return (float) (raw * mScale); }

	@Override
	long valueToRaw(double val) { return Math.round(val / mScale); }
}
