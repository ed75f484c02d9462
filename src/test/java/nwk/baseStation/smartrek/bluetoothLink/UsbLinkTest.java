package nwk.baseStation.smartrek.bluetoothLink;

import nwk.baseStation.smartrek.StartTest;

import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.app;
import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.insertRow;
import static nwk.baseStation.smartrek.bluetoothLink.RadioLinkTest.statusMsg;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import radiostandin.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLinkTest.AccessoryCable.class)
public class UsbLinkTest {
	/**
	 * The cable to the radio: Robolectric's accessory is a plain file, so the accessory opened here
	 * is one end of a loopback socket, and the radio stand-in holds the other end.
	 */
	@Implements(UsbManager.class)
	public static class AccessoryCable extends ShadowUsbManager {
		static RadioStandIn sRadio;

		@Implementation
		protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				SocketChannel hostEnd = SocketChannel.open(server.getLocalSocketAddress());
				Socket radioEnd = server.accept();
				sRadio.start(radioEnd.getInputStream(), radioEnd.getOutputStream(), 0);
				Field fd = hostEnd.getClass().getDeclaredField("fd");
				fd.setAccessible(true);
				return new ParcelFileDescriptor(new ParcelFileDescriptor((FileDescriptor) fd.get(hostEnd)));
			} catch (IOException | ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	ServiceController<BluetoothService> mService;

	@After
	public void tearDown() throws Exception {
		RadioLinkTest t = new RadioLinkTest();
		t.mRadio = AccessoryCable.sRadio;
		t.mService = mService;
		t.tearDown();
	}

	/**
	 * A principal row with Bluetooth MAC 00:00:00:00:00:00 is the USB accessory link: the service
	 * opens the attached accessory, and the radio answers over it as it does over Bluetooth.
	 */
	@Test
	public void zeroMacRowRunsTheLinkOverTheUsbAccessory() throws Exception {
		final long gateway = insertRow(5, "0.0.0.1", "00:00:00:00:00:00");
		UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
		UsbAccessory accessory = new UsbAccessory("maker", "radio", "gateway radio", "1", "uri", "0001");
		Shadows.shadowOf(usb).setAttachedUsbAccessory(accessory);
		Shadows.shadowOf(usb).grantPermission(accessory);
		AccessoryCable.sRadio = new RadioStandIn(false, 1);
		mService = RadioLinkTest.startProgramAndService(gateway);
		// the first connection writes the program's network settings into the radio's registers
		RadioLinkTest.cyclesUntil(AccessoryCable.sRadio, 100, () -> statusMsg(gateway) == R.string.status_link_connected
				&& AccessoryCable.sRadio.getRegister(0, 0x03)[0] == NwkGlobals.RF.getDefaultNwk());
	}
}
