package nwk.baseStation.smartrek.bluetoothLink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.NwkNodesActivityV3;
import nwk.baseStation.smartrek.StartTest;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNodeActivityStarter;
import nwk.baseStation.smartrek.providers.node.NwkNode;
import radiostandin.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class RadioLinkTest {
	/**
	 * Bluetooth address of the link's radio; the principal row carries it as its btmac.
	 */
	static final String BTMAC = "00:11:22:33:44:55";
	// CO2 node: preamble 9E, RSSI 200, 4.5 V, 800 ppm
	static final String CO2 = "node 0.0.1.2 9E C8 5A 20 03\n";
	// a gateway radio already set as the program wants it (default nwk and channel 1), two phases per poll
	static final String SET_UP = "reg 0 03 01\nreg 0 04 01\nreg 0 07 02\nreg 0 0B 01\nreg 0 11 01\nreg 1 02 02 01 64 00 0A 00\n";

	/**
	 * Main screen of the last startProgramAndService call, kept so tests can open its tabs and
	 * node screens.
	 */
	static android.app.Activity sScreen;
	RadioStandIn mRadio;
	ServiceController<BluetoothService> mService;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Fills data and configuration with the encodings of a freshly created node of the type, and
	 * returns the new row id taken from the insert's URI.
	 */
	static long insertRow(int type, String mac, String btmac) {
		NwkNode node = NwkSensor.Constants.Type.createNode(type);
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("name", "row " + mac);
		values.put("mac", mac);
		values.put("btmac", btmac);
		values.put("data", node.encodeDataString());
		values.put("configuration", node.encodeConfigString());
		return ContentUris.parseId(app().getContentResolver().insert(NwkSensor.Sensors.CONTENT_URI, values));
	}

	static ContentValues row(long id) {
		Cursor c = app().getContentResolver().query(ContentUris.withAppendedId(NwkSensor.Sensors.CONTENT_URI, id), NwkSensor.projection, null, null, null);
		ContentValues values = new ContentValues();
		// Fails the test if the id has no row.
		assertTrue(c.moveToFirst());
		android.database.DatabaseUtils.cursorRowToContentValues(c, values);
		c.close();
		return values;
	}

	static String data(long id) {
		String data = row(id).getAsString("data");
		// Null data becomes empty text so callers can test it with contains.
		return (data == null) ? "" : data;
	}

	static int statusMsg(long id) {
		// Turns the row's status text into the string resource id of its message, for comparing
		// with R.string ids.
		return NwkSensor.Constants.Status.fetchMessageID(row(id).getAsString("status"));
	}

	/**
	 * Starts the program with the stand-in radio on the Bluetooth socket the program opens to
	 * BTMAC, and runs the radio service the main screen starts.
	 */
	static ServiceController<BluetoothService> startWithRadio(RadioStandIn radio, long principalRowId) throws Exception {
		// The radio is attached to the streams of a socket for BTMAC with the serial-port UUID
		// before the program starts, so it is in place when the service connects.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BTMAC).createRfcommSocketToServiceRecord(BtMisc.SPP_UUID);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		radio.start(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), 0);
		return startProgramAndService(principalRowId);
	}

	static ServiceController<BluetoothService> startProgramAndService(long principalRowId) throws Exception {
		// The row is saved as the principal node before the program starts and reads it.
		NwkGlobals.RF.savePrincipalNodeDBRowIDBuffered(app(), "test", principalRowId);
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		sScreen = StartTest.startProgram();
		Intent intent;
		// Drains the queue of services the program asked to start, skipping others, and builds
		// only the radio service through create and one start command with start id 1.
		while ((intent = Shadows.shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(BluetoothService.class.getName())) {
				return Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
			}
		}
		// Reached when the queue empties without a radio service.
		throw new AssertionError("the program did not start the radio service");
	}

	/** Runs broadcast cycles of the radio (one each 500 ms of the program's clock) until cond holds. */
	static void cyclesUntil(RadioStandIn radio, int maxCycles, Callable<Boolean> cond) throws Exception {
		// One cycle is a radio tick, 40 ms of real time for the service's threads, 500 ms of the
		// looper clock, then the check; 400 cycles therefore allow 200 s of program time before
		// the test fails.
		for (int i = 0; i < maxCycles; i++) {
			radio.tick();
			Thread.sleep(40);
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			if (cond.call()) return;
		}
		fail("not reached in " + maxCycles + " cycles");
	}

	/** Switches the radio off, then shuts the service down softly as the program's exit does. */
	@After
	public void tearDown() throws Exception {
		// The program is stopped first, so its poller no longer reaches the database while the
		// service winds down.
		StartTest.stopProgram();
		if (mRadio != null) mRadio.stop();
		if (mService != null) {
			mService.get().softShutdownRequest();
			// Waits up to 400 rounds, each 20 ms real and 500 ms of looper clock, for the service
			// to stop itself after the soft shutdown request; it must have done so before destroy.
			for (int i = 0; i < 400 && !Shadows.shadowOf(mService.get()).isStoppedBySelf(); i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			}
			assertTrue(Shadows.shadowOf(mService.get()).isStoppedBySelf());
			mService.destroy();
		}
	}

	@Test
	public void gatewayLinkPollsTheNodesIntoTheirRows() throws Exception {
		// Type 5 with BTMAC is the gateway the link connects through; the silent row is a CO2 node
		// the radio holds no answer for.
		final long gateway = insertRow(5, "0.0.0.1", BTMAC);
		final long co2 = insertRow(37, "0.0.1.2", null);
		final long rtd = insertRow(2, "0.0.1.3", null);
		final long silent = insertRow(37, "0.0.1.4", null);
		mRadio = new RadioStandIn(false, 1);
		mRadio.load(new StringReader(CO2 + "node 0.0.1.3 92 C8 5A D2 00 00 00\n"));
		mService = startWithRadio(mRadio, gateway);

		// connected: the radio's registers corrected to the program's settings, then the nodes polled
		cyclesUntil(mRadio, 400, () -> data(co2).contains("CO2=800") && data(rtd).length() > 0 && row(rtd).getAsInteger("processed") == 128);
		assertEquals(nwk.baseStation.smartrek.R.string.status_link_connected, statusMsg(gateway));
		// The radio's registers must now hold the program's default network, channel and the
		// gateway type's property id.
		assertEquals(NwkGlobals.RF.getDefaultNwk(), mRadio.getRegister(0, 0x03)[0]);
		assertEquals(NwkGlobals.RF.getDefaultCh(), mRadio.getRegister(0, 0x04)[0]);
		assertEquals(NwkSensor.Constants.Type.createNode(5).getPropertyType().getID(), mRadio.getRegister(0, 0x07)[0]);
		// the node list shows the reading in the CO2 node's row
		final android.app.Activity nodes = StartTest.openTab((android.app.TabActivity) sScreen, NwkNodesActivityV3.TAB_TAG);
		ViewPager pager = (ViewPager) nodes.findViewById(nwk.baseStation.smartrek.R.id.nodepager);
		// Moves the pager to the page holding type 37; the list on that page is found by view id
		// 37.
		pager.setCurrentItem(new NwkSensor.Constants.Type.TypePageProp(NwkGlobals.getPageType()).getPageOfType(37), false);
		// The reading is looked for in the row views the list's adapter builds.
		cyclesUntil(mRadio, 20, () -> rowTexts((ExpandableListView) nodes.findViewById(37)).contains("800ppm"));
		// and so does its screen
		NwkNodeActivityStarter.startNodeActivity(sScreen, co2);
		// startNodeActivity only asks for an activity start, so the screen is built from that
		// intent and all its texts gathered with a | after each.
		Intent open = Shadows.shadowOf(sScreen).getNextStartedActivity();
		android.app.Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(android.app.Activity.class), open).setup().get();
		ShadowLooper.idleMainLooper();
		StringBuilder shown = new StringBuilder();
		texts(screen.getWindow().getDecorView(), shown);
		java.util.regex.Matcher rssi = java.util.regex.Pattern.compile("RSSI=(\\d+)").matcher(data(co2));
		// The RSSI is taken from the node's data and must be found and differ from 255. The screen
		// must show a text ending in "RSSI <value>".
		assertTrue(rssi.find() && !rssi.group(1).equals("255"));
		assertTrue(shown.toString(), shown.toString().contains("RSSI " + rssi.group(1) + "|"));

		// a changed reading shows on the next round
		mRadio.load(new StringReader("node 0.0.1.2 9E C8 5A 58 02\n"));
		// 58 02 read low byte first is 0x0258 = 600.
		cyclesUntil(mRadio, 100, () -> data(co2).contains("CO2=600"));

		// a setting changed on the node's screen goes out in its next poll command (low threshold 800 ppm)
		ContentValues config = new ContentValues();
		config.put("configuration", "CO2LOWTHRESHOLD=800;CO2HITHRESHOLD=5000");
		app().getContentResolver().update(ContentUris.withAppendedId(NwkSensor.Sensors.CONTENT_URI, co2), config, null, null);
		// Waits for a poll command (type 0x0C) ending in the threshold bytes: read low byte first,
		// 20 03 is 800 and 88 13 is 5000, the two values just set.
		cyclesUntil(mRadio, 100, () -> count(mRadio, 0x0C, "02 01 00 00 20 03 88 13") > 0);

		// the node that never answers ends its retries with the no-reply error
		cyclesUntil(mRadio, 100, () -> statusMsg(silent) == nwk.baseStation.smartrek.R.string.status_error_noreply);

		// the radio switched off: the link goes to reconnecting (then tries to connect again)
		final java.util.Set<Integer> seen = java.util.Collections.synchronizedSet(new java.util.HashSet<Integer>());
		// Records the gateway's status at each change notification, so a reconnecting status that
		// passes quickly is still seen. The set is synchronized because, with no handler given,
		// onChange runs on the notifying thread.
		app().getContentResolver().registerContentObserver(NwkSensor.Sensors.CONTENT_URI, true, new android.database.ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				seen.add(statusMsg(gateway));
			}
		});
		mRadio.stop();
		cyclesUntil(mRadio, 100, () -> seen.contains(nwk.baseStation.smartrek.R.string.status_link_reconnecting));
	}

	static String rowTexts(ExpandableListView list) {
		StringBuilder sb = new StringBuilder();
		// A missing list or adapter gives empty text rather than failing.
		ExpandableListAdapter adapter = (list == null) ? null : list.getExpandableListAdapter();
		// Each child row view is built by the adapter and its texts gathered.
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++) texts(adapter.getChildView(g, c, false, null, list), sb);
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb) {
		// Depth-first: a TextView's text and a |, then any children in order.
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	static int count(RadioStandIn radio, int type, String hexTail) {
		int n = 0;
		for (byte[] m : radio.getReceived()) {
			// The type byte is masked to unsigned so types of 0x80 and up compare correctly; an
			// empty tail matches every message of the type.
			if ((m[0] & 0xFF) == type && BluetoothRx.sprintByteBuffer(m).endsWith(hexTail)) n++;
		}
		return n;
	}

	@Test
	public void firstConnectionWritesAChangedDynWithoutResetThenServiceAnswersPingAndPairing() throws Exception {
		final long gateway = insertRow(5, "0.0.0.1", BTMAC);
		mRadio = new RadioStandIn(false, 1);
		// The radio's register 1/0x02 differs from the row's DYN, whose hex 02 01 64 00 0A 00 is
		// the bytes 2, 1, 100, 0, 10, 0 checked below.
		mRadio.load(new StringReader(SET_UP + "reg 1 02 03 02 32 00 0A 00\n"));
		ContentValues dyn = new ContentValues();
		dyn.put("configuration", "DYN=020164000A00");
		app().getContentResolver().update(ContentUris.withAppendedId(NwkSensor.Sensors.CONTENT_URI, gateway), dyn, null, null);
		mService = startWithRadio(mRadio, gateway);
		// Once a type 0x0A message reaches the radio, the register must hold the row's DYN bytes,
		// and no type 0x02 or 0x04 message may have been sent.
		cyclesUntil(mRadio, 60, () -> count(mRadio, 0x0A, "") > 0);
		assertArrayEquals(new byte[] { 2, 1, 100, 0, 10, 0 }, mRadio.getRegister(1, 0x02));
		assertEquals(0, count(mRadio, 0x02, ""));
		assertEquals(0, count(mRadio, 0x04, ""));

		// the service answers a ping, and gives its radio the PIN when the radio asks to pair
		app().sendBroadcast(new Intent(BluetoothService.ACTION_MSG_PING).setPackage(app().getPackageName()).putExtra(Intent.EXTRA_TEXT, "test.PONG"));
		ShadowLooper.idleMainLooper();
		boolean ponged = false;
		for (Intent i : Shadows.shadowOf(app()).getBroadcastIntents()) ponged |= "test.PONG".equals(i.getAction());
		assertTrue(ponged);
		android.bluetooth.BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BTMAC);
		// A bonding state change for the radio's device must make the service set the default PIN
		// on it.
		app().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED).setPackage(app().getPackageName())
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, android.bluetooth.BluetoothDevice.BOND_BONDING));
		ShadowLooper.idleMainLooper();
		assertArrayEquals(BtConst.getBluetoothDefaultPin(), Shadows.shadowOf(device).getPin());
	}

	@Test
	public void pollingTakesPriorityFirstGroupsSameTypeAndRetriesThrice() throws Exception {
		final long gateway = insertRow(5, "0.0.0.1", BTMAC);
		// The row's DYN has the same bytes as SET_UP's register 1/0x02.
		ContentValues dyn = new ContentValues();
		dyn.put("configuration", "DYN=020164000A00");
		app().getContentResolver().update(ContentUris.withAppendedId(NwkSensor.Sensors.CONTENT_URI, gateway), dyn, null, null);
		final long co2 = insertRow(37, "0.0.1.2", null);
		final long silent = insertRow(37, "0.0.1.4", null);
		final long rtd = insertRow(2, "0.0.1.3", null);
		ContentValues prio = new ContentValues();
		prio.put("priority", 1);
		app().getContentResolver().update(ContentUris.withAppendedId(NwkSensor.Sensors.CONTENT_URI, rtd), prio, null, null);
		mRadio = new RadioStandIn(false, 1);
		mRadio.load(new StringReader(SET_UP + CO2 + "node 0.0.1.3 92 C8 5A D2 00 00 00\n"));
		mService = startWithRadio(mRadio, gateway);

		cyclesUntil(mRadio, 100, () -> statusMsg(silent) == nwk.baseStation.smartrek.R.string.status_error_noreply);
		java.util.List<String> polls = new java.util.ArrayList<String>();
		// Keeps the hex text of every poll command (type 0x0C) the radio received, in order of
		// arrival.
		for (byte[] m : mRadio.getReceived()) if (m[0] == 0x0C) polls.add(BluetoothRx.sprintByteBuffer(m));
		// two phases: the high priority RTD node first (alone, its type differs), then both CO2 nodes in one frame
		assertTrue(polls.get(0), polls.get(0).startsWith("0C 00 0F 03 01 00 00 00 00 82"));
		assertTrue(polls.get(1), polls.get(1).startsWith("0C 00 0F 02 01 00 04 01 00 8E"));
		// the silent node: sent three times, then given up with the no-reply error
		int silentPolls = 0;
		// Frames that carry the silent node are matched by the byte run 04 01 00.
		for (String p : polls) if (p.contains("04 01 00")) silentPolls++;
		assertEquals(3, silentPolls);
		// The CO2 node that shared a frame with the silent one still gets its reading.
		assertTrue(data(co2).contains("CO2=800"));
	}
}
