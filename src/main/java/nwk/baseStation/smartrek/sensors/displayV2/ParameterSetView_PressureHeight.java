package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import nwk.baseStation.smartrek.units.NonSICustom;

/**
 * A height of water given as a pressure, held in metres of water (mH2O).
 */
public class ParameterSetView_PressureHeight extends ParameterSetView {
	public final static String TAG = "ParameterSetView_PressureHeight";

	public ParameterSetView_PressureHeight(Context context) {
		super(context);
		setNewInternalUnitType(NonSICustom.mH2O);
	}
}
