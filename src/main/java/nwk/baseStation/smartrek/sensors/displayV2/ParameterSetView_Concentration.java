/*
 * Setting view for a mass-per-volume quantity. It is held in mg/L, which is also the display unit
 * until a screen sets another.
 */
package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;

import javax.measure.quantity.VolumetricDensity;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * A concentration (mass per volume, e.g. dissolved oxygen), held in mg/L.
 */
public class ParameterSetView_Concentration extends ParameterSetView {
	public final static String TAG = "ParameterSetView_Concentration";

	/**
	 * Milligram over litre, typed as VolumetricDensity so it converts to other density units.
	 */
	public final static Unit<VolumetricDensity> UNIT_MG_PER_LITER = SI.MILLI(SI.GRAM).divide(NonSI.LITER).asType(VolumetricDensity.class);

	public ParameterSetView_Concentration(Context context) {
		super(context);
		setNewInternalUnitType(UNIT_MG_PER_LITER);
	}
}
