package nwk.baseStation.smartrek.providers.node;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.util.Log;

import nwk.baseBlocks.smartrek.NwkBaseBlocksBackground;
import nwk.baseStation.smartrek.NwkBaseStationActivity;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Base of the node screens. It loads the node's row (intent extra NwkNodeActivityStarter.EXTRA_ROWID) and its model
 * (decoded from the row's configuration and data), keeps both current while the screen is shown
 * (transferToWidgets after every change of the store), and saves the model's configuration back
 * to the row for the radio to send (transferToDB). It also opens the node's log and its script.
 */
public class NwkNodeActivity extends Activity {
	public final static String TAG = "NwkNodeActivity";

	/** Handheld radio: a base station on it only listens, so node screens are read-only. */
	static final int TYPE_HANDHELD = 7;

	static final int REQUEST_SCRIPT = 1;
	static final String BLOCKS_ACTIVITY = "nwk.baseBlocks.smartrek.NwkBaseBlocksActivity";
	static final String LOG_ACTIVITY = "nwk.baseStation.smartrek.providers.node.NwkNodeLogActivity";
	static final long LOG_SPAN_MSEC = 24L * 3600 * 1000;

	public interface OnScriptChangedListener {
		void onScriptChanged(boolean scriptExists, String script);
	}

	protected long mRowId = -1;
	protected Cursor mCursor;
	protected NwkNode mNode;
	protected String mMac;
	protected int mTypeID = -1;
	private OnScriptChangedListener mScriptListener;
	private String mScript;
	private ContentObserver mObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRowId = getIntent().getLongExtra(NwkNodeActivityStarter.EXTRA_ROWID, -1);
		if (loadCursor() && mCursor.moveToFirst()) {
			mTypeID = mCursor.getInt(mCursor.getColumnIndexOrThrow("type"));
			mMac = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
			mNode = NwkSensor.Constants.Type.createNode(mTypeID);
			decodeRow();
		}
	}

	private boolean loadCursor() {
		if (mCursor != null) mCursor.close();
		mCursor = getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection,
				BaseColumns._ID + " = ?", new String[] { Long.toString(mRowId) }, null);
		return mCursor != null;
	}

	private void decodeRow() {
		if (mNode == null || !mCursor.moveToFirst()) return;
		mNode.decodeConfigString(mCursor.getString(mCursor.getColumnIndexOrThrow("configuration")));
		mNode.decodeDataString(mCursor.getString(mCursor.getColumnIndexOrThrow("data")));
	}

	/** Reloads the row into the model and the widgets. */
	void refresh() {
		if (loadCursor()) {
			decodeRow();
			transferToWidgets();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				refresh();
			}
		};
		getContentResolver().registerContentObserver(NwkSensor.Sensors.CONTENT_URI, true, mObserver);
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mObserver != null) getContentResolver().unregisterContentObserver(mObserver);
		mObserver = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCursor != null) mCursor.close();
	}

	/** Shows the row's state; the screens fill their widgets, after calling this. */
	protected void transferToWidgets() {
		if (mCursor == null || !mCursor.moveToFirst()) return;
		String script = mCursor.getString(mCursor.getColumnIndexOrThrow("dataraw_2"));
		if (script == null) script = "";
		if (mScriptListener != null && !script.equals(mScript)) mScriptListener.onScriptChanged(script.length() > 0, script);
		mScript = script;
	}

	public void setOnScriptChangedListener(OnScriptChangedListener listener) {
		mScriptListener = listener;
		mScript = null;
	}

	/**
	 * Read-only when the base station's radio is a handheld: it only listens to the network and
	 * can't send a node its configuration.
	 */
	public boolean isReadOnly() {
		Cursor c = getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, new String[] { "type" },
				BaseColumns._ID + " = ?", new String[] { Long.toString(NwkGlobals.getPrincipalNodeRowId()) }, null);
		if (c == null) return false;
		try {
			return c.moveToFirst() && c.getInt(0) == TYPE_HANDHELD;
		} finally {
			c.close();
		}
	}

	/** Saves the model's configuration to its row, queued for the radio at this priority. */
	public void transferToDB(int priority) {
		if (mCursor != null && mNode != null) updateNodeToDB(mCursor, mNode, priority);
	}

	/**
	 * Writes node's configuration into the row the cursor is on and queues it for the radio
	 * (processed = none) at the given priority.
	 */
	void updateNodeToDB(Cursor c, NwkNode node, int priority) {
		if ((c.isBeforeFirst() || c.isAfterLast()) && !c.moveToFirst()) return;
		long id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID));
		ContentValues values = new ContentValues();
		values.put("configuration", node.encodeConfigString());
		values.put("processed", NwkSensor.Constants.Processed.NONE);
		values.put("priority", priority);
		getContentResolver().update(NwkSensor.Sensors.CONTENT_URI, values, BaseColumns._ID + " = ?",
				new String[] { Long.toString(id) });
		NwkBaseStationActivity.requestSaveDBToDisk(this);
	}

	/** Opens the node's log over the last day. */
	public void startNodeLogActivity() {
		if (mCursor == null || !mCursor.moveToFirst()) return;
		long now = System.currentTimeMillis();
		Intent intent = new Intent().setClassName(this, LOG_ACTIVITY)
				.putExtra("mac", mMac)
				.putExtra("type", mTypeID)
				.putExtra("name", mCursor.getString(mCursor.getColumnIndexOrThrow("name")))
				.putExtra("serialNumber", mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber")))
				.putExtra("timestamp_start", now - LOG_SPAN_MSEC)
				.putExtra("timestamp_end", now);
		start(intent, -1);
	}

	/** Opens the node's script in the block editor; the saved script comes back to the row. */
	public void startScriptEditorActivity() {
		Intent intent = new Intent().setClassName(this, BLOCKS_ACTIVITY)
				.putExtra("CODEXML", mScript == null ? "" : mScript)
				.putExtra("ID", Long.toString(mRowId))
				.putExtra("LANG", getResources().getConfiguration().locale.getLanguage());
		start(intent, REQUEST_SCRIPT);
	}

	private void start(Intent intent, int requestCode) {
		try {
			if (requestCode < 0) startActivity(intent);
			else startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "not available: " + intent.getComponent());
			NwkBaseStationActivity.sendLogBarEvent(this, getString(R.string.toast_notavailable), true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SCRIPT || resultCode != RESULT_OK || data == null) return;
		String id = data.getStringExtra("ID");
		ContentValues values = new ContentValues();
		values.put("dataraw_2", data.getStringExtra("CODEXML"));
		values.put("dataraw_1", data.getStringExtra("CODEJS"));
		getContentResolver().update(NwkSensor.Sensors.CONTENT_URI, values, BaseColumns._ID + " = ?",
				new String[] { id != null ? id : Long.toString(mRowId) });
		NwkBaseBlocksBackground.sendFlagBlocBackgroundIntent(this, id != null ? id : Long.toString(mRowId));
	}
}
