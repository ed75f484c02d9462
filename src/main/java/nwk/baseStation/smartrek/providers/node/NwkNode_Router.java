/*
 * A mesh router node that carries only RSSI and a supply voltage and has no configuration. Its
 * status warns on low voltage or weak RSSI, its power shortcut is derived from the voltage, and it
 * reports itself as the ROUTER mesh type.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import nwk.baseStation.smartrek.R;

/**
 * A mesh router (it also relays an IP camera hub). Polled like a node. Data: RSSI (bits 0-7),
 * voltage (8-15, 0.05 V).
 */
public class NwkNode_Router extends NwkNode_Long {
	NwkNodeDat_Number mRSSI = data("RSSI", new NwkNodeDat_Number(UNSIGNED, 0, 8)).isLowPassFilterable(true);
	NwkNodeDat_DoubleSensor mVoltage = data("VOLTAGE", new NwkNodeDat_DoubleSensor(UNSIGNED, 8, 8, 0.05, 0.0));

	public NwkNode_Router() {
		// Two data bytes cover bits 0-15; a configuration size of 0 means no configuration fields.
		setStandardTemplates(0x14, 2, 0);
		// Starting values used until the first frame: 4.5 V and the 8-bit maximum 255 for RSSI.
		mVoltage.fromDouble(4.5);
		mRSSI.fromInt(255);
	}

	@Override
	public String createStatusString() {
		return createWarningStatus(new boolean[] { mVoltage.toDouble() < MIN_VOLTAGE, mRSSI.toDouble() < MIN_RSSI },
				new int[] { R.string.status_warning_lowVoltage, R.string.status_warning_lowRSSI });
	}

	@Override
	public NwkNodeDat_ArithNumber getDataPowerShortcut() { return power(mVoltage); }

	@Override
	public NwkNodeConst.MeshNodeType getPropertyType() { return NwkNodeConst.MeshNodeType.ROUTER; }
}
