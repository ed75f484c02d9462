package nwk.baseStation.smartrek;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Sorts the rows of a database package into the node list's pages. By type: one page per type,
 * holding one group. By group: one page per node group (the first page holds the nodes in no
 * group), each page holding one group per type. A node's groups are set in GroupingActivity.
 */
public class GroupingStrategy {
	public final static String TAG = "GroupingStrategy";
	/** The groups of a node row: its "groups" column, names joined by commas (set in GroupingActivity). */
	public static List<String> getNodeGroups(ContentValues values) {
		List<String> ret = new ArrayList<String>();
		String csv = values.getAsString("groups");
		for (String group : (csv == null ? "" : csv).split(",")) {
			if (group.trim().length() > 0 && !ret.contains(group.trim()))
				ret.add(group.trim());
		}
		return ret;
	}

	static List<ContentValues> readRows(Cursor cursor) {
		List<ContentValues> ret = new ArrayList<ContentValues>();
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				ret.add(values);
			}
		}
		return ret;
	}

	/** Refills each type page's single group in place. */
	static void orderByType(Context ctx, DatabaseUIThreadSyncer.DBPackage pk, ArrayList<NwkNodesActivityV3.PageCfg> pages,
			NwkNodesActivityV3 activity, boolean firstInit) {
		for (NwkNodesActivityV3.PageCfg page : pages) {
			if (page.sparseArrayGroup == null)
				continue;
			Group group = page.sparseArrayGroup.get(0);
			if (group == null) {
				group = new Group(ctx.getString(R.string.node_single_ui));
				page.sparseArrayGroup.put(0, group);
			}
			group.children.clear();
			group.children.addAll(readRows(pk.mTypeToCursorMap.get(page.listTypeKeyIdx)));
			if (page.listAdapter != null)
				page.listAdapter.notifyDataSetChanged();
		}
		if (firstInit)
			activity.restoreTablePositions();
	}

	/** Rebuilds the group pages; true when the set of pages changed. */
	static boolean orderByGroup(Context ctx, DatabaseUIThreadSyncer.DBPackage pk, ArrayList<NwkNodesActivityV3.PageCfg> pages,
			ViewPager pager, NwkNodesActivityV3 activity) {
		String noGroup = ctx.getString(R.string.node_single_ui);
		// page name -> type -> rows; the page of the nodes in no group comes first
		TreeMap<String, TreeMap<Integer, List<ContentValues>>> byPage = new TreeMap<String, TreeMap<Integer, List<ContentValues>>>();
		List<String> names = new ArrayList<String>();
		names.add(noGroup);
		byPage.put(noGroup, new TreeMap<Integer, List<ContentValues>>());
		for (Map.Entry<Integer, Cursor> entry : new TreeMap<Integer, Cursor>(pk.mTypeToCursorMap).entrySet()) {
			for (ContentValues values : readRows(entry.getValue())) {
				List<String> groups = getNodeGroups(values);
				if (groups.isEmpty())
					groups.add(noGroup);
				for (String name : groups) {
					if (!byPage.containsKey(name))
						byPage.put(name, new TreeMap<Integer, List<ContentValues>>());
					TreeMap<Integer, List<ContentValues>> byType = byPage.get(name);
					if (!byType.containsKey(entry.getKey()))
						byType.put(entry.getKey(), new ArrayList<ContentValues>());
					byType.get(entry.getKey()).add(values);
				}
			}
		}
		for (String name : byPage.keySet())
			if (!name.equals(noGroup))
				names.add(name);

		boolean changed = names.size() != pages.size();
		for (int i = 0; !changed && i < names.size(); i++)
			changed = !names.get(i).equals(pages.get(i).listTypeStr);
		if (changed) {
			pages.clear();
			for (int i = 0; i < names.size(); i++) {
				activity.setNewPage(i, names.get(i));
				NwkNodesActivityV3.PageCfg page = pages.get(i);
				page.sparseArrayGroup = new SparseArray<Group>();
				page.listAdapter = new NodesExpandableListAdapter(activity, page.sparseArrayGroup);
				page.list.setAdapter(page.listAdapter);
				page.list.setOnGroupClickListener(new GroupExpansionSaver(page));
			}
			if (pager.getCurrentItem() >= pages.size())
				pager.setCurrentItem(0);
		}
		for (NwkNodesActivityV3.PageCfg page : pages) {
			page.sparseArrayGroup.clear();
			for (Map.Entry<Integer, List<ContentValues>> entry : byPage.get(page.listTypeStr).entrySet()) {
				Group group = new Group(ctx.getString(NwkSensor.Constants.Type.getStringID(entry.getKey())));
				group.children.addAll(entry.getValue());
				page.sparseArrayGroup.put(page.sparseArrayGroup.size(), group);
			}
			page.listAdapter.notifyDataSetChanged();
		}
		return changed;
	}

	/** Stores a group page's expanded groups, as the type pages do. */
	private static class GroupExpansionSaver implements ExpandableListView.OnGroupClickListener {
		private final NwkNodesActivityV3.PageCfg mPage;

		GroupExpansionSaver(NwkNodesActivityV3.PageCfg page) {
			mPage = page;
		}

		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			Group group = mPage.sparseArrayGroup.get(groupPosition);
			if (group != null) {
				SharedPreferences.Editor editor = parent.getContext().getApplicationContext().getSharedPreferences("NwkGlobalsFile", 0).edit();
				editor.putBoolean("expendableListGroupExpanded_" + group.string + "_" + mPage.listTypeKeyIdx, !parent.isGroupExpanded(groupPosition));
				editor.commit();
			}
			return false;
		}
	}
}
