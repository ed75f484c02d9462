package nwk.baseStation.smartrek.bluetoothLink;

import nwk.baseStation.smartrek.StartTest;

import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.app;
import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.insertRow;
import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.statusMsg;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import nwk.baseStation.smartrek.R;
import radiostandin.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
	ServiceController<BluetoothService> mService;

	@After
	public void tearDown() throws Exception {
		StartTest.stopProgram();
		try {
			mService.get().softShutdownRequest();
		} catch (RuntimeException e) {
			// closing the accessory's ParcelFileDescriptor needs java.io opened to Robolectric on this JDK
		}
		RadioLinkTest t = new RadioLinkTest();
		t.mService = mService;
		t.tearDown();
	}

	/**
	 * A principal row with Bluetooth MAC 00:00:00:00:00:00 is the USB accessory link: the service
	 * opens the attached accessory and talks to the radio over it. (Robolectric's accessory is a
	 * plain file, so what the program sends is found there; nothing answers.)
	 */
	@Test
	public void zeroMacRowRunsTheLinkOverTheUsbAccessory() throws Exception {
		final long gateway = insertRow(5, "0.0.0.1", "00:00:00:00:00:00");
		UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
		UsbAccessory accessory = new UsbAccessory("maker", "radio", "gateway radio", "1", "uri", "0001");
		Shadows.shadowOf(usb).setAttachedUsbAccessory(accessory);
		Shadows.shadowOf(usb).grantPermission(accessory);
		mService = RadioLinkTest.startProgramAndService(gateway);
		final File sent = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
		RadioLinkTest.cyclesUntil(new RadioStandIn(false, 1), 40,
				() -> statusMsg(gateway) == R.string.status_link_connected && sent.length() > 0);
		// the first-connection check's first register read went out over the accessory
		assertTrue(BluetoothRx.sprintByteBuffer(Files.readAllBytes(sent.toPath())).startsWith("FB 04 00 03 00 01 01"));
	}
}
