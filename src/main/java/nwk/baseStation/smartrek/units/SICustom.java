package nwk.baseStation.smartrek.units;

import javax.measure.quantity.Dimensionless;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

/** SI-derived units that JScience lacks. */
public class SICustom {
	/** parts per million (1e-6) */
	public static final Unit<Dimensionless> PPM = Unit.ONE.times(1e-6);

	static {
		UnitFormat.getInstance().label(PPM, "ppm");
	}
}
