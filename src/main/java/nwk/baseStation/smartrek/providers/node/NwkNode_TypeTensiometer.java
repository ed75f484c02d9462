package nwk.baseStation.smartrek.providers.node;

import android.content.Context;

import java.util.List;

import javax.measure.quantity.Pressure;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;

/**
 * Tensiometer node with up to three sensors (cbar). Data as NwkNode_PressureTriple (0.01 cbar).
 * Configuration: zero offsets 1-3 (0-47, 16 bits each, signed, 0.0001 cbar), minimum pressures
 * 1-3 (48-95, 16 bits each, signed, 0.01 cbar), temperature high and low thresholds (96-103,
 * 104-111, signed, 1 °C).
 */
public class NwkNode_TypeTensiometer extends NwkNode_PressureTriple {
	public final static Unit<Pressure> UNIT_PRESSURECBAR = SI.CENTI(NonSI.BAR);

	public NwkNode_TypeTensiometer() {
		super(0x0A, 14, 16, 0.0001, 16, -1,
				new int[] { R.string.tableexport_tag_tension, R.string.tableexport_tag_tension2, R.string.tableexport_tag_tension3 });
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_TypeTensiometer_Activity.class; }

	@Override
	public List<GraphObj> getGraphObjs(Context c) { return graphs(c, -1, 100, UNIT_PRESSURECBAR, "pressureTensio"); }

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		return describe(mPressureZeroCorrected.toDouble(), UNIT_PRESSURECBAR, NwkGlobals.getUnitBundle().pressureTensio, 1);
	}
}
