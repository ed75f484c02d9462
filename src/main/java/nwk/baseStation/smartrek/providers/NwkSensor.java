/*
 * Keeps one SQLite table of nodes behind a content provider, where an item uri (sensors/#) narrows
 * each query, update and delete to its row through whereOf. Each insert, and each update or delete
 * that changed rows, notifies observers of the table uri, which query cursors also watch. A static
 * table of type entries maps each stored type id to its model class, factory, label, colour,
 * drawable and flags, and every type helper looks the id up there. Nested constant classes encode
 * the status text, the four-byte radio address, the group colours and the processed column's retry
 * counter.
 */
package nwk.baseStation.smartrek.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.node.*;

/**
 * The program's store of sensor nodes: the Sensors table (one row per node, radio link,
 * router or map note) behind a content provider, and the constants that go with it.
 */
public class NwkSensor extends ContentProvider {
	public final static String TAG = "NwkSensor";
	public final static String AUTHORITY = "nwk.baseStation.smartrek.providers.NwkSensor";
	public final static String DATABASE_NAME = "nwksensor.db";
	final static int DATABASE_VERSION = 1;
	public final static String TABLE = "Sensors";

	public static final class Sensors implements BaseColumns {
		/**
		 * The list uri; with a row id appended it becomes the item uri, and observers registered
		 * on it hear every change the provider announces.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sensors");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.nwk.sensor";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.nwk.sensor";
	}

	/** every column of the Sensors table */
	public static final String[] projection = { BaseColumns._ID, "type", "name", "mac", "btmac", "serialNumber",
			"latitude", "longitude", "ipaddr", "url", "user", "pass", "configuration", "data", "status", "processed",
			"priority", "data_1", "data_2", "power", "dataraw_1", "dataraw_2", "timetag", "groups" };

	/**
	 * Its 24 columns match projection in name and order, with latitude and longitude declared
	 * INTEGER.
	 */
	static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "type INTEGER NOT NULL DEFAULT 0, name TEXT, mac TEXT, btmac TEXT, serialNumber TEXT,"
			+ "latitude INTEGER DEFAULT 0, longitude INTEGER DEFAULT 0, ipaddr TEXT, url TEXT, user TEXT, pass TEXT,"
			+ "configuration TEXT, data TEXT, status TEXT, processed INTEGER DEFAULT 0, priority INTEGER DEFAULT 0,"
			+ "data_1 REAL, data_2 REAL, power REAL, dataraw_1 TEXT, dataraw_2 TEXT, timetag INTEGER DEFAULT 0, groups TEXT)";

	/**
	 * Codes given by sUriMatcher: SENSORS for the table uri, SENSOR_ID for sensors/ followed by a
	 * number; any other uri gets UriMatcher.NO_MATCH.
	 */
	static final int SENSORS = 1;
	static final int SENSOR_ID = 2;
	static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, "sensors", SENSORS);
		sUriMatcher.addURI(AUTHORITY, "sensors/#", SENSOR_ID);
	}

	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when nwksensor.db does not exist yet, creating the single Sensors table.
			db.execSQL(CREATE_TABLE);
		}

		/**
		 * With DATABASE_VERSION at 1 this is not reached; as it stands, a higher version would
		 * leave the existing table unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens the file lazily, on the first getReadableDatabase or
		// getWritableDatabase call made by query, insert, update or delete.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** the where clause, narrowed to the row for an item uri */
	static String whereOf(Uri uri, String where) {
		switch (sUriMatcher.match(uri)) {
			case SENSORS: return where;
			case SENSOR_ID:
				// Example: sensors/7 with where "type=5" gives "_id=7 AND (type=5)"; the brackets
				// keep an OR inside where from escaping the id test.
				String idClause = BaseColumns._ID + "=" + ContentUris.parseId(uri);
				return TextUtils.isEmpty(where) ? idClause : idClause + " AND (" + where + ")";
			// Thrown for any uri the matcher does not know, so query, update and delete reject it
			// before the database is touched.
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] proj, String where, String[] whereArgs, String sortOrder) {
		// The id clause is inlined as a number, so the caller's ? placeholders still line up with
		// whereArgs.
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, proj, whereOf(uri, where), whereArgs, null, null, sortOrder);
		// Watches the table uri rather than the request uri, so a cursor for one row also
		// refreshes after a change to any row.
		c.setNotificationUri(getContext().getContentResolver(), Sensors.CONTENT_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Any uri that is not an item uri, even an unknown one, reports the directory type.
		return (sUriMatcher.match(uri) == SENSOR_ID) ? Sensors.CONTENT_ITEM_TYPE : Sensors.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the table uri accepts inserts; the new row's id comes from AUTOINCREMENT.
		if (sUriMatcher.match(uri) != SENSORS) throw new IllegalArgumentException("Unknown URI " + uri);
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure; then no change is announced and the caller
		// gets null.
		if (rowId < 0) return null;
		getContext().getContentResolver().notifyChange(Sensors.CONTENT_URI, null);
		// Example: row 12 gives the item uri sensors/12 under this provider's authority.
		return ContentUris.withAppendedId(Sensors.CONTENT_URI, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, whereOf(uri, where), whereArgs);
		// Notifies only when rows changed, so an update that matched nothing wakes no observer.
		if (count > 0) getContext().getContentResolver().notifyChange(Sensors.CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, whereOf(uri, where), whereArgs);
		// Same rule as update: a delete that removed no row sends no notification.
		if (count > 0) getContext().getContentResolver().notifyChange(Sensors.CONTENT_URI, null);
		return count;
	}

	/** clears the principal node (the radio link in use) if its row is gone or can no longer be one */
	public static void normalizePrincipalNodeRowID(Context ctx, ContentResolver cr) {
		// A negative id means no principal node is set, so there is nothing to check.
		long rowId = NwkGlobals.getPrincipalNodeRowId();
		if (rowId < 0) return;
		boolean ok = false;
		// Reads only the type column of that row, with the id passed as a bound argument.
		Cursor c = cr.query(Sensors.CONTENT_URI, new String[] { "type" }, BaseColumns._ID + "=?", new String[] { Long.toString(rowId) }, null);
		// A null cursor leaves ok false, so the principal node is cleared in that case too.
		if (c != null) {
			// An empty cursor (row deleted) and a type without F_ACTIVABLE both leave ok false.
			ok = c.moveToFirst() && Constants.Type.isNodeActivable(c.getInt(0));
			c.close();
		}
		// -1 is negative, the value the check above treats as no principal node.
		if (!ok) NwkGlobals.RF.savePrincipalNodeDBRowIDBuffered(ctx, TAG, -1);
	}

	public static final class Constants {
		/**
		 * The node types. Ids are stored in the type column; a gap is an invalid type.
		 */
		public static final class Type {
			/**
			 * One bit per flag, so an entry combines them with |; F_NOPAGE keeps a type off every
			 * TypePageProp except page type 0.
			 */
			static final int F_ACTIVABLE = 1, F_BTMAC = 2, F_CAM = 4, F_NOTE = 8, F_NOPAGE = 16;

			static final class Entry {
				/**
				 * strId, colorId and dwgId are resource ids; factory builds a fresh model, and cls
				 * lets getTypeOfNode go from a model back to its id.
				 */
				final int id, strId, colorId, dwgId, flags;
				final Class<? extends NwkNode> cls;
				final Supplier<NwkNode> factory;

				Entry(int id, Class<? extends NwkNode> cls, Supplier<NwkNode> factory, int strId, int colorId, int dwgId, int flags) {
					this.id = id;
					this.cls = cls;
					this.factory = factory;
					this.strId = strId;
					this.colorId = colorId;
					this.dwgId = dwgId;
					this.flags = flags;
				}
			}

			/**
			 * Ids must stay ascending with the highest last, since getCount reads the last entry;
			 * missing ids such as 15 or 17 to 25 are the invalid types.
			 */
			static final Entry[] TABLE = {
				new Entry(0, NwkNode_TypePressure.class, NwkNode_TypePressure::new, R.string.type_pressure, R.color.type_pressure, R.drawable.type_pressure, 0),
				new Entry(1, NwkNode_TypeLevel.class, NwkNode_TypeLevel::new, R.string.type_level, R.color.type_level, R.drawable.type_level, 0),
				new Entry(2, NwkNode_TypeThermometer_RTD.class, NwkNode_TypeThermometer_RTD::new, R.string.type_thermometer_rtd, R.color.type_temperature, R.drawable.type_thermometer, 0),
				new Entry(3, NwkNode_TypeRelay.class, NwkNode_TypeRelay::new, R.string.type_relay, R.color.type_relay, R.drawable.type_relay, 0),
				new Entry(4, NwkNode_TypeThermometer_TCK_2W.class, NwkNode_TypeThermometer_TCK_2W::new, R.string.type_thermometer_tck, R.color.type_temperature, R.drawable.type_thermometer, 0),
				new Entry(5, NwkNode_DNT.class, NwkNode_DNT::new, R.string.type_gateway, R.color.type_radio, R.drawable.type_radio, F_ACTIVABLE | F_BTMAC | F_NOPAGE),
				new Entry(6, NwkNode_TypePressureExtended.class, NwkNode_TypePressureExtended::new, R.string.type_pressure_extended, R.color.type_pressure, R.drawable.type_pressure, 0),
				new Entry(7, NwkNode_Handheld.class, NwkNode_Handheld::new, R.string.type_handheld, R.color.type_radio, R.drawable.type_radio, F_ACTIVABLE | F_BTMAC | F_NOPAGE),
				new Entry(8, NwkNode_TypeLevelHawk.class, NwkNode_TypeLevelHawk::new, R.string.type_levelhawk, R.color.type_level, R.drawable.type_level, 0),
				new Entry(9, NwkNode_Router.class, NwkNode_Router::new, R.string.type_router, R.color.type_radio, R.drawable.type_router, F_CAM | F_NOPAGE),
				new Entry(10, NwkNode_TypeTensiometer.class, NwkNode_TypeTensiometer::new, R.string.type_tensiometer, R.color.type_soil, R.drawable.type_soil, 0),
				new Entry(11, NwkNode_TypeRefractometer.class, NwkNode_TypeRefractometer::new, R.string.type_refractometer, R.color.type_sugar, R.drawable.type_sugar, 0),
				new Entry(12, NwkNode_TypePressureAnfield.class, NwkNode_TypePressureAnfield::new, R.string.type_pressure_anfield, R.color.type_pressure, R.drawable.type_pressure, 0),
				new Entry(13, NwkNode_TypePiezometer.class, NwkNode_TypePiezometer::new, R.string.type_piezometer, R.color.type_level, R.drawable.type_level, 0),
				new Entry(14, NwkNode_TypeWatermark.class, NwkNode_TypeWatermark::new, R.string.type_watermark, R.color.type_soil, R.drawable.type_soil, 0),
				new Entry(16, NwkNode_Note.class, NwkNode_Note::new, R.string.type_note, R.color.type_note, R.drawable.type_note, F_NOTE | F_NOPAGE),
				new Entry(26, NwkNode_TypeHygrometer_5TM.class, NwkNode_TypeHygrometer_5TM::new, R.string.type_hygrometer_5tm, R.color.type_soil, R.drawable.type_soil, 0),
				new Entry(28, NwkNode_TypeTensiometer_MPS6.class, NwkNode_TypeTensiometer_MPS6::new, R.string.type_tensiometer_mps6, R.color.type_soil, R.drawable.type_soil, 0),
				new Entry(31, NwkNode_TypeDissolvedOxygen.class, NwkNode_TypeDissolvedOxygen::new, R.string.type_dissolvedoxygen, R.color.type_gas, R.drawable.type_gas, 0),
				new Entry(32, NwkNode_Type4_20mAT.class, NwkNode_Type4_20mAT::new, R.string.type_4_20mat, R.color.type_flow, R.drawable.type_flow, 0),
				new Entry(33, NwkNode_Type4_20mAR.class, NwkNode_Type4_20mAR::new, R.string.type_4_20mar, R.color.type_flow, R.drawable.type_flow, 0),
				new Entry(37, NwkNode_TypeCO2.class, NwkNode_TypeCO2::new, R.string.type_co2, R.color.type_gas, R.drawable.type_gas, 0),
				new Entry(40, NwkNode_TypePressureSimple.class, NwkNode_TypePressureSimple::new, R.string.type_pressure_simple, R.color.type_pressure, R.drawable.type_pressure, 0),
				new Entry(41, NwkNode_ReverseOsmosis.class, NwkNode_ReverseOsmosis::new, R.string.type_reverseosmosis, R.color.type_sugar, R.drawable.type_sugar, 0),
			};

			static Entry get(int type) {
				// Linear search over the 24 entries; the first entry with a given id wins, so a
				// later duplicate would never be found.
				for (Entry e : TABLE) if (e.id == type) return e;
				return null;
			}

			/** one more than the highest type id */
			public static int getCount() { return TABLE[TABLE.length - 1].id + 1; }

			/**
			 * True only for the 24 listed ids; getCount (42) also counts the gaps, so a loop up to
			 * it has to test each id here.
			 */
			public static boolean isValid(int type) { return get(type) != null; }

			/** a new model of that type, or null for an invalid type */
			public static NwkNode createNode(int type) {
				Entry e = get(type);
				// Each call builds a new model through the entry's constructor reference.
				return (e == null) ? null : e.factory.get();
			}

			/** the type id of a model, or -1 */
			public static int getTypeOfNode(NwkNode node) {
				// Compares exact classes, so an instance whose class is not itself listed, even a
				// subclass of a listed model, gets -1.
				for (Entry e : TABLE) if (e.cls == node.getClass()) return e.id;
				return -1;
			}

			public static int getStringID(int type) {
				Entry e = get(type);
				// An invalid id falls back to a type_invalid resource here, and in getColor and
				// getDrawableID_OK as well.
				return (e == null) ? R.string.type_invalid : e.strId;
			}

			/** colour resource of the type's page */
			public static int getColor(int type) {
				Entry e = get(type);
				return (e == null) ? R.color.type_invalid : e.colorId;
			}

			public static int getDrawableID_OK(int type) {
				Entry e = get(type);
				return (e == null) ? R.drawable.type_invalid : e.dwgId;
			}

			/** the map marker of the type */
			public static int getPOIDwg(int type) { return getDrawableID_OK(type); }

			static boolean has(int type, int flag) {
				Entry e = get(type);
				// False both for an invalid type and for a type without the flag.
				return e != null && (e.flags & flag) != 0;
			}

			/** the radio links (gateway, handheld) can be the principal node */
			public static boolean isNodeActivable(int type) { return has(type, F_ACTIVABLE); }

			/**
			 * Only the gateway (5) and the handheld (7) carry F_BTMAC.
			 */
			public static boolean useBtmacField(int type) { return has(type, F_BTMAC); }

			/**
			 * Only the router (9) carries F_CAM.
			 */
			public static boolean useCamField(int type) { return has(type, F_CAM); }

			/**
			 * Only type 16 carries F_NOTE.
			 */
			public static boolean isANote(int type) { return has(type, F_NOTE); }

			/**
			 * The pages of the node list: page type 0 shows every type, page type 1 only the
			 * sensor nodes (no radio links, routers or notes).
			 */
			public static class TypePageProp {
				/**
				 * Type ids in page order, which is the order of the table.
				 */
				final List<Integer> mTypes = new ArrayList<>();

				public TypePageProp(int pageType) {
					for (Entry e : TABLE) {
						// Page type 0 takes all 24 entries; any other value drops the four entries
						// flagged F_NOPAGE (5, 7, 9, 16), leaving 20.
						if (pageType == 0 || (e.flags & F_NOPAGE) == 0) mTypes.add(e.id);
					}
				}

				public int getPageCount() { return mTypes.size(); }

				public int getTypeOfPage(int page) {
					// A page out of range gives -1 rather than throwing.
					return (page >= 0 && page < mTypes.size()) ? mTypes.get(page) : -1;
				}

				/**
				 * indexOf gives -1 for a type not on these pages, for example type 5 under page
				 * type 1.
				 */
				public int getPageOfType(int type) { return mTypes.indexOf(type); }

				public List<String> getPageStringList(Context c) {
					List<String> ret = new ArrayList<>();
					// Labels come out in page order, so index i names page i.
					for (int type : mTypes) ret.add(c.getString(getStringID(type)));
					return ret;
				}
			}
		}

		public static final class Group {
			static final int[] COLORS = { R.color.group_0, R.color.group_1, R.color.group_2, R.color.group_3 };

			/** colour resource of a group page; the colours repeat */
			public static int getColor(int groupIdx) {
				// Group 5 takes COLORS[1] (5 % 4), and group -2 takes COLORS[2] because the sign
				// is dropped first.
				return COLORS[Math.abs(groupIdx) % COLORS.length];
			}
		}

		/**
		 * A node's status text: "status:message" with status 0 OK, 1 warning, 2 error, 3 disabled,
		 * and the message's string resource id.
		 */
		public static final class Status {
			/** colour of each state (OK, warning, error, disabled) */
			public static final int[] tagC = { 0xFF2E7D32, 0xFFFFA000, 0xFFD32F2F, 0xFF757575 };

			public static String constructRawStatus(int status, int msgId) {
				// Example: status 1 with message id m gives "1:m", which fetchStatus and
				// fetchMessageID split back apart.
				return status + ":" + msgId;
			}

			/** the status, or 0 for a missing or unreadable text */
			public static int fetchStatus(String raw) {
				int ret = parsePart(raw, 0, 0);
				// A status outside 0..3, as in "7:123", is read as 0 (OK).
				return (ret >= 0 && ret <= 3) ? ret : 0;
			}

			/** the message's string resource, or R.string.ok for a missing or unreadable text */
			public static int fetchMessageID(String raw) {
				// The message id gets no range check, so any integer after the colon comes back as
				// it is.
				return parsePart(raw, 1, R.string.ok);
			}

			static int parsePart(String raw, int idx, int def) {
				if (raw == null) return def;
				String[] parts = raw.split(":");
				// Exactly one colon is needed: "1:2:3" gives def, and so does "1:", since split
				// drops the trailing empty part.
				if (parts.length != 2) return def;
				try {
					// trim lets " 2 : 5 " read as 2 and 5.
					return Integer.parseInt(parts[idx].trim());
				} catch (NumberFormatException e) {
					return def;
				}
			}
		}

		/** A node's radio address: 4 bytes, written as dotted decimal "a.b.c.d" (a = high byte). */
		public static final class Mac {
			/** the address, or 0 when the text isn't four numbers 0..255 */
			public static int getMACInteger(String str) {
				if (str == null) return 0;
				// Limit -1 keeps empty parts, so "1.2.3." has four parts, the last one empty, and
				// fails the digit test.
				String[] parts = str.trim().split("\\.", -1);
				if (parts.length != 4) return 0;
				int ret = 0;
				for (String p : parts) {
					// One to three digits only, so signs, inner spaces and hex forms are refused.
					if (!p.matches("\\d{1,3}")) return 0;
					int b = Integer.parseInt(p);
					if (b > 255) return 0;
					ret = (ret << 8) | b;
				}
				return ret;
			}

			public static String getMACString(int mac) {
				// The unsigned shift keeps each byte positive, so -1 prints as 255.255.255.255.
				return ((mac >>> 24) & 0xFF) + "." + ((mac >>> 16) & 0xFF) + "." + ((mac >>> 8) & 0xFF) + "." + (mac & 0xFF);
			}

			/** 0 (no address) and 255.255.255.255 (broadcast) are not node addresses */
			public static boolean isMACIntValid(int mac) {
				return mac != 0 && mac != 0xFFFFFFFF;
			}

			/** a regex matching the low nBytes bytes of the address, low byte first, as they come over the radio */
			public static String getMACPartialRegexFilter(int mac, int nBytes) {
				StringBuilder sb = new StringBuilder();
				// Example: mac 0x0A0001C8 with nBytes 2 gives the pattern \xC8\x01, the low byte
				// first.
				for (int i = 0; i < nBytes; i++) sb.append(String.format("\\x%02X", (mac >>> (8 * i)) & 0xFF));
				return sb.toString();
			}
		}

		/**
		 * The processed column: 0 to be polled, 128 done; while the gateway retries a node it
		 * holds 16 * sensor fetch id + retry count (1..MAX_RETRY).
		 */
		public static final class Processed {
			public static final int NONE = 0;
			public static final int DONE = 128;
			public static final int MAX_RETRY = 3;

			public static int getSensorRetry(int sensorId, int processed) {
				// Example: sensor 2 on its first retry stores 33; getSensorRetry(2, 33) gives 1,
				// getSensorRetry(1, 33) gives 0, and NONE or DONE give 0.
				return (processed >= 16 && processed < 128 && (processed >> 4) == sensorId) ? (processed & 15) : 0;
			}

			/** the processed value for that retry, DONE once MAX_RETRY is passed */
			public static int setSensorRetry(int sensorId, int retry) {
				// Example: setSensorRetry(1, 3) gives 19 and setSensorRetry(1, 4) gives DONE;
				// retry 0 gives 16 times the id, which getSensorRetry reads as 0 retries.
				return (retry > MAX_RETRY) ? DONE : (sensorId << 4) + retry;
			}

			static String isRetrying(int sensorId) {
				// The lower bound is strict, so the retry-0 value is left out: sensor 1 matches 17
				// to 19, and sensor 2 matches 33 to 35.
				return "(processed>" + (sensorId << 4) + ") AND (processed<=" + ((sensorId << 4) + MAX_RETRY) + ")";
			}

			public static String getDBQuerySubString_Sensor1IsRetrying() { return isRetrying(1); }

			public static String getDBQuerySubString_Sensor2IsRetrying() { return isRetrying(2); }
		}
	}
}
