/*
 * Adapts the stored Group objects to list rows and turns a tapped row into the ChatGroupsListItem
 * the activity works with. The row and that item take their avatar from the same rule in
 * getAvatar.
 */
package nwk.baseStation.smartrek.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nwk.baseStation.smartrek.R;

/* The rows of the chat groups list: avatar, name, description and the unread mark. */
public class ChatNodesListAdapter extends ArrayAdapter<Group> {

	public ChatNodesListAdapter(Context context, ArrayList<Group> groups) {
		super(context, R.layout.chat_group_row, groups);
	}

	// the list row as the chat screen takes it
	public ChatGroupsListItem getListItem(int position) {
		Group g = getItem(position);
		return new ChatGroupsListItem(g.getGroupMembers(), g.getGroupName(), getAvatar(g), g.getGroupDesc());
	}

	private int getAvatar(Group g) {
		int[] macs = g.getGroupMembers();
		// Only a one-member group of a real station gets that station's stored avatar; the all
		// group (-1) and groups with several members show avatar0.
		return (macs.length == 1 && macs[0] != -1) ? ChatAvatar.getAvatarPref(getContext(), macs[0]) : R.drawable.avatar0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.chat_group_row, parent, false);
		Group g = getItem(position);
		((ImageView) view.findViewById(R.id.chat_group_avatar)).setImageResource(getAvatar(g));
		((TextView) view.findViewById(R.id.chat_group_name)).setText(g.getGroupName());
		((TextView) view.findViewById(R.id.chat_group_desc)).setText(g.getGroupDesc());
		// Set on both branches because rows are recycled.
		view.findViewById(R.id.chat_group_newmsg).setVisibility(g.hasNewMsg() ? View.VISIBLE : View.GONE);
		return view;
	}
}
