package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.unit.NonSI;

/**
 * A volume, held in litres, with a push button (e.g. a totaliser and its reset).
 */
public class ParameterSetView_Volume extends ParameterSetView {
	public final static String TAG = "ParameterSetView_Volume";

	public ParameterSetView_Volume(Context context) {
		super(context, VARIANT_BUTTON);
		setNewInternalUnitType(NonSI.LITER);
	}
}
