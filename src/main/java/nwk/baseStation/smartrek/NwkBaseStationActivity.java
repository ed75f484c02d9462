package nwk.baseStation.smartrek;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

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
		sendLocal(ctx, new Intent(ACTION_SHUTDOWN));
	}

	public static void sendLogBarEvent(Context ctx, String msg, boolean isError) {
		sendLocal(ctx, new Intent(ACTION_LOGBAR).putExtra(EXTRA_MSG, msg).putExtra(EXTRA_ISERROR, isError));
	}

	public static void requestSaveDBToDisk(Context ctx) {
		sendLocal(ctx, new Intent(ACTION_SAVEDB));
	}

	private static void sendLocal(Context ctx, Intent intent) {
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tabs);
		mLogBar = (TextView) findViewById(R.id.main_logBar);
		TabHost tabHost = getTabHost();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SHUTDOWN);
		filter.addAction(ACTION_LOGBAR);
		filter.addAction(ACTION_SAVEDB);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void showLogBarEvent(String msg, boolean isError) {
		mLogBar.setText(msg);
		mLogBar.setTextColor(getResources().getColor(isError ? R.color.logbar_error : R.color.logbar_text));
	}

	private void saveDBToDisk() {
		File dir = getExternalFilesDir(null);
		for (String name : databaseList()) {
			if (name.endsWith(".db") && dir != null) {
				try {
					FileUtils.copyFile(getDatabasePath(name), new File(dir, name.replace(".db", "_backup.db")));
				} catch (IOException e) {
					Log.e(TAG, "saving " + name + " failed", e);
				}
			}
		}
	}
}
