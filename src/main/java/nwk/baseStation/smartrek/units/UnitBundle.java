/*
 * Holds one display unit for each kind of measured value, each starting at a default, and lets
 * stored preferences replace them by reflection over the public fields. loadSettings looks up each
 * field's name under the prefix and parses the stored symbol with the shared UnitFormat. It keeps
 * the parsed unit only if it measures the same quantity as the current one.
 */
package nwk.baseStation.smartrek.units;

import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.text.ParsePosition;

import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.Duration;
import javax.measure.quantity.ElectricCurrent;
import javax.measure.quantity.ElectricPotential;
import javax.measure.quantity.Length;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Temperature;
import javax.measure.quantity.Volume;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

/**
 * The display unit of each kind of value. Each field can be set in the preferences under
 * prefix + field name, as the unit's symbol; a missing or unfit symbol keeps the default.
 */
public class UnitBundle {
	public Unit<Temperature> temperature = SI.CELSIUS;
	public Unit<Pressure> pressure = NonSI.INCH_OF_MERCURY;
	public Unit<Pressure> pressurePositive = NonSICustom.PSI;
	public Unit<Pressure> pressureTensio = SI.CENTI(NonSI.BAR);
	public Unit<Pressure> pressureHeight = NonSICustom.mH2O;
	public Unit<Length> height = NonSI.INCH;
	public Unit<Length> distance = SI.METER;
	public Unit<Dimensionless> gasConcentration = SICustom.PPM;
	public Unit<Dimensionless> percent = NonSI.PERCENT;
	public Unit<Dimensionless> sugarContent = Custom.BRIX;
	public Unit<Duration> duration = SI.SECOND;
	public Unit<Volume> volume = NonSI.GALLON_LIQUID_US;
	public Unit<ElectricPotential> electricPotential = SI.VOLT;
	public Unit<ElectricCurrent> electricCurrent = SI.AMPERE;
	public Unit<?> concentration = SI.MILLI(SI.GRAM).divide(NonSI.LITER);

	public void loadSettings(SharedPreferences prefs, String prefix) {
		// Field names are the preference keys: prefix "unit_" reads pressure from "unit_pressure",
		// so renaming a field orphans its stored setting.
		for (Field f : UnitBundle.class.getFields()) {
			String symbol = prefs.getString(prefix + f.getName(), null);
			if (symbol == null) continue;
			try {
				Unit<?> def = (Unit<?>) f.get(this);
				Unit<?> unit = UnitFormat.getInstance().parseProductUnit(symbol, new ParsePosition(0));
				// Example: "psi" for pressure replaces inHg, while "V" is incompatible and the
				// default stays; parse errors are swallowed with the same result.
				if (unit.isCompatible(def)) f.set(this, unit);
			} catch (Exception e) {
			}
		}
	}
}
