package nwk.baseStation.smartrek.bluetoothLink;

import nwk.baseStation.smartrek.StartTest;

import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.app;
import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.cyclesUntil;
import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.data;
import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.insertRow;
import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.row;
import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.statusMsg;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import nwk.baseStation.smartrek.R;
import radiostandin.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class HandheldLinkTest {
	RadioStandIn mRadio;
	ServiceController<BluetoothService> mService;

	/**
	 * Hands this test's radio and service to a RadioLinkTest instance, so its tearDown switches
	 * the radio off and waits for the service to stop itself.
	 */
	@After
	public void tearDown() throws Exception {
		StartTest.stopProgram();
		RadioLinkTest t = new RadioLinkTest();
		t.mRadio = mRadio;
		t.mService = mService;
		t.tearDown();
	}

	@Test
	public void handheldFollowsTheGatewayAndDecodesWhatItOverhears() throws Exception {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-46.5);
		here.setLongitude(-71.25);
		// The fix is in the location manager before the service starts, so the handheld has a
		// position to send and store.
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(lm).simulateLocation(here);
		final long handheld = insertRow(7, "0.0.0.9", RadioLinkTest.BTMAC);
		final long co2 = insertRow(37, "0.0.1.2", null);
		mRadio = new RadioStandIn(true, 9);
		// 12.0 V; overheard: the CO2 node's answer to the gateway (2B phase rssi preamble mac data)
		mRadio.load(new StringReader("voltage 240\nheard 2B 00 C8 9E 02 01 00 C8 5A 20 03\n"));
		mService = RadioLinkTest.startWithRadio(mRadio, handheld);

		cyclesUntil(mRadio, 400, () -> data(co2).contains("CO2=800") && row(handheld).getAsInteger("latitude") != 0);
		// The row stores degrees times one million: -46.5 becomes -46500000 and -71.25 becomes
		// -71250000.
		assertEquals(-46500000, (int) row(handheld).getAsInteger("latitude"));
		assertEquals(-71250000, (int) row(handheld).getAsInteger("longitude"));
		assertEquals(true, data(handheld).contains("VOLTAGE=240"));
		// the fix sent to the radio: a southern latitude leaves the mesh pipe flag (bit 30) clear
		byte[] gps = null;
		// Keeps the last 9-byte message of type 0x0E the radio received; its bytes 1 to 4 are read
		// as a little-endian int.
		for (byte[] m : mRadio.getReceived()) if (m[0] == 0x0E && m.length == 9) gps = m;
		int lat = ByteBuffer.wrap(gps, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		assertEquals(0, lat & HandheldGPS.FLAG_SNIFFERCOMM);
		// For any value within ±90000000, bits 30 and 31 both equal the sign, so bit 30 can be
		// rebuilt from bit 31 shifted down one place. -46500000 has both set; the sent value has
		// bit 30 cleared, and OR-ing it back restores -46500000.
		assertEquals(-46500000, lat | ((lat >> 1) & HandheldGPS.FLAG_SNIFFERCOMM));

		// no gateway command overheard for 20 polls: the no-gateway status; one heard clears it
		cyclesUntil(mRadio, 40, () -> statusMsg(handheld) == R.string.status_link_nogateway);
		mRadio.load(new StringReader("heard 2C 00 C8 01 8E 02 01 00 00 01 02 03 04\n"));
		cyclesUntil(mRadio, 10, () -> statusMsg(handheld) == R.string.status_link_connected);
	}

	@Test
	public void seekModeAndVoltageFilter() throws Exception {
		// voltage: the first reading as it is, then a low pass of 0.025 per reading
		BluetoothTaskState_Handheld.State state = new BluetoothTaskState_Handheld.State(app(), null, 10, "t", app().getContentResolver(), "00:00:00:00:00:01", 7);
		assertEquals(12.0, state.getFilteredVoltage(240), 1e-9);
		// 240 gives 12.0 V, so a reading counts twentieths of a volt. 200 is 10.0 V, and the
		// filter moves 0.025 of the gap: 12.0 + 0.025 × (10.0 − 12.0) = 11.95.
		assertEquals(12.0 - 0.025 * 2.0, state.getFilteredVoltage(200), 1e-9);
		// The state is destroyed before the service part so it leaves nothing running.
		state.onDestroy();

		// markers stop: the handheld reads the dyn to see the radio alive (seek mode), then syncs again on the next marker
		final long handheld = insertRow(7, "0.0.0.9", RadioLinkTest.BTMAC);
		mRadio = new RadioStandIn(true, 9);
		mRadio.load(new StringReader("voltage 240\n"));
		mService = RadioLinkTest.startWithRadio(mRadio, handheld);
		cyclesUntil(mRadio, 400, () -> data(handheld).contains("VOLTAGE=240"));
		assertEquals(R.string.status_link_connected, statusMsg(handheld));
		// No radio ticks run here, only the program's clock moves, 1 s per pass and up to ten
		// passes, until the status becomes seek mode.
		for (int i = 0; i < 10 && statusMsg(handheld) != R.string.status_link_seekmode; i++) {
			Thread.sleep(40);
			ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		}
		assertEquals(R.string.status_link_seekmode, statusMsg(handheld));
		// Ticking again lets the radio answer, and the handheld returns to connected.
		cyclesUntil(mRadio, 10, () -> statusMsg(handheld) == R.string.status_link_connected);
	}
}
