package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.Measure;
import javax.measure.quantity.Dimensionless;
import nwk.baseStation.smartrek.units.Custom;

/**
 * A sugar content setting, held in degrees Brix.
 */
public class ParameterSetView_SugarContent extends ParameterSetView {
	public final static String TAG = "ParameterSetView_SugarContent";

	public ParameterSetView_SugarContent(Context context) {
		super(context);
		setNewInternalUnitType(Custom.BRIX);
	}

	/** Same view; the style name is kept for callers asking for a look by name. */
	public ParameterSetView_SugarContent(Context context, String style) {
		this(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Measure<Float, Dimensionless> getValue() {
		return (Measure<Float, Dimensionless>) super.getValue();
	}
}
