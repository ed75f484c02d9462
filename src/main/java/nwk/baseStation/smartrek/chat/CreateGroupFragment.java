/*
 * Lets the user name a group and tick station nodes, then hands the name, description and ticked
 * MACs to the host activity, which does the saving. Refresh fills mNodes and the list titles in
 * the same order, so a checked list position indexes mNodes directly.
 */
package nwk.baseStation.smartrek.chat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;

/* Creating a group: its name, a description and the station nodes it holds. */
public class CreateGroupFragment extends Fragment {

	public interface OnActionListener {
		/**
		 * Called with a trimmed, non-empty name and at least one MAC.
		 */
		void CreateGroup(String groupName, String desc, int[] macInt);
	}

	private OnActionListener mListener;
	private ListView mNodesView;
	private final ArrayList<ChatNodesListItem> mNodes = new ArrayList<ChatNodesListItem>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement OnActionListener, or this cast throws ClassCastException on
		// attach.
		mListener = (OnActionListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_create_group, container, false);
		mNodesView = (ListView) view.findViewById(R.id.create_group_nodes);
		mNodesView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		view.findViewById(R.id.create_group_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SparseBooleanArray checked = mNodesView.getCheckedItemPositions();
				int[] macs = new int[0];
				// Collects MACs in list order: with nodes A, B and C listed and B and C ticked,
				// macs becomes {B's MAC, C's MAC}.
				for (int i = 0; i < mNodes.size(); i++) if (checked.get(i)) macs = Utils.appendInt(macs, mNodes.get(i).getMacInt());
				String name = ((EditText) view.findViewById(R.id.create_group_name)).getText().toString().trim();
				// An empty name or no ticked node makes OK do nothing, with no feedback; the
				// description is passed untrimmed and may be empty.
				if (name.isEmpty() || macs.length == 0) return;
				mListener.CreateGroup(name, ((EditText) view.findViewById(R.id.create_group_desc)).getText().toString(), macs);
			}
		});
		Refresh();
		return view;
	}

	// reloads the station nodes one can pick
	public void Refresh() {
		// Before onCreateView there is no list to fill.
		if (mNodesView == null) return;
		mNodes.clear();
		mNodes.addAll(ChatWebBackend.getNodeList(getActivity()));
		ArrayList<String> titles = new ArrayList<String>();
		for (ChatNodesListItem n : mNodes) titles.add(n.getItemTitle() + " (" + NwkSensor.Constants.Mac.getMACString(n.getMacInt()) + ")");
		// A new adapter each time clears any existing ticks.
		mNodesView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, titles));
	}
}
