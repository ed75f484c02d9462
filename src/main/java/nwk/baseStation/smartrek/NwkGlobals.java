package nwk.baseStation.smartrek;

import android.content.Context;
import android.content.SharedPreferences;

import com.mapquest.android.maps.GeoPoint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nwk.baseStation.smartrek.units.UnitBundle;
import nwk.baseStation.smartrek.util.CamConfigSerializer;

/**
 * The program's settings and shared state. Settings live in the "NwkGlobalsFile" preferences;
 * loadSettings reads them at the program's start and after each change.
 */
public class NwkGlobals {
	public final static String TAG = "NwkGlobals";
	public final static String PREFS_NAME = "NwkGlobalsFile";

	static Context sAppContext = null;

	/** the node row and list page last shown in the node list (-1: none) */
	public static long nodeList_currentItemId = -1;
	public static int nodeList_currentTypeIdx = 0;

	static UnitBundle sUnitBundle = new UnitBundle();
	static UnitBundle sUnitBundleGraphDisplay = new UnitBundle();

	public static SharedPreferences getPrefs(Context c) {
		return c.getSharedPreferences(PREFS_NAME, 0);
	}

	/** null before loadSettings */
	static SharedPreferences prefs() {
		return (sAppContext == null) ? null : getPrefs(sAppContext);
	}

	static int getInt(String key, int def) {
		SharedPreferences p = prefs();
		return (p == null) ? def : p.getInt(key, def);
	}

	static long getLong(String key, long def) {
		SharedPreferences p = prefs();
		return (p == null) ? def : p.getLong(key, def);
	}

	static boolean getBoolean(String key, boolean def) {
		SharedPreferences p = prefs();
		return (p == null) ? def : p.getBoolean(key, def);
	}

	static String getString(String key, String def) {
		SharedPreferences p = prefs();
		return (p == null) ? def : p.getString(key, def);
	}

	public static void loadSettings(Context c) {
		sAppContext = c.getApplicationContext();
		UnitBundle units = new UnitBundle();
		units.loadSettings(getPrefs(sAppContext), "units_");
		sUnitBundle = units;
		Units.loadSettingsforGrpahDisplay();
		GoogleDrive.getConfig().loadSettings(getPrefs(sAppContext));
		DropBox.getConfig().loadSettings(getPrefs(sAppContext));
		IPCam.loadSettings(sAppContext);
	}

	public static UnitBundle getUnitBundle() { return sUnitBundle; }

	/** the units of the node log graphs */
	public static UnitBundle getUnitBundleGraphDisplay() { return sUnitBundleGraphDisplay; }

	/** the node list's page set (see NwkSensor.Constants.Type.TypePageProp) */
	public static int getPageType() { return getInt("config_page_type", 0); }

	/** the row of the radio link in use (gateway or handheld), -1 if none */
	public static long getPrincipalNodeRowId() { return getLong("principalNodeRowID", -1); }

	/** listening only: the radio link doesn't poll */
	public static boolean isInListenMode() { return getBoolean("config_listen_mode", false); }

	/** true while a network connection (mobile or Wi-Fi) is up */
	public static boolean isNetworkOrWifiAvailable(Context c) {
		android.net.NetworkInfo info = ((android.net.ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** the node list's filter, set in FilterActivity (-1 and "" match every node) */
	public static class FilterInfo {
		public static int alaramLevel = -1;
		public static String group = "";
		public static String mac = "";
		public static String name = "";
		public static String serial = "";
		public static int type = -1;
	}

	static final DatabaseUIThreadSyncer sDatabaseUIThreadSyncer = new DatabaseUIThreadSyncer();

	/** polls the node store for the screens; started with the main screen */
	public static DatabaseUIThreadSyncer getDatabaseUIThreadSyncer() { return sDatabaseUIThreadSyncer; }

	/** the latest node events report (never null) */
	public static NwkNodesEventsV3.NodesEventsReport getLastNodesEventsReport() {
		return sDatabaseUIThreadSyncer.getNodesEventsListeners().getReport();
	}

	/** the map's first-run position, and the corners of the base map it caches at zooms 3 to 9 */
	public static GeoPoint defaultGeoPoint = new GeoPoint(46.8139, -71.2080);
	public static GeoPoint MAPCACHE_BASEMAP_TL = new GeoPoint(50.0, -80.0);
	public static GeoPoint MAPCACHE_BASEMAP_LR = new GeoPoint(44.0, -66.0);

	/** the map tab's zero position (the grid origin), cursor (the map centre), zoom and tile source */
	public static class MapConfig {
		public static int lastZoomLevel = 9;
		public static int mapSourceID = NwkMapSource.SOURCE_MAPQUEST;
		static GeoPoint sZeroPosition = defaultGeoPoint;
		static GeoPoint sLastMapCursorPosition = defaultGeoPoint;

		public static GeoPoint getZeroPosition() { return sZeroPosition; }

		public static void setZeroPosition(GeoPoint p) { sZeroPosition = p; }

		public static GeoPoint getLastMapCursorPosition() { return sLastMapCursorPosition; }

		public static void setLastMapCursorPosition(GeoPoint p) { sLastMapCursorPosition = p; }
	}

	/** the default look of notes on the map (colours are RGB without alpha) */
	public static class NoteDisplayParams {
		static long sFontColor = 0xffffff;
		static long sBkgColor = 0x000000;
		static int sFontSize = 10;
		static int sBkgTransparency = 200;
		static boolean sLoaded = false;

		static void load() {
			SharedPreferences p = prefs();
			if (!sLoaded && p != null) {
				sLoaded = true;
				sFontColor = p.getLong("note_fontcolor", sFontColor);
				sBkgColor = p.getLong("note_bkgcolor", sBkgColor);
				sFontSize = p.getInt("note_fontsize", sFontSize);
				sBkgTransparency = p.getInt("note_bkgtransparency", sBkgTransparency);
			}
		}

		public static long getFontLongColor() { load(); return sFontColor; }

		public static void setFontLongColor(long c) { load(); sFontColor = c; }

		public static long getBkgLongColor() { load(); return sBkgColor; }

		public static void setBkgLongColor(long c) { load(); sBkgColor = c; }

		public static int getFontSize() { load(); return sFontSize; }

		public static void setFontSize(int size) { load(); sFontSize = size; }

		public static int getBkgTransparency() { load(); return sBkgTransparency; }

		public static void setBkgTransparency(int alpha) { load(); sBkgTransparency = alpha; }

		public static String longColorToHexaColor(long c) { return String.format("%06X", c & 0xFFFFFF); }

		public static String getFontHexaColor() { return longColorToHexaColor(getFontLongColor()); }

		public static String getBkgHexaColor() { return longColorToHexaColor(getBkgLongColor()); }

		public static void saveSettings(Context c) {
			getPrefs(c).edit().putLong("note_fontcolor", sFontColor).putLong("note_bkgcolor", sBkgColor)
					.putInt("note_fontsize", sFontSize).putInt("note_bkgtransparency", sBkgTransparency).commit();
		}
	}

	public static class RF {
		public static int getDefaultNwk() { return getInt("config_rf_nwk", 1); }

		public static int getDefaultCh() { return getInt("config_rf_ch", 1); }

		/** sets the principal node (-1 clears it); tag names the caller for the log */
		public static void savePrincipalNodeDBRowIDBuffered(Context c, String tag, long rowId) {
			if (sAppContext == null) sAppContext = c.getApplicationContext();
			getPrefs(c).edit().putLong("principalNodeRowID", rowId).commit();
			android.util.Log.d(TAG, tag + " sets principal node row " + rowId);
		}
	}

	public static class BT {
		public static boolean isAutoBluetoothOnEnabled() { return getBoolean("config_bt_autoon", true); }
	}

	public static class HandheldAddon {
		/** handheld radios are polled as nodes (for their position) */
		public static boolean isLocalizationEnabled() { return getBoolean("config_handheld_localization", false); }

		public static boolean getRoundRobinFastPollingMode() { return getBoolean("config_handheld_roundrobin", false); }
	}

	public static class NodeLog {
		/** each new reading is stored in the node log */
		public static boolean isNodeLoggingEnabled() { return getBoolean("config_nodelog", true); }
	}

	public static class NodeList {
		/** the column that orders polling within a type, or null for the row order */
		public static String getOrderKey() { return getString("config_node_orderkey", null); }
	}

	public static class Units {
		/** keys the models use for their graph units, and the unit bundle field of each */
		static final String[][] KEYS = { { "ppm", "gasConcentration" }, { "temperature", "temperature" },
				{ "pressure", "pressure" }, { "pressurePositive", "pressurePositive" }, { "pressureTensio", "pressureTensio" },
				{ "pressureHeight", "pressureHeight" }, { "height", "height" }, { "percent", "percent" },
				{ "sugarContent", "sugarContent" }, { "volume", "volume" }, { "voltage", "electricPotential" },
				{ "current", "electricCurrent" }, { "concentration", "concentration" }, { "duration", "duration" } };

		/** the unit bundle field for a key, or null */
		public static Field getUnit(String key) {
			for (String[] k : KEYS) {
				if (k[0].equals(key)) {
					try {
						return UnitBundle.class.getField(k[1]);
					} catch (NoSuchFieldException e) {
						return null;
					}
				}
			}
			return null;
		}

		/** reads the graph units ("graphunits_" + field) */
		public static void loadSettingsforGrpahDisplay() {
			UnitBundle units = new UnitBundle();
			if (sAppContext != null) units.loadSettings(getPrefs(sAppContext), "graphunits_");
			sUnitBundleGraphDisplay = units;
		}
	}

	public static class GoogleDrive {
		static final GoogleDriveCfg sConfig = new GoogleDriveCfg();

		public static GoogleDriveCfg getConfig() { return sConfig; }
	}

	public static class DropBox {
		static final DropBoxCfg sConfig = new DropBoxCfg();

		public static DropBoxCfg getConfig() { return sConfig; }
	}

	/** the online shared folder in use: Dropbox's settings when Dropbox is the stored choice, else Google Drive's */
	public static class OnlineFolder {
		public static OnlineFolderCfg getConfig() {
			return (GoogleDrive.getConfig().getGDriveOrDropBox() == GoogleDriveCfg.MODE_DROPBOX) ? DropBox.getConfig() : GoogleDrive.getConfig();
		}

		/** stores both settings (the one in use last: they share some keys) */
		public static void saveSettings(Context c) {
			SharedPreferences.Editor editor = getPrefs(c).edit();
			OnlineFolderCfg inUse = getConfig();
			(inUse == DropBox.getConfig() ? GoogleDrive.getConfig() : DropBox.getConfig()).saveSettings(editor);
			inUse.saveSettings(editor);
			editor.commit();
		}
	}

	/** the IP cameras, kept in the settings as the text of CamConfig.ini */
	public static class IPCam {
		/** one camera: mode 0 = JPEG snapshots, 1 = MJPEG stream; uri is a URL template (IPADDRESS, [USERNAME], [PASSWORD]) */
		public static class IpCamSet extends CamConfigSerializer.CamConfig {
			public IpCamSet(String name, String model, String lanIp, int lanPort, String wanIp, int wanPort, String user, String password, String uri, int mode) {
				super(null, "", "", name, model, lanIp, wanIp, lanPort, wanPort, user, password, uri, mode);
			}

			public void copy(IpCamSet src) { copyFrom(src); }
		}

		static final ArrayList<IpCamSet> sList = new ArrayList<IpCamSet>();

		static ArrayList<IpCamSet> copyOf(List<? extends CamConfigSerializer.CamConfig> list) {
			ArrayList<IpCamSet> ret = new ArrayList<IpCamSet>();
			for (CamConfigSerializer.CamConfig s : list)
				ret.add(new IpCamSet(s.getName(), s.getModel(), s.getLanIp(), s.getLanPort(), s.getWanIp(), s.getWanPort(), s.getUser(), s.getPassword(), s.getUri(), s.getMode()));
			return ret;
		}

		static CamConfigSerializer toSerializer(ArrayList<IpCamSet> list, String relPathAndName) {
			CamConfigSerializer ser = new CamConfigSerializer(relPathAndName);
			for (IpCamSet s : list)
				ser.addOrReplace(s.getName(), s.getModel(), s.getLanIp(), s.getWanIp(), s.getLanPort(), s.getWanPort(), s.getUser(), s.getPassword(), s.getUri(), s.getMode());
			return ser;
		}

		/** a copy: changing it changes nothing until saveSettings */
		public static synchronized ArrayList<IpCamSet> getIpCamList() { return copyOf(sList); }

		public static synchronized boolean isEqualsToIpCamList(ArrayList<IpCamSet> list) {
			if (list.size() != sList.size()) return false;
			for (int i = 0; i < list.size(); i++)
				if (!list.get(i).equals(sList.get(i))) return false;
			return true;
		}

		public static synchronized void saveSettings(Context c, ArrayList<IpCamSet> list) {
			sList.clear();
			sList.addAll(copyOf(list));
			getPrefs(c).edit().putString("ipCamConfig", saveToIniFileString(list)).commit();
		}

		public static synchronized void loadSettings(Context c) {
			CamConfigSerializer ser = new CamConfigSerializer("/CamConfig.ini");
			try {
				ser.loadFromString(getPrefs(c).getString("ipCamConfig", ""));
			} catch (Exception e) {
				android.util.Log.e(TAG, "IP camera settings unreadable", e);
			}
			sList.clear();
			sList.addAll(copyOf(ser));
		}

		public static synchronized boolean saveToIniFile(String relPathAndName) { return saveToIniFile(sList, relPathAndName); }

		public static boolean saveToIniFile(ArrayList<IpCamSet> list, String relPathAndName) {
			try {
				toSerializer(list, relPathAndName).saveToFile();
				return true;
			} catch (Exception e) {
				android.util.Log.e(TAG, "saving " + relPathAndName + " failed", e);
				return false;
			}
		}

		public static String saveToIniFileString(ArrayList<IpCamSet> list) { return toSerializer(list, "/CamConfig.ini").toString(); }
	}
}
