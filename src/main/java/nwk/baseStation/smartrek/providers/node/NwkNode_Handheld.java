package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import nwk.baseStation.smartrek.R;

/**
 * The handheld radio. It sniffs the gateway's traffic; its data text holds its supply voltage
 * (0.05 V steps).
 */
public class NwkNode_Handheld extends NwkNode_DNT {
	NwkNodeDat_DoubleSensor mVoltage = data("VOLTAGE", new NwkNodeDat_DoubleSensor(UNSIGNED, 0, 8, 0.05, 0.0));

	public NwkNode_Handheld() {
		setLateralTransferTemplateSizes(1, 0);
		mVoltage.fromDouble(4.5);
	}

	public void setVoltage(double volts) { mVoltage.fromDouble(volts); }

	/** the dyn a handheld runs with (it has no gateway row to hold one) */
	public NwkNodeDat_Dyn getDummyDyn() { return new NwkNodeDat_Dyn(); }

	@Override
	public String createStatusString() {
		if (getSpecialStatus() != 0 || mVoltage.toDouble() >= MIN_VOLTAGE) return NwkNode_DNT.createLinkStatusString(getSpecialStatus());
		return createWarningStatus(new boolean[] { mVoltage.toDouble() < MIN_VOLTAGE }, new int[] { R.string.status_warning_lowVoltage });
	}

	@Override
	public NwkNodeDat_ArithNumber getDataPowerShortcut() { return power(mVoltage); }

	@Override
	public NwkNodeConst.MeshNodeType getPropertyType() { return NwkNodeConst.MeshNodeType.HANDHELD; }

	@Override
	public int getPropertySnifferFlagsMask() { return 1; }
}
