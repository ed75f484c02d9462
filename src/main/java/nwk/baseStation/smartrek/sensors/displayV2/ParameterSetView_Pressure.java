package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.Measure;
import javax.measure.quantity.Pressure;
import javax.measure.unit.NonSI;

/**
 * A pressure setting, held in inches of mercury (vacuum nodes) unless the screen sets another
 * internal unit (centibars for soil tension).
 */
public class ParameterSetView_Pressure extends ParameterSetView {
	public final static String TAG = "ParameterSetView_Pressure";

	public ParameterSetView_Pressure(Context context) {
		super(context);
		setNewInternalUnitType(NonSI.INCH_OF_MERCURY);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Measure<Float, Pressure> getValue() {
		return (Measure<Float, Pressure>) super.getValue();
	}
}
