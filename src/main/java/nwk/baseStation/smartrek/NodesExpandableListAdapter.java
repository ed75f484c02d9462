/*
 * Adapts one node list page to an ExpandableListView. The page's group map is kept by reference,
 * not copied. For each group, applyFilter builds a filtered list of rows checked against
 * NwkGlobals.FilterInfo, and every count, child and id lookup reads those lists.
 * notifyDataSetChanged reruns the filter, so after filter values change, refreshing the adapter or
 * calling getFilter().filter(...) shows the new result. Child rows are built from code, not from a
 * layout.
 */
package nwk.baseStation.smartrek;

import android.content.ContentValues;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNode;
import nwk.baseStation.smartrek.views.NodeRowContainer;

/**
 * The rows of one node list page: its groups and, under each, the node rows that pass the filter
 * set in NwkGlobals.FilterInfo. The filter is applied on every notifyDataSetChanged.
 */
public class NodesExpandableListAdapter extends BaseExpandableListAdapter implements Filterable {
	public final static String TAG = "NodesExpandableListAdapter";

	private final NwkNodesActivityV3 mActivity;
	/**
	 * The same map the page logic refills. Changes show up only after notifyDataSetChanged.
	 */
	private final SparseArray<Group> mGroups;
	/**
	 * One list per group index, holding only the rows that pass the filter.
	 */
	private final List<List<ContentValues>> mShown = new ArrayList<List<ContentValues>>();

	private final Filter mFilter = new Filter() {
		// Does no background work and ignores the constraint. Publishing just refreshes, and that
		// re-reads FilterInfo.
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			return new FilterResults();
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			notifyDataSetChanged();
		}
	};

	public NodesExpandableListAdapter(NwkNodesActivityV3 activity, SparseArray<Group> groups) {
		mActivity = activity;
		mGroups = groups;
		// Filters once here, so counts are valid before the first refresh.
		applyFilter();
	}

	public Filter getFilter() {
		return mFilter;
	}

	@Override
	public void notifyDataSetChanged() {
		// Filters before notifying, so views rebuilt by the notification see the new lists.
		applyFilter();
		super.notifyDataSetChanged();
	}

	private void applyFilter() {
		mShown.clear();
		// Reads keys 0 to size()-1, matching groups put at consecutive keys from 0. A missing key
		// yields an empty group.
		for (int g = 0; g < mGroups.size(); g++) {
			List<ContentValues> rows = new ArrayList<ContentValues>();
			Group group = mGroups.get(g);
			if (group != null) {
				for (ContentValues values : group.children)
					if (passesFilter(values))
						rows.add(values);
			}
			mShown.add(rows);
		}
	}

	/**
	 * Every criterion must pass. A type or alarm level of -1 means any. A row with no type column
	 * fails a set type filter.
	 */
	private boolean passesFilter(ContentValues values) {
		Integer type = values.getAsInteger("type");
		if (NwkGlobals.FilterInfo.type != -1 && (type == null || type != NwkGlobals.FilterInfo.type))
			return false;
		if (NwkGlobals.FilterInfo.alaramLevel != -1
				&& NwkSensor.Constants.Status.fetchStatus(values.getAsString("status")) != NwkGlobals.FilterInfo.alaramLevel)
			return false;
		// Case-insensitive substring tests, so "pump" matches "Main Pump 2".
		if (!contains(values.getAsString("name"), NwkGlobals.FilterInfo.name)
				|| !contains(values.getAsString("mac"), NwkGlobals.FilterInfo.mac)
				|| !contains(values.getAsString("serialNumber"), NwkGlobals.FilterInfo.serial))
			return false;
		String group = NwkGlobals.FilterInfo.group;
		// The group must equal one of the node's trimmed group names exactly; a partial name does
		// not match.
		return group == null || group.length() == 0
				|| GroupingStrategy.getNodeGroups(values).contains(group);
	}

	private static boolean contains(String value, String part) {
		// An empty filter text passes even a null value. A null value fails any non-empty filter
		// text.
		if (part == null || part.length() == 0)
			return true;
		return value != null && value.toLowerCase().contains(part.toLowerCase());
	}

	public int getGroupCount() {
		// Groups whose rows are all filtered out are still counted and shown as empty headers.
		return mShown.size();
	}

	public int getChildrenCount(int groupPosition) {
		return mShown.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		// The unfiltered Group, not the shown rows.
		return mGroups.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return mShown.get(groupPosition).get(childPosition);
	}

	/** A header is no node row: -1, as no row id is, so the row menu acts on no node. */
	public long getGroupId(int groupPosition) {
		return -1;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// -1 when the row has no _id.
		Long id = mShown.get(groupPosition).get(childPosition).getAsLong("_id");
		return id == null ? -1 : id;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses the view only when it is already a TextView. Padding is 8 dp, with 40 dp on the
		// left.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mActivity);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mActivity.getResources().getDisplayMetrics());
		tv.setPadding(pad * 5, pad, pad, pad);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tv.setTextColor(mActivity.getResources().getColor(R.color.node_row_text));
		tv.setBackgroundResource(R.color.node_group_header);
		Group group = mGroups.get(groupPosition);
		// Shows the filtered count, for example "Pumps (3)" when three rows pass.
		tv.setText((group == null ? "" : group.string) + " (" + getChildrenCount(groupPosition) + ")");
		return tv;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ContentValues values = mShown.get(groupPosition).get(childPosition);
		NodeRowContainer row;
		// Reused rows keep the layout built below: the icon at child 0, and a vertical pair of
		// texts at child 1 holding the name, then the details. The lookups further down depend on
		// that order.
		if (convertView instanceof NodeRowContainer) {
			row = (NodeRowContainer) convertView;
		} else {
			row = new NodeRowContainer(mActivity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, mActivity.getResources().getDisplayMetrics());
			row.setPadding(pad, pad, pad, pad);
			row.addView(new ImageView(mActivity), new LinearLayout.LayoutParams(pad * 6, pad * 6));
			LinearLayout texts = new LinearLayout(mActivity);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding(pad, 0, 0, 0);
			for (int i = 0; i < 2; i++) {
				TextView tv = new TextView(mActivity);
				tv.setTextColor(mActivity.getResources().getColor(R.color.node_row_text));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i == 0 ? 18 : 14);
				if (i == 0)
					tv.setTypeface(Typeface.DEFAULT_BOLD);
				texts.addView(tv);
			}
			row.addView(texts);
		}
		// A missing type becomes -1.
		int type = values.getAsInteger("type") == null ? -1 : values.getAsInteger("type");
		String mac = values.getAsString("mac");
		String description = "";
		NwkNode node = NwkSensor.Constants.Type.createNode(type);
		// Without a node for the type, only the MAC is shown on the second line.
		if (node != null) {
			node.decodeConfigString(values.getAsString("configuration"));
			node.decodeDataString(values.getAsString("data"));
			description = node.getShortDescription(mActivity, false);
		}
		((ImageView) row.getChildAt(0)).setImageResource(NwkSensor.Constants.Type.getDrawableID_OK(type));
		LinearLayout texts = (LinearLayout) row.getChildAt(1);
		((TextView) texts.getChildAt(0)).setText(values.getAsString("name"));
		((TextView) texts.getChildAt(1)).setText(mac + (description == null || description.length() == 0 ? "" : "  " + description));
		int status = NwkSensor.Constants.Status.fetchStatus(values.getAsString("status"));
		// Status 2 gives the error background and status 1 the warning background; any other
		// status gives the normal one.
		row.setBackgroundResource(status == 2 ? R.color.node_row_background_error
				: status == 1 ? R.color.node_row_background_warning : R.color.node_row_background);
		// Registers the row with the activity under the MAC's integer value, or under 0 when there
		// is no MAC.
		mActivity.AddToViewRegister(mac == null ? 0 : NwkSensor.Constants.Mac.getMACInteger(mac), row);
		return row;
	}
}
