package nwk.baseStation.smartrek.units;

import javax.measure.unit.Unit;

public class UnitTools {
	/**
	 * Decimals needed to show, in the display unit, a value known to one base unit: 0 when the
	 * display unit is as coarse as the base unit or coarser, else enough for one base unit.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int calculateUnitDotPosition(Unit<?> display, Unit<?> base) {
		if (display == null || base == null || !display.isCompatible(base)) return 0;
		double step = Math.abs(((Unit) base).getConverterTo(display).convert(1.0) - ((Unit) base).getConverterTo(display).convert(0.0));
		if (step <= 0 || step >= 1) return 0;
		return (int) Math.ceil(-Math.log10(step) - 1e-9);
	}
}
