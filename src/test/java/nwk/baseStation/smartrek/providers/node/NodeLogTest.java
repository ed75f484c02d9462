/*
 * Drives the node log screen and its record store. Records are written with
 * saveEndNodeLogDiskAsync, the log screen is reached from the main screen through the node's own
 * screen, and the tests inspect the graphs in mMainLL, the export dialog and the exported file.
 * The store itself is also checked by calling loadEndNode directly. waitFor polls with sleeps and
 * main-looper idles, because loading and the export dialog appear only after later looper work.
 */
package nwk.baseStation.smartrek.providers.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.StartTest;
import nwk.baseStation.smartrek.providers.NwkSensor.Constants.Mac;
import nwk.baseStation.smartrek.sensors.displayV2.NodeLogGrapherView;

/** The node log screen, opened from a node screen's log button. */
@RunWith(RobolectricTestRunner.class)
public class NodeLogTest {

	@After
	public void stopProgram() {
		StartTest.stopProgram();
	}

	/**
	 * At most 500 rounds of 20 ms, about 10 s. On timeout it returns silently, and the caller's
	 * assertion reports the failure.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Only direct children of mMainLL that are graph views count.
	 */
	static List<NodeLogGrapherView> graphs(NwkNodeLogActivity log) {
		List<NodeLogGrapherView> ret = new ArrayList<>();
		for (int i = 0; i < log.mMainLL.getChildCount(); i++) {
			if (log.mMainLL.getChildAt(i) instanceof NodeLogGrapherView) ret.add((NodeLogGrapherView) log.mMainLL.getChildAt(i));
		}
		return ret;
	}

	/** the file name field of the export dialog, once it shows */
	static EditText nameField() {
		// Null until a dialog has shown; otherwise the first EditText found in the dialog's
		// window.
		return (ShadowDialog.getLatestDialog() == null) ? null
				: (EditText) NodeScreensTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
	}

	/** Opens the node's screen from the main screen, presses its log button and waits for the log to load. */
	static NwkNodeLogActivity openLog(Activity main, long rowId) throws Exception {
		NwkNodeActivityStarter.startNodeActivity(main, rowId);
		Activity screen = NodeScreensTest.startNext(main);
		NodeScreensTest.clickButton(screen, R.string.material_icon_nodelog);
		final NwkNodeLogActivity log = NodeScreensTest.startNext(screen);
		// The wait ends either when the activity finishes, for a node without records, or when a
		// graph appears.
		waitFor(() -> log.isFinishing() || !graphs(log).isEmpty());
		return log;
	}

	@Test
	public void co2LogShowsItsRecordsAndExportsThem() throws Exception {
		Activity main = StartTest.startProgram();
		Context app = RuntimeEnvironment.getApplication();
		NwkNode_TypeCO2 node = new NwkNode_TypeCO2();
		long rowId = NodeScreensTest.addNode(37, "Barn", node);
		long now = System.currentTimeMillis();
		// Readings of 1000, 1100 and 1200 ppm at now minus 1 hour, now minus 30 minutes and now: i
		// = 2 gives now - 3600000 + 3600000.
		for (int i = 0; i < 3; i++) {
			node.decodeDataString("CO2=" + (1000 + 100 * i));
			NwkNodeLog.saveEndNodeLogDiskAsync(app, now - 3600000 + 1800000L * i, Mac.getMACInteger("10.0.0.37"), node);
		}
		final NwkNodeLogActivity log = openLog(main, rowId);
		List<NodeLogGrapherView> graphs = graphs(log);
		assertEquals(1, graphs.size());
		assertEquals(1, graphs.get(0).getDataSets().size());
		assertEquals(3, graphs.get(0).getDataSets().get(0).get(0).getItemCount());
		// The third point is the latest reading, 1200.
		assertEquals(1200, graphs.get(0).getDataSets().get(0).get(0).getY(2), 1e-9);

		// Menu item 2 opens the export dialog.
		Shadows.shadowOf(log).clickMenuItem(2);
		waitFor(() -> nameField() != null);
		// The default file name starts with the node name and the MAC with each dot written as
		// 'p'.
		assertTrue(nameField().getText().toString().startsWith("Barn_10p0p0p37_"));
		NodeScreensTest.answer("barn_log");
		// The name typed in gets ".tsv" added, and the file lands in Download. Its lines are split
		// on CRLF.
		String[] lines = FileUtils.readFileToString(new File(Environment.getExternalStorageDirectory(), "Download/barn_log.tsv"),
				StandardCharsets.UTF_8).split("\r\n");
		assertEquals("Barn", lines[0]);
		assertEquals("10.0.0.37", lines[2]);
		assertEquals(app.getString(R.string.type_co2), lines[3]);
		assertEquals("Time\tCO2\tCO2 low threshold\tCO2 high threshold", lines[4]);
		// 8 lines: five header lines (0 to 4) and three records, the last holding the latest
		// reading with the 400 and 5000 default thresholds.
		assertEquals(8, lines.length);
		assertTrue(lines[7].endsWith("\t1200\t400\t5000"));
		assertEquals(app.getString(R.string.toast_exportsuccessful), ((TextView) main.findViewById(R.id.main_logBar)).getText().toString());
	}

	@Test
	public void nodeWithoutRecordsSaysSoAndCloses() throws Exception {
		Activity main = StartTest.startProgram();
		long rowId = NodeScreensTest.addNode(37, "Empty", new NwkNode_TypeCO2());
		NwkNodeLogActivity log = openLog(main, rowId);
		// With nothing to graph, the log screen finishes and the main screen's log bar shows the
		// fetch-failed message.
		assertTrue(log.isFinishing());
		assertEquals(main.getString(R.string.toast_nodelogfetchfailed), ((TextView) main.findViewById(R.id.main_logBar)).getText().toString());
	}

	@Test
	public void recordStoreKeepsTheTimeWindowSpacingAndSizeBound() {
		Context app = RuntimeEnvironment.getApplication();
		int mac = Mac.getMACInteger("10.0.0.50");
		NwkNode_TypeCO2 node = new NwkNode_TypeCO2();
		long t0 = 1700000000000L;
		for (long t : new long[] { t0 - 1, t0, t0 + 5000, t0 + 20000, t0 + 30000, t0 + 100000 }) {
			NwkNodeLog.saveEndNodeLogDiskAsync(app, t, mac, node);
		}
		// Window t0 to t0 + 60000, size bound 1000000, spacing 10000 ms. Trace: t0 is kept, t0 +
		// 5000 is dropped, t0 + 20000 is kept, and t0 + 30000 is kept, exactly 10 s after the last
		// kept record.
		List<byte[]> list = NwkNodeLog.loadEndNode(app, new NwkNodeLog.LoadEndNodeParams(1, mac, t0, t0 + 60000, 1000000, 10000));
		// t0 - 1 and t0 + 100000 are outside; t0 + 5000 is closer than 10 s to t0
		assertEquals(3, list.size());
		assertEquals(t0, NwkNodeLog.getRecordTimestamp(list.get(0)));
		assertEquals(t0 + 20000, NwkNodeLog.getRecordTimestamp(list.get(1)));
		// decodeDataLog also returns the record's timestamp.
		assertEquals(t0 + 30000, node.decodeDataLog(list.get(2)));
		// over the size bound, the latest records are kept
		list = NwkNodeLog.loadEndNode(app, new NwkNodeLog.LoadEndNodeParams(1, mac, t0, t0 + 60000, 2 * list.get(0).length, 0));
		assertEquals(2, list.size());
		assertEquals(t0 + 20000, NwkNodeLog.getRecordTimestamp(list.get(0)));
		// a node without a log has no records; an unknown format reads nothing
		assertTrue(NwkNodeLog.loadEndNode(app, new NwkNodeLog.LoadEndNodeParams(1, mac + 1, 0, Long.MAX_VALUE, 1000000, 0)).isEmpty());
		// An unknown format gives null, where an unknown MAC gives an empty list.
		assertNull(NwkNodeLog.loadEndNode(app, new NwkNodeLog.LoadEndNodeParams(2, mac, 0, Long.MAX_VALUE, 1000000, 0)));
	}
}
