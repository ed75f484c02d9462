/*
 * Setting view for a duration, held and shown in seconds until a screen sets another display unit.
 */
package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.Measure;
import javax.measure.quantity.Duration;
import javax.measure.unit.SI;

/**
 * A time setting, held in seconds.
 */
public class ParameterSetView_Duration extends ParameterSetView {
	public final static String TAG = "ParameterSetView_Duration";

	public ParameterSetView_Duration(Context context) {
		super(context);
		setNewInternalUnitType(SI.SECOND);
	}

	/**
	 * Narrows the base value's type. The cast holds while the internal unit stays a duration.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Measure<Float, Duration> getValue() {
		return (Measure<Float, Duration>) super.getValue();
	}
}
