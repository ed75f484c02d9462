/*
 * Defines pressure and flow units as scaled or divided JScience units, then registers a short
 * label for each in the shared UnitFormat. The static block runs after all the fields above it are
 * built, so the labels exist once the class is initialized. UnitBundle's defaults reference PSI
 * and mH2O, which initializes this class before any stored symbol is parsed.
 */
package nwk.baseStation.smartrek.units;

import javax.measure.quantity.Mass;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Quantity;
import javax.measure.quantity.Volume;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

/** Non-SI units that JScience lacks: pressure heads and flow rates (volume or mass per time). */
public class NonSICustom {
	/** pound-force per square inch */
	public static final Unit<Pressure> PSI = SI.PASCAL.times(6894.757293168);
	/** metre of water column */
	public static final Unit<Pressure> mH2O = SI.PASCAL.times(9806.65);

	/**
	 * Aliases for the UK gallon and the US and UK tons, used by the flow units below.
	 */
	static final Unit<Volume> GAL_UK = NonSI.GALLON_UK;
	static final Unit<Mass> TON_US = NonSI.TON_US;
	static final Unit<Mass> TON_UK = NonSI.TON_UK;

	/**
	 * divide yields a product unit with no named quantity, hence the wildcard type on every flow
	 * unit.
	 */
	public static final Unit<? extends Quantity> GPS = NonSI.GALLON_LIQUID_US.divide(SI.SECOND);
	/**
	 * Example: 1 gpm is one US liquid gallon (3.785411784 L) per 60 s, about 0.0631 L/s.
	 */
	public static final Unit<? extends Quantity> GPM = NonSI.GALLON_LIQUID_US.divide(NonSI.MINUTE);
	public static final Unit<? extends Quantity> GPH = NonSI.GALLON_LIQUID_US.divide(NonSI.HOUR);
	public static final Unit<? extends Quantity> GPS_UK = GAL_UK.divide(SI.SECOND);
	public static final Unit<? extends Quantity> GPM_UK = GAL_UK.divide(NonSI.MINUTE);
	public static final Unit<? extends Quantity> GPH_UK = GAL_UK.divide(NonSI.HOUR);
	public static final Unit<? extends Quantity> LPS = NonSI.LITER.divide(SI.SECOND);
	public static final Unit<? extends Quantity> LPM = NonSI.LITER.divide(NonSI.MINUTE);
	public static final Unit<? extends Quantity> LPH = NonSI.LITER.divide(NonSI.HOUR);
	public static final Unit<? extends Quantity> TPM_US = TON_US.divide(NonSI.MINUTE);
	public static final Unit<? extends Quantity> TPH_US = TON_US.divide(NonSI.HOUR);
	public static final Unit<? extends Quantity> TPM_UK = TON_UK.divide(NonSI.MINUTE);
	public static final Unit<? extends Quantity> TPH_UK = TON_UK.divide(NonSI.HOUR);
	public static final Unit<? extends Quantity> KGPM = SI.KILOGRAM.divide(NonSI.MINUTE);
	public static final Unit<? extends Quantity> KGPH = SI.KILOGRAM.divide(NonSI.HOUR);
	public static final Unit<? extends Quantity> LBPM = NonSI.POUND.divide(NonSI.MINUTE);
	public static final Unit<? extends Quantity> LBPH = NonSI.POUND.divide(NonSI.HOUR);

	static {
		// Labelling lets the shared format print these symbols and parse them back, as UnitBundle
		// does with stored symbols.
		UnitFormat f = UnitFormat.getInstance();
		f.label(PSI, "psi");
		f.label(mH2O, "mH\u2082O");
		f.label(GPS, "gps");
		f.label(GPM, "gpm");
		f.label(GPH, "gph");
		f.label(GPS_UK, "gps_uk");
		f.label(GPM_UK, "gpm_uk");
		f.label(GPH_UK, "gph_uk");
		f.label(LPS, "lps");
		f.label(LPM, "lpm");
		f.label(LPH, "lph");
		// US tons, like US gallons, get the bare labels, and the UK ones get the _uk suffix.
		f.label(TPM_US, "tpm");
		f.label(TPH_US, "tph");
		f.label(TPM_UK, "tpm_uk");
		f.label(TPH_UK, "tph_uk");
		f.label(KGPM, "kgpm");
		f.label(KGPH, "kgph");
		f.label(LBPM, "lbpm");
		f.label(LBPH, "lbph");
	}
}
