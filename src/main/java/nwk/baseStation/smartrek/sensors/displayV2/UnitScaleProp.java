package nwk.baseStation.smartrek.sensors.displayV2;

/**
 * Scale of a gauge: nicks run from firstNick to lastNick, one every unitsPerNick; every
 * nicksPerBigNick-th nick is a big one and every bigTicksPerNumber-th big nick between
 * firstNumberedNick and lastNumberedNick carries its number. All zeros means no scale.
 */
public class UnitScaleProp {
	public final static String TAG = "UnitScaleProp";

	public final float firstNick, lastNick, firstNumberedNick, lastNumberedNick, unitsPerNick;
	public final int bigTicksPerNumber, nicksPerBigNick;

	public UnitScaleProp(float firstNick, float lastNick, float firstNumberedNick, float lastNumberedNick,
			int bigTicksPerNumber, float unitsPerNick, int nicksPerBigNick) {
		this.firstNick = firstNick;
		this.lastNick = lastNick;
		this.firstNumberedNick = firstNumberedNick;
		this.lastNumberedNick = lastNumberedNick;
		this.bigTicksPerNumber = bigTicksPerNumber;
		this.unitsPerNick = unitsPerNick;
		this.nicksPerBigNick = nicksPerBigNick;
	}

	/** True when the scale has no span or no step (the all-zero "unused" scale). */
	public boolean isEmpty() {
		return !(lastNick > firstNick) || !(unitsPerNick > 0);
	}

	/** A scale over min..max with a round step giving 20 to 50 nicks, numbered every 5th nick. */
	public static UnitScaleProp auto(float min, float max) {
		float span = Math.abs(max - min);
		if (!(span > 0)) span = 1;
		float step = (float) Math.pow(10, Math.floor(Math.log10(span / 20)));
		if (span / step > 50) step *= (span / step > 100) ? 5 : 2;
		float first = (float) Math.floor(Math.min(min, max) / step) * step;
		float last = (float) Math.ceil(Math.max(min, max) / step) * step;
		return new UnitScaleProp(first, last, first, last, 1, step, 5);
	}
}
