/*
 * Setting view for a dimensionless ratio, held and shown in ppm until a screen sets another
 * display unit.
 */
package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.Measure;
import javax.measure.quantity.Dimensionless;
import nwk.baseStation.smartrek.units.SICustom;

/**
 * A gas concentration setting, held in ppm.
 */
public class ParameterSetView_PPM extends ParameterSetView {
	public final static String TAG = "ParameterSetView_PPM";

	public ParameterSetView_PPM(Context context) {
		super(context);
		setNewInternalUnitType(SICustom.PPM);
	}

	/**
	 * Narrows the base value's type. The cast holds while the internal unit stays dimensionless.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Measure<Float, Dimensionless> getValue() {
		return (Measure<Float, Dimensionless>) super.getValue();
	}
}
