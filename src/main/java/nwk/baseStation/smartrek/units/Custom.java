package nwk.baseStation.smartrek.units;

import javax.measure.quantity.Dimensionless;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

/** Industry units: sugar content in degrees Brix (1 °Bx = 1 % sucrose by mass). */
public class Custom {
	/** a hundredth of a dimensionless unit of its own, so that it isn't equal to percent and each keeps its label */
	public static final Unit<Dimensionless> BRIX = Unit.ONE.<Dimensionless> alternate("sucrose").times(0.01);

	static {
		UnitFormat.getInstance().label(BRIX, "Bx");
	}
}
