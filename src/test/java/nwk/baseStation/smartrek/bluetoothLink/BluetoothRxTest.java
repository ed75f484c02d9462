package nwk.baseStation.smartrek.bluetoothLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothRxTest {

	/** The radio's byte stream, read in the chunks given, split into the messages the task's matchers see. */
	static ArrayList<String> receive(int[]... chunks) {
		final ArrayList<String> out = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(BluetoothRx.MSG_CAT_RXRAW, msg.what);
				out.add(BluetoothRx.sprintByteBuffer(BluetoothRx.fetchByteBufFromString((String) msg.obj)));
			}
		};
		BluetoothRx.Buffer buf = new BluetoothRx.Buffer(65536);
		for (int[] chunk : chunks) {
			byte[] bytes = new byte[chunk.length];
			for (int i = 0; i < chunk.length; i++) bytes[i] = (byte) chunk[i];
			assertTrue(BluetoothRx.readRxStream(new ByteArrayInputStream(bytes), handler, buf, 1024));
		}
		ShadowLooper.idleMainLooper();
		return out;
	}

	@Test
	public void framesAreSplitJoinedAndResynced() {
		// two frames in one read, header removed, the type byte first
		assertEquals("[26 FF 00, 13 00 01 01 03]", receive(new int[] { 0xFB, 3, 0, 0x26, 0xFF, 0, 0xFB, 5, 0, 0x13, 0, 1, 1, 3 }).toString());
		// a frame cut over three reads (even inside its header) comes out once, whole
		assertEquals("[2D 00 C8 9E 02 01 00 C8 5A]",
				receive(new int[] { 0xFB }, new int[] { 9, 0, 0x2D, 0, 0xC8 }, new int[] { 0x9E, 2, 1, 0, 0xC8, 0x5A }).toString());
		// noise before a frame and a frame start with a bad (zero) length are dropped
		assertEquals("[12]", receive(new int[] { 0x55, 0x12, 0xFB, 0, 0, 0xFB, 1, 0, 0x12 }).toString());
		// a byte 0xFB inside a message stays data
		assertEquals("[2A FB]", receive(new int[] { 0xFB, 2, 0, 0x2A, 0xFB }).toString());
	}

	@Test
	public void endOfStreamOrReadErrorTellsTheTaskToReconnect() {
		Handler handler = new Handler(Looper.getMainLooper());
		BluetoothRx.Buffer buf = new BluetoothRx.Buffer(16);
		assertFalse(BluetoothRx.readRxStream(new ByteArrayInputStream(new byte[0]), handler, buf, 1024));
		assertFalse(BluetoothRx.readRxStream(new InputStream() {
			@Override
			public int read() throws java.io.IOException {
				throw new java.io.IOException("socket closed");
			}
		}, handler, buf, 1024));
	}
}
