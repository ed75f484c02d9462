/*
 * Drives the settings screen and the online-folder configs of the running program, then checks
 * what they change: stored preferences, the node database and the cloud folder's JSON tables. Each
 * test starts the program through StartTest. setUp points the folder root at a fresh temporary
 * directory, so tables written by one test are not seen by the next. The static helpers open
 * settings and tap, choose and type into preferences as a user does. They then let the main looper
 * run, so the program's handlers act before the assertions read results.
 */
package nwk.baseStation.smartrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cloudfolder.CloudFolder;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNodeLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Stops the poller that startProgram left running, before the next test builds its own
	 * program.
	 */
	@After
	public void stopProgram() {
		StartTest.stopProgram();
	}

	/**
	 * Temporary root of the cloud folder for this test; every CloudFolder reads and writes under
	 * it through the system property set in setUp.
	 */
	File mRoot;

	@Before
	public void setUp() throws Exception {
		// A new directory per test keeps table files from earlier tests out of this one.
		mRoot = Files.createTempDirectory("cloudfolder").toFile();
		System.setProperty(CloudFolder.ROOT_PROPERTY, mRoot.getPath());
		// Both service configs get the same starting values: writer, table 0, empty password,
		// notifications off.
		for (OnlineFolderCfg cfg : new OnlineFolderCfg[] { NwkGlobals.GoogleDrive.getConfig(), NwkGlobals.DropBox.getConfig() }) {
			cfg.setIsWriter(true);
			cfg.setTableID(0);
			cfg.setTablePwd("");
			cfg.setOnlineFolderNotifications(false);
		}
		// Both are disabled, so no service is in use until a test enables one or chooses it on the
		// settings screen.
		NwkGlobals.GoogleDrive.getConfig().setEnabled(false);
		NwkGlobals.DropBox.getConfig().setEnabled(false);
	}

	/** Opens the settings screen from the main screen's menu. */
	static NwkConfigActivity openSettings(Activity main) {
		// Robolectric doesn't start the activity the menu click asks for, so the intent is checked
		// and the activity is built from it and taken through setup.
		Shadows.shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(NwkConfigActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(NwkConfigActivity.class, next).setup().get();
	}

	/** Taps a preference of the screen, as a person does. */
	static void tap(PreferenceActivity settings, String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Compares by identity: the adapter item must be the very Preference object the screen
			// holds for the key. Only the root screen's rows are searched, so a preference inside
			// a sub-screen is not found.
			if (adapter.getItem(i) == settings.findPreference(key)) {
				screen.onItemClick(null, null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Reached when no root-screen row holds the key, failing the test.
		throw new AssertionError("no preference " + key);
	}

	/**
	 * Clicks the item at the given position of the list dialog the tapped preference opens; for
	 * config_table_by, position 1 is stored as the int 1.
	 */
	static void choose(PreferenceActivity settings, String key, int item) {
		tap(settings, key);
		// The latest dialog is the one the tap just showed; idling afterwards lets the
		// preference's change handling run.
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Fills an edit-text preference as a user would: the tap opens its dialog, the text goes into
	 * the preference's own EditText, and the OK button commits it through change handling that may
	 * refuse it.
	 */
	static void type(PreferenceActivity settings, String key, String text) {
		tap(settings, key);
		((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Gives null when no row has the id; the cursor is closed on both paths.
	 */
	static String nodeName(ContentResolver cr, long id) {
		Cursor c = cr.query(NwkSensor.Sensors.CONTENT_URI, new String[] { "name" }, "_id=?", new String[] { Long.toString(id) }, null);
		try {
			// Column 0 is the only one projected, the name.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Reads the table nodes_table_<id>.json from the account's Google Drive folder, so
	 * table("site", 2) reads nodes_table_2.json; null when the folder gives no text for that name.
	 */
	JSONObject table(String account, int id) throws Exception {
		String text = new CloudFolder("googledrive", account).read("nodes_table_" + id + ".json");
		return (text == null) ? null : new JSONObject(text);
	}

	@Test
	public void settingsScreenDrivesNodeListModeAndOnlineFolderWriterAndReader() throws Exception {
		Activity main = StartTest.startProgram();
		NwkConfigActivity settings = openSettings(main);
		SharedPreferences prefs = NwkGlobals.getPrefs(main);

		// node list by group: the main screen reopens and the list tab has a page per group
		choose(settings, "config_table_by", 1);
		// The chosen position is kept as an int preference.
		assertEquals(1, prefs.getInt("config_table_by", 0));
		// Changing the list mode makes the settings screen start the main screen again.
		assertEquals(NwkBaseStationActivity.class.getName(), Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		long tank = NodesTabTest.insertNode(1, "Tank A", "10.0.0.2", null);
		NodesTabTest.setColumn(tank, "groups", "North");
		// A fresh main screen is started so the node tab is built in group mode; page 1 must then
		// hold the node under a header naming its group.
		NwkNodesActivityV3 byGroup = NodesTabTest.nodesTab(StartTest.startProgram());
		NodesTabTest.pollUntil(NodesTabTest.shows(byGroup, 1, "Tank A"));
		assertEquals("North", NodesTabTest.header(NodesTabTest.list(byGroup, 1)));

		// Google Drive as the folder's writer, table 3 with a password
		choose(settings, "onlineFolderMode", GoogleDriveCfg.MODE_GDRIVE);
		// Each value goes through the same preference dialog path; isWriter is still true from
		// setUp.
		type(settings, "onlineFolderAccount", "station@example");
		type(settings, "onlineFolderTableID", "3");
		type(settings, "onlineFolderTablePwd", "secret");
		assertTrue(NwkGlobals.OnlineFolder.getConfig().isWriter());

		// a blank table id is refused
		type(settings, "onlineFolderTableID", "");
		// The blank id is refused: the table id stays at 3 and a toast gives the reason.
		assertEquals(3, NwkGlobals.OnlineFolder.getConfig().getTableID());
		assertEquals(main.getString(R.string.toast_onlinefolder_tableid_invalid), ShadowToast.getTextOfLatestToast());

		ContentResolver cr = main.getContentResolver();
		long id = NodesTabTest.insertNode(0, "Pump 1", "0A0B0C", null);
		// After this action the table file must sit under the typed account and id 3, holding the
		// typed password and the node's row keyed by its row id.
		OnlineSharedFolderDBRC.sendSpecialActionIntent(main, id, 2, null);
		ShadowLooper.idleMainLooper();
		JSONObject table = table("station@example", 3);
		assertEquals("secret", table.getString("pwd"));
		assertEquals("Pump 1", table.getJSONObject("rows").getJSONObject(Long.toString(id)).getString("name"));

		cr.delete(NwkSensor.Sensors.CONTENT_URI, "_id=?", new String[] { Long.toString(id) });
		// The row is deleted from the database first, so this action has only the id to go by; the
		// table must then lose that id's entry.
		OnlineSharedFolderDBRC.sendSpecialActionIntent(main, id, 1, null);
		ShadowLooper.idleMainLooper();
		assertFalse(table("station@example", 3).getJSONObject("rows").has(Long.toString(id)));

		// another station writes a node into the table; as a reader this one takes it at the next refresh
		JSONObject row = new JSONObject().put("_id", 77).put("type", 0).put("name", "Remote tank").put("mac", "112233");
		// Written straight into the folder as another station would, with the same password, so
		// this station accepts it once it reads.
		new CloudFolder("googledrive", "station@example").write("nodes_table_3.json",
				new JSONObject().put("pwd", "secret").put("rows", new JSONObject().put("77", row)).toString());
		// Tapping the writer checkbox turns it off, making this station a reader.
		tap(settings, "onlineFolderWriter");
		assertFalse(NwkGlobals.OnlineFolder.getConfig().isWriter());
		// The refresh request makes the reader copy the table's rows into the local database, so
		// row 77 appears with its name.
		main.sendBroadcast(new Intent(OnlineSharedFolderDBRC.ACTION_REQUESTDRIVEREFRESH).addCategory(Intent.CATEGORY_DEFAULT));
		ShadowLooper.idleMainLooper();
		assertEquals("Remote tank", nodeName(cr, 77));
	}

	@Test
	public void configsSaveAndLoadAndFollowTheChosenService() throws Exception {
		Activity main = StartTest.startProgram();
		GoogleDriveCfg drive = NwkGlobals.GoogleDrive.getConfig();
		DropBoxCfg dropBox = NwkGlobals.DropBox.getConfig();
		drive.setEnabled(false);
		dropBox.setEnabled(true);
		// Enabling Dropbox alone makes its config the one in use; the check is by identity.
		assertTrue(NwkGlobals.OnlineFolder.getConfig() == dropBox);
		dropBox.setAccountName("box");
		dropBox.setTableID(12); // out of range: kept at its value
		dropBox.setTableID(4);
		// Trace: setUp left table 0, 12 is refused, 4 is taken, 12 is refused again, so 4 is what
		// gets saved.
		dropBox.setTableID(12);
		dropBox.setRefreshRate(GoogleDriveCfg.REFRESH_180SEC);
		dropBox.setIsWriter(false);
		drive.setAccountName("drive");
		NwkGlobals.OnlineFolder.saveSettings(main);

		// The values are overwritten after saving, so the load can only get them back from
		// storage.
		dropBox.setAccountName("");
		dropBox.setEnabled(false);
		dropBox.setTableID(0);
		drive.setAccountName("");
		NwkGlobals.loadSettings(main);
		assertTrue(NwkGlobals.OnlineFolder.getConfig() == dropBox);
		// The chosen service is read through the Google Drive config, which reports Dropbox here.
		assertEquals(GoogleDriveCfg.MODE_DROPBOX, drive.getGDriveOrDropBox());
		assertEquals("box", dropBox.getAccountName());
		assertEquals(4, dropBox.getTableID());
		// REFRESH_180SEC comes back as 180 × 1000 = 180000 ms.
		assertEquals(180000, dropBox.getRefreshRateMsec(0));
		assertFalse(dropBox.isWriter());
		assertEquals("drive", drive.getAccountName());

		// neither enabled: none in use, so no folder
		dropBox.setEnabled(false);
		assertEquals(GoogleDriveCfg.MODE_NONE, drive.getGDriveOrDropBox());
		assertNull(OnlineSharedFolderDBRC.getFolder());
	}

	@Test
	public void writerAndReaderPathsKeepTheTableAndRefuseAWrongPassword() throws Exception {
		Activity main = StartTest.startProgram();
		ContentResolver cr = main.getContentResolver();
		GoogleDriveCfg drive = NwkGlobals.GoogleDrive.getConfig();
		drive.setEnabled(true);
		drive.setAccountName("site");
		drive.setIsWriter(true);
		drive.setTablePwd("a");
		drive.setTableID(1);
		long kept = NodesTabTest.insertNode(0, "Kept", "010101", null);
		// The config-changed broadcast makes the writer write its table, including the node
		// inserted just before.
		GoogleDriveCfg.sendGoogleDriveCfgChangedIntent(main);
		ShadowLooper.idleMainLooper();
		assertTrue(table("site", 1).getJSONObject("rows").has(Long.toString(kept)));

		// a new table id: the writer writes the new table and drops the previous one
		drive.setPreviousTableID(1);
		// The previous id and the delete flag are set before the id changes, so the writer knows
		// which table to remove; it clears the flag once done.
		drive.setMustDeletePreviousTable(true);
		drive.setTableID(2);
		GoogleDriveCfg.sendGoogleDriveCfgChangedIntent(main);
		ShadowLooper.idleMainLooper();
		assertNull(table("site", 1));
		assertTrue(table("site", 2).getJSONObject("rows").has(Long.toString(kept)));
		assertFalse(drive.getMustDeletePreviousTable());

		// a reader with another password is refused and keeps its nodes
		drive.setIsWriter(false);
		// Password b doesn't match the table's a, so the read is refused and the local-only node
		// survives.
		drive.setTablePwd("b");
		long local = NodesTabTest.insertNode(0, "Local only", "020202", null);
		GoogleDriveCfg.sendGoogleDriveCfgChangedIntent(main);
		ShadowLooper.idleMainLooper();
		assertEquals("Local only", nodeName(cr, local));
		// a reader of a table the folder doesn't hold yet keeps its nodes and says so
		drive.setTableID(5);
		GoogleDriveCfg.sendGoogleDriveCfgChangedIntent(main);
		ShadowLooper.idleMainLooper();
		assertEquals("Local only", nodeName(cr, local));
		assertEquals("Online folder: no table 5 in the folder yet; nodes kept", ((TextView) main.findViewById(R.id.main_logBar)).getText().toString());
		// Back to table 2, which exists, for the mirrored read below.
		drive.setTableID(2);

		// with the right password it mirrors the table: a node the table lacks goes, a changed one changes
		drive.setTablePwd("a");
		// The table is edited in the folder directly, so the next read finds a changed name for
		// the kept node.
		JSONObject t = table("site", 2);
		t.getJSONObject("rows").getJSONObject(Long.toString(kept)).put("name", "Renamed");
		new CloudFolder("googledrive", "site").write("nodes_table_2.json", t.toString());
		drive.setOnlineFolderNotifications(true);
		// With notifications on, the refresh also posts a notification under NOTIFICATION_ID.
		main.sendBroadcast(new Intent(OnlineSharedFolderDBRC.ACTION_REQUESTDRIVEREFRESH));
		ShadowLooper.idleMainLooper();
		assertNull(nodeName(cr, local));
		assertEquals("Renamed", nodeName(cr, kept));
		assertNotNull(Shadows.shadowOf((android.app.NotificationManager) main.getSystemService(Activity.NOTIFICATION_SERVICE))
				.getNotification(OnlineSharedFolderDBRC.NOTIFICATION_ID));

		// a node screen asks for the node's log folder refresh: its log goes to the folder's logs/, then the end is told
		drive.setIsLogEnabled(true);
		// The node's log file is found by its MAC given as an int; its text is what must reach the
		// folder's logs/.
		File log = NwkNodeLog.getLogFile(main, 0x0A0B0C);
		FileUtils.writeStringToFile(log, "records", "UTF-8");
		drive.setMustRefreshLogFolderNow(true);
		drive.setLogFolderMacInt(0x0A0B0C);
		// The DESABLED action starts the upload; when it is done the program clears the
		// must-refresh flag and broadcasts the ENABLED action.
		main.sendBroadcast(new Intent(OnlineSharedFolderDBRC.ACTION_REFRESHLOGFOLDERNOW_DESABLED));
		ShadowLooper.idleMainLooper();
		assertEquals("records", new CloudFolder("googledrive", "site").read("logs/" + log.getName()));
		assertFalse(drive.mustRefreshLogFolderNow());
		boolean isEnded = false;
		// Scans every broadcast the application sent during the test for the ENABLED action.
		for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			isEnded |= OnlineSharedFolderDBRC.ACTION_REFRESHLOGFOLDERNOW_ENABLED.equals(sent.getAction());
		assertTrue(isEnded);
	}

	@Test
	public void logFilterOfANodeIsKeptForTheDebugLog() throws Exception {
		Activity main = StartTest.startProgram();
		Intent intent = new Intent(NwkConfigActivity.ACTION_SETLOGFILTER).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("name", "Pump 1");
		intent.putStringArrayListExtra("filterspec", new ArrayList<String>(Arrays.asList("NwkNode:V", "BluetoothService:D")));
		main.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
		// The filter entries are stored as one string joined by single spaces.
		assertEquals("NwkNode:V BluetoothService:D", NwkGlobals.getPrefs(main).getString("logFilterSpec", ""));
	}
}
