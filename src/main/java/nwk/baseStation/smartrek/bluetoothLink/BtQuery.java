/*
 * Reads and writes the radio's own row in the sensor store through the content resolver, selecting
 * it by upper-cased Bluetooth MAC and by the type id taken from the qualifier. getValues copies
 * the first matching row into ContentValues, and the string getters and setNodeSpecialStatus build
 * on it. setNodeSpecialStatus rebuilds a node from the row's configuration and data, sets the
 * status, then writes back data, status and a fresh uptime timetag.
 */
package nwk.baseStation.smartrek.bluetoothLink;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNode;

/**
 * Store access for the radio's own row, found by its Bluetooth MAC and qualifier (the row type).
 */
public class BtQuery {
	public final static String TAG = "BtQuery";
	/**
	 * The MAC is upper-cased on both sides, so a stored MAC matches whatever its case.
	 */
	private final static String WHERE = "(UPPER(btmac) = ?) AND (type = ?)";

	public static class NodeInfo {
		final String mBtmac;
		final long mQualId;

		public NodeInfo(String btmac, long qualId) {
			mBtmac = btmac;
			mQualId = qualId;
		}
	}

	/**
	 * The type id's 32 bits are kept unsigned in the long, and decoding takes back the low 32
	 * bits: -1 encodes as 0xFFFFFFFF and decodes to -1 again.
	 */
	public static long encodeQualifier(int typeId) {
		return typeId & 0xFFFFFFFFL;
	}

	public static int decodeQualifierTypeID(long qualId) {
		return (int) qualId;
	}

	private static String[] args(String btmac, long qualId) {
		return new String[] { btmac.toUpperCase(), String.valueOf(decodeQualifierTypeID(qualId)) };
	}

	/** The row's columns, or null if the radio has no row. */
	public static ContentValues getValues(ContentResolver cr, String btmac, long qualId) {
		ContentValues values = null;
		Cursor c = cr.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, WHERE, args(btmac, qualId), null);
		if (c != null) {
			// If several rows match, only the first is copied.
			if (c.moveToFirst()) {
				values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, values);
			}
			c.close();
		}
		return values;
	}

	public static void setValues(ContentResolver cr, String btmac, long qualId, ContentValues values) {
		// An empty set of values skips the update call entirely.
		if (values.size() > 0) cr.update(NwkSensor.Sensors.CONTENT_URI, values, WHERE, args(btmac, qualId));
	}

	private static String getString(ContentResolver cr, String btmac, long qualId, String column) {
		ContentValues values = getValues(cr, btmac, qualId);
		return (values != null) ? values.getAsString(column) : null;
	}

	public static String getStatusString(ContentResolver cr, String btmac, long qualId) {
		return getString(cr, btmac, qualId, "status");
	}

	public static String getMACString(ContentResolver cr, String btmac, long qualId) {
		return getString(cr, btmac, qualId, "mac");
	}

	public static String getConfigRawString(ContentResolver cr, String btmac, long qualId) {
		return getString(cr, btmac, qualId, "configuration");
	}

	/** Writes a special status (link state: 0 connected, 1 connect failed, 2 reconnecting, ...) into the radio's row. */
	public static void setNodeSpecialStatus(ContentResolver cr, NodeInfo info, int status) {
		ContentValues in = getValues(cr, info.mBtmac, info.mQualId);
		// With no row or an unknown type, nothing is written.
		if (in == null) return;
		NwkNode node = NwkSensor.Constants.Type.createNode(decodeQualifierTypeID(info.mQualId));
		if (node == null) return;
		node.decodeConfigString(in.getAsString("configuration"));
		node.decodeDataString(in.getAsString("data"));
		node.setSpecialStatus(status);
		ContentValues out = new ContentValues();
		String data = node.encodeDataString();
		if (data != null) out.put("data", data);
		String statusStr = node.createStatusString();
		if (statusStr != null) out.put("status", statusStr);
		// The timetag comes from the uptime clock, the same one getTimetagFromCursor reads back.
		BtMisc.updateContentValuesToCurrentUptimeTimetag(out);
		setValues(cr, info.mBtmac, info.mQualId, out);
	}
}
