package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

/**
 * Dial of the concentration and current screens (conductivity, dissolved oxygen, CO2, 4-20 mA):
 * a GaugeView whose small second readout can be switched off.
 */
public class ConductivityView extends GaugeView {
	public final static String TAG = "ConductivityView";

	public ConductivityView(Context context) {
		super(context);
	}

	public void setDefaultNumDigitConductivity(int digits) {
		setDefaultNumDigitPressure(digits);
	}

	/** Hides the small second readout. */
	public void disableSmallConductivity() {
		showTemperature(false);
	}
}
