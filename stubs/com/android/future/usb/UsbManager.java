/*
 * Android's own UsbManager does the work: getInstance gives null when the context has no USB
 * service, getAccessory gives null when the intent carries no accessory extra, and
 * getAccessoryList passes a null list through.
 */
package com.android.future.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

/**
 * Stand-in for the USB accessory add-on library's UsbManager (com.android.future.usb), which no
 * registry serves: each call hands on to Android's own android.hardware.usb.UsbManager.
 */
public class UsbManager {
	public static final String ACTION_USB_ACCESSORY_DETACHED = android.hardware.usb.UsbManager.ACTION_USB_ACCESSORY_DETACHED;
	public static final String EXTRA_PERMISSION_GRANTED = android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED;

	private final android.hardware.usb.UsbManager mManager;

	private UsbManager(android.hardware.usb.UsbManager manager) {
		mManager = manager;
	}

	public static UsbManager getInstance(Context context) {
		android.hardware.usb.UsbManager manager = (android.hardware.usb.UsbManager) context.getSystemService(Context.USB_SERVICE);
		return (manager == null) ? null : new UsbManager(manager);
	}

	public static UsbAccessory getAccessory(Intent intent) {
		android.hardware.usb.UsbAccessory accessory = intent.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_ACCESSORY);
		return (accessory == null) ? null : new UsbAccessory(accessory);
	}

	public UsbAccessory[] getAccessoryList() {
		android.hardware.usb.UsbAccessory[] list = mManager.getAccessoryList();
		if (list == null) return null;
		UsbAccessory[] ret = new UsbAccessory[list.length];
		for (int i = 0; i < list.length; i++) ret[i] = new UsbAccessory(list[i]);
		return ret;
	}

	public ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		return mManager.openAccessory(accessory.mAccessory);
	}

	public boolean hasPermission(UsbAccessory accessory) {
		return mManager.hasPermission(accessory.mAccessory);
	}

	public void requestPermission(UsbAccessory accessory, PendingIntent pi) {
		mManager.requestPermission(accessory.mAccessory, pi);
	}
}
