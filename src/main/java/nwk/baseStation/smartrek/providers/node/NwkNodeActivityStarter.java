package nwk.baseStation.smartrek.providers.node;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Opens the screen of a node row: the activity its type's model names, given the row's "_id".
 * A type without a screen opens nothing.
 */
public class NwkNodeActivityStarter {
	public final static String TAG = "NwkNodeActivityStarter";
	public final static String EXTRA_ROWID = "_id";

	public static void startNodeActivity(Activity activity, long rowId) {
		Cursor cursor = activity.getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, new String[] { "type" }, "_id = ?",
				new String[] { Long.toString(rowId) }, null);
		if (cursor == null)
			return;
		NwkNode node = cursor.moveToFirst() ? NwkSensor.Constants.Type.createNode(cursor.getInt(0)) : null;
		cursor.close();
		Class<?> activityClass = (node == null) ? null : node.getActivityClass();
		if (activityClass != null)
			activity.startActivity(new Intent(activity, activityClass).putExtra(EXTRA_ROWID, rowId));
	}
}
