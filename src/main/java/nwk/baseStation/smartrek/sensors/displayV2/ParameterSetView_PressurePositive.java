package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.Measure;
import javax.measure.quantity.Pressure;
import nwk.baseStation.smartrek.units.NonSICustom;

/**
 * A gauge pressure setting, held in psi.
 */
public class ParameterSetView_PressurePositive extends ParameterSetView {
	public final static String TAG = "ParameterSetView_PressurePositive";

	public ParameterSetView_PressurePositive(Context context) {
		super(context);
		setNewInternalUnitType(NonSICustom.PSI);
	}

	/** Same view; the style name is kept for callers asking for a look by name. */
	public ParameterSetView_PressurePositive(Context context, String style) {
		this(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Measure<Float, Pressure> getValue() {
		return (Measure<Float, Pressure>) super.getValue();
	}
}
