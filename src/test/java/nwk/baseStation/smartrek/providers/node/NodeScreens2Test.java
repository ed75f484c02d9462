package nwk.baseStation.smartrek.providers.node;

import nwk.baseStation.smartrek.StartTest;

import static nwk.baseStation.smartrek.providers.node.NodeScreensTest.addNode;
import static nwk.baseStation.smartrek.providers.node.NodeScreensTest.clickButton;
import static nwk.baseStation.smartrek.providers.node.NodeScreensTest.clickText;
import static nwk.baseStation.smartrek.providers.node.NodeScreensTest.open;
import static nwk.baseStation.smartrek.providers.node.NodeScreensTest.shown;
import static nwk.baseStation.smartrek.providers.node.NodeScreensTest.stored;
import static nwk.baseStation.smartrek.providers.node.NodeScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.programmer.NodeProgrammerFrontEnd;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.displayV2.GaugeView;

/** The node screens of issue 7, opened as the node list opens them. */
@RunWith(RobolectricTestRunner.class)
public class NodeScreens2Test {

	@After
	public void stopProgram() {
		StartTest.stopProgram();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void watermarkScreenSavesTensionThresholdsAndZeroesTheGauges() throws Exception {
		NwkNode_TypeWatermark node = new NwkNode_TypeWatermark();
		node.mMaxTension1.fromInt(120);
		node.mTension1.fromDouble(1.5);
		long rowId = addNode(14, "Orchard", node);
		NwkNode_TypeWatermark_Activity screen = open(rowId);
		assertTrue(shown(screen.mParamSet_pressureThreshold_error).contains("120.0"));
		assertEquals(View.GONE, screen.mParamSet_pressureThreshold_error2.getVisibility()); // no gauge 2

		type(screen.mParamSet_pressureThreshold_error, "150");
		assertEquals(150, stored(rowId, new NwkNode_TypeWatermark()).mMaxTension1.toInt());
		type(screen.mParamSet_pressureThreshold_error, "-5"); // below 0: refused
		assertEquals(150, stored(rowId, new NwkNode_TypeWatermark()).mMaxTension1.toInt());
		type(screen.mParamSet_pressureThreshold_error, "250"); // over 200 cbar: refused
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("0.0 to 200.0 kPa")); // cbar, which is written kPa
		assertEquals(150, stored(rowId, new NwkNode_TypeWatermark()).mMaxTension1.toInt());
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressuregauge_menu_setZero);
		assertEquals(-1.5, stored(rowId, new NwkNode_TypeWatermark()).mCalibZero1.toDouble(), 0.01);
	}

	@Test
	public void piezometerMaintenanceMenuRequestsANodeReset() throws Exception {
		NwkNode_TypePiezometer node = new NwkNode_TypePiezometer();
		node.mMaxPressure.fromDouble(42.5);
		long rowId = addNode(13, "Well 2", node);
		NwkNode_TypePiezometer_Activity screen = open(rowId);
		assertTrue(shown(screen.mParamSet_pressureThreshold_error_high).contains("42.5"));

		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressuregauge_menu_more);
		Shadows.shadowOf(dialog()).clickOnItem(0);
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent reset = sent.get(sent.size() - 1);
		assertEquals(NodeProgrammerFrontEnd.ACTION_RESETNODE, reset.getAction());
		assertEquals(13, reset.getIntExtra(NodeProgrammerFrontEnd.EXTRA_TYPE, -1));
		assertEquals(NwkSensor.Constants.Mac.getMACInteger("10.0.0.13"), reset.getIntExtra(NodeProgrammerFrontEnd.EXTRA_MAC, 0));
	}

	@Test
	public void relayScreenWritesAChannelRequestAndCurrentThresholds() throws Exception {
		NwkNode_TypeRelay node = new NwkNode_TypeRelay();
		node.mCurrentThreshHi1.fromDouble(80);
		long rowId = addNode(3, "Pump relay", node);
		NwkNode_TypeRelay_Activity screen = open(rowId);
		assertTrue(shown(screen.mParamSet_currentThreshold_higherror_1).contains("80.0"));

		assertTrue(clickText(screen.sensorsDisplay.relayWidget, screen.getString(R.string.relay_off)));
		assertTrue(stored(rowId, new NwkNode_TypeRelay()).mExpectedCH1FLAG.toBoolean());
		assertFalse(stored(rowId, new NwkNode_TypeRelay()).mExpectedCH2FLAG.toBoolean());
		type(screen.mParamSet_currentThreshold_lowerror_1, "12.5");
		assertEquals(12.5, stored(rowId, new NwkNode_TypeRelay()).mCurrentThreshLo1.toDouble(), 0.01);
		type(screen.mParamSet_currentThreshold_lowerror_1, "130"); // above 100 A: refused
		assertEquals(12.5, stored(rowId, new NwkNode_TypeRelay()).mCurrentThreshLo1.toDouble(), 0.01);
	}

	@Test
	public void pressureScreensSaveThresholdsAndHideMissingSensors() throws Exception {
		NwkNode_TypePressure pressure = new NwkNode_TypePressure();
		pressure.mMinPressure.fromDouble(-12);
		long rowId = addNode(0, "Sugar bush", pressure);
		NwkNode_TypePressure_Activity screen = open(rowId);
		assertTrue(shown(screen.mParamSet_pressureThreshold_error).contains("-12.0"));
		assertEquals(View.GONE, screen.mParamSet_pressureThreshold_error2.getVisibility());
		type(screen.mParamSet_pressureThreshold_error, "-15.5");
		assertEquals(-15.5, stored(rowId, new NwkNode_TypePressure()).mMinPressure.toDouble(), 0.01);

		long simpleId = addNode(40, "Line end", new NwkNode_TypePressureSimple());
		NwkNode_TypePressureSimple_Activity simple = open(simpleId);
		type(simple.mParamSet_pressureThreshold_error2, "25");
		assertEquals(25, stored(simpleId, new NwkNode_TypePressureSimple()).mMaxPressure.toDouble(), 0.01);

		NwkNode_TypePressureExtended extended = new NwkNode_TypePressureExtended();
		extended.mPressureRaw2.fromDouble(5);
		long extId = addNode(6, "Main line", extended);
		NwkNode_TypePressureExtended_Activity ext = open(extId);
		assertEquals(View.VISIBLE, ext.mParamSet_pressureThreshold_error2.getVisibility());
		assertEquals(View.GONE, ext.mParamSet_pressureThreshold_error4.getVisibility());
		type(ext.mParamSet_pressureThreshold_error, "-8");
		assertEquals(-8, stored(extId, new NwkNode_TypePressureExtended()).mMinPressure.toDouble(), 0.01);
	}

	@Test
	public void mps6ScreenSavesPollRateInQuarterMinutesAndTensionThreshold() throws Exception {
		long rowId = addNode(28, "Bed 4", new NwkNode_TypeTensiometer_MPS6());
		NwkNode_TypeTensiometer_MPS6_Activity screen = open(rowId);
		type(screen.mParamSet_poll_rate, "120");
		assertEquals(8, stored(rowId, new NwkNode_TypeTensiometer_MPS6()).mRequestUpdateRate.toInt());
		type(screen.mParamSet_tensionThreshold_hi, "300");
		assertEquals(300, stored(rowId, new NwkNode_TypeTensiometer_MPS6()).mTensionThresholdHi.toDouble(), 0.1);
		type(screen.mParamSet_tensionThreshold_hi, "200000"); // over 100000 cbar: refused
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("0.0 to 100000.0 kPa"));
	}

	@Test
	public void reverseOsmosisOperationIsWrittenOnlyAfterItsConfirmation() throws Exception {
		long rowId = addNode(41, "Concentrator", new NwkNode_ReverseOsmosis());
		NwkNode_ReverseOsmosis_Activity screen = open(rowId);
		clickButton(screen, R.string.ro_op_concentrate);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(stored(rowId, new NwkNode_ReverseOsmosis()).mConcentrateRequestFLAG.toBoolean());

		clickButton(screen, R.string.ro_op_concentrate);
		assertEquals(screen.getString(R.string.dlg_concentration_confirmation),
				Shadows.shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(stored(rowId, new NwkNode_ReverseOsmosis()).mConcentrateRequestFLAG.toBoolean());
		assertFalse(stored(rowId, new NwkNode_ReverseOsmosis()).mCleaningRequestFLAG.toBoolean());

		screen.findViewById(R.id.ro_control_flowc_up).performClick();
		assertEquals(stored(rowId, new NwkNode_ReverseOsmosis()).mFlowConcentrateCtrl.toDouble(),
				new NwkNode_ReverseOsmosis().mFlowConcentrateCtrl.toDouble() + 0.1, 0.001);
	}

	@Test
	public void zeroCalibrationTakesTheOppositeOfTheReadingWithinOneInchOfMercury() throws Exception {
		NwkNode_TypePressure node = new NwkNode_TypePressure();
		node.mPressureRaw.fromDouble(0.4);
		long rowId = addNode(0, "Zero", node);
		NwkNode_TypePressure_Activity screen = open(rowId);
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressure_menu_setZero);
		assertEquals(-0.4, stored(rowId, new NwkNode_TypePressure()).mCalibZero.toDouble(), 0.001);

		// a reading of -1.5 inHg is too far: asked first, then limited to +1.0 (its opposite)
		node.mPressureRaw.fromDouble(-1.5);
		screen = open(addNode(0, "Low", node));
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressure_menu_setZero);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1.0, ((NwkNode_TypePressure) screen.mNode).mCalibZero.toDouble(), 0.001);
		NwkNode_TypePressureSimple simple = new NwkNode_TypePressureSimple();
		simple.mPressureRaw.fromDouble(2.5);
		NwkNode_TypePressureSimple_Activity simpleScreen = open(addNode(40, "High", simple));
		Shadows.shadowOf(simpleScreen).clickMenuItem(R.id.node_typepressure_menu_setZero);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1.0, ((NwkNode_TypePressureSimple) simpleScreen.mNode).mCalibZero.toDouble(), 0.001);
		// a typed zero offset outside the editor's ±1 inHg is refused
		type(simpleScreen.mParamSet_pressureZeroOffset, "1.5");
		assertEquals(-1.0, ((NwkNode_TypePressureSimple) simpleScreen.mNode).mCalibZero.toDouble(), 0.001);
	}

	@Test
	public void dissolvedOxygenCalibrationRunsItsStepsAndRestoresThePollRate() throws Exception {
		NwkNode_TypeDissolvedOxygen node = new NwkNode_TypeDissolvedOxygen();
		node.mRequestUpdateRate.fromInt(300);
		node.mOxygen.fromDouble(8.12);
		node.mSat.fromDouble(95.4);
		long rowId = addNode(31, "Pond", node);
		NwkNode_TypeDissolvedOxygen_Activity screen = open(rowId);
		assertEquals(8.12f, ((GaugeView) screen.sensorsDisplay.pressureWidget).getDisplayValue(), 0.001f);
		assertEquals(95.4f, ((GaugeView) screen.sensorsDisplay.pressureWidget2).getDisplayValue(), 0.01f);
		assertFalse(NodeScreensTest.drawn(screen.sensorsDisplay.pressureWidget).contains("8.1 ")); // not as its temperature
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typedo_menu_calib);
		assertEquals(0, stored(rowId, new NwkNode_TypeDissolvedOxygen()).mRequestUpdateRate.toInt()); // paused
		press(DialogInterface.BUTTON_POSITIVE); // start
		press(DialogInterface.BUTTON_POSITIVE); // probe dried
		assertEquals(1, stored(rowId, new NwkNode_TypeDissolvedOxygen()).getCalibStep());
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // the node needs its time
		ShadowLooper.idleMainLooper(NwkNode_TypeDissolvedOxygen_Activity.CALIB_DELAY, TimeUnit.SECONDS);
		press(DialogInterface.BUTTON_POSITIVE);

		// reopened later, the calibration resumes at the zero step and keeps the saved rate
		screen = open(rowId);
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typedo_menu_calib);
		assertEquals(screen.getString(R.string.dlg_do_calzero), Shadows.shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, stored(rowId, new NwkNode_TypeDissolvedOxygen()).getCalibStep());
		ShadowLooper.idleMainLooper(NwkNode_TypeDissolvedOxygen_Activity.CALIB_DELAY, TimeUnit.SECONDS);
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE); // completed
		NwkNode_TypeDissolvedOxygen done = stored(rowId, new NwkNode_TypeDissolvedOxygen());
		assertEquals(0, done.getCalibStep());
		assertEquals(300, done.mRequestUpdateRate.toInt());
	}
}
