package nwk.baseStation.smartrek.chat;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.providers.NwkSensor;

/* The stations one can chat with: the node table's rows of the types that can be a principal node
 * (the radios of other stations), this station's own principal node left out.
 */
public class ChatWebBackend {
	public final static String TAG = "ChatWebBackend";

	public static ArrayList<ChatNodesListItem> getNodeList(Context ctx) {
		ArrayList<ChatNodesListItem> list = new ArrayList<ChatNodesListItem>();
		Cursor c = ctx.getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, new String[] {"_id", "type", "mac", "name"},
				null, null, "_id ASC");
		if (c == null) return list;
		while (c.moveToNext()) {
			int mac = NwkSensor.Constants.Mac.getMACInteger(c.getString(2));
			if (c.getLong(0) != NwkGlobals.getPrincipalNodeRowId() && mac != 0 && NwkSensor.Constants.Type.isNodeActivable(c.getInt(1))) {
				String name = c.getString(3);
				list.add(new ChatNodesListItem(mac, (name == null || name.isEmpty()) ? c.getString(2) : name, ChatAvatar.getAvatarPref(ctx, mac)));
			}
		}
		c.close();
		return list;
	}

	public static int[] getMacList(Context ctx) {
		ArrayList<ChatNodesListItem> nodes = getNodeList(ctx);
		int[] macs = new int[nodes.size()];
		for (int i = 0; i < macs.length; i++) macs[i] = nodes.get(i).getMacInt();
		return macs;
	}
}
