package nwk.baseStation.smartrek.providers.node;

/** A plain integer value; a double is rounded when stored. */
public class NwkNodeDat_ArithNumber_Long extends NwkNodeDat_ArithNumber {
	long mVal;

	@Override
	public double toDouble() { return mVal; }

	@Override
	public void fromDouble(double val) { mVal = Math.round(val); }

	@Override
	public long toLong() { return mVal; }
}
