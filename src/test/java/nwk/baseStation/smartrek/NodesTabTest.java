/*
 * Robolectric tests for the nodes tab (NwkNodesActivityV3) and for the node events report. Nodes
 * are written straight into the NwkSensor provider before the program starts. The tab's lists fill
 * only after a poll, so pollUntil asks the syncer for a poll and runs the main looper until a
 * condition holds, failing after 30 seconds. Helpers turn the ViewPager to a page, read node names
 * from its ExpandableListView adapter, and drive context menus and confirmations, which appear as
 * AlertDialogs. The last test calls NwkNodesEventsV3.scanCursors directly on hand-built items,
 * without any UI.
 */
package nwk.baseStation.smartrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import nwk.baseStation.smartrek.bluetoothLink.BtMisc;
import nwk.baseStation.smartrek.providers.NwkSensor;

@RunWith(RobolectricTestRunner.class)
public class NodesTabTest {
	/**
	 * Values stored in the "type" column; LEVEL's 1 is also what shows in the exported line
	 * "1;Tank A;...".
	 */
	static final int PRESSURE = 0, LEVEL = 1, GATEWAY = 5;


	/** The node store poller stops with the program (left running, it would reach the next test's store); the filter is reset. */
	@After
	public void resetFilter() {
		StartTest.stopProgram();
		// The filter fields are static, so they outlive a test; -1 and "" are the values the
		// filter test reads back once the filter has been cleared.
		NwkGlobals.FilterInfo.alaramLevel = -1;
		NwkGlobals.FilterInfo.type = -1;
		NwkGlobals.FilterInfo.group = NwkGlobals.FilterInfo.mac = NwkGlobals.FilterInfo.name = NwkGlobals.FilterInfo.serial = "";
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static long insertNode(int type, String name, String mac, String status) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("name", name);
		values.put("mac", mac);
		values.put("serialNumber", "SN" + mac.replace(".", ""));
		values.put("status", status);
		BtMisc.updateContentValuesToCurrentUptimeTimetag(values);
		return ContentUris.parseId(app().getContentResolver().insert(NwkSensor.Sensors.CONTENT_URI, values));
	}

	static void setColumn(long id, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// Writes a single column of a single row, selected by its _id; the value is always passed
		// as a string.
		app().getContentResolver().update(NwkSensor.Sensors.CONTENT_URI, values, "_id = ?", new String[] { "" + id });
	}

	/** Asks the program's syncer for a poll and runs the UI until the condition holds. */
	static void pollUntil(Callable<Boolean> condition) throws Exception {
		// Requests the poll first, because the tab's lists change only after the syncer has read
		// the store.
		DatabaseUIThreadSyncer.sendRequestOneTimeFastPollIntent(app());
		// The deadline is 30 seconds of wall-clock time. The 10 ms sleep between checks gives work
		// on other threads time to finish before the looper is run again.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("condition not reached");
	}

	static NwkNodesActivityV3 nodesTab(Activity screen) throws Exception {
		return (NwkNodesActivityV3) StartTest.openTab((TabActivity) screen, NwkNodesActivityV3.TAB_TAG);
	}

	/** The list of a page (its id is the page key: the type, or the page index in group mode). */
	static ExpandableListView list(Activity nodes, int pageKey) {
		ViewPager pager = (ViewPager) nodes.findViewById(R.id.nodepager);
		// When mCurrentModeTableBy is 1 (group mode) the key is already the page index; otherwise
		// TypePageProp maps the type to its page.
		int page = ((NwkNodesActivityV3) nodes).mCurrentModeTableBy == 1 ? pageKey
				: new NwkSensor.Constants.Type.TypePageProp(NwkGlobals.getPageType()).getPageOfType(pageKey);
		// Turns the pager only when needed, then runs the looper so that the page's views are
		// built.
		if (pager.getCurrentItem() != page) {
			pager.setCurrentItem(page, false);
			ShadowLooper.idleMainLooper();
		}
		// The list's view id equals the page key. The result can be null if that view is not
		// found, which shows() checks for.
		return (ExpandableListView) nodes.findViewById(pageKey);
	}

	static String header(ExpandableListView list) {
		// The header is the first child of the list's grandparent view.
		return ((TextView) ((ViewGroup) list.getParent().getParent()).getChildAt(0)).getText().toString();
	}

	/**
	 * Collects child names across all groups in adapter order; group rows themselves are left out,
	 * and a list with no adapter gives an empty list.
	 */
	static List<String> rows(ExpandableListView list) {
		List<String> ret = new ArrayList<String>();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				ret.add(((ContentValues) adapter.getChild(g, c)).getAsString("name"));
		return ret;
	}

	static Callable<Boolean> shows(final Activity nodes, final int pageKey, final String... names) {
		return new Callable<Boolean>() {
			public Boolean call() {
				ExpandableListView list = list(nodes, pageKey);
				// The comparison is exact and depends on order; passing no names waits for an
				// empty page.
				return list != null && rows(list).equals(Arrays.asList(names));
			}
		};
	}

	/** Long-presses a node's row and returns the context menu's entries (a dialog). */
	static AlertDialog longPress(ExpandableListView list, String name) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			list.expandGroup(g);
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (name.equals(((ContentValues) adapter.getChild(g, c)).getAsString("name")))
					return longPress(list, ExpandableListView.getPackedPositionForChild(g, c));
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Long-presses the row or header at a packed position. */
	static AlertDialog longPress(ExpandableListView list, long packed) {
		// Measuring and laying out at 480x800 makes the list create its child views; without this
		// there would be no child to long-press.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// getChildAt counts only attached views, so the flat position is shifted by the first
		// visible position.
		int flat = list.getFlatListPosition(packed);
		list.showContextMenuForChild(list.getChildAt(flat - list.getFirstVisiblePosition()));
		ShadowLooper.idleMainLooper();
		// The context menu is shown as an alert dialog, so the latest dialog is taken to be that
		// menu.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<String> entries(AlertDialog menu) {
		List<String> ret = new ArrayList<String>();
		ListView lv = menu.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			ret.add(lv.getAdapter().getItem(i).toString());
		return ret;
	}

	static void pick(AlertDialog menu, int entry) {
		ListView lv = menu.getListView();
		// Finds the entry by its displayed text; the assertion fails if the menu lacks it.
		int pos = entries(menu).indexOf(app().getString(entry));
		assertTrue(pos >= 0);
		// Clicks the entry the way the list would, passing the entry's view, position and id.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		ShadowLooper.idleMainLooper();
	}

	static void answerYes() {
		// Presses the positive button of the most recent dialog, which is the confirmation opened
		// by the entry just picked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static int pageColor(ExpandableListView list) {
		// The page colour is the ColorDrawable background of the list's parent view.
		return ((ColorDrawable) ((View) list.getParent()).getBackground()).getColor();
	}

	@Test
	public void nodesTabShowsEachTypeOnItsPageDeletesAndBackCloses() throws Exception {
		insertNode(PRESSURE, "Pump 1", "10.0.0.1", null);
		insertNode(LEVEL, "Tank A", "10.0.0.2", null);
		Activity screen = StartTest.startProgram();
		final NwkNodesActivityV3 nodes = nodesTab(screen);
		pollUntil(shows(nodes, LEVEL, "Tank A"));
		// A type page's header is the type's display name.
		assertEquals(app().getString(NwkSensor.Constants.Type.getStringID(LEVEL)), header(list(nodes, LEVEL)));
		assertEquals(Arrays.asList("Pump 1"), rows(list(nodes, PRESSURE)));

		// the radio's report of data from a node flashes its row
		ExpandableListView levels = list(nodes, LEVEL);
		// Layout is needed so that the rows exist as views and can take the flash colour.
		levels.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		levels.layout(0, 0, 480, 800);
		// The flagger is addressed by the MAC as an integer, here the MAC of "Tank A".
		NwkNodesRowFlagger.sendRowFlaggerIntent(app(), NwkSensor.Constants.Mac.getMACInteger("10.0.0.2"), -1);
		ShadowLooper.idleMainLooper();
		assertEquals(app().getResources().getColor(R.drawable.node_row_flash_backward), ((ColorDrawable) levels.getChildAt(1).getBackground()).getColor());

		AlertDialog menu = longPress(list(nodes, PRESSURE), "Pump 1");
		// The pressure node's menu has no "set active" entry.
		assertFalse(entries(menu).contains(app().getString(R.string.nodes_list_contextmenu_setactive)));
		pick(menu, R.string.nodes_list_contextmenu_delete);
		answerYes();
		pollUntil(shows(nodes, PRESSURE));
		// Only Tank A is left in the store after the delete.
		Cursor cursor = app().getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.close();

		Shadows.shadowOf(nodes).clickMenuItem(R.id.nodes_list_menu_transfer);
		// The transfer item starts a chooser; the send intent it wraps carries the export text.
		Intent send = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// One header line, then one line per node with fields separated by semicolons: the empty
		// btmac becomes an empty field, and latitude and longitude are 0.
		assertEquals("type;name;mac;serialNumber;btmac;latitude;longitude\n1;Tank A;10.0.0.2;SN10002;;0;0\n", send.getStringExtra(Intent.EXTRA_TEXT));

		// Back on the tab finishes the whole tabbed screen, not only the tab.
		nodes.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void principalNodeIsSetAndClearedAndItsStateColoursThePages() throws Exception {
		// The gateway starts with status code 0, which the events test treats as OK.
		final long gateway = insertNode(GATEWAY, "Gateway", "10.0.0.9", NwkSensor.Constants.Status.constructRawStatus(0, R.string.ok));
		insertNode(LEVEL, "Tank A", "10.0.0.2", null);
		Activity screen = StartTest.startProgram();
		final NwkNodesActivityV3 nodes = nodesTab(screen);
		pollUntil(shows(nodes, GATEWAY, "Gateway"));
		final int gray = app().getResources().getColor(R.drawable.gray);
		// Before any principal node is set, the pages are gray.
		assertEquals(gray, pageColor(list(nodes, LEVEL)));

		pick(longPress(list(nodes, GATEWAY), "Gateway"), R.string.nodes_list_contextmenu_setactive);
		answerYes();
		// Setting the principal stores the gateway's row id in NwkGlobals.
		assertEquals(gateway, NwkGlobals.getPrincipalNodeRowId());
		final int levelColor = app().getResources().getColor(NwkSensor.Constants.Type.getColor(LEVEL));
		// an OK principal node enables the page colours
		pollUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pageColor(list(nodes, LEVEL)) == levelColor;
			}
		});
		// the principal node in error greys them again
		setColumn(gateway, "status", NwkSensor.Constants.Status.constructRawStatus(2, R.string.ok));
		pollUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Also waits until the last events report records state 2, so the grey comes from
				// the error and not from a page that has not been updated yet.
				return pageColor(list(nodes, LEVEL)) == gray && NwkGlobals.getLastNodesEventsReport().getState() == 2;
			}
		});

		AlertDialog menu = longPress(list(nodes, GATEWAY), "Gateway");
		pick(menu, R.string.nodes_list_contextmenu_clearactive);
		answerYes();
		// Clearing the principal node leaves -1 as its row id.
		assertEquals(-1, NwkGlobals.getPrincipalNodeRowId());
	}

	@Test
	public void filterNarrowsTheRowsAndTappingTheFilterRowClearsIt() throws Exception {
		insertNode(LEVEL, "Tank A", "10.0.0.2", null);
		// Tank B has status code 1, the warning level that the filter below selects.
		insertNode(LEVEL, "Tank B", "10.0.0.3", NwkSensor.Constants.Status.constructRawStatus(1, R.string.ok));
		insertNode(PRESSURE, "Pump 1", "10.0.0.1", null);
		Activity screen = StartTest.startProgram();
		NwkNodesActivityV3 nodes = nodesTab(screen);
		pollUntil(shows(nodes, LEVEL, "Tank A", "Tank B"));

		Shadows.shadowOf(nodes).clickMenuItem(R.id.filter_layout);
		Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
		((EditText) filter.findViewById(R.id.filter_name)).setText("tank");
		((Spinner) filter.findViewById(R.id.filter_alarm)).setSelection(2); // warning
		filter.findViewById(R.id.filter_apply).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(filter).getResultCode());
		// The test hands the filter's result to the tab itself, with request code 2.
		nodes.onActivityResult(2, Activity.RESULT_OK, null);
		// "tank" matches both tanks, and the warning filter then keeps only Tank B.
		assertEquals(Arrays.asList("Tank B"), rows(list(nodes, LEVEL)));

		// The name filter also empties the pressure page, since "Pump 1" does not match.
		assertEquals(Arrays.asList(), rows(list(nodes, PRESSURE)));

		// The filter row is the first child of the list's parent; its text is visible while a
		// filter is set.
		View filterRow = ((ViewGroup) list(nodes, LEVEL).getParent()).getChildAt(0);
		TextView filterText = (TextView) ((ViewGroup) filterRow).getChildAt(0);
		assertEquals(View.VISIBLE, filterText.getVisibility());
		// Tapping the filter text hides it, resets the filter globals and shows every row again.
		filterText.performClick();
		assertEquals(View.GONE, filterText.getVisibility());
		assertEquals(-1, NwkGlobals.FilterInfo.type);
		assertEquals("", NwkGlobals.FilterInfo.name);
		assertEquals(Arrays.asList("Tank A", "Tank B"), rows(list(nodes, LEVEL)));
		assertEquals(Arrays.asList("Pump 1"), rows(list(nodes, PRESSURE)));
	}

	@Test
	public void groupingSwitchesToGroupPagesAndBack() throws Exception {
		insertNode(LEVEL, "Tank A", "10.0.0.2", null);
		insertNode(PRESSURE, "Pump 1", "10.0.0.1", null);
		// Tank B is put in group "South" directly through its groups column.
		setColumn(insertNode(LEVEL, "Tank B", "10.0.0.3", null), "groups", "South");
		insertNode(LEVEL, "Tank C", "10.0.0.4", null);
		Activity screen = StartTest.startProgram();
		NwkNodesActivityV3 nodes = nodesTab(screen);
		pollUntil(shows(nodes, LEVEL, "Tank A", "Tank B", "Tank C"));

		Shadows.shadowOf(nodes).clickMenuItem(R.id.nodes_list_menu_config_grouping);
		Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		GroupingActivity grouping = Robolectric.buildActivity(GroupingActivity.class, intent).setup().get();
		Spinner node = (Spinner) grouping.findViewById(R.id.grouping_node);
		node.setSelection(1); // sorted by name: Pump 1, Tank A
		ShadowLooper.idleMainLooper();
		((EditText) grouping.findViewById(R.id.grouping_groups)).setText("North");
		((RadioButton) grouping.findViewById(R.id.grouping_by_group)).setChecked(true);
		grouping.findViewById(R.id.grouping_save).performClick();
		Intent reopen = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NwkBaseStationActivity.class.getName(), reopen.getComponent().getClassName());

		screen = StartTest.startProgram();
		final NwkNodesActivityV3 byGroup = nodesTab(screen);
		// In group mode, page 0 holds nodes with no group, and North and South follow on pages 1
		// and 2.
		pollUntil(shows(byGroup, 1, "Tank A"));
		assertEquals("North", header(list(byGroup, 1)));
		assertEquals(app().getString(R.string.node_single_ui), header(list(byGroup, 0)));
		assertEquals(Arrays.asList("Tank B"), rows(list(byGroup, 2)));
		assertEquals(Arrays.asList("Pump 1", "Tank C"), rows(list(byGroup, 0)));
		ExpandableListAdapter adapter = list(byGroup, 1).getExpandableListAdapter();
		// On a group page the adapter's groups are node types, and Group.string holds the type's
		// name.
		assertEquals(app().getString(NwkSensor.Constants.Type.getStringID(LEVEL)), ((Group) adapter.getGroup(0)).string);
		// a header's Delete (here the no-group page's second header) deletes no node
		pick(longPress(list(byGroup, 0), ExpandableListView.getPackedPositionForGroup(1)), R.string.nodes_list_contextmenu_delete);
		answerYes();
		Cursor cursor = app().getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, null, null, null, null);
		// All four nodes are still stored after deleting from a header.
		assertEquals(4, cursor.getCount());
		cursor.close();

		Shadows.shadowOf(byGroup).clickMenuItem(R.id.nodes_list_menu_config_grouping);
		intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		grouping = Robolectric.buildActivity(GroupingActivity.class, intent).setup().get();
		((RadioButton) grouping.findViewById(R.id.grouping_by_type)).setChecked(true);
		grouping.findViewById(R.id.grouping_save).performClick();
		screen = StartTest.startProgram();
		pollUntil(shows(nodesTab(screen), LEVEL, "Tank A", "Tank B", "Tank C"));
	}

	@Test
	public void staleRowsAreMarkedForPriorityPolling() throws Exception {
		// a level above its priority threshold is polled fast: every 2 minutes
		long stale = insertNode(LEVEL, "Stale", "10.0.0.2", null);
		long busy = insertNode(LEVEL, "Busy", "10.0.0.3", null);
		long fresh = insertNode(LEVEL, "Fresh", "10.0.0.4", null);
		long slow = insertNode(PRESSURE, "Slow", "10.0.0.5", null);
		for (long id : new long[] { stale, busy, fresh, slow }) {
			setColumn(id, "data", "LEVEL=3000");
			// Timetags are set in uptime milliseconds: Fresh was read 1 minute ago and the others
			// 3 minutes ago. Only Stale, a level node with no processed value, is expected to
			// reach priority 1: Busy has processed 5, Fresh is under the 2-minute period, and Slow
			// is a pressure node.
			setColumn(id, "timetag", "" + (SystemClock.uptimeMillis() - (id == fresh ? 60000 : 180000)));
		}
		setColumn(busy, "processed", "5");
		StartTest.startProgram();
		pollUntil(new Callable<Boolean>() {
			public Boolean call() {
				return priority(stale) == 1;
			}
		});
		assertEquals(0, priority(busy));
		assertEquals(0, priority(fresh));
		assertEquals(0, priority(slow));
	}

	static int priority(long id) {
		// Reads the priority column of one row; the row must exist, since moveToFirst's result is
		// not checked.
		Cursor cursor = app().getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, new String[] { "priority" }, "_id = ?", new String[] { "" + id }, null);
		cursor.moveToFirst();
		int ret = cursor.getInt(0);
		cursor.close();
		return ret;
	}

	static DatabaseUIThreadSyncer.ContentValueWithGroup item(long rowId, int type, int status, int msg) {
		// Builds one syncer item as scanCursors takes it: row id, type, raw status built from a
		// code and a message, and the name "node <id>".
		DatabaseUIThreadSyncer.ContentValueWithGroup ret = new DatabaseUIThreadSyncer.ContentValueWithGroup();
		ret.rowId = rowId;
		ret.type = type;
		ret.strStatus = NwkSensor.Constants.Status.constructRawStatus(status, msg);
		ret.values = new ContentValues();
		ret.values.put("name", "node " + rowId);
		return ret;
	}

	@Test
	public void eventsReportTracksWarningsAndErrorsAndSweepsVanishedRows() {
		NwkNodesEventsV3 events = new NwkNodesEventsV3(0, app());
		DatabaseUIThreadSyncer.SystemStatus ok = new DatabaseUIThreadSyncer.SystemStatus(NwkSensor.Constants.Status.constructRawStatus(0, R.string.ok));
		DatabaseUIThreadSyncer.ContentValueWithGroup principal = item(1, GATEWAY, 0, R.string.ok);
		// first scan: node warnings are not tracked yet
		NwkNodesEventsV3.NodesEventsReport report = events.scanCursors(app(), Arrays.asList(principal, item(2, LEVEL, 1, R.string.ok)), 1, ok);
		assertEquals(0, report.getState());
		assertTrue(report.getEnableFlag());
		// a warning is reported once; the same message again is no new event
		report = events.scanCursors(app(), Arrays.asList(principal, item(2, LEVEL, 1, R.string.ok)), 1, ok);
		// The second scan with the same warning reports it: state 1 and a state change.
		assertEquals(1, report.getState());
		assertTrue(report.stateChanged && report.areWarningsInInsertedObjects());
		report = events.scanCursors(app(), Arrays.asList(principal, item(2, LEVEL, 1, R.string.ok)), 1, ok);
		// A third identical scan reports no inserts and no state change, while the warning is
		// still counted.
		assertFalse(report.insertsDetected || report.stateChanged);
		assertEquals(1, report.getWarningCount());
		// an error outranks it; the warning it replaces is reported deleted
		report = events.scanCursors(app(), Arrays.asList(principal, item(2, LEVEL, 2, R.string.ok)), 1, ok);
		assertEquals(2, report.getState());
		assertTrue(report.areErrorsInInsertedObjects() && report.deletesDetected);
		assertEquals(1, report.getErrorCount());
		assertEquals(0, report.getWarningCount());
		// the row is gone: swept as deleted, state back to OK
		report = events.scanCursors(app(), Arrays.asList(principal), 1, ok);
		assertEquals(0, report.getState());
		assertEquals(1, report.deletedObjectsList.size());
		assertEquals(2, report.deletedObjectsList.get(0).mRowID);
		assertTrue(report.getEventList().isEmpty());
		// a principal node in error disables the pages of the next scan, and its groups are reported
		principal = item(1, GATEWAY, 2, R.string.ok);
		principal.groups = Arrays.asList("North");
		// The first scan's report is discarded: the enable flags show the principal node's error
		// only in the scan after it.
		events.scanCursors(app(), Arrays.asList(principal), 1, ok);
		report = events.scanCursors(app(), Arrays.asList(principal), 1, ok);
		assertFalse(report.getEnableFlag() || report.getGroupsEnableFlag());
		assertEquals(Arrays.asList("North"), report.groups);
		// activeNodeType is the principal node's type, GATEWAY (5).
		assertEquals(GATEWAY, report.activeNodeType);
	}
}
