package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.Measure;
import javax.measure.quantity.Dimensionless;
import javax.measure.unit.NonSI;

/**
 * A percentage setting.
 */
public class ParameterSetView_Percent extends ParameterSetView {
	public final static String TAG = "ParameterSetView_Percent";

	public ParameterSetView_Percent(Context context) {
		super(context);
		setNewInternalUnitType(NonSI.PERCENT);
	}

	/** Same view; the style name is kept for callers asking for a look by name. */
	public ParameterSetView_Percent(Context context, String style) {
		this(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Measure<Float, Dimensionless> getValue() {
		return (Measure<Float, Dimensionless>) super.getValue();
	}
}
