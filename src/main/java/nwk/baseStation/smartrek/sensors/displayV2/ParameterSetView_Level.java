/*
 * Setting view for a length, held and shown in inches until a screen sets another display unit.
 */
package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.Measure;
import javax.measure.quantity.Length;
import javax.measure.unit.NonSI;

/**
 * A level (height) setting, held in inches.
 */
public class ParameterSetView_Level extends ParameterSetView {
	public final static String TAG = "ParameterSetView_Level";

	public ParameterSetView_Level(Context context) {
		super(context);
		setNewInternalUnitType(NonSI.INCH);
	}

	/**
	 * Narrows the base value's type. The cast holds while the internal unit stays a length.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Measure<Float, Length> getValue() {
		return (Measure<Float, Length>) super.getValue();
	}
}
