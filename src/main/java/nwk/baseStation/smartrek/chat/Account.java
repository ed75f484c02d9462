package nwk.baseStation.smartrek.chat;

import android.content.Context;
import android.database.Cursor;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.providers.NwkSensor;

/* The chat account of this station: its principal node's MAC and name. */
public class Account {

	// {MAC string, user name} of the principal node, or null if there is none
	public static String[] getPrincipalNodeMAC(Context ctx) {
		Cursor c = ctx.getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, new String[] {"mac", "name"},
				"_id = ?", new String[] {String.valueOf(NwkGlobals.getPrincipalNodeRowId())}, null);
		if (c == null) return null;
		try {
			return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
		} finally {
			c.close();
		}
	}
}
