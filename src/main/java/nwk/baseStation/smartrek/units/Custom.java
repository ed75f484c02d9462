package nwk.baseStation.smartrek.units;

import javax.measure.quantity.Dimensionless;
import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

/** Industry units: sugar content in degrees Brix (1 °Bx = 1 % sucrose by mass). */
public class Custom {
	public static final Unit<Dimensionless> BRIX = Unit.ONE.times(0.01);

	static {
		UnitFormat.getInstance().label(BRIX, "Bx");
	}
}
