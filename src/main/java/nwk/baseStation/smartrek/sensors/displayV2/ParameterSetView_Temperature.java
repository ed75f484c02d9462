/*
 * Setting view for a temperature, held in Celsius. A display unit such as Fahrenheit converts with
 * its offset, so 20 °C shows as 68 °F.
 */
package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.Measure;
import javax.measure.quantity.Temperature;
import javax.measure.unit.SI;

/**
 * A temperature setting, held in degrees Celsius.
 */
public class ParameterSetView_Temperature extends ParameterSetView {
	public final static String TAG = "ParameterSetView_Temperature";

	public ParameterSetView_Temperature(Context context) {
		super(context);
		setNewInternalUnitType(SI.CELSIUS);
	}

	/**
	 * Narrows the base value's type. The cast holds while the internal unit stays a temperature.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Measure<Float, Temperature> getValue() {
		return (Measure<Float, Temperature>) super.getValue();
	}
}
