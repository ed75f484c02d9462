package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import nwk.baseStation.smartrek.units.NonSICustom;

/**
 * A volumetric flow, held in US gallons per minute.
 */
public class ParameterSetView_Flow extends ParameterSetView {
	public final static String TAG = "ParameterSetView_Flow";

	public ParameterSetView_Flow(Context context) {
		super(context);
		setNewInternalUnitType(NonSICustom.GPM);
	}

	/** Same view; the style name is kept for callers asking for a look by name. */
	public ParameterSetView_Flow(Context context, String style) {
		this(context);
	}
}
