package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.unit.SI;

/**
 * An electric current, held in amperes.
 */
public class ParameterSetView_ElectricCurrent extends ParameterSetView {
	public final static String TAG = "ParameterSetView_ElectricCurrent";

	public ParameterSetView_ElectricCurrent(Context context) {
		super(context);
		setNewInternalUnitType(SI.AMPERE);
	}

	/** Same view; the style name is kept for callers asking for a look by name. */
	public ParameterSetView_ElectricCurrent(Context context, String style) {
		this(context);
	}
}
