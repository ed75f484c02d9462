package com.android.future.usb;

/**
 * Stand-in for the USB accessory add-on library's UsbAccessory (com.android.future.usb), which no
 * registry serves: wraps Android's own android.hardware.usb.UsbAccessory.
 */
public class UsbAccessory {
	final android.hardware.usb.UsbAccessory mAccessory;

	UsbAccessory(android.hardware.usb.UsbAccessory accessory) {
		mAccessory = accessory;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof UsbAccessory) && mAccessory.equals(((UsbAccessory) o).mAccessory);
	}

	@Override
	public int hashCode() {
		return mAccessory.hashCode();
	}

	@Override
	public String toString() {
		return mAccessory.toString();
	}
}
