package nwk.baseStation.smartrek.bluetoothLink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Bluetooth connect and PIN pairing for the radio, and the store helpers shared with the node
 * list: row timetags (uptime clock) and _id clauses.
 */
public class BtMisc {
	public final static String TAG = "BtMisc";
	/** the serial port profile the radio's Bluetooth bridge offers */
	public final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public final static String COLUMN_TIMETAG = "timetag";

	/** Answers a pairing request with the PIN; true if the device took it. */
	public static boolean ManuallyPairBt(BluetoothDevice device, byte[] pin) {
		try {
			return (Boolean) device.getClass().getMethod("setPin", byte[].class).invoke(device, pin);
		} catch (Exception e) {
			Log.e(TAG, "setPin failed", e);
			return false;
		}
	}

	/** Opens an RFCOMM socket to the radio; the connected socket, or null on failure or after timeoutMsec. */
	public static BluetoothSocket attemptConnectionBluetooth(BluetoothDevice device, String name, long timeoutMsec) {
		final BluetoothSocket socket;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) adapter.cancelDiscovery();
		} catch (Exception e) {
			Log.e(TAG, name + ": cannot create socket", e);
			return null;
		}
		final boolean[] connected = { false };
		Thread connector = new Thread(new Runnable() {
			public void run() {
				try {
					socket.connect();
					connected[0] = true;
				} catch (Exception e) {
					Log.e(TAG, "connect failed: " + e.getMessage());
				}
			}
		}, name + "-connect");
		connector.start();
		try {
			connector.join(timeoutMsec);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!connected[0]) {
			Log.e(TAG, name + ": no connection");
			try {
				socket.close();
			} catch (Exception e) {
			}
			return null;
		}
		return socket;
	}

	public static void updateContentValuesToCurrentUptimeTimetag(ContentValues values) {
		values.put(COLUMN_TIMETAG, SystemClock.uptimeMillis());
	}

	public static long getTimetagFromCursor(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMETAG));
	}

	/** "_id IN (...)" for these row ids ("0" selects nothing when the list is empty). */
	public static String getQueryIdClause(List<Long> ids) {
		StringBuilder sb = new StringBuilder(BaseColumns._ID).append(" IN (");
		for (int i = 0; i < ids.size(); i++) sb.append(i > 0 ? "," : "").append(ids.get(i).longValue());
		return sb.append(ids.isEmpty() ? "0)" : ")").toString();
	}
}
