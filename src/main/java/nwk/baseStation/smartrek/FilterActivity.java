/*
 * Lets the user edit the node list filter kept in NwkGlobals.FilterInfo. The form is filled from
 * the current values, and Apply writes the edited values back before closing. In both spinners,
 * position 0 is an added "Any" entry, so every index is shifted by one from the stored value.
 */
package nwk.baseStation.smartrek;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Sets the node list's filter (NwkGlobals.FilterInfo) and returns RESULT_OK. Empty texts and
 * "Any" match every node.
 */
public class FilterActivity extends Activity {
	public final static String TAG = "FilterActivity";

	/**
	 * Maps between spinner positions and node types for the current page type; it is used both to
	 * fill the form and to read it back.
	 */
	private NwkSensor.Constants.Type.TypePageProp mTypePageProp;
	private EditText mName, mMac, mSerial, mGroup;
	private Spinner mType, mAlarm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_activity);
		mName = (EditText) findViewById(R.id.filter_name);
		mMac = (EditText) findViewById(R.id.filter_mac);
		mSerial = (EditText) findViewById(R.id.filter_serial);
		mGroup = (EditText) findViewById(R.id.filter_group);
		mType = (Spinner) findViewById(R.id.filter_type);
		mAlarm = (Spinner) findViewById(R.id.filter_alarm);

		mTypePageProp = new NwkSensor.Constants.Type.TypePageProp(NwkGlobals.getPageType());
		List<String> types = new ArrayList<String>();
		// "Any" goes first, so a spinner position is one more than its page index.
		types.add(getString(R.string.filter_any));
		types.addAll(mTypePageProp.getPageStringList(this));
		mType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types));

		mName.setText(NwkGlobals.FilterInfo.name);
		mMac.setText(NwkGlobals.FilterInfo.mac);
		mSerial.setText(NwkGlobals.FilterInfo.serial);
		mGroup.setText(NwkGlobals.FilterInfo.group);
		// Adds 1 to skip past the "Any" entry at position 0.
		mType.setSelection(mTypePageProp.getPageOfType(NwkGlobals.FilterInfo.type) + 1);
		// A stored level of -1 becomes position 0, which is "Any".
		mAlarm.setSelection(NwkGlobals.FilterInfo.alaramLevel + 1);

		findViewById(R.id.filter_apply).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Text fields are trimmed, so an input of only blanks is stored as empty and
				// matches every node.
				NwkGlobals.FilterInfo.name = mName.getText().toString().trim();
				NwkGlobals.FilterInfo.mac = mMac.getText().toString().trim();
				NwkGlobals.FilterInfo.serial = mSerial.getText().toString().trim();
				NwkGlobals.FilterInfo.group = mGroup.getText().toString().trim();
				int typePos = mType.getSelectedItemPosition();
				// Position 0 ("Any"), or no selection at all, stores -1. Any other position p maps
				// back through page index p - 1.
				NwkGlobals.FilterInfo.type = typePos <= 0 ? -1 : mTypePageProp.getTypeOfPage(typePos - 1);
				// Reverses the +1 offset: position 0 gives -1 and position 3 gives level 2.
				NwkGlobals.FilterInfo.alaramLevel = mAlarm.getSelectedItemPosition() - 1;
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
