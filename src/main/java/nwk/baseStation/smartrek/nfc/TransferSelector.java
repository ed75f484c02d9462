package nwk.baseStation.smartrek.nfc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Sends the node table to another device: the person picks the way (NFC, Bluetooth, mail, ...)
 * in the system's chooser. Mode 1 is asked from the node list, 2 from the map.
 */
public class TransferSelector {
	public final static String TAG = "TransferSelector";
	final static String[] COLUMNS = { "type", "name", "mac", "serialNumber", "btmac", "latitude", "longitude" };

	public static void SelectTransferMode(Activity activity, int mode) {
		StringBuilder table = new StringBuilder(TextUtils.join(";", COLUMNS)).append("\n");
		Cursor cursor = activity.getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, COLUMNS, null, null, "_id");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				for (int i = 0; i < COLUMNS.length; i++)
					table.append(cursor.isNull(i) ? "" : cursor.getString(i)).append(i == COLUMNS.length - 1 ? "\n" : ";");
			}
			cursor.close();
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, table.toString());
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.transfer_title)));
	}
}
