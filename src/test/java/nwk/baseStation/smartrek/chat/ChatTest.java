/*
 * Exercises the base station's chat screen under Robolectric: rows inserted into the sensor
 * content provider give the stations and the gateway, the program is started on its chat tab, and
 * the helpers find the group list and conversation fragments by tag and drive them. One test
 * carries a message through BluetoothService to mRadio over the shadow Bluetooth socket, then
 * checks its delivery status, the truck's reply and deleting the history. The others check group
 * creation and membership rules, new-message flags and step-by-step history loading from
 * DatabaseHandler. tearDown touches mService only when mRadio is set, so the test that starts the
 * service assigns both.
 */
package nwk.baseStation.smartrek.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import nwk.baseStation.smartrek.NwkComActivity;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.StartTest;
import nwk.baseStation.smartrek.bluetoothLink.BluetoothService;
import nwk.baseStation.smartrek.bluetoothLink.BtMisc;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.snifferComm.MeshPipeAndroidShared;
import radiostandin.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	static final int OWN = NwkSensor.Constants.Mac.getMACInteger("10.0.0.1");
	static final int TRUCK = NwkSensor.Constants.Mac.getMACInteger("10.0.0.2");
	static final int BOAT = NwkSensor.Constants.Mac.getMACInteger("10.0.0.3");
	/**
	 * Stored in the gateway row's btmac column; the same string fetches the shadow socket that
	 * mRadio is attached to, and the test relies on that being the socket the service gets.
	 */
	static final String BTMAC = "00:11:22:33:44:55";

	/**
	 * Set only by the test that runs the radio link; its being null is what makes tearDown skip
	 * the radio shutdown.
	 */
	RadioStandIn mRadio;
	ServiceController<BluetoothService> mService;

	/**
	 * Only type, name and mac are filled; the id is parsed from the URI the provider returns.
	 * These tests use type 5 for the gateway and type 7 for the other stations.
	 */
	static long addRow(int type, String name, String mac) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		v.put("name", name);
		v.put("mac", mac);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(NwkSensor.Sensors.CONTENT_URI, v));
	}

	/** The program started with (or without) a gateway principal node and two other stations, on its chat tab. */
	static NwkComActivity openChat(boolean withPrincipalNode) throws Exception {
		long gateway = addRow(5, "Base", "10.0.0.1");
		addRow(7, "Truck", "10.0.0.2");
		addRow(7, "Boat", "10.0.0.3");
		// The principal node is saved by row id; with false no principal node is set.
		if (withPrincipalNode) NwkGlobals.RF.savePrincipalNodeDBRowIDBuffered(RuntimeEnvironment.getApplication(), "test", gateway);
		NwkComActivity chat = (NwkComActivity) StartTest.openTab((TabActivity) StartTest.startProgram(), NwkComActivity.TAB_TAG);
		// Runs the main looper's work posted during startup for 200 ms, so the chat fragments and
		// group list exist before the helpers look them up.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return chat;
	}

	static View fragmentView(NwkComActivity chat, String tag) {
		// A fragment not added under that tag makes this throw a NullPointerException.
		return chat.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	static void openGroup(NwkComActivity chat, String name) {
		// Every item whose name matches is clicked, so a duplicate name is clicked twice and an
		// unknown name clicks nothing.
		ListView groups = (ListView) fragmentView(chat, "usersfragment").findViewById(android.R.id.list);
		for (int i = 0; i < groups.getAdapter().getCount(); i++)
			if (((Group) groups.getAdapter().getItem(i)).getGroupName().equals(name)) groups.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	static void send(NwkComActivity chat, String text) {
		View view = fragmentView(chat, "chatfragment");
		((EditText) view.findViewById(R.id.txtMessage)).setText(text);
		// Idling afterwards lets the Send handler's posted work reach the conversation list.
		view.findViewById(R.id.btnSend).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A chat text of another station as the radio hands it on: 26 ch 'C' seq src n dest... avatar sender time text. */
	static byte[] chatFromRadio(int src, int[] dest, String sender, String time, String text) throws Exception {
		// DataOutputStream writes ints big-endian and prefixes each writeUTF string with a
		// two-byte length; for dest {-1} the count byte is 1, followed by four 0xFF bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] {0x26, 0, 'C', 9});
		out.writeInt(src);
		out.writeByte(dest.length);
		for (int mac : dest) out.writeInt(mac);
		out.writeInt(R.drawable.avatar0);
		out.writeUTF(sender);
		out.writeUTF(time);
		out.writeUTF(text);
		return bytes.toByteArray();
	}

	static ListView conversation(NwkComActivity chat) {
		return (ListView) fragmentView(chat, "chatfragment").findViewById(R.id.viewChat);
	}

	@Test
	public void sendsReceivesConfirmsAndDeletesHistory() throws Exception {
		// the gateway principal node's radio: the stand-in, on the Bluetooth socket the program opens
		long gateway = addRow(5, "Base", "10.0.0.1");
		// The gateway gets a Bluetooth address and a type-5 node's default configuration, and is
		// then saved as the principal node, so the started service links to BTMAC.
		ContentValues v = new ContentValues();
		v.put("btmac", BTMAC);
		v.put("configuration", NwkSensor.Constants.Type.createNode(5).encodeConfigString());
		RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(NwkSensor.Sensors.CONTENT_URI, gateway), v, null, null);
		NwkGlobals.RF.savePrincipalNodeDBRowIDBuffered(RuntimeEnvironment.getApplication(), "test", gateway);
		addRow(7, "Truck", "10.0.0.2");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		ShadowBluetoothSocket socket = Shadow.extract(adapter.getRemoteDevice(BTMAC).createRfcommSocketToServiceRecord(BtMisc.SPP_UUID));
		mRadio = new RadioStandIn(false, OWN);
		// The socket's output sink becomes mRadio's input and its input feeder becomes mRadio's
		// output, so what the program writes, mRadio reads.
		mRadio.start(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), 0);
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		// The truck's message goes to -1, which puts it in "All". Queued before the program
		// starts, it arrives over the link later as the conversation's second item.
		mRadio.pipe(chatFromRadio(TRUCK, new int[] {-1}, "Truck", now, "hi base"));

		TabActivity main = (TabActivity) StartTest.startProgram();
		// Robolectric only records a started service, so the service is built from the next
		// started-service intent and run by hand with create and startCommand.
		mService = Robolectric.buildService(BluetoothService.class, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		NwkComActivity chat = (NwkComActivity) StartTest.openTab(main, NwkComActivity.TAB_TAG);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		openGroup(chat, "All");
		send(chat, "hello");
		final Message sent = (Message) conversation(chat).getAdapter().getItem(0);
		assertEquals("hello", sent.getText());
		// Right after Send, the message sits at index 0 and is still pending.
		assertEquals(Message.STATUS_PENDING, sent.getSentStatus());

		// the radio link carries it to the radio, which confirms it and hands over the truck's message
		for (int i = 0; i < 400 && sent.getSentStatus() != Message.STATUS_DELIVERED; i++) {
			mRadio.tick();
			Thread.sleep(40);
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		assertEquals(Message.STATUS_DELIVERED, sent.getSentStatus());
		boolean carried = false;
		// 0x26 is the first byte of the chat frame built by chatFromRadio; ISO-8859-1 maps each
		// byte to one char, so the ASCII text at the end compares directly.
		for (byte[] m : mRadio.getReceived()) carried |= (m[0] == 0x26 && new String(m, "ISO-8859-1").endsWith("hello"));
		assertTrue(carried);
		// Own message at index 0 and the truck's at index 1, with the same two in the stored
		// history.
		assertEquals(2, conversation(chat).getAdapter().getCount());
		assertEquals("hi base", ((Message) conversation(chat).getAdapter().getItem(1)).getText());
		assertEquals(2, new DatabaseHandler(chat).getAllMessages().size());
		assertEquals(Message.STATUS_DELIVERED, new DatabaseHandler(chat).getAllMessages().get(0).getSentStatus());

		// The delete-history menu item empties both the conversation list and the database.
		Shadows.shadowOf(chat).clickMenuItem(R.id.chat_action_deletehistory);
		ShadowLooper.idleMainLooper();
		assertEquals(0, conversation(chat).getAdapter().getCount());
		assertEquals(0, new DatabaseHandler(chat).getAllMessages().size());
	}

	/** Switches the radio off and shuts the radio service down as the program's exit does. */
	@After
	public void tearDown() throws Exception {
		StartTest.stopProgram();
		// A test that never set mRadio never started the service.
		if (mRadio == null) return;
		mRadio.stop();
		// After the soft shutdown request, polling runs up to 200 rounds of 20 ms (about 4 s)
		// until the service has stopped itself; the service is then destroyed either way.
		mService.get().softShutdownRequest();
		for (int i = 0; i < 200 && !Shadows.shadowOf(mService.get()).isStoppedBySelf(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		mService.destroy();
	}

	@Test
	public void groupRulesAndNoPrincipalNode() throws Exception {
		NwkComActivity chat = openChat(true);
		// Baseline count, so that later checks measure only the groups this test adds and removes.
		int groupCount = ChatGroups.getGroupList(chat).size();
		Shadows.shadowOf(chat).clickMenuItem(R.id.chat_action_new_group);
		View create = fragmentView(chat, "creategroupfragment");
		((EditText) create.findViewById(R.id.create_group_name)).setText("Fleet");
		ListView nodes = (ListView) create.findViewById(R.id.create_group_nodes);
		// The first two rows of the node list are checked; the assertion below expects them to
		// give Truck and Boat.
		nodes.setItemChecked(0, true);
		nodes.setItemChecked(1, true);
		create.findViewById(R.id.create_group_ok).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming creation returns to the group list.
		assertTrue(fragmentView(chat, "usersfragment").isShown());
		assertEquals("Fleet", ChatGroups.getGroupFromMac(chat, new int[] {TRUCK, BOAT}).getGroupName());
		// refresh keeps the group list on screen
		Shadows.shadowOf(chat).clickMenuItem(R.id.chat_action_refresh);
		ShadowLooper.idleMainLooper();
		assertTrue(fragmentView(chat, "usersfragment").isShown());
		// A name already taken is refused with a toast.
		chat.CreateGroup("Fleet", "", new int[] {TRUCK});
		assertEquals(chat.getString(R.string.toast_chat_groupnameexists), ShadowToast.getTextOfLatestToast());
		// Members {BOAT, TRUCK} are refused as the same group as Fleet's {TRUCK, BOAT}, so member
		// order does not matter.
		chat.CreateGroup("Again", "", new int[] {BOAT, TRUCK});
		assertEquals(chat.getString(R.string.toast_chat_groupexists), ShadowToast.getTextOfLatestToast());
		assertEquals(groupCount + 1, ChatGroups.getGroupList(chat).size());

		// a message is in the group of its sender and destinations without this station, if it is from or for
		// this station; any message to -1 is in "All"
		ChatGroupsListItem fleet = new ChatGroupsListItem(new int[] {TRUCK, BOAT}, "Fleet", 0, "");
		ChatGroupsListItem all = new ChatGroupsListItem(new int[] {-1}, "All", 0, "");
		String t = "2026-01-01 00:00:00";
		// From TRUCK to {OWN, BOAT}: dropping OWN leaves sender and destinations {TRUCK, BOAT},
		// which is Fleet.
		assertTrue(ChatGroups.isMessageInGroup(fleet, new Message(TRUCK, new int[] {OWN, BOAT}, 0, "Truck", "x", t), OWN));
		assertTrue(ChatGroups.isMessageInGroup(fleet, new Message(OWN, new int[] {BOAT, TRUCK}, 0, "Base", "x", t), OWN));
		// {BOAT} lacks OWN, so the message is neither from nor for this station.
		assertFalse(ChatGroups.isMessageInGroup(fleet, new Message(TRUCK, new int[] {BOAT}, 0, "Truck", "x", t), OWN));
		assertFalse(ChatGroups.isMessageInGroup(fleet, new Message(TRUCK, new int[] {OWN}, 0, "Truck", "x", t), OWN));
		// A -1 destination sends the message to All and not to Fleet, even though BOAT is listed.
		assertFalse(ChatGroups.isMessageInGroup(fleet, new Message(TRUCK, new int[] {-1, BOAT}, 0, "Truck", "x", t), OWN));
		assertTrue(ChatGroups.isMessageInGroup(all, new Message(TRUCK, new int[] {-1, BOAT}, 0, "Truck", "x", t), OWN));
		assertFalse(ChatGroups.isMessageInGroup(all, new Message(TRUCK, new int[] {OWN}, 0, "Truck", "x", t), OWN));

		// a message for this station flags its group new until its conversation is left
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		// Frames are handed in as if received from the radio. The second one lists only BOAT, so
		// it must flag nothing.
		MeshPipeAndroidShared.rx(chatFromRadio(TRUCK, new int[] {OWN, BOAT}, "Truck", now, "to the fleet"));
		MeshPipeAndroidShared.rx(chatFromRadio(TRUCK, new int[] {BOAT}, "Truck", now, "not for me"));
		ShadowLooper.idleMainLooper();
		assertTrue(ChatGroups.getGroupFromMac(chat, new int[] {BOAT, TRUCK}).hasNewMsg());
		// The second frame does not flag Truck's own group either.
		assertFalse(ChatGroups.getGroupFromMac(chat, new int[] {TRUCK}).hasNewMsg());
		openGroup(chat, "Fleet");
		// Only "to the fleet" belongs to Fleet.
		assertEquals(1, conversation(chat).getAdapter().getCount());
		// Leaving the conversation with its back button clears the group's new flag.
		fragmentView(chat, "chatfragment").findViewById(R.id.chatbox_back).performClick();
		assertFalse(ChatGroups.getGroupFromMac(chat, new int[] {BOAT, TRUCK}).hasNewMsg());

		// long press on the group, yes: it is gone
		ListView groups = (ListView) fragmentView(chat, "usersfragment").findViewById(android.R.id.list);
		// The long press is sent straight to the list's listener, and the positive button answers
		// the confirmation dialog.
		for (int i = 0; i < groups.getAdapter().getCount(); i++)
			if (((Group) groups.getAdapter().getItem(i)).getGroupName().equals("Fleet")) groups.getOnItemLongClickListener().onItemLongClick(groups, null, i, i);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(ChatGroups.getGroupFromMac(chat, new int[] {BOAT, TRUCK}));
		// The group list is back to its baseline size.
		assertEquals(groupCount, groups.getAdapter().getCount());

		// without a principal node, Send says so and sends nothing
		NwkGlobals.RF.savePrincipalNodeDBRowIDBuffered(chat, "test", -1);
		openGroup(chat, "All");
		send(chat, "anyone?");
		assertEquals(chat.getString(R.string.toast_chat_noprincipalnode), ShadowToast.getTextOfLatestToast());
		// Nothing reaches the outgoing queue: txLoop gives null.
		assertNull(MeshPipeAndroidShared.txLoop());
	}

	@Test
	public void historyLoadsStepByStep() throws Exception {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Five messages aged 1 hour, 3 days, 3 months, 20 months and 9 years.
		int[][] ages = {{Calendar.HOUR, -1}, {Calendar.DAY_OF_MONTH, -3}, {Calendar.MONTH, -3}, {Calendar.MONTH, -20}, {Calendar.YEAR, -9}};
		for (int[] age : ages) {
			Calendar c = Calendar.getInstance();
			c.add(age[0], age[1]);
			db.addMessage(new Message(TRUCK, new int[] {-1}, 0, "Truck", "sent " + age[0] + "/" + age[1], f.format(c.getTime())));
		}
		// With argument 1, the daily window holds only the 1-hour message, the monthly one adds
		// the 3-day message, and the annual one adds the 3-month message.
		assertEquals(1, db.getRecentDailyMessages(1).size());
		assertEquals(2, db.getRecentMonthlyMessages(1).size());
		assertEquals(3, db.getRecentAnnualMessages(1).size());
		assertEquals(5, db.getAllMessages().size());

		NwkComActivity chat = openChat(true);
		openGroup(chat, "All");
		assertEquals(1, conversation(chat).getAdapter().getCount());
		View loadMore = fragmentView(chat, "chatfragment").findViewById(R.id.chat_loadmore);
		// each step widens the days, then months, then years loaded, retrying while nothing older comes
		int[] expected = {2, 3, 4, 4, 5};
		for (int count : expected) {
			loadMore.performClick();
			assertEquals(count, conversation(chat).getAdapter().getCount());
		}
		// The oldest message comes first; its text reads 1/-9 because Calendar.YEAR is 1.
		assertEquals("sent 1/-9", ((Message) conversation(chat).getAdapter().getItem(0)).getText());
	}
}
