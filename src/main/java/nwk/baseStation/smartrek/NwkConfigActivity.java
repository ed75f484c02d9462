/*
 * Builds the settings screen in code and stores each change itself. No preference is persisted by
 * the framework: onPreferenceChange writes plain values to the NwkGlobals preferences and online
 * folder values through the config in use. After an online folder change, the config is saved, its
 * widgets are refilled by showOnlineFolderCfg and a changed-settings intent is sent. The static
 * part runs an optional logcat process that writes chosen log tags to a debug log file; it is
 * restarted when the debug switch or the log filter spec changes.
 */
package nwk.baseStation.smartrek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The settings screen, opened from the main screen's menu. Every change is stored at once in the
 * "NwkGlobalsFile" preferences (online folder changes through their config objects, which are then
 * announced to the sync).
 */
public class NwkConfigActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	public final static String TAG = "NwkConfigActivity";
	public final static String ACTION_SETLOGFILTER = "nwk.baseStation.smartrek.NwkConfigActivity.ACTION_SETLOGFILTER";
	public final static String DEBUG_LOG_FILE = "debug_log.txt";

	/** false while a log folder refresh asked for runs (set by the screens that ask for it) */
	public static boolean refreshFolderEnabled = true;

	/**
	 * The running logcat process, or null. It is static so it outlives this screen and the next
	 * applyDebugLog can stop it.
	 */
	static Process sDebugLogProcess = null;

	/** Receives ACTION_SETLOGFILTER for the program's run: the node's log filter spec then selects what the debug log keeps. */
	public static BroadcastReceiver registerLogFilterReceiver(Context ctx) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ACTION_SETLOGFILTER.equals(intent.getAction())) {
					// A missing spec is stored as an empty string, which makes applyDebugLog only
					// stop the log; a list such as "NwkMap:D", "BluetoothService:I" is stored as
					// "NwkMap:D BluetoothService:I".
					ArrayList<String> spec = intent.getStringArrayListExtra("filterspec");
					NwkGlobals.getPrefs(context).edit().putString("logFilterSpec", (spec == null) ? "" : TextUtils.join(" ", spec)).commit();
					applyDebugLog(context);
					NwkBaseStationActivity.sendLogBarEvent(context, "Debug log: " + intent.getStringExtra("name"), false);
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_SETLOGFILTER);
		// With the default category added, intents that carry CATEGORY_DEFAULT match as well as
		// intents with no category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		NwkMisc.registerReceiver(ctx, receiver, filter);
		return receiver;
	}

	/** (Re)starts the debug log: in debug mode, logcat writes what the filter spec selects to the debug log file. */
	static void applyDebugLog(Context ctx) {
		// The old process is stopped first, so two processes started here don't write the same
		// file at once.
		if (sDebugLogProcess != null) {
			sDebugLogProcess.destroy();
			sDebugLogProcess = null;
		}
		SharedPreferences prefs = NwkGlobals.getPrefs(ctx);
		String spec = prefs.getString("logFilterSpec", "");
		File dir = ctx.getExternalFilesDir(null);
		// Logging starts only with the debug switch on, a non-empty spec and external storage
		// available; otherwise the call just stops it.
		if (prefs.getBoolean("debugIsActive", false) && (spec.length() > 0) && (dir != null)) {
			// For the spec "NwkMap:D" the command is logcat -v time -f <files dir>/debug_log.txt
			// NwkMap:D *:S; the closing *:S silences every tag the spec doesn't name.
			ArrayList<String> cmd = new ArrayList<String>();
			cmd.add("logcat");
			cmd.add("-v");
			cmd.add("time");
			cmd.add("-f");
			cmd.add(new File(dir, DEBUG_LOG_FILE).getPath());
			for (String s : spec.split(" "))
				cmd.add(s);
			cmd.add("*:S");
			try {
				sDebugLogProcess = new ProcessBuilder(cmd).start();
			} catch (IOException e) {
				// On failure sDebugLogProcess stays null and no log is written.
				Log.e(TAG, "debug log not started", e);
			}
		}
	}

	/** Stores the node list's paging (0 by type, 1 by group); the node list reads it when created, so a change reopens the main screen. */
	static void setTableBy(Context ctx, int tableBy) {
		// The old value is read before the write, since afterwards the two would always match.
		boolean isChanged = tableBy != NwkGlobals.getPrefs(ctx).getInt("config_table_by", 0);
		NwkGlobals.getPrefs(ctx).edit().putInt("config_table_by", tableBy).commit();
		// Only a real change restarts the main screen. CLEAR_TOP closes the screens above it and
		// the main screen is recreated, so its node list reads the new paging.
		if (isChanged)
			ctx.startActivity(new Intent(ctx, NwkBaseStationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * The online folder widgets, kept so showOnlineFolderCfg can refill them after each change.
	 */
	ListPreference mMode;
	EditTextPreference mAccount;
	CheckBoxPreference mWriter;
	EditTextPreference mTableID;
	EditTextPreference mTablePwd;
	ListPreference mRefreshRate;
	CheckBoxPreference mLog;
	CheckBoxPreference mLogDaily;
	CheckBoxPreference mNotifications;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = NwkGlobals.getPrefs(this);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		PreferenceCategory general = category(screen, R.string.configpref_general);
		// The stored int doubles as the list index; list turns it into the selected entry.
		general.addPreference(list("config_table_by", R.string.configpref_table_by, R.array.configpref_table_by_entries, prefs.getInt("config_table_by", 0)));
		general.addPreference(check("debugIsActive", R.string.configpref_debug, prefs.getBoolean("debugIsActive", false)));
		general.addPreference(check("chat_notification", R.string.configpref_chat_notification, prefs.getBoolean("chat_notification", true)));
		NwkConfigActivity_IpCamV2 cams = new NwkConfigActivity_IpCamV2(this, null, getWindowManager().getDefaultDisplay(),
				getString(R.string.configpref_ipcam_list), getString(R.string.configpref_ipcam_list_msg));
		// The camera list editor is not built through init, so this screen's change listener isn't
		// attached to it.
		cams.setKey("ipCamList");
		cams.setDialogTitle(R.string.configpref_ipcam_list);
		general.addPreference(cams);

		PreferenceCategory online = category(screen, R.string.configpref_onlinefolder);
		// The selected mode comes from the Google Drive config, which holds the Google Drive or
		// Dropbox choice for both folders.
		online.addPreference(mMode = list("onlineFolderMode", R.string.configpref_onlinefolder_mode, R.array.configpref_onlinefolder_mode_entries,
				NwkGlobals.GoogleDrive.getConfig().getGDriveOrDropBox()));
		online.addPreference(mAccount = edit("onlineFolderAccount", R.string.configpref_onlinefolder_account, InputType.TYPE_CLASS_TEXT));
		online.addPreference(mWriter = check("onlineFolderWriter", R.string.configpref_onlinefolder_writer, false));
		online.addPreference(mTableID = edit("onlineFolderTableID", R.string.configpref_onlinefolder_tableid, InputType.TYPE_CLASS_NUMBER));
		online.addPreference(mTablePwd = edit("onlineFolderTablePwd", R.string.configpref_onlinefolder_tablepwd,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
		// Starts at index 0; showOnlineFolderCfg below replaces it with the stored rate.
		online.addPreference(mRefreshRate = list("onlineFolderRefreshRate", R.string.configpref_onlinefolder_refreshrate,
				R.array.configpref_onlinefolder_refreshrate_entries, 0));
		online.addPreference(mLog = check("onlineFolderLog", R.string.configpref_onlinefolder_log, false));
		online.addPreference(mLogDaily = check("onlineFolderLogDaily", R.string.configpref_onlinefolder_logdaily, false));
		online.addPreference(mNotifications = check("onlineFolderNotifications", R.string.configpref_onlinefolder_notifications, false));
		setPreferenceScreen(screen);
		// Must run after every online folder field is assigned, since it writes to all of them.
		showOnlineFolderCfg();
	}

	PreferenceCategory category(PreferenceScreen screen, int titleId) {
		PreferenceCategory cat = new PreferenceCategory(this);
		cat.setTitle(titleId);
		screen.addPreference(cat);
		return cat;
	}

	<T extends Preference> T init(T pref, String key, int titleId) {
		pref.setKey(key);
		pref.setTitle(titleId);
		// With persistence off, the framework doesn't store these keys itself; onPreferenceChange
		// writes them to the NwkGlobals file instead.
		pref.setPersistent(false);
		pref.setOnPreferenceChangeListener(this);
		return pref;
	}

	ListPreference list(String key, int titleId, int entriesId, int index) {
		ListPreference pref = init(new ListPreference(this), key, titleId);
		String[] entries = getResources().getStringArray(entriesId);
		// Entry values are the indexes as strings, e.g. "0", "1", "2" for three entries, so
		// onPreferenceChange gets the chosen index back with Integer.parseInt.
		String[] values = new String[entries.length];
		for (int i = 0; i < values.length; i++)
			values[i] = Integer.toString(i);
		pref.setEntries(entries);
		pref.setEntryValues(values);
		pref.setDialogTitle(titleId);
		setListIndex(pref, index);
		return pref;
	}

	static void setListIndex(ListPreference pref, int index) {
		pref.setValueIndex(index);
		// index must lie within the entries; the summary shows the chosen entry's text.
		pref.setSummary(pref.getEntries()[index]);
	}

	CheckBoxPreference check(String key, int titleId, boolean value) {
		CheckBoxPreference pref = init(new CheckBoxPreference(this), key, titleId);
		pref.setChecked(value);
		return pref;
	}

	EditTextPreference edit(String key, int titleId, int inputType) {
		EditTextPreference pref = init(new EditTextPreference(this), key, titleId);
		pref.setDialogTitle(titleId);
		// The input type picks the keyboard, e.g. digits only for the table ID and masked text for
		// the password.
		pref.getEditText().setInputType(inputType);
		return pref;
	}

	/** Shows the settings of the online folder in use; they are editable only when one is chosen. */
	void showOnlineFolderCfg() {
		// The config read is Dropbox's when that is the stored choice, otherwise Google Drive's.
		OnlineFolderCfg cfg = NwkGlobals.OnlineFolder.getConfig();
		mAccount.setText(cfg.getAccountName());
		mAccount.setSummary(cfg.getAccountName());
		mWriter.setChecked(cfg.isWriter());
		mTableID.setText(Integer.toString(cfg.getTableID()));
		mTableID.setSummary(Integer.toString(cfg.getTableID()));
		mTablePwd.setText(cfg.getTablePwd());
		setListIndex(mRefreshRate, cfg.getRefreshRate());
		mLog.setChecked(cfg.isLogEnabled());
		mLogDaily.setChecked(cfg.mustRefreshLogFolderDaily());
		mNotifications.setChecked(cfg.getOnlineFolderNotifications());
		// With no online folder in use, all of these fields stay visible but disabled.
		boolean isUsed = cfg.isEnabled();
		for (Preference pref : new Preference[] { mAccount, mWriter, mTableID, mTablePwd, mRefreshRate, mLog, mLogDaily, mNotifications })
			pref.setEnabled(isUsed);
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		String key = pref.getKey();
		// Checkboxes outside the online folder group are stored directly; returning true lets the
		// checkbox show its new state itself.
		if (pref instanceof CheckBoxPreference && !key.startsWith("onlineFolder")) {
			NwkGlobals.getPrefs(this).edit().putBoolean(key, (Boolean) newValue).commit();
			// Turning debug on or off starts or stops the logcat process at once.
			if (key.equals("debugIsActive")) {
				applyDebugLog(this);
			}
			return true;
		}
		if (key.equals("config_table_by")) {
			int tableBy = Integer.parseInt((String) newValue);
			setTableBy(this, tableBy);
			setListIndex((ListPreference) pref, tableBy);
			// Returning false keeps the list from applying the value itself; setListIndex above
			// has already shown it.
			return false;
		}
		// Fetched before the mode branch; a mode change doesn't use it, and the saves below look
		// up the config in use again.
		OnlineFolderCfg cfg = NwkGlobals.OnlineFolder.getConfig();
		if (key.equals("onlineFolderMode")) {
			int mode = Integer.parseInt((String) newValue);
			// Each config is enabled only when the chosen index equals its mode, so an index
			// matching neither mode disables both.
			NwkGlobals.GoogleDrive.getConfig().setEnabled(mode == GoogleDriveCfg.MODE_GDRIVE);
			NwkGlobals.DropBox.getConfig().setEnabled(mode == GoogleDriveCfg.MODE_DROPBOX);
			setListIndex(mMode, mode);
		} else if (key.equals("onlineFolderAccount")) {
			// The account is trimmed, e.g. " name " is stored and then shown as "name".
			cfg.setAccountName(((String) newValue).trim());
		} else if (key.equals("onlineFolderWriter")) {
			cfg.setIsWriter((Boolean) newValue);
		} else if (key.equals("onlineFolderTableID")) {
			int tableID;
			try {
				// Text that doesn't parse becomes -1 and goes through the same validity check as a
				// parsed number.
				tableID = Integer.parseInt(((String) newValue).trim());
			} catch (NumberFormatException e) {
				tableID = -1;
			}
			if (!GoogleDriveCfg.isTableIDValid(tableID)) {
				Toast.makeText(this, R.string.toast_onlinefolder_tableid_invalid, Toast.LENGTH_SHORT).show();
				// A rejected ID leaves the config untouched and returns before anything is saved.
				return false;
			}
			// Only a new ID records the old one and marks it for deletion; entering the current ID
			// again changes nothing.
			if (tableID != cfg.getTableID()) {
				cfg.setPreviousTableID(cfg.getTableID());
				cfg.setMustDeletePreviousTable(true);
				cfg.setTableID(tableID);
			}
		} else if (key.equals("onlineFolderTablePwd")) {
			cfg.setTablePwd((String) newValue);
		} else if (key.equals("onlineFolderRefreshRate")) {
			cfg.setRefreshRate(Integer.parseInt((String) newValue));
		} else if (key.equals("onlineFolderLog")) {
			cfg.setIsLogEnabled((Boolean) newValue);
		} else if (key.equals("onlineFolderLogDaily")) {
			cfg.setMustRefreshLogFolderDaily((Boolean) newValue);
		} else if (key.equals("onlineFolderNotifications")) {
			cfg.setOnlineFolderNotifications((Boolean) newValue);
		}
		// Both configs are saved, whichever one changed.
		NwkGlobals.OnlineFolder.saveSettings(this);
		showOnlineFolderCfg();
		// The configs are compared by identity, so the changed-settings intent matches the config
		// now in use, also right after a mode change.
		if (NwkGlobals.OnlineFolder.getConfig() == NwkGlobals.DropBox.getConfig()) {
			DropBoxCfg.sendDropBoxCfgChangedIntent(this);
		} else {
			GoogleDriveCfg.sendGoogleDriveCfgChangedIntent(this);
		}
		// Returning false stops the preference from applying newValue; showOnlineFolderCfg has
		// already shown the stored values, such as the trimmed account.
		return false;
	}
}
