package nwk.baseStation.smartrek.chat;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import nwk.baseStation.smartrek.NwkComActivity;
import nwk.baseStation.smartrek.R;

/* The chat groups, kept in the chat preferences: the "all" group (MAC -1), one group for each station node,
 * and the groups a person creates. A conversation belongs to the group whose members are the message's
 * sender and destinations without this station; any message to -1 belongs to the "all" group.
 */
public class ChatGroups {
	public final static String TAG = "ChatGroups";
	public final static String PREFS = "NwkChat";
	private final static String KEY_GROUPS = "groups";

	// the list as last loaded or saved
	private static ArrayList<Group> sGroups = new ArrayList<Group>();

	public static synchronized ArrayList<Group> getGroupList(Context ctx) {
		ArrayList<Group> list = new ArrayList<Group>();
		try {
			JSONArray arr = new JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_GROUPS, "[]"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				Group g = new Group(o.getString("name"), o.optString("desc"));
				g.setGroupMembers(Utils.fromCsv(o.getString("macs")));
				g.setNewMsg(o.optBoolean("newMsg"));
				list.add(g);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		sGroups = list;
		return new ArrayList<Group>(list);
	}

	private static synchronized void save(Context ctx, ArrayList<Group> list) {
		JSONArray arr = new JSONArray();
		try {
			for (Group g : list) {
				arr.put(new JSONObject().put("name", g.getGroupName()).put("desc", g.getGroupDesc())
						.put("macs", Utils.toCsv(g.getGroupMembers())).put("newMsg", g.hasNewMsg()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_GROUPS, arr.toString()).commit();
		sGroups = list;
	}

	public static boolean isMacInList(int mac, int[] list) {
		if (list != null) for (int v : list) if (v == mac) return true;
		return false;
	}

	// true if a conversation with these MACs (this station left out) is the one of the group's members
	private static boolean isSameConversation(int[] members, int[] macs) {
		if (isMacInList(NwkComActivity.DESTMACALL, members) || isMacInList(NwkComActivity.DESTMACALL, macs))
			return isMacInList(NwkComActivity.DESTMACALL, members) && isMacInList(NwkComActivity.DESTMACALL, macs);
		int[] a = members.clone(), b = macs.clone();
		Arrays.sort(a);
		Arrays.sort(b);
		return Arrays.equals(a, b);
	}

	public static Group getGroupFromMac(Context ctx, int[] macs) {
		for (Group g : getGroupList(ctx)) if (isSameConversation(g.getGroupMembers(), macs)) return g;
		return null;
	}

	// only messages from or for this station (or for all) show
	public static boolean isMessageInGroup(ChatGroupsListItem item, Message msg, int ownMac) {
		if (msg.getSrcMac() != ownMac && !isMacInList(ownMac, msg.getDestMac()) && !isMacInList(NwkComActivity.DESTMACALL, msg.getDestMac()))
			return false;
		return isSameConversation(item.getMacInt(), Utils.removeInt(Utils.appendInt(msg.getDestMac(), msg.getSrcMac()), ownMac));
	}

	public static synchronized boolean groupNameExists(String name) {
		for (Group g : sGroups) if (g.getGroupName().equals(name)) return true;
		return false;
	}

	// false if a group with the same members exists already
	public static synchronized boolean createGroup(Context ctx, Group group) {
		if (getGroupFromMac(ctx, group.getGroupMembers()) != null) return false;
		ArrayList<Group> list = getGroupList(ctx);
		list.add(group);
		save(ctx, list);
		return true;
	}

	public static synchronized void removeGroup(Context ctx, Group group) {
		ArrayList<Group> list = getGroupList(ctx);
		for (Group g : list) {
			if (isSameConversation(g.getGroupMembers(), group.getGroupMembers())) {
				list.remove(g);
				save(ctx, list);
				return;
			}
		}
	}

	// flags or clears the unread mark of the group of these MACs; false if there is no such group
	public static synchronized boolean setGroupNewMsgStatus(Context ctx, Group group, boolean newMsg) {
		ArrayList<Group> list = getGroupList(ctx);
		for (Group g : list) {
			if (isSameConversation(g.getGroupMembers(), group.getGroupMembers())) {
				g.setNewMsg(newMsg);
				save(ctx, list);
				return true;
			}
		}
		return false;
	}

	public static void createGroupAll(Context ctx) {
		Group all = new Group(ctx.getString(R.string.chat_dest_all), "");
		all.setGroupMembers(new int[] {NwkComActivity.DESTMACALL});
		createGroup(ctx, all);
	}

	// one group for each station node of the table
	public static void createNodesGroup(Context ctx) {
		for (ChatNodesListItem node : ChatWebBackend.getNodeList(ctx)) {
			createGroup(ctx, node.toChatGroupsListItem().toGroup());
		}
	}
}
