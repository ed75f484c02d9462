package nwk.baseStation.smartrek.units;

import android.content.Context;
import android.content.res.Resources;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.measure.Measure;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

import nwk.baseStation.smartrek.R;

/** Readable (spoken and written) names of the units the program shows. */
public class UnitMap {
	static final Map<Unit<?>, Integer> NAMES = new LinkedHashMap<>();
	static {
		NAMES.put(SICustom.PPM, R.string.unitread_ppm);
		NAMES.put(NonSI.PERCENT, R.string.unitread_percent);
		NAMES.put(SI.CELSIUS, R.string.unitread_celsius);
		NAMES.put(NonSI.FAHRENHEIT, R.string.unitread_fahrenheit);
		NAMES.put(SI.VOLT, R.string.unitread_volt);
		NAMES.put(NonSICustom.PSI, R.string.unitread_psi);
		NAMES.put(NonSI.INCH_OF_MERCURY, R.string.unitread_inhg);
		NAMES.put(SI.CENTI(NonSI.BAR), R.string.unitread_cbar);
		NAMES.put(NonSICustom.mH2O, R.string.unitread_mh2o);
		NAMES.put(NonSI.INCH, R.string.unitread_inch);
		NAMES.put(Custom.BRIX, R.string.unitread_brix);
		NAMES.put(NonSICustom.GPM, R.string.unitread_gpm);
	}

	/** the units that have a readable name */
	public static Set<Unit<?>> getNamedUnits() { return NAMES.keySet(); }

	/** the unit's readable name, or its symbol when it has none (style is not used) */
	public static String getReadableUnitNameID(Resources res, Unit<?> unit, int style) {
		Integer id = NAMES.get(unit);
		return (id != null) ? res.getString(id) : UnitFormat.getInstance().format(unit);
	}

	/** "value unit-name" with at most one decimal, for speech */
	@SuppressWarnings("rawtypes")
	public static String constructReadableValue(Context c, Measure measure) {
		double val = ((Number) measure.getValue()).doubleValue();
		String num = (Math.rint(val) == val) ? String.format(Locale.US, "%d", (long) val) : String.format(Locale.US, "%.1f", val);
		return num + " " + getReadableUnitNameID(c.getResources(), measure.getUnit(), 2);
	}
}
