/*
 * Adds a fixed constant to another value on every read, so the sum follows later changes to the
 * source.
 */
package nwk.baseStation.smartrek.providers.node;

/** Read-only derived value: source + constant. */
public class NwkNodeDat_ArithNumber_DblAddConstant extends NwkNodeDat_ArithNumber {
	final double mConstant;
	final NwkNodeDat_ArithNumber mSrc;

	public NwkNodeDat_ArithNumber_DblAddConstant(double constant, NwkNodeDat_ArithNumber src) {
		mConstant = constant;
		mSrc = src;
	}

	@Override
	public double toDouble() { return mSrc.toDouble() + mConstant; }

	/**
	 * Writes are dropped; the source stays unchanged.
	 */
	@Override
	public void fromDouble(double val) { }
}
