/*
 * Robolectric tests that drive the node detail form (NwkNodesDetailActivityV2) through its
 * screens, covering adding a node from the nodes tab and renaming it, checks on the form's fields,
 * refusal of nodes that collide with stored ones, barcode scans that fill the form, and the GPS
 * button. Each test starts the program with StartTest, works on the form through the helpers
 * below, and then checks toasts, result codes and rows in the NwkSensor content provider. The
 * nodes list changes only after a poll, so list checks go through NodesTabTest.pollUntil. The
 * @After method stops the program after every test.
 */
package nwk.baseStation.smartrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapquest.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import nwk.baseStation.smartrek.barcodeIntegrator.ScanditActivity;
import nwk.baseStation.smartrek.providers.NwkSensor;

@RunWith(RobolectricTestRunner.class)
public class NodeDetailTest {
	/**
	 * The type codes come from NodesTabTest so that both classes write and look up the same values
	 * (LEVEL 1, GATEWAY 5).
	 */
	static final int LEVEL = NodesTabTest.LEVEL, GATEWAY = NodesTabTest.GATEWAY;
	/**
	 * The exact toast text for a form that collides with one stored node; a collision with more
	 * than one node gives a different toast (see the edit case below).
	 */
	static final String EXISTS = "Node already exists!\nPlease verify MAC, S/N and BT MAC again.";

	@After
	public void stopPolling() {
		// Stops the program so that its polling does not keep running into the next test.
		StartTest.stopProgram();
	}

	/**
	 * Takes the intent of the next activity that was started and not yet consumed, so it must be
	 * called after the click that starts the activity.
	 */
	static Intent next() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static NwkNodesDetailActivityV2 open(Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the test reads or fills them.
		return Robolectric.buildActivity(NwkNodesDetailActivityV2.class, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Fills the form; a null leaves that field as it is. */
	static void fill(Activity a, int type, String name, String mac, String serial, String btmac) {
		((Spinner) a.findViewById(R.id.nodes_list_edit_type)).setSelection(new NwkSensor.Constants.Type.TypePageProp(NwkGlobals.getPageType()).getPageOfType(type));
		// Runs pending main-thread work so that the type selection takes effect before the text
		// fields are written.
		ShadowLooper.idleMainLooper();
		// values and ids are parallel arrays: entry i is written into field i, and a null entry
		// keeps what the form already holds.
		String[] values = { name, mac, serial, btmac };
		int[] ids = { R.id.nodes_list_edit_name, R.id.nodes_list_edit_mac, R.id.nodes_list_edit_serial, R.id.nodes_list_edit_btmac };
		for (int i = 0; i < ids.length; i++)
			if (values[i] != null)
				((EditText) a.findViewById(ids[i])).setText(values[i]);
	}

	/** Presses Confirm; true if the screen saved and closed. */
	static boolean confirm(Activity a) {
		// Clears earlier toasts so that the test's next read of the latest toast sees only what
		// this click produced.
		ShadowToast.reset();
		a.findViewById(R.id.nodes_list_edit_confirmButton).performClick();
		ShadowLooper.idleMainLooper();
		// A form that saved calls finish, so isFinishing stands for "saved and closed"; a refused
		// form stays open.
		return a.isFinishing();
	}

	static int count(String where, String... args) {
		// where and args go to the provider unchanged; a null where counts every row.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, null, where, args, null);
		int ret = cursor.getCount();
		cursor.close();
		return ret;
	}

	@Test
	public void addedNodeShowsInTheListAndEditRenamesIt() throws Exception {
		Activity screen = StartTest.startProgram();
		final NwkNodesActivityV3 nodes = NodesTabTest.nodesTab(screen);
		Shadows.shadowOf(nodes).clickMenuItem(R.id.nodes_list_menu_insert);
		NwkNodesDetailActivityV2 detail = open(next());
		// A form opened from the insert menu item carries the new-node title.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_nodes_list_edit_title_newnode), text(detail, R.id.nodes_list_edit_windowtitle));
		// The serial is typed in lower case as "ab-12", yet the count below finds "AB-12", so the
		// row holds the serial in upper case.
		fill(detail, LEVEL, "Tank C", "10.0.0.7", "ab-12", null);
		assertTrue(confirm(detail));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(detail).getResultCode());
		// The list updates only after the syncer polls the store, so the test waits on it rather
		// than reading the list at once.
		NodesTabTest.pollUntil(NodesTabTest.shows(nodes, LEVEL, "Tank C"));
		assertEquals(1, count("serialNumber = ? AND mac = ?", "AB-12", "10.0.0.7"));

		// Long-pressing the row and picking Edit starts the same form, this time loaded with the
		// stored node.
		NodesTabTest.pick(NodesTabTest.longPress(NodesTabTest.list(nodes, LEVEL), "Tank C"), R.string.nodes_list_contextmenu_edit);
		detail = open(next());
		assertEquals("Tank C", text(detail, R.id.nodes_list_edit_name));
		// Only the name changes; the nulls keep the loaded MAC, serial and Bluetooth MAC.
		fill(detail, LEVEL, "Tank D", null, null, null);
		assertTrue(confirm(detail));
		NodesTabTest.pollUntil(NodesTabTest.shows(nodes, LEVEL, "Tank D"));
	}

	@Test
	public void fieldsAreCheckedAndExistingNodesRefused() throws Exception {
		long tankA = NodesTabTest.insertNode(LEVEL, "Tank A", "10.0.0.2", null); // serial SN10002
		long gateway = NodesTabTest.insertNode(GATEWAY, "Gateway", "10.0.0.9", null);
		// The gateway is given a Bluetooth MAC so that the last duplicate case below has a value
		// to collide with.
		NodesTabTest.setColumn(gateway, "btmac", "AA:BB:CC:DD:EE:FF");
		StartTest.startProgram();
		// An intent with no "_id" extra opens the form for a new node.
		NwkNodesDetailActivityV2 detail = open(new Intent(RuntimeEnvironment.getApplication(), NwkNodesDetailActivityV2.class));

		// The empty name is refused even though the MAC and serial are valid.
		fill(detail, LEVEL, "", "10.0.0.5", "NEW1", null);
		assertFalse(confirm(detail));
		assertEquals(detail.getString(R.string.nodedetail_err_maintainfieldname), ShadowToast.getTextOfLatestToast());
		// "10.0" has only two octets and is refused; the null serial keeps "NEW1" from the step
		// before.
		fill(detail, LEVEL, "Tank B", "10.0", null, null);
		assertFalse(confirm(detail));
		assertEquals(detail.getString(R.string.nodedetail_err_maintainfieldmac), ShadowToast.getTextOfLatestToast());
		fill(detail, LEVEL, null, "10.0.0.25", null, null);
		((EditText) detail.findViewById(R.id.nodes_list_edit_mac)).getText().append("6"); // an octet over 255 can't be typed
		assertEquals("10.0.0.25", text(detail, R.id.nodes_list_edit_mac));

		// same MAC (also written another way), same serial in other case, same Bluetooth MAC in other case: all refused
		String[][] duplicates = { { "10.0.0.2", "NEW1", "" }, { "10.0.0.02", "NEW1", "" }, { "10.0.0.5", "sn10002", "" }, { "10.0.0.5", "NEW1", "aa:bb:cc:dd:ee:ff" } };
		for (String[] dup : duplicates) {
			fill(detail, dup[2].isEmpty() ? LEVEL : GATEWAY, "Tank B", dup[0], dup[1], dup[2]);
			assertFalse(confirm(detail));
			assertEquals(EXISTS, ShadowToast.getTextOfLatestToast());
		}
		// Still only the two inserted rows, so none of the refused saves wrote anything.
		assertEquals(2, count(null));

		// editing may keep the node's own MAC and serial, not take another node's
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), NwkNodesDetailActivityV2.class).putExtra("_id", tankA);
		detail = open(edit);
		fill(detail, LEVEL, null, "10.0.0.9", null, null); // the gateway's MAC, and its own serial
		assertFalse(confirm(detail));
		// A form that collides with more than one stored node gets this toast rather than EXISTS.
		assertEquals("Multiple conflicts found!", ShadowToast.getTextOfLatestToast());
		// With the serial changed to "NEW2", only the gateway's MAC still collides, which gives
		// the single-conflict toast.
		fill(detail, LEVEL, null, "10.0.0.9", "NEW2", null);
		assertFalse(confirm(detail));
		assertEquals(EXISTS, ShadowToast.getTextOfLatestToast());
		// Putting back Tank A's own MAC and serial is accepted because they belong to the row
		// being edited.
		fill(detail, LEVEL, "Tank A2", "10.0.0.2", "SN10002", null);
		assertTrue(confirm(detail));
		// The rename is stored under the same _id, so the edit updates the row and does not insert
		// a new one.
		assertEquals(1, count("_id = ? AND name = ?", "" + tankA, "Tank A2"));
	}

	/** Scans a code with the scanner screen that the form opens. */
	static void scan(Activity detail, String code) {
		// The barcode button starts the scanner activity, which the test then builds from the
		// started intent.
		detail.findViewById(R.id.nodes_list_edit_button_barcode).performClick();
		ScanditActivity scanner = Robolectric.buildActivity(ScanditActivity.class, next()).setup().get();
		// Inside the content view, the scanner's layout holds an EditText at child 0 and the
		// control that submits the code at child 1.
		ViewGroup engine = (ViewGroup) scanner.findViewById(android.R.id.content);
		engine = (ViewGroup) engine.getChildAt(0);
		((EditText) engine.getChildAt(0)).setText(code);
		// Clears older toasts so that the caller reads only the error this scan may raise.
		ShadowToast.reset();
		engine.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		// The scanner closes after each submission, bad codes included.
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void barcodeFillsTheFormAndBadCodesShowTheirErrorAndGpsTakesTheMapCursor() throws Exception {
		StartTest.startProgram();
		NwkNodesDetailActivityV2 detail = open(new Intent(RuntimeEnvironment.getApplication(), NwkNodesDetailActivityV2.class));
		// The code is a list of key=value pairs separated by semicolons; type=1 is LEVEL, which
		// the spinner check below confirms.
		scan(detail, "type=1;mac=10.0.0.5;sn=XY-1");
		assertEquals("10.0.0.5", text(detail, R.id.nodes_list_edit_mac));
		assertEquals("XY-1", text(detail, R.id.nodes_list_edit_serial));
		assertEquals(new NwkSensor.Constants.Type.TypePageProp(NwkGlobals.getPageType()).getPageOfType(LEVEL),
				((Spinner) detail.findViewById(R.id.nodes_list_edit_type)).getSelectedItemPosition());

		// Each bad code is paired with the name of the string resource for its error: no key=value
		// form, unknown type 99, octet 999, and no MAC.
		String[][] bad = { { "hello", "barcodedecode_err_format" }, { "type=99;mac=1.2.3.4", "barcodedecode_typeinvalid" },
				{ "type=1;mac=1.2.3.999", "barcodedecode_err_mac" }, { "type=1", "barcodedecode_err_missing" } };
		for (String[] code : bad) {
			scan(detail, code[0]);
			// Looks up the resource id from its name, so the table can list resources by name.
			int msg = detail.getResources().getIdentifier(code[1], "string", detail.getPackageName());
			// The toast joins the general barcode error, the specific reason and the raw code with
			// newlines.
			assertEquals(detail.getString(R.string.toast_upcBarcodeError) + "\n" + detail.getString(msg) + "\n" + code[0], ShadowToast.getTextOfLatestToast());
		}
		// Bad scans leave the MAC from the earlier good scan in place.
		assertEquals("10.0.0.5", text(detail, R.id.nodes_list_edit_mac));

		NwkGlobals.MapConfig.setLastMapCursorPosition(new GeoPoint(45.5, -73.6));
		detail.findViewById(R.id.nodes_list_edit_gps_button).performClick();
		// The GPS button copies the last map cursor position and shows it to three decimals, so
		// 45.5 becomes "45.500".
		assertEquals("Lat: 45.500\nLng: -73.600", text(detail, R.id.nodes_list_edit_gps));
	}
}
