package nwk.baseStation.smartrek.providers.node;

/** A plain double value (a threshold or a value worked out on the base station). */
public class NwkNodeDat_ArithNumber_Dbl extends NwkNodeDat_ArithNumber {
	double mVal;

	@Override
	public double toDouble() { return mVal; }

	@Override
	public void fromDouble(double val) { mVal = val; }
}
