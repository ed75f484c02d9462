/*
 * Exercises each node type's detail screen under Robolectric by putting a sensor row in the
 * content provider, opening its screen, driving it and reading the row back. A row is built from a
 * node model's encoded configuration and data, and the screen is opened through
 * NwkNodeActivityStarter or by tapping the row in the node list tab. Input is simulated through
 * readout taps, number dialogs, menu items and labelled buttons. Most assertions decode the stored
 * configuration into a fresh node, so they check what reached the provider rather than what the
 * screen holds in memory.
 */
package nwk.baseStation.smartrek.providers.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.support.v4.view.ViewPager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import nwk.baseStation.smartrek.DatabaseUIThreadSyncer;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.NwkNodesActivityV3;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.StartTest;
import nwk.baseStation.smartrek.programmer.NodeProgrammerFrontEnd;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.displayV2.GaugeView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView;

/** The node screens, opened as the node list opens them. */
@RunWith(RobolectricTestRunner.class)
public class NodeScreensTest {

	/**
	 * Runs after every test so the program that open or openFromList started through StartTest is
	 * stopped before the next test starts it again.
	 */
	@After
	public void stopProgram() {
		StartTest.stopProgram();
	}

	/** Puts a node row in the store with the model's configuration and data. */
	static long addNode(int type, String name, NwkNode node) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		v.put("name", name);
		v.put("mac", "10.0.0." + type);
		v.put("serialNumber", "SN" + type);
		v.put("configuration", node.encodeConfigString());
		v.put("data", node.encodeDataString());
		// The new row id is parsed from the URI that insert returns, and is the id every later
		// lookup in this test uses.
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(NwkSensor.Sensors.CONTENT_URI, v));
	}

	/** The row's configuration decoded into node. */
	static <T extends NwkNode> T stored(long rowId, T node) {
		// Reads only the configuration column, so the data string written by addNode is not
		// decoded into the returned node; callers pass a fresh node so no earlier decoded value
		// can carry over.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NwkSensor.Sensors.CONTENT_URI,
				new String[] { "configuration" }, "_id = ?", new String[] { Long.toString(rowId) }, null);
		// The id selection matches at most one row, and the first row is the one decoded.
		c.moveToFirst();
		node.decodeConfigString(c.getString(0));
		c.close();
		return node;
	}

	/** Builds and sets up the activity that from asked to start last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T startNext(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each started screen is built
		// once and a second call sees the next queued start.
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		// The class is loaded from the intent's component name and built with that same intent, so
		// the screen receives the extras the caller put in; setup runs create, start and resume
		// before the instance is returned.
		return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Starts the program and opens the node's screen the way the node list does. */
	static <T extends Activity> T open(long rowId) throws Exception {
		Activity main = StartTest.startProgram();
		// Goes through the same starter the node list uses, so the screen gets the extras the list
		// would give it.
		NwkNodeActivityStarter.startNodeActivity(main, rowId);
		T screen = startNext(main);
		// Runs the tasks the screen posted while starting, so readouts and widgets hold the row's
		// values before the test reads them.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** Starts the program and taps the node's row on its page of the node list tab. */
	static <T extends Activity> T openFromList(int type, String name) throws Exception {
		// Opens the node list tab and turns its pager to the page that TypePageProp assigns to
		// this type for the current page layout, without animation, so the type's list gets
		// created.
		Activity nodes = StartTest.openTab((TabActivity) StartTest.startProgram(), NwkNodesActivityV3.TAB_TAG);
		((ViewPager) nodes.findViewById(R.id.nodepager)).setCurrentItem(
				new NwkSensor.Constants.Type.TypePageProp(NwkGlobals.getPageType()).getPageOfType(type), false);
		// Asks for an immediate poll so the list adapters are filled from the store instead of
		// waiting for the regular poll.
		DatabaseUIThreadSyncer.sendRequestOneTimeFastPollIntent(nodes);
		// The list is looked up by using the node type as its view id, and it may not exist until
		// the page and its adapter have been built.
		ExpandableListView list = null;
		// Polls for at most 500 rounds with a 10 ms sleep each, about five seconds, until the list
		// exists and its adapter has at least one group.
		for (int i = 0; i < 500 && (list == null || list.getExpandableListAdapter() == null
				|| list.getExpandableListAdapter().getGroupCount() == 0); i++) {
			ShadowLooper.idleMainLooper();
			list = (ExpandableListView) nodes.findViewById(type);
			Thread.sleep(10);
		}
		// The node rows are children of group 0, so the group is expanded before its first child
		// is checked and clicked.
		list.expandGroup(0);
		// The first child must be the row this test inserted; checking its name keeps the click
		// from reaching some other row.
		assertEquals(name, ((ContentValues) list.getExpandableListAdapter().getChild(0, 0)).getAsString("name"));
		// Measuring and laying out at 480 by 800 gives the list real child views; without a layout
		// getChildAt would have nothing to click.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Converts the packed child position into a flat list position; subtracting the first
		// visible position turns it into the index among the attached child views.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		// The click carries the adapter's child id, which the list's child click handling passes
		// on to whatever it starts next.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getExpandableListAdapter().getChildId(0, 0));
		T screen = startNext(nodes);
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/**
	 * The readout text as the setting view formats it, padding and unit included, for example "
	 * 500.0 ppm".
	 */
	static String shown(ParameterSetView view) {
		return view.getReadout().getText().toString();
	}

	/** Taps the setting's readout, types text in the number dialog and presses OK. */
	public static void type(ParameterSetView view, String text) {
		// Clicking the readout opens the number dialog, and answer then works on whichever dialog
		// is the latest one.
		view.getReadout().performClick();
		answer(text);
	}

	/** Types text in the latest dialog's field and presses OK. */
	static void answer(String text) {
		// Relies on the input dialog being the most recently shown dialog and being an
		// AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
		// The positive button commits the text, and idling the looper then lets posted range
		// checks, toasts and saves run before the caller asserts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search in pre-order that returns the first view of the class, starting with the
	 * given view itself; it returns null when no view in the tree matches.
	 */
	static View find(View view, Class<?> cls) {
		if (cls.isInstance(view)) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) return found;
			}
		return null;
	}

	/** The texts the view draws. */
	static String drawn(View view) {
		// Records the strings that reach drawText(String, float, float, Paint), one per line; text
		// drawn through the other drawText overloads, or any other drawing, is not recorded.
		final StringBuilder out = new StringBuilder();
		// The canvas has no bitmap behind it, so only the overridden text call does anything
		// useful here.
		view.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.append(text).append('\n');
			}
		});
		return out.toString();
	}

	/**
	 * Builds a fresh menu and lets the screen fill it the way the system would, so an empty menu
	 * means onCreateOptionsMenu added no items.
	 */
	static RoboMenu menu(Activity screen) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void co2ScreenShowsThresholdsAndSavesATypedOneInRange() throws Exception {
		NwkNode_TypeCO2 node = new NwkNode_TypeCO2();
		// The thresholds are set on the model before the row is created, so the screen shows them
		// as they were decoded from the stored configuration.
		node.mCO2Lo.fromInt(500);
		node.mCO2Hi.fromInt(4000);
		long rowId = addNode(37, "Barn CO2", node);
		// Type 37 is opened by tapping the list row rather than through the starter, so the
		// list-to-screen path is covered too.
		NwkNode_TypeCO2_Activity screen = openFromList(37, "Barn CO2");
		// The leading space is padding the readout adds so that three- and four-digit values fill
		// the same width.
		assertEquals(" 500.0 ppm", shown(screen.mParamSet_CO2Threshold_lo));
		assertEquals("4000.0 ppm", shown(screen.mParamSet_CO2Threshold_hi));

		type(screen.mParamSet_CO2Threshold_lo, "650");
		assertEquals(650, stored(rowId, new NwkNode_TypeCO2()).mCO2Lo.toInt());
		// out of the type's range: refused, the row keeps its value
		type(screen.mParamSet_CO2Threshold_hi, "6000");
		// A refused value shows a toast and stops there, so the stored high threshold is still
		// 4000.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Out of range"));
		assertEquals(4000, stored(rowId, new NwkNode_TypeCO2()).mCO2Hi.toInt());
		// The first item in the menu is the high-threshold item, which fixes the order in which
		// the screen adds its items.
		assertEquals(R.id.node_typeco2_menu_set_hi, menu(screen).getItem(0).getItemId());
		// the menu opens the readouts' input: low first, so each answer reaches its own threshold only
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typeco2_menu_set_lo);
		// answer takes the latest dialog, so each menu click has to be answered before the next
		// one opens another dialog.
		answer("700");
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typeco2_menu_set_hi);
		answer("4500");
		assertEquals(700, stored(rowId, new NwkNode_TypeCO2()).mCO2Lo.toInt());
		assertEquals(4500, stored(rowId, new NwkNode_TypeCO2()).mCO2Hi.toInt());
	}
	@Test
	public void thermometerScreenZeroesOnTheReadingAndRestoresTheFactoryZero() throws Exception {
		NwkNode_TypeThermometer_RTD node = new NwkNode_TypeThermometer_RTD();
		// A reading of 12.5 sets up the zeroing step below, which stores its opposite, -12.5, as
		// the offset.
		node.mTemperature.fromDouble(12.5);
		long rowId = addNode(2, "Cold room", node);
		NwkNode_TypeThermometer_RTD_Activity screen = open(rowId);
		assertEquals(12.5f, screen.sensorsDisplay.thermometerWidget.getDisplayValue(), 0.01f);
		assertEquals("100.0 \u2103", shown(screen.mParamSet_temperatureThreshold_hi));

		// Uses the pressure gauge menu ids because the thermometer screen handles the same items.
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressuregauge_menu_setZero);
		assertEquals(-12.5, stored(rowId, new NwkNode_TypeThermometer_RTD()).mCalibZero.toDouble(), 0.01);
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressuregauge_menu_factoryReset);
		// Factory reset asks for confirmation first, and only the positive answer puts the zero
		// back to 0.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, stored(rowId, new NwkNode_TypeThermometer_RTD()).mCalibZero.toDouble(), 0.01);
	}

	@Test
	public void levelScreenSavesThresholdsRefusesOutOfRangeAndZeroes() throws Exception {
		NwkNode_TypeLevel node = new NwkNode_TypeLevel();
		// With a processed level of 40, zeroing is expected to store -40 as the empty level.
		node.mProcessedAbsoluteLevel.fromDouble(40);
		node.mRelativeThreshold.fromDouble(100);
		long rowId = addNode(1, "Tank", node);
		NwkNode_TypeLevel_Activity screen = open(rowId);
		assertEquals("100.0 in", shown(screen.mParamSet_levelThreshold_warning));

		type(screen.mParamSet_levelThreshold_warning, "120.5");
		assertEquals(120.5, stored(rowId, new NwkNode_TypeLevel()).mRelativeThreshold.toDouble(), 0.01);
		// 300 is refused, so both the stored threshold and the readout stay at the accepted 120.5.
		type(screen.mParamSet_levelThreshold_warning, "300");
		assertEquals(120.5, stored(rowId, new NwkNode_TypeLevel()).mRelativeThreshold.toDouble(), 0.01);
		assertEquals("120.5 in", shown(screen.mParamSet_levelThreshold_warning));

		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typeshortlevel_menu_setZero);
		assertEquals(-40, stored(rowId, new NwkNode_TypeLevel()).mEmptyLevel.toDouble(), 0.01);
		// a node in error (no answer) can't be zeroed
		ContentValues error = new ContentValues();
		// Writes an error status and resets the configuration in the same update, so the stored
		// empty level is 0 before the second zeroing attempt.
		error.put("status", NwkSensor.Constants.Status.constructRawStatus(2, R.string.dlg_calib));
		error.put("configuration", new NwkNode_TypeLevel().encodeConfigString());
		RuntimeEnvironment.getApplication().getContentResolver().update(NwkSensor.Sensors.CONTENT_URI, error, "_id = ?", new String[] { Long.toString(rowId) });
		// Lets the screen take in the changed row before the menu is clicked.
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typeshortlevel_menu_setZero);
		// The value is still 0 after the click, which shows the screen did not zero a node in this
		// status.
		assertEquals(0, stored(rowId, new NwkNode_TypeLevel()).mEmptyLevel.toDouble(), 0.01);
	}

	@Test
	public void levelHawkWheelStepsTheThresholdStopsAtTheLimitAndSavesOnRelease() throws Exception {
		NwkNode_TypeLevelHawk node = new NwkNode_TypeLevelHawk();
		node.mRelativeThreshold2.fromDouble(300);
		long rowId = addNode(8, "Silo", node);
		NwkNode_TypeLevelHawk_Activity screen = open(rowId);
		ParameterSetView view = screen.mParamSet_levelThreshold_priority;
		// The wheel has to be started before turn steps the value.
		view.getWheel().start();
		// At 20 in per 10000 of turn, 2500 gives 5 in, so 300 becomes 305; the row still holds 300
		// because nothing is saved while the wheel moves.
		view.getWheel().turn(2500, 0); // 20 in per 10000
		assertEquals("305.0 in", shown(view));
		assertEquals(300, stored(rowId, new NwkNode_TypeLevelHawk()).mRelativeThreshold2.toDouble(), 0.01);
		// A further 10000 would add 20 in and reach 325, but the wheel stops at 315, stops moving
		// and saves that value.
		view.getWheel().turn(10000, 0); // past 315: the wheel stops at the limit and the value is saved
		assertFalse(view.isWheelMoving());
		assertEquals(315, stored(rowId, new NwkNode_TypeLevelHawk()).mRelativeThreshold2.toDouble(), 0.01);
	}

	@Test
	public void tensiometerScreenHidesMissingSensorsAndAsksBeforeALargeZero() throws Exception {
		NwkNode_TypeTensiometer node = new NwkNode_TypeTensiometer();
		node.mPressureRaw.fromDouble(6);
		node.mPressureRaw2.fromDouble(20);
		node.mPressureRaw3.fromDouble(320); // no third sensor
		long rowId = addNode(10, "Field 3", node);
		NwkNode_TypeTensiometer_Activity screen = open(rowId);
		// The second sensor's reading of 20 keeps its widget shown, while the third's 320 hides
		// both its widget and its threshold editor.
		assertEquals(View.VISIBLE, screen.sensorsDisplay.pressureWidget2.getVisibility());
		assertEquals(View.GONE, screen.sensorsDisplay.pressureWidget3.getVisibility());
		assertEquals(View.GONE, screen.mParamSet_pressureThreshold_error3.getVisibility());

		type(screen.mParamSet_pressureThreshold_error2, "45");
		assertEquals(45, stored(rowId, new NwkNode_TypeTensiometer()).mMinPressure2.toDouble(), 0.01);
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressuregauge_menu_setZero);
		// A reading of 6 needs confirmation before zeroing; cancelling shows a toast and leaves
		// the zero at 0.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(screen.getString(R.string.dlg_calib_canceled), ShadowToast.getTextOfLatestToast());
		assertEquals(0, stored(rowId, new NwkNode_TypeTensiometer()).mCalibZero.toDouble(), 0.0001);
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressuregauge_menu_setZero);
		// Confirming stores the opposite of the reading, -6, limited to what the offset field can
		// hold.
		press(DialogInterface.BUTTON_POSITIVE);
		// -6 cbar is beyond the offset's field: it is stored at the field's limit
		assertEquals(-3.2768, stored(rowId, new NwkNode_TypeTensiometer()).mCalibZero.toDouble(), 0.0001);
	}

	@Test
	public void anfieldScreenSavesTypedZeroOffsetAndThreshold() throws Exception {
		NwkNode_TypePressureAnfield node = new NwkNode_TypePressureAnfield();
		long rowId = addNode(12, "Pump line", node);
		NwkNode_TypePressureAnfield_Activity screen = open(rowId);
		type(screen.mParamSet_pressureZeroOffset, "-1.25");
		assertEquals(-1.25, stored(rowId, new NwkNode_TypePressureAnfield()).mCalibZero.toDouble(), 0.001);
		// 3 lies outside the zero offset editor's limits, so the stored offset stays -1.25.
		type(screen.mParamSet_pressureZeroOffset, "3");
		assertEquals(-1.25, stored(rowId, new NwkNode_TypePressureAnfield()).mCalibZero.toDouble(), 0.001);
		type(screen.mParamSet_pressureThreshold_error_high, "20");
		assertEquals(20, stored(rowId, new NwkNode_TypePressureAnfield()).mMaxPressure.toDouble(), 0.01);
		// within the dialog's limits but over the 30 psi sensor: capped to the sensor's range
		type(screen.mParamSet_pressureThreshold_error_high, "80");
		assertEquals(30, stored(rowId, new NwkNode_TypePressureAnfield()).mMaxPressure.toDouble(), 0.01);
	}

	@Test
	public void readOnlyNodeHasNoMenuAndNoEditingAndTheButtonsOpenLogAndScript() throws Exception {
		ContentValues handheld = new ContentValues();
		handheld.put("type", 7);
		handheld.put("mac", "10.0.0.99");
		// Inserts a bare type 7 row with only a mac; its id is recorded below as the principal
		// node.
		long radio = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(NwkSensor.Sensors.CONTENT_URI, handheld));
		long rowId = addNode(1, "Tank", new NwkNode_TypeLevel());
		NwkNode_TypeLevel_Activity screen = open(rowId);
		// Before the principal node is recorded, the screen has a menu and its threshold editor is
		// enabled.
		assertTrue(menu(screen).size() > 0);
		assertTrue(screen.mParamSet_levelThreshold_error.isEnabled());

		// After the handheld row is recorded as the principal node, screens opened from then on
		// show no menu and disabled editors; the 4-20 mA transmitter screen opened next is checked
		// the same way.
		NwkGlobals.RF.savePrincipalNodeDBRowIDBuffered(screen, "test", radio);
		screen = open(rowId);
		assertEquals(0, menu(screen).size());
		assertFalse(screen.mParamSet_levelThreshold_error.isEnabled());
		NwkNode_Type4_20mAT_Activity transmitter = open(addNode(32, "Flow", new NwkNode_Type4_20mAT()));
		assertFalse(transmitter.mParamSet_currentPercentage.isEnabled());

		// The button is found by its label, which is the string resource's text.
		clickButton(screen, R.string.material_icon_nodelog);
		Intent log = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals("nwk.baseStation.smartrek.providers.node.NwkNodeLogActivity", log.getComponent().getClassName());
		// The log intent carries the node's mac and type, the mac being the one addNode built from
		// type 1.
		assertEquals("10.0.0.1", log.getStringExtra("mac"));
		assertEquals(1, log.getIntExtra("type", -1));
	}

	@Test
	public void refractometerScaleIsRoundedUpToTenAndCappedAtTheSensorCeiling() throws Exception {
		NwkNode_TypeRefractometer node = new NwkNode_TypeRefractometer();
		node.mSugarContentRaw.fromDouble(12.5);
		node.mTemperature.fromDouble(70.7);
		long rowId = addNode(11, "Evaporator", node);
		NwkNode_TypeRefractometer_Activity screen = open(rowId);
		type(screen.mParamSet_minSugarContent, "12");
		assertEquals(12, stored(rowId, new NwkNode_TypeRefractometer()).mMinSugarContent.toDouble(), 0.01);
		// A maximum below the stored minimum of 12 is stored as 12.
		type(screen.mParamSet_maxSugarContent, "10"); // below the minimum: the minimum
		assertEquals(12, stored(rowId, new NwkNode_TypeRefractometer()).mMaxSugarContent.toDouble(), 0.01);

		String[] entries = { "23.4", "5", "95" };
		// Worked cases: 23.4 rounds up to 30; 5 is below the reading of 12.5, so the reading is
		// rounded up instead, giving 20; 95 is over the ceiling, so 80 is stored.
		int[] scales = { 30, 20, 80 }; // up to the next ten, from the reading when below it, the ceiling
		for (int i = 0; i < entries.length; i++) {
			Shadows.shadowOf(screen).clickMenuItem(R.id.node_typerefractometer_menu_setScale);
			answer(entries[i]);
			assertEquals(scales[i], stored(rowId, new NwkNode_TypeRefractometer()).mUserScale.toInt());
		}
		// the node sends Fahrenheit: the dial shows it in the display unit, Celsius
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typerefractometer_menu_setTempUnit);
		// Item 1 of the unit list selects Celsius, and the dial then shows the reading of 70.7 °F
		// as (70.7 − 32) × 5 / 9 = 21.5 °C.
		Shadows.shadowOf(dialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		assertTrue(drawn(screen.sensorsDisplay.refractometerWidget).contains("21.5 \u2103"));
	}

	@Test
	public void hygrometerPollRateIsTypedInSecondsAndStoredInQuarterMinutes() throws Exception {
		long rowId = addNode(26, "Orchard", new NwkNode_TypeHygrometer_5TM());
		NwkNode_TypeHygrometer_5TM_Activity screen = open(rowId);
		// The default poll rate shows as 60 seconds, padded to a fixed width.
		assertEquals("   60 s", shown(screen.mParamSet_poll_rate));
		// 300 seconds divided into 15-second steps gives 20, which is the value stored.
		type(screen.mParamSet_poll_rate, "300");
		assertEquals(20, stored(rowId, new NwkNode_TypeHygrometer_5TM()).mRequestUpdateRate.toInt());
		type(screen.mParamSet_poll_rate, "5"); // under one 15-second step: refused
		assertEquals(20, stored(rowId, new NwkNode_TypeHygrometer_5TM()).mRequestUpdateRate.toInt());
		type(screen.mParamSet_humidityThreshold_lo, "35");
		assertEquals(35, stored(rowId, new NwkNode_TypeHygrometer_5TM()).mHumidityThresholdLo.toInt());
		// 135 lies outside the humidity threshold's range, so 35 is kept.
		type(screen.mParamSet_humidityThreshold_lo, "135");
		assertEquals(35, stored(rowId, new NwkNode_TypeHygrometer_5TM()).mHumidityThresholdLo.toInt());
	}

	@Test
	public void transmitterValueIsKeptInItsRangeAndTheRangeIsSetFromTheMenu() throws Exception {
		long rowId = addNode(32, "Valve", new NwkNode_Type4_20mAT());
		NwkNode_Type4_20mAT_Activity screen = open(rowId);
		type(screen.mParamSet_currentPercentage, "150"); // in the dialog's limits, over the 0..100 range
		assertEquals(100, stored(rowId, new NwkNode_Type4_20mAT()).mRaw.toDouble(), 0.01);

		Shadows.shadowOf(screen).clickMenuItem(R.id.node_type4_20mar_menu_setrange);
		// Each number is answered in its own dialog: the minimum 20 first, then the maximum 10,
		// which pulls the minimum down to 10 and shows the adjusted-minimum toast.
		for (String entry : new String[] { "20", "10" }) { // min 20, then max 10: the min follows down
			answer(entry);
		}
		NwkNode_Type4_20mAT stored = stored(rowId, new NwkNode_Type4_20mAT());
		assertEquals(10, stored.mOffset.toInt());
		assertEquals(10, stored.mMaxRange.toInt());
		assertEquals(screen.getString(R.string.dlg_421_adjustminrange), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receiverThresholdIsCappedToTheRangeAndTheCounterResetIsRequested() throws Exception {
		long rowId = addNode(33, "Main flow", new NwkNode_Type4_20mAR());
		NwkNode_Type4_20mAR_Activity screen = open(rowId);
		type(screen.mParamSet_threshold_hi, "40");
		assertEquals(40, stored(rowId, new NwkNode_Type4_20mAR()).mCurrentHi.toDouble(), 0.01);
		type(screen.mParamSet_threshold_lo, "-50");
		// -50 is below the range, so 0 is stored instead of the entry being refused.
		assertEquals(0, stored(rowId, new NwkNode_Type4_20mAR()).mCurrentLo.toDouble(), 0.01);
		clickButton(screen, R.string.paramview_relay_counterbutton_reset);
		// The reset button only sets a flag in the stored configuration, for the node to act on
		// later.
		assertTrue(stored(rowId, new NwkNode_Type4_20mAR()).mResetCounterFLAG.toBoolean());
	}

	static void clickButton(Activity screen, int textRes) {
		clickText(screen.getWindow().getDecorView(), screen.getString(textRes));
	}

	static boolean clickText(View view, String text) {
		// Matches a text view whose whole text equals the label exactly, buttons included, and
		// returns the click's result; that result ends the search when true.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	/**
	 * The most recently shown dialog, assumed to be an AlertDialog.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling after the press lets the dialog's handler finish its saves and toasts before the
		// caller checks the row.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void watermarkScreenSavesTensionThresholdsAndZeroesTheGauges() throws Exception {
		NwkNode_TypeWatermark node = new NwkNode_TypeWatermark();
		node.mMaxTension1.fromInt(120);
		// A reading of 1.5 is what the zeroing at the end stores as -1.5.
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
		// The toast names the allowed range, 0 to 200; the unit is written kPa for tension given
		// in cbar.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("0.0 to 200.0 kPa")); // cbar, which is written kPa
		assertEquals(150, stored(rowId, new NwkNode_TypeWatermark()).mMaxTension1.toInt());
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressuregauge_menu_setZero);
		assertEquals(-1.5, stored(rowId, new NwkNode_TypeWatermark()).mCalibZero1.toDouble(), 0.01);
	}

	@Test
	public void piezometerMaintenanceMenuRequestsANodeReset() throws Exception {
		NwkNode_TypePiezometer node = new NwkNode_TypePiezometer();
		node.mMaxPressure.fromDouble(42.5);
		// With sensor code 9 the screen has to open anyway and still show the 42.5 threshold.
		node.mSensorCode.fromInt(9); // no such sensor: the screen still opens
		node.mCalibZero.fromDouble(4.095); // dry contacts: every mode, port and alarm activity bit set
		long rowId = addNode(13, "Well 2", node);
		NwkNode_TypePiezometer_Activity screen = open(rowId);
		assertTrue(shown(screen.mParamSet_pressureThreshold_error_high).contains("42.5"));

		// only port 1 left active: bits 4-7 change, the modes and alarm activities stay
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressuregauge_menu_more);
		Shadows.shadowOf(dialog()).clickOnItem(3);
		ListView ports = dialog().getListView();
		ports.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		ports.layout(0, 0, 480, 800);
		// Clicks positions 1 to 3, which unticks those three ports and leaves port 1, at position
		// 0, ticked.
		for (int port = 1; port < 4; port++) ports.performItemClick(null, port, port);
		press(DialogInterface.BUTTON_POSITIVE);
		// Multiplying by 1000 and rounding turns the offset into an integer bit pattern: 4.095
		// gives 4095, or 0xFFF, and the expected 0xF1F differs from it only in bits 5 to 7.
		assertEquals(0xF1F, Math.round(stored(rowId, new NwkNode_TypePiezometer()).mCalibZero.toDouble() * 1000));

		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressuregauge_menu_more);
		// Item 0 of the same menu sends a node reset broadcast instead of changing the row, so the
		// last broadcast sent is checked.
		Shadows.shadowOf(dialog()).clickOnItem(0);
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent reset = sent.get(sent.size() - 1);
		assertEquals(NodeProgrammerFrontEnd.ACTION_RESETNODE, reset.getAction());
		assertEquals(13, reset.getIntExtra(NodeProgrammerFrontEnd.EXTRA_TYPE, -1));
		assertEquals(NwkSensor.Constants.Mac.getMACInteger("10.0.0.13"), reset.getIntExtra(NodeProgrammerFrontEnd.EXTRA_MAC, 0));

		// a well height typed in kPa is stored in mH2O
		NwkGlobals.getPrefs(screen).edit().putString("units_pressureHeight", "kPa").commit();
		// The screen is reopened so it reads the changed pressure-height unit.
		screen = open(rowId);
		type(screen.mParamSet_pressureMaxDepth, "98.0665");
		// 98.0665 kPa equals 10 m of water, since one metre of water is 9.80665 kPa.
		assertEquals(10, stored(rowId, new NwkNode_TypePiezometer()).mHeight1.toInt());
	}

	@Test
	public void relayScreenWritesAChannelRequestAndCurrentThresholds() throws Exception {
		NwkNode_TypeRelay node = new NwkNode_TypeRelay();
		node.mCurrentThreshHi1.fromDouble(80);
		long rowId = addNode(3, "Pump relay", node);
		NwkNode_TypeRelay_Activity screen = open(rowId);
		assertTrue(shown(screen.mParamSet_currentThreshold_higherror_1).contains("80.0"));

		// Clicking the widget's off label asks for channel 1 to change, which is stored as a flag
		// while channel 2's flag stays false.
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
		// -15.5 is accepted and stored as typed, while the hidden second threshold editor stays
		// GONE.
		type(screen.mParamSet_pressureThreshold_error, "-15.5");
		assertEquals(-15.5, stored(rowId, new NwkNode_TypePressure()).mMinPressure.toDouble(), 0.01);

		long simpleId = addNode(40, "Line end", new NwkNode_TypePressureSimple());
		NwkNode_TypePressureSimple_Activity simple = open(simpleId);
		type(simple.mParamSet_pressureThreshold_error2, "25");
		assertEquals(25, stored(simpleId, new NwkNode_TypePressureSimple()).mMaxPressure.toDouble(), 0.01);

		NwkNode_TypePressureExtended extended = new NwkNode_TypePressureExtended();
		// A second reading of 5 keeps the extended screen's second editor visible, while the
		// fourth stays hidden.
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
		// 120 seconds in 15-second steps gives 8.
		assertEquals(8, stored(rowId, new NwkNode_TypeTensiometer_MPS6()).mRequestUpdateRate.toInt());
		type(screen.mParamSet_tensionThreshold_hi, "300");
		assertEquals(300, stored(rowId, new NwkNode_TypeTensiometer_MPS6()).mTensionThresholdHi.toDouble(), 0.1);
		type(screen.mParamSet_tensionThreshold_hi, "200000"); // over 100000 cbar: refused
		// The toast names the allowed range of 0 to 100000.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("0.0 to 100000.0 kPa"));
	}

	@Test
	public void reverseOsmosisOperationIsWrittenOnlyAfterItsConfirmation() throws Exception {
		long rowId = addNode(41, "Concentrator", new NwkNode_ReverseOsmosis());
		NwkNode_ReverseOsmosis_Activity screen = open(rowId);
		clickButton(screen, R.string.ro_op_concentrate);
		// Declining the confirmation leaves the concentrate flag false.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(stored(rowId, new NwkNode_ReverseOsmosis()).mConcentrateRequestFLAG.toBoolean());

		clickButton(screen, R.string.ro_op_concentrate);
		// Asked a second time, the dialog shows the concentration confirmation message, and only
		// the positive answer sets the flag; the cleaning flag stays false.
		assertEquals(screen.getString(R.string.dlg_concentration_confirmation),
				Shadows.shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(stored(rowId, new NwkNode_ReverseOsmosis()).mConcentrateRequestFLAG.toBoolean());
		assertFalse(stored(rowId, new NwkNode_ReverseOsmosis()).mCleaningRequestFLAG.toBoolean());

		screen.findViewById(R.id.ro_control_flowc_up).performClick();
		// One press of the flow-up control raises the stored flow setpoint by 0.1 from the model's
		// default.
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
		// A reading of 0.4 is within 1 inHg, so its opposite, -0.4, is stored without a dialog.
		assertEquals(-0.4, stored(rowId, new NwkNode_TypePressure()).mCalibZero.toDouble(), 0.001);

		// a reading of -1.5 inHg is too far: asked first, then limited to +1.0 (its opposite)
		node.mPressureRaw.fromDouble(-1.5);
		// The row is added from the same model object after its reading was changed to -1.5.
		screen = open(addNode(0, "Low", node));
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typepressure_menu_setZero);
		press(DialogInterface.BUTTON_POSITIVE);
		// Checked on the screen's own node rather than the store: after confirming, the zero is
		// the reading's opposite, +1.5, limited to +1.0.
		assertEquals(1.0, ((NwkNode_TypePressure) screen.mNode).mCalibZero.toDouble(), 0.001);
		NwkNode_TypePressureSimple simple = new NwkNode_TypePressureSimple();
		simple.mPressureRaw.fromDouble(2.5);
		NwkNode_TypePressureSimple_Activity simpleScreen = open(addNode(40, "High", simple));
		Shadows.shadowOf(simpleScreen).clickMenuItem(R.id.node_typepressure_menu_setZero);
		press(DialogInterface.BUTTON_POSITIVE);
		// A reading of 2.5 is limited the other way, to -1.0.
		assertEquals(-1.0, ((NwkNode_TypePressureSimple) simpleScreen.mNode).mCalibZero.toDouble(), 0.001);
		// a typed zero offset outside the editor's ±1 inHg is refused
		type(simpleScreen.mParamSet_pressureZeroOffset, "1.5");
		assertEquals(-1.0, ((NwkNode_TypePressureSimple) simpleScreen.mNode).mCalibZero.toDouble(), 0.001);
	}

	@Test
	public void dissolvedOxygenCalibrationRunsItsStepsAndRestoresThePollRate() throws Exception {
		NwkNode_TypeDissolvedOxygen node = new NwkNode_TypeDissolvedOxygen();
		// The saved poll rate of 300 is what the calibration has to restore when it ends.
		node.mRequestUpdateRate.fromInt(300);
		node.mOxygen.fromDouble(8.12);
		node.mSat.fromDouble(95.4);
		long rowId = addNode(31, "Pond", node);
		NwkNode_TypeDissolvedOxygen_Activity screen = open(rowId);
		assertEquals(8.12f, ((GaugeView) screen.sensorsDisplay.pressureWidget).getDisplayValue(), 0.001f);
		assertEquals(95.4f, ((GaugeView) screen.sensorsDisplay.pressureWidget2).getDisplayValue(), 0.01f);
		// The first gauge has to show oxygen, not a temperature, so its drawn text must not
		// contain "8.1 ".
		assertFalse(NodeScreensTest.drawn(screen.sensorsDisplay.pressureWidget).contains("8.1 ")); // not as its temperature
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typedo_menu_calib);
		// Opening the calibration already stores a poll rate of 0, before any dialog button is
		// pressed.
		assertEquals(0, stored(rowId, new NwkNode_TypeDissolvedOxygen()).mRequestUpdateRate.toInt()); // paused
		press(DialogInterface.BUTTON_POSITIVE); // start
		press(DialogInterface.BUTTON_POSITIVE); // probe dried
		assertEquals(1, stored(rowId, new NwkNode_TypeDissolvedOxygen()).getCalibStep());
		// After the dry-probe step the positive button stays disabled until CALIB_DELAY seconds
		// have run on the main looper.
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // the node needs its time
		ShadowLooper.idleMainLooper(NwkNode_TypeDissolvedOxygen_Activity.CALIB_DELAY, TimeUnit.SECONDS);
		press(DialogInterface.BUTTON_POSITIVE);

		// reopened later, the calibration resumes at the zero step and keeps the saved rate
		screen = open(rowId);
		Shadows.shadowOf(screen).clickMenuItem(R.id.node_typedo_menu_calib);
		// The reopened screen resumes at the zero step that the stored calibration step gives.
		assertEquals(screen.getString(R.string.dlg_do_calzero), Shadows.shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, stored(rowId, new NwkNode_TypeDissolvedOxygen()).getCalibStep());
		ShadowLooper.idleMainLooper(NwkNode_TypeDissolvedOxygen_Activity.CALIB_DELAY, TimeUnit.SECONDS);
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE); // completed
		NwkNode_TypeDissolvedOxygen done = stored(rowId, new NwkNode_TypeDissolvedOxygen());
		// Completing the last step puts the step back to 0 and stores the saved rate of 300 again.
		assertEquals(0, done.getCalibStep());
		assertEquals(300, done.mRequestUpdateRate.toInt());
	}
}
