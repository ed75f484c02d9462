package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.unit.SI;

/**
 * A conductivity (salinity given as a conductance), held in microsiemens.
 */
public class ParameterSetView_Conductivity extends ParameterSetView {
	public final static String TAG = "ParameterSetView_Conductivity";

	public ParameterSetView_Conductivity(Context context) {
		super(context);
		setNewInternalUnitType(SI.MICRO(SI.SIEMENS));
	}
}
