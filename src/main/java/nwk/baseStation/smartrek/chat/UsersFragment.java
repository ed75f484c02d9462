/*
 * Shows the saved chat groups through ChatNodesListAdapter and reports taps and long presses to
 * the host activity as ChatGroupsListItem rows. The adapter is created empty in onCreate and
 * filled by Refresh, which is public and can be called again after groups or unread marks change.
 */
package nwk.baseStation.smartrek.chat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/* The list of chat groups: a tap opens the group's conversation, a long press offers to delete the group. */
public class UsersFragment extends ListFragment {

	public interface OnActionListener {
		void onUserSelectedListener(ChatGroupsListItem chatGroupsItem);
		void onItemLongClick(ChatGroupsListItem chatGroupsItem);
	}

	private OnActionListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement OnActionListener, or attaching throws ClassCastException.
		mListener = (OnActionListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ChatNodesListAdapter(getActivity(), new ArrayList<Group>()));
		Refresh();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mListener.onItemLongClick(((ChatNodesListAdapter) getListAdapter()).getListItem(position));
				// Returning true consumes the long press, so the ordinary tap handler does not
				// also fire.
				return true;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mListener.onUserSelectedListener(((ChatNodesListAdapter) getListAdapter()).getListItem(position));
	}

	// reloads the groups and their unread marks
	public void Refresh() {
		ChatNodesListAdapter adapter = (ChatNodesListAdapter) getListAdapter();
		// Before onCreate, or while detached, there is nothing to fill.
		if (adapter == null || getActivity() == null) return;
		adapter.clear();
		// getGroupList rereads the preferences, so unread marks stored since the last refresh
		// appear.
		for (Group g : ChatGroups.getGroupList(getActivity())) adapter.add(g);
	}
}
