package nwk.baseStation.smartrek.providers.node;

/**
 * A numeric value of a node model. Integer views round to the nearest integer.
 */
public abstract class NwkNodeDat_ArithNumber {
	public abstract double toDouble();

	public abstract void fromDouble(double val);

	public int toInt() { return (int) Math.round(toDouble()); }

	public long toLong() { return Math.round(toDouble()); }

	public void fromInt(int val) { fromDouble(val); }

	public boolean toBoolean() { return toLong() != 0; }

	public void fromBoolean(boolean val) { fromInt(val ? 1 : 0); }

	@Override
	public String toString() { return Double.toString(toDouble()); }
}
