package nwk.baseStation.smartrek.providers.node;

import android.content.Context;

import java.util.List;

import javax.measure.quantity.Pressure;
import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;

/**
 * Vacuum node with three sensors (inHg). Data as NwkNode_PressureTriple (0.01 inHg).
 * Configuration: zero offsets 1-3 (0-35, 12 bits each, signed, 0.001 inHg), minimum pressures
 * 1-3 (36-74, 13 bits each, signed, 0.01 inHg), temperature high and low thresholds (75-82,
 * 83-90, signed, 1 °C).
 */
public class NwkNode_TypePressure extends NwkNode_PressureTriple {
	public final static Unit<Pressure> UNIT_PRESSURE = NonSI.INCH_OF_MERCURY;

	public NwkNode_TypePressure() {
		super(0x01, 12, 12, 0.001, 13, -20,
				new int[] { R.string.tableexport_tag_pressure, R.string.tableexport_tag_pressure2, R.string.tableexport_tag_pressure3 });
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypePressure_Activity.class; }

	@Override
	public List<GraphObj> getGraphObjs(Context c) { return graphs(c, -5, 31, UNIT_PRESSURE, "pressure"); }

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mPressureZeroCorrected.toDouble(), UNIT_PRESSURE, NwkGlobals.getUnitBundle().pressure, 1);
	}
}
