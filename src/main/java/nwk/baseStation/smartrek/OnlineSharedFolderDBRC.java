package nwk.baseStation.smartrek;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

import cloudfolder.CloudFolder;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNodeLog;

/**
 * Keeps the online shared folder's copy of the node store in step. Screens that change a node row
 * report it with sendSpecialActionIntent. The folder is Google Drive or Dropbox, as chosen in the
 * settings. A station that is the folder's writer hands every node change to it and writes the
 * whole table when the settings change; a station that is not refreshes its node table from it
 * every refresh period and when asked (GoogleDriveMisc.ACTION_REQUESTDRIVEREFRESH). The table file
 * holds its password; a reader with another password is refused. With the log folder on, node logs
 * go to the folder's logs/ when a screen asks for one and once a day when so set.
 */
public class OnlineSharedFolderDBRC extends BroadcastReceiver {
	public final static String TAG = "OnlineSharedFolderDBRC";
	public final static String ACTION_SPECIALACTION = "nwk.baseStation.smartrek.OnlineSharedFolderDBRC.ACTION_SPECIALACTION";
	public final static String EXTRA_ROWID = "rowId";
	/** 1: row deleted; 2: row added or changed */
	public final static String EXTRA_ACTION = "action";
	public final static String ACTION_REQUESTDRIVEREFRESH = "nwk.baseStation.smartrek.GoogleDriveMisc.ACTION_REQUESTDRIVEREFRESH";
	/** a log folder refresh asked for (the screen that asks disables its entry), and its end */
	public final static String ACTION_REFRESHLOGFOLDERNOW_DESABLED = "nwk.baseStation.smartrek.GoogleDriveMisc.ACTION_REFRESHLOGFOLDERNOW_DESABLED";
	public final static String ACTION_REFRESHLOGFOLDERNOW_ENABLED = "nwk.baseStation.smartrek.GoogleDriveMisc.ACTION_REFRESHLOGFOLDERNOW_ENABLED";
	final static long DAY_MSEC = 24L * 3600 * 1000;
	final static int NOTIFICATION_ID = 0x0F01;

	/** The row is read from the node store, which already holds the values given. */
	public static void sendSpecialActionIntent(Context ctx, long rowId, int action, ContentValues values) {
		ctx.sendBroadcast(new Intent(ACTION_SPECIALACTION).setPackage(ctx.getPackageName()).putExtra(EXTRA_ROWID, rowId).putExtra(EXTRA_ACTION, action));
	}

	/** Starts the sync for the program's run: returns the receiver to unregister at the end. */
	public static OnlineSharedFolderDBRC register(Context ctx) {
		OnlineSharedFolderDBRC receiver = new OnlineSharedFolderDBRC();
		IntentFilter filter = new IntentFilter(ACTION_SPECIALACTION);
		filter.addAction(ACTION_REQUESTDRIVEREFRESH);
		filter.addAction(ACTION_REFRESHLOGFOLDERNOW_DESABLED);
		filter.addAction(GoogleDriveCfg.ACTION_GOOGLEDRIVECFGCHANGED);
		filter.addAction(DropBoxCfg.ACTION_DROPBOXCFGCHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		NwkMisc.registerReceiver(ctx, receiver, filter);
		receiver.onSettingsChanged(ctx);
		return receiver;
	}

	/** The folder in use, or null when none is enabled or no account is set. */
	static CloudFolder getFolder() {
		OnlineFolderCfg cfg = NwkGlobals.OnlineFolder.getConfig();
		if (!cfg.isEnabled() || !cfg.isValid()) {
			return null;
		}
		return new CloudFolder(cfg == NwkGlobals.DropBox.getConfig() ? "dropbox" : "googledrive", cfg.getAccountName());
	}

	static String tableName(int tableID) {
		return "nodes_table_" + tableID + ".json";
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		OnlineFolderCfg cfg = NwkGlobals.OnlineFolder.getConfig();
		CloudFolder folder = getFolder();
		String action = intent.getAction();
		try {
			if (ACTION_SPECIALACTION.equals(action)) {
				if ((folder != null) && cfg.isWriter()) {
					JSONObject table = readTable(folder, cfg);
					long rowId = intent.getLongExtra(EXTRA_ROWID, -1);
					table.getJSONObject("rows").remove(Long.toString(rowId));
					if (intent.getIntExtra(EXTRA_ACTION, 0) == 2) {
						putRows(ctx.getContentResolver(), table, BaseColumns._ID + "=?", new String[] { Long.toString(rowId) });
					}
					folder.write(tableName(cfg.getTableID()), table.toString(1));
				}
			} else if (ACTION_REQUESTDRIVEREFRESH.equals(action)) {
				if ((folder != null) && !cfg.isWriter()) {
					refreshFromFolder(ctx, folder, cfg);
				}
				long now = System.currentTimeMillis();
				if ((folder != null) && cfg.isLogEnabled() && cfg.mustRefreshLogFolderDaily() && (now - cfg.lastRefreshLogFolderDate() >= DAY_MSEC)) {
					uploadLogs(ctx, folder, -1);
					cfg.setLastMustRefreshLogFolderDate(now);
					NwkGlobals.OnlineFolder.saveSettings(ctx);
				}
			} else if (ACTION_REFRESHLOGFOLDERNOW_DESABLED.equals(action)) {
				if ((folder != null) && cfg.isLogEnabled() && cfg.mustRefreshLogFolderNow()) {
					uploadLogs(ctx, folder, cfg.getLogFolderMacInt());
				}
				cfg.setMustRefreshLogFolderNow(false);
				ctx.sendBroadcast(new Intent(ACTION_REFRESHLOGFOLDERNOW_ENABLED));
			} else {
				onSettingsChanged(ctx);
			}
		} catch (Exception e) {
			Log.e(TAG, "online folder " + action + " failed", e);
			NwkBaseStationActivity.sendLogBarEvent(ctx, "Online folder: " + e.getMessage(), true);
		}
	}

	/**
	 * A writer writes its whole table (dropping the previous one when asked); a reader refreshes now
	 * and then every period (when the daily log folder refresh is also due).
	 */
	void onSettingsChanged(Context ctx) {
		OnlineFolderCfg cfg = NwkGlobals.OnlineFolder.getConfig();
		CloudFolder folder = getFolder();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent refresh = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_REQUESTDRIVEREFRESH).setPackage(ctx.getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(refresh);
		if (folder == null) {
			return;
		}
		long period = cfg.getRefreshRateMsec(60000);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + period, period, refresh);
		try {
			if (cfg.isWriter()) {
				if (cfg.getMustDeletePreviousTable() && (cfg.getPreviousTableID() != cfg.getTableID())) {
					folder.delete(tableName(cfg.getPreviousTableID()));
					cfg.setMustDeletePreviousTable(false);
				}
				JSONObject table = new JSONObject().put("pwd", cfg.getTablePwd()).put("rows", new JSONObject());
				putRows(ctx.getContentResolver(), table, null, null);
				folder.write(tableName(cfg.getTableID()), table.toString(1));
			} else {
				refreshFromFolder(ctx, folder, cfg);
			}
		} catch (Exception e) {
			Log.e(TAG, "online folder sync failed", e);
			NwkBaseStationActivity.sendLogBarEvent(ctx, "Online folder: " + e.getMessage(), true);
		}
	}

	/**
	 * The folder's table, or a new empty one for a writer (a reader, whose nodes would all go, is
	 * refused until the table is there); refused when its password is not the one set here.
	 */
	static JSONObject readTable(CloudFolder folder, OnlineFolderCfg cfg) throws Exception {
		String text = folder.read(tableName(cfg.getTableID()));
		if ((text == null) && !cfg.isWriter()) {
			throw new Exception("no table " + cfg.getTableID() + " in the folder yet; nodes kept");
		}
		if (text == null) {
			return new JSONObject().put("pwd", cfg.getTablePwd()).put("rows", new JSONObject());
		}
		JSONObject table = new JSONObject(text);
		if (!table.optString("pwd").equals(cfg.getTablePwd())) {
			throw new Exception("wrong password for table " + cfg.getTableID());
		}
		return table;
	}

	/** Adds the node rows that match the selection to the table, by row id. */
	static void putRows(ContentResolver cr, JSONObject table, String where, String[] whereArgs) throws Exception {
		Cursor c = cr.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where, whereArgs, null);
		try {
			while ((c != null) && c.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					int type = c.getType(i);
					row.put(c.getColumnName(i), type == Cursor.FIELD_TYPE_NULL ? JSONObject.NULL
							: type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
							: type == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(i) : c.getString(i));
				}
				table.getJSONObject("rows").put(row.getString(BaseColumns._ID), row);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** Makes the node table the folder's: rows added, changed and removed; tells of a change when notifications are on. */
	static void refreshFromFolder(Context ctx, CloudFolder folder, OnlineFolderCfg cfg) throws Exception {
		JSONObject rows = readTable(folder, cfg).getJSONObject("rows");
		ContentResolver cr = ctx.getContentResolver();
		JSONObject local = new JSONObject().put("rows", new JSONObject());
		putRows(cr, local, null, null);
		JSONObject localRows = local.getJSONObject("rows");
		int changes = 0;
		for (Iterator<String> it = rows.keys(); it.hasNext();) {
			String id = it.next();
			JSONObject row = rows.getJSONObject(id);
			ContentValues values = new ContentValues();
			for (Iterator<String> keys = row.keys(); keys.hasNext();) {
				String key = keys.next();
				Object v = row.get(key);
				if (v == JSONObject.NULL) {
					values.putNull(key);
				} else if ((v instanceof Double) || (v instanceof Float)) {
					values.put(key, ((Number) v).doubleValue());
				} else if (v instanceof Number) {
					values.put(key, ((Number) v).longValue());
				} else {
					values.put(key, v.toString());
				}
			}
			JSONObject localRow = (JSONObject) localRows.remove(id);
			if (localRow == null) {
				changes += (cr.insert(NwkSensor.Sensors.CONTENT_URI, values) != null) ? 1 : 0;
			} else if (!localRow.toString().equals(row.toString())) {
				changes += cr.update(NwkSensor.Sensors.CONTENT_URI, values, BaseColumns._ID + "=?", new String[] { id });
			}
		}
		for (Iterator<String> it = localRows.keys(); it.hasNext();) {
			changes += cr.delete(NwkSensor.Sensors.CONTENT_URI, BaseColumns._ID + "=?", new String[] { it.next() });
		}
		if ((changes > 0) && cfg.getOnlineFolderNotifications()) {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder b;
			if (Build.VERSION.SDK_INT >= 26) {
				nm.createNotificationChannel(new NotificationChannel(TAG, ctx.getString(R.string.configpref_onlinefolder), NotificationManager.IMPORTANCE_DEFAULT));
				b = new Notification.Builder(ctx, TAG);
			} else {
				b = new Notification.Builder(ctx);
			}
			nm.notify(NOTIFICATION_ID, b.setSmallIcon(R.drawable.ic_launcher).setContentTitle(ctx.getString(R.string.configpref_onlinefolder))
					.setContentText(ctx.getString(R.string.onlinefolder_nodes_refreshed)).setAutoCancel(true).build());
		}
	}

	/** Copies the node log of macInt (-1: every node log) into the folder's logs/. */
	static void uploadLogs(Context ctx, CloudFolder folder, int macInt) throws Exception {
		File[] logs = (macInt == -1) ? NwkNodeLog.getLogFile(ctx, 0).getParentFile().listFiles()
				: new File[] { NwkNodeLog.getLogFile(ctx, macInt) };
		for (File log : (logs == null) ? new File[0] : logs) {
			if (log.exists()) {
				folder.put("logs/" + log.getName(), log);
			}
		}
	}
}
