/*
 * Maps the concentrator's bit-packed data frame and configuration frame onto named fields:
 * readings, mode and fault bits on the data side; thresholds, set-points and one-bit mode requests
 * on the configuration side. The status is built in two stages, a warning level from the warning
 * bitmap and weak RSSI, then raised to an error when any error or fault bit is set. The graph,
 * short description and first shortcut all use the sugar content out, and since the unit has no
 * battery the power shortcut is a constant full value.
 */
package nwk.baseStation.smartrek.providers.node;

import static nwk.baseStation.smartrek.providers.node.NwkNodeConst.Conversion.UNSIGNED;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.units.Custom;

/**
 * Reverse osmosis (sap concentrator) controller, mains powered. Data: RSSI (bits 0-7),
 * membrane, before-filter and after-filter pressures (8-17, 18-27, 28-37, psi), concentrate and
 * permeate flows (38-49, 50-61, 0.1 GPM), recovery (62-71, 0.1 %), sugar content out (72-81,
 * 0.1 °Bx), PEP (82-93, 0.1 GPM), current (94-103, 0.1 A), mode states cleaning, concentrate,
 * desugaring, rinse, emergency off, normal off (104-109), their acknowledges (110-115), faults
 * temperature, motor, low pressure (116-118), error and warning bitmaps (120-127, 128-135).
 * Configuration: warning (0-6, %), PEP, current, concentrate flow, membrane pressure, after-filter
 * pressure, sugar-out and recovery thresholds (7-74), concentrate flow, permeate flow and sugar
 * content set-points (75-102, 0.1), sap-in sugar content (103-108, 0.1 °Bx), mode requests
 * (109-114), sugar content control (115), sugar content type (116).
 */
public class NwkNode_ReverseOsmosis extends NwkNode_Long {
	/**
	 * Starts at 255 (set in the constructor) until a frame brings a real reading.
	 */
	NwkNodeDat_Number mRSSI = data("RSSI", new NwkNodeDat_Number(UNSIGNED, 0, 8)).isLowPassFilterable(true);
	NwkNodeDat_Number mPressureMembrane = data("PMEMBRANE", new NwkNodeDat_Number(UNSIGNED, 8, 10));
	NwkNodeDat_Number mPressureBeforeFilter = data("PBEFOREFILTER", new NwkNodeDat_Number(UNSIGNED, 18, 10));
	NwkNodeDat_Number mPressureAfterFilter = data("PAFTERFILTER", new NwkNodeDat_Number(UNSIGNED, 28, 10));
	NwkNodeDat_DoubleSensor mFlowConcentrate = data("FLOWCONCENTRATE", new NwkNodeDat_DoubleSensor(UNSIGNED, 38, 12, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mFlowPermeate = data("FLOWPERMEATE", new NwkNodeDat_DoubleSensor(UNSIGNED, 50, 12, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mCalcRecovery = data("RECOVERY", new NwkNodeDat_DoubleSensor(UNSIGNED, 62, 10, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mSugarContentOut = data("SUGAROUT", new NwkNodeDat_DoubleSensor(UNSIGNED, 72, 10, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mPep = data("PEP", new NwkNodeDat_DoubleSensor(UNSIGNED, 82, 12, 0.1, 0.0));
	NwkNodeDat_DoubleSensor mCurrent = data("CURRENT", new NwkNodeDat_DoubleSensor(UNSIGNED, 94, 10, 0.1, 0.0));
	/**
	 * One-bit fields, read as booleans; bits 104-109 are the current states and 110-115 their
	 * acknowledges.
	 */
	NwkNodeDat_Number mCleaningFLAG = data("CLEANING", new NwkNodeDat_Number(UNSIGNED, 104, 1));
	NwkNodeDat_Number mConcentrateFLAG = data("CONCENTRATE", new NwkNodeDat_Number(UNSIGNED, 105, 1));
	NwkNodeDat_Number mDesugaringFLAG = data("DESUGARING", new NwkNodeDat_Number(UNSIGNED, 106, 1));
	NwkNodeDat_Number mRinseFLAG = data("RINSE", new NwkNodeDat_Number(UNSIGNED, 107, 1));
	NwkNodeDat_Number mOffEmergencyFLAG = data("OFFEMERGENCY", new NwkNodeDat_Number(UNSIGNED, 108, 1));
	NwkNodeDat_Number mOffNormalFLAG = data("OFFNORMAL", new NwkNodeDat_Number(UNSIGNED, 109, 1));
	NwkNodeDat_Number mCleaningAckFLAG = data("CLEANINGACK", new NwkNodeDat_Number(UNSIGNED, 110, 1));
	NwkNodeDat_Number mConcentrateAckFLAG = data("CONCENTRATEACK", new NwkNodeDat_Number(UNSIGNED, 111, 1));
	NwkNodeDat_Number mDesugaringAckFLAG = data("DESUGARINGACK", new NwkNodeDat_Number(UNSIGNED, 112, 1));
	NwkNodeDat_Number mRinseAckFLAG = data("RINSEACK", new NwkNodeDat_Number(UNSIGNED, 113, 1));
	NwkNodeDat_Number mOffEmergencyAckFLAG = data("OFFEMERGENCYACK", new NwkNodeDat_Number(UNSIGNED, 114, 1));
	NwkNodeDat_Number mOffNormalAckFLAG = data("OFFNORMALACK", new NwkNodeDat_Number(UNSIGNED, 115, 1));
	NwkNodeDat_Number mTemperatureFault = data("TEMPERATUREFAULT", new NwkNodeDat_Number(UNSIGNED, 116, 1));
	NwkNodeDat_Number mMotorFault = data("MOTORFAULT", new NwkNodeDat_Number(UNSIGNED, 117, 1));
	NwkNodeDat_Number mLowPressure = data("LOWPRESSURE", new NwkNodeDat_Number(UNSIGNED, 118, 1));
	/**
	 * Bit 119 is not mapped; any nonzero error bitmap counts as an error in createStatusString.
	 */
	NwkNodeDat_Number mErrorMap = data("ERRORMAP", new NwkNodeDat_Number(UNSIGNED, 120, 8));
	NwkNodeDat_Number mWarningMap = data("WARNINGMAP", new NwkNodeDat_Number(UNSIGNED, 128, 8));

	/**
	 * Seven bits, so 0..127.
	 */
	NwkNodeDat_Number mWarning = config("WARNING", new NwkNodeDat_Number(UNSIGNED, 0, 7));
	/**
	 * The field is typed NwkNodeDat_Number although the object is a DoubleSensor with a 0.1 scale;
	 * 12 unsigned bits give 0..409.5.
	 */
	NwkNodeDat_Number mPepThres = config("PEPTHRES", new NwkNodeDat_DoubleSensor(UNSIGNED, 7, 12, 0.1, 0.0));
	NwkNodeDat_Number mCurrentThres = config("CURRENTTHRES", new NwkNodeDat_DoubleSensor(UNSIGNED, 19, 10, 0.1, 0.0));
	NwkNodeDat_Number mFlowConcentrateThres = config("FLOWCONCENTRATETHRES", new NwkNodeDat_DoubleSensor(UNSIGNED, 29, 12, 0.1, 0.0));
	/**
	 * Ten bits give 0..1023 psi; the constructor default is 700.
	 */
	NwkNodeDat_Number mPressureMembraneThres = config("PMEMBRANETHRES", new NwkNodeDat_Number(UNSIGNED, 41, 10));
	/**
	 * Seven bits give 0..127 psi; the constructor default is 100.
	 */
	NwkNodeDat_Number mPressureAfterFilterThres = config("PAFTERFILTERTHRES", new NwkNodeDat_Number(UNSIGNED, 51, 7));
	NwkNodeDat_Number mSugarContentOutThres = config("SUGAROUTTHRES", new NwkNodeDat_DoubleSensor(UNSIGNED, 58, 10, 0.1, 0.0));
	NwkNodeDat_Number mRecoveryThres = config("RECOVERYTHRES", new NwkNodeDat_Number(UNSIGNED, 68, 7));
	/**
	 * Eight bits at 0.1 give 0..25.5, while the measured concentrate flow has 12 bits (0..409.5).
	 */
	NwkNodeDat_DoubleSensor mFlowConcentrateCtrl = config("FLOWCONCENTRATECTRL", new NwkNodeDat_DoubleSensor(UNSIGNED, 75, 8, 0.1, 0.0));
	/**
	 * Eleven bits at 0.1 give 0..204.7.
	 */
	NwkNodeDat_DoubleSensor mFlowPermeateCtrl = config("FLOWPERMEATECTRL", new NwkNodeDat_DoubleSensor(UNSIGNED, 83, 11, 0.1, 0.0));
	/**
	 * Nine bits at 0.1 give 0..51.1 °Bx.
	 */
	NwkNodeDat_DoubleSensor mSugarContentCtrl = config("SUGARCTRL", new NwkNodeDat_DoubleSensor(UNSIGNED, 94, 9, 0.1, 0.0));
	/**
	 * Six bits at 0.1 give only 0..6.3 °Bx.
	 */
	NwkNodeDat_Number mSugarContentSapIn = config("SUGARSAPIN", new NwkNodeDat_DoubleSensor(UNSIGNED, 103, 6, 0.1, 0.0));
	/**
	 * The mode requests sit at 109-114 in the configuration frame, a different place from the
	 * states and acknowledges in the data frame.
	 */
	NwkNodeDat_Number mCleaningRequestFLAG = config("CLEANINGREQUEST", new NwkNodeDat_Number(UNSIGNED, 109, 1));
	NwkNodeDat_Number mConcentrateRequestFLAG = config("CONCENTRATEREQUEST", new NwkNodeDat_Number(UNSIGNED, 110, 1));
	NwkNodeDat_Number mDesugaringRequestFLAG = config("DESUGARINGREQUEST", new NwkNodeDat_Number(UNSIGNED, 111, 1));
	NwkNodeDat_Number mRinseRequestFLAG = config("RINSEREQUEST", new NwkNodeDat_Number(UNSIGNED, 112, 1));
	NwkNodeDat_Number mOffEmergencyRequestFLAG = config("OFFEMERGENCYREQUEST", new NwkNodeDat_Number(UNSIGNED, 113, 1));
	NwkNodeDat_Number mOffNormalRequestFLAG = config("OFFNORMALREQUEST", new NwkNodeDat_Number(UNSIGNED, 114, 1));
	NwkNodeDat_Number mSugarContentControlFLAG = config("SUGARCTRLFLAG", new NwkNodeDat_Number(UNSIGNED, 115, 1));
	/**
	 * The last configuration bit is 116, so the layout uses 117 bits.
	 */
	NwkNodeDat_Number mSugarContentType = config("SUGARTYPE", new NwkNodeDat_Number(UNSIGNED, 116, 1));

	/** mains powered: always full */
	NwkNodeDat_ArithNumber_Dbl mFakePower = new NwkNodeDat_ArithNumber_Dbl();

	public NwkNode_ReverseOsmosis() {
		// Arithmetic on the layouts: the data ends at bit 135 (136 bits = 17 bytes), and the
		// configuration's 117 bits fit in 15 bytes (120 bits).
		setStandardTemplates(0x13, 17, 15);
		mRSSI.fromInt(255);
		// A constant 100, returned by getDataPowerShortcut, because the unit has no battery
		// voltage to report.
		mFakePower.fromDouble(100);
		mPressureMembraneThres.fromInt(700);
		mPressureAfterFilterThres.fromInt(100);
		// Permeate flow, sugar out and membrane pressure are the only values put in the table
		// export.
		addToTableExport(R.string.tableexport_tag_flow, mFlowPermeate);
		addToTableExport(R.string.tableexport_tag_sugar, mSugarContentOut);
		addToTableExport(R.string.tableexport_tag_pressure, mPressureMembrane);
	}

	@Override
	public Class<?> getActivityClass() { return NwkNode_ReverseOsmosis_Activity.class; }

	public int getRSSI() { return mRSSI.toInt(); }

	/** a fault or an error bit is an error; a warning bit a warning */
	@Override
	public String createStatusString() {
		// First a warning-level status from two checks: any warning bit set, or a weak RSSI.
		String ret = createWarningStatus(new boolean[] { mWarningMap.getRaw() != 0, mRSSI.toDouble() < MIN_RSSI },
				new int[] { R.string.status_warning_ro, R.string.status_warning_lowRSSI });
		// An error is any nonzero error bitmap or any of the three single fault bits.
		boolean fault = mErrorMap.getRaw() != 0 || mTemperatureFault.toBoolean() || mMotorFault.toBoolean() || mLowPressure.toBoolean();
		// The error status replaces the warning string outright, so the warning reasons are
		// dropped. For example, a set warning bit plus a motor fault returns only status_error_ro.
		// A status already at level 2 or above is kept.
		if (fault && NwkSensor.Constants.Status.fetchStatus(ret) < 2) {
			ret = NwkSensor.Constants.Status.constructRawStatus(2, R.string.status_error_ro);
		}
		return ret;
	}

	@Override
	public List<GraphObj> getGraphObjs(Context c) {
		if (c == null) return null;
		List<GraphObj> ret = new ArrayList<>();
		// One series, sugar content out, on a fixed 0..50 °Bx scale.
		ret.add(graph(c, new NwkNodeDat_ArithNumber[] { mSugarContentOut }, new int[] { R.string.tableexport_tag_sugar },
				new int[] { Color.BLUE }, 0, 50, Custom.BRIX, "sugarContent"));
		return ret;
	}

	@Override
	public String getShortDescription(Context c, boolean isBigDisplay) {
		// The value is stored in Brix and passed with the sugarContent unit of the global unit
		// bundle.
		return describe(mSugarContentOut.toDouble(), Custom.BRIX, NwkGlobals.getUnitBundle().sugarContent, 1);
	}

	@Override
	public NwkNodeDat_ArithNumber getData1Shortcut() { return mSugarContentOut; }

	@Override
	public NwkNodeDat_ArithNumber getData2Shortcut() { return mFlowPermeate; }

	@Override
	public NwkNodeDat_ArithNumber getDataPowerShortcut() { return mFakePower; }

	/**
	 * 45 × 60 × 1000 = 2,700,000 ms.
	 */
	@Override
	public long getErrorRefreshDelayThresholdMsec() { return 45 * 60 * 1000; }
}
