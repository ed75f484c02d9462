package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

/**
 * A count (no unit) with a push button, e.g. a counter and its reset.
 */
public class ParameterSetView_Counter extends ParameterSetView {
	public final static String TAG = "ParameterSetView_Counter";

	public ParameterSetView_Counter(Context context) {
		super(context, VARIANT_BUTTON);
	}
}
