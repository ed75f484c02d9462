/*
 * Hosts the four tab screens (nodes, map, IP cameras, chat) and a log bar, and starts the
 * Bluetooth service and the node store syncer. Other code reaches this screen through the static
 * request methods, which broadcast within the app to mReceiver. The receiver then closes the
 * screen, writes a message to the log bar or copies the databases to external storage. What
 * onCreate registers or starts, onDestroy releases again.
 */
package nwk.baseStation.smartrek;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import nwk.baseBlocks.smartrek.NwkBaseBlocksBackground;
import nwk.baseStation.smartrek.snifferComm.MeshPipeAndroidShared;

import nwk.baseStation.smartrek.bluetoothLink.BluetoothService;

/**
 * The main screen: hosts the tab screens and shows the log bar.
 */
public class NwkBaseStationActivity extends TabActivity {
	public final static String TAG = "NwkBaseStationActivity";

	public final static String ACTION_SHUTDOWN = "nwk.baseStation.smartrek.NwkBaseStationActivity.ACTION_SHUTDOWN";
	public final static String ACTION_LOGBAR = "nwk.baseStation.smartrek.NwkBaseStationActivity.ACTION_LOGBAR";
	public final static String ACTION_SAVEDB = "nwk.baseStation.smartrek.NwkBaseStationActivity.ACTION_SAVEDB";
	public final static String EXTRA_MSG = "msg";
	public final static String EXTRA_ISERROR = "isError";

	private TextView mLogBar;
	private NwkBaseBlocksBackground mBlocksBackground;
	private BroadcastReceiver mLogFilterReceiver;
	private BroadcastReceiver mOnlineFolderReceiver;

	/**
	 * Registered in onCreate with no handler, so onReceive runs on the main thread and may update
	 * the log bar directly.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_SHUTDOWN.equals(action)) {
				finish();
			} else if (ACTION_LOGBAR.equals(action)) {
				showLogBarEvent(intent.getStringExtra(EXTRA_MSG), intent.getBooleanExtra(EXTRA_ISERROR, false));
			} else if (ACTION_SAVEDB.equals(action)) {
				saveDBToDisk();
			}
		}
	};

	public static void requestShutdown(Context ctx) {
		// The Bluetooth service's soft shutdown request is broadcast before the screen's own, so
		// the link is asked to stop before the screen finishes.
		sendLocal(ctx, new Intent(BluetoothService.ACTION_SOFTSHUTDOWNREQUEST));
		sendLocal(ctx, new Intent(ACTION_SHUTDOWN));
	}

	public static void sendLogBarEvent(Context ctx, String msg, boolean isError) {
		sendLocal(ctx, new Intent(ACTION_LOGBAR).putExtra(EXTRA_MSG, msg).putExtra(EXTRA_ISERROR, isError));
	}

	public static void requestSaveDBToDisk(Context ctx) {
		sendLocal(ctx, new Intent(ACTION_SAVEDB));
	}

	private static void sendLocal(Context ctx, Intent intent) {
		// Setting the package limits delivery to this app's own receivers.
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings load before the layout, service, syncer and tabs are set up; until then the
		// NwkGlobals getters return only their defaults.
		NwkGlobals.loadSettings(this);
		setContentView(R.layout.main_tabs);
		mLogBar = (TextView) findViewById(R.id.main_logBar);
		startService(new Intent(this, BluetoothService.class));
		TabHost tabHost = getTabHost();
		// The syncer is stopped again in onDestroy with the same activity.
		NwkGlobals.getDatabaseUIThreadSyncer().start(this);
		tabHost.addTab(tabHost.newTabSpec(NwkNodesActivityV3.TAB_TAG).setIndicator(getString(R.string.tab_nodes))
				.setContent(new Intent(this, NwkNodesActivityV3.class)));
		tabHost.addTab(tabHost.newTabSpec(NwkMapActivity.TAB_TAG).setIndicator(getString(R.string.tab_map))
				.setContent(new Intent(this, NwkMapActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(NwkIpCamActivityV2.TAB_TAG).setIndicator(getString(R.string.tab_ip_cam))
				.setContent(new Intent(this, NwkIpCamActivityV2.class)));
		tabHost.addTab(tabHost.newTabSpec(NwkComActivity.TAB_TAG).setIndicator(getString(R.string.tab_chat))
				.setContent(new Intent(this, NwkComActivity.class)));

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SHUTDOWN);
		filter.addAction(ACTION_LOGBAR);
		filter.addAction(ACTION_SAVEDB);
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps
		// don't reach it; the flag doesn't exist on older releases.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
		MeshPipeAndroidShared.onCreate(this);
		mBlocksBackground = new NwkBaseBlocksBackground(this);
		mBlocksBackground.onCreate(getIntent());
		mLogFilterReceiver = NwkConfigActivity.registerLogFilterReceiver(this);
		mOnlineFolderReceiver = OnlineSharedFolderDBRC.register(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.main_menu_settings) {
			startActivity(new Intent(this, NwkConfigActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Each receiver and helper registered or started in onCreate is released here, before
		// super.onDestroy.
		unregisterReceiver(mReceiver);
		MeshPipeAndroidShared.onDestroy();
		mBlocksBackground.onDestroy();
		unregisterReceiver(mLogFilterReceiver);
		unregisterReceiver(mOnlineFolderReceiver);
		NwkGlobals.getDatabaseUIThreadSyncer().stop(this);
		super.onDestroy();
	}

	private void showLogBarEvent(String msg, boolean isError) {
		mLogBar.setText(msg);
		// Error messages take the error colour, all others the normal log bar colour.
		mLogBar.setTextColor(getResources().getColor(isError ? R.color.logbar_error : R.color.logbar_text));
	}

	private void saveDBToDisk() {
		// getExternalFilesDir returns null when external storage isn't available, and then nothing
		// is copied.
		File dir = getExternalFilesDir(null);
		for (String name : databaseList()) {
			if (name.endsWith(".db") && dir != null) {
				try {
					// Each backup is written to the external files folder under a derived name,
					// e.g. "nodes.db" is copied to "nodes_backup.db", overwriting an earlier
					// backup of that name.
					FileUtils.copyFile(getDatabasePath(name), new File(dir, name.replace(".db", "_backup.db")));
				} catch (IOException e) {
					// A failed copy is logged, and the loop goes on with the next database.
					Log.e(TAG, "saving " + name + " failed", e);
				}
			}
		}
	}
}
