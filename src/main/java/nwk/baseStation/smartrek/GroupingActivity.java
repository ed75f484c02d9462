/*
 * Lets the user choose whether the node list is paged by type or by group, and edit one node's
 * groups. onCreate loads every node's id, name and groups into parallel lists that follow the
 * spinner's order. Save writes the edited groups to the selected row, then applies the paging
 * choice and closes.
 */
package nwk.baseStation.smartrek;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Sets how the node list is paged (pref config_table_by: 0 by type, 1 by group) and the groups of
 * a node (its "groups" column, names joined by commas). A change of paging reopens the main screen
 * (NwkConfigActivity.setTableBy).
 */
public class GroupingActivity extends Activity {
	public final static String TAG = "GroupingActivity";

	/**
	 * Parallel lists, indexed by spinner position and filled in the same order as the spinner's
	 * names.
	 */
	private final List<Long> mRowIds = new ArrayList<Long>();
	private final List<String> mRowGroups = new ArrayList<String>();
	private RadioGroup mTableBy;
	private Spinner mNode;
	private EditText mGroups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grouping_activity);
		mTableBy = (RadioGroup) findViewById(R.id.grouping_tableby);
		mNode = (Spinner) findViewById(R.id.grouping_node);
		mGroups = (EditText) findViewById(R.id.grouping_groups);

		// Any value other than 1 shows "by type".
		mTableBy.check(NwkGlobals.getPrefs(this).getInt("config_table_by", 0) == 1 ? R.id.grouping_by_group : R.id.grouping_by_type);

		List<String> names = new ArrayList<String>();
		// Sorted by name, so the spinner is in alphabetical order. A null groups column is held as
		// an empty string.
		Cursor cursor = getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, new String[] { "_id", "name", "groups" }, null, null, "name");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mRowIds.add(cursor.getLong(0));
				names.add(cursor.getString(1));
				mRowGroups.add(cursor.isNull(2) ? "" : cursor.getString(2));
			}
			cursor.close();
		}
		mNode.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
		// Each time a node is picked, the text box is reloaded with that node's stored groups, and
		// any unsaved edit is discarded.
		mNode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mGroups.setText(mRowGroups.get(position));
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Fills the box for the first node right away, as the spinner starts there. With no nodes,
		// the box is left unchanged.
		if (!mRowGroups.isEmpty())
			mGroups.setText(mRowGroups.get(0));

		findViewById(R.id.grouping_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pos = mNode.getSelectedItemPosition();
				// With no nodes the position is out of range, so no row is updated. The paging
				// choice below is still applied.
				if (pos >= 0 && pos < mRowIds.size()) {
					ContentValues values = new ContentValues();
					values.put("groups", mGroups.getText().toString().trim());
					// Only the selected row is updated, matched by its _id.
					getContentResolver().update(NwkSensor.Sensors.CONTENT_URI, values, "_id = ?", new String[] { Long.toString(mRowIds.get(pos)) });
					// After the update, this calls requestSaveDBToDisk and
					// sendRequestOneTimeFastPollIntent.
					NwkBaseStationActivity.requestSaveDBToDisk(getApplicationContext());
					DatabaseUIThreadSyncer.sendRequestOneTimeFastPollIntent(getApplicationContext());
				}
				// Runs on every save, whether or not a node was updated.
				NwkConfigActivity.setTableBy(GroupingActivity.this, mTableBy.getCheckedRadioButtonId() == R.id.grouping_by_group ? 1 : 0);
				finish();
			}
		});
	}
}
