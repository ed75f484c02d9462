package nwk.baseStation.smartrek.programmer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Screen side of the node programmer: a node screen asks for a node reset or a read of the node's
 * properties (firmware check) by broadcast. The NodeProgrammer of the radio link receives these
 * actions and runs the request on the node with that type id and MAC.
 */
public class NodeProgrammerFrontEnd {
	public final static String TAG = "NodeProgrammerFrontEnd";

	public final static String ACTION_RESETNODE = "nwk.baseStation.smartrek.programmer.ACTION_RESETNODE";
	public final static String ACTION_READPROPERTIES = "nwk.baseStation.smartrek.programmer.ACTION_READPROPERTIES";
	public final static String EXTRA_TYPE = "type";
	public final static String EXTRA_MAC = "mac";

	public static void setResetNodeIntent(Context context, int typeId, int macInt) {
		sendRequest(context, ACTION_RESETNODE, typeId, macInt);
	}

	public static void sendReadPropertiesIntent(Context context, int typeId, int macInt) {
		sendRequest(context, ACTION_READPROPERTIES, typeId, macInt);
	}

	private static void sendRequest(Context context, String action, int typeId, int macInt) {
		final Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_TYPE, typeId);
		intent.putExtra(EXTRA_MAC, macInt);
		Log.d(TAG, action + " type " + typeId + " mac " + macInt);
		context.sendBroadcast(intent);
	}
}
