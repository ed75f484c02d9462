package nwk.baseStation.smartrek.providers;

import android.content.ContentValues;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.node.NwkNode;

public class NwkSensorMisc {
	/**
	 * A new row gets its type's default configuration and data and an OK status; new and edited
	 * rows are put first in line for polling.
	 */
	public static void fillDefaultContentValuesForNewNode(ContentValues values, int type, boolean isInsert) {
		if (isInsert) {
			NwkNode node = NwkSensor.Constants.Type.createNode(type);
			if (node != null) {
				values.put("configuration", node.encodeConfigString());
				values.put("data", node.encodeDataString());
			}
			values.put("status", NwkSensor.Constants.Status.constructRawStatus(0, R.string.ok));
		}
		values.put("processed", NwkSensor.Constants.Processed.NONE);
		values.put("priority", 1);
	}
}
