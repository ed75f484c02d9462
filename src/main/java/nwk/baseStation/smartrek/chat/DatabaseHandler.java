/*
 * Persists chat messages in one SQLite table and reads them back as Message objects, ordered by
 * time and then by insertion order. A row is found again by the MD5 stored at insert time, which
 * Message recomputes from source, destinations, time and text.
 */
package nwk.baseStation.smartrek.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/* The chat message store (SQLite), oldest message first. Times are "yyyy-MM-dd HH:mm:ss", so they compare as text. */
public class DatabaseHandler extends SQLiteOpenHelper {
	public final static String TAG = "DatabaseHandler";
	private final static String DB_NAME = "chat.db";
	private final static String TABLE = "messages";

	public DatabaseHandler(Context context) {
		// Schema version 1; raising this number runs onUpgrade, which drops every stored message.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, md5 TEXT, src INTEGER, dest TEXT, avatar INTEGER,"
				+ " sender TEXT, msg TEXT, time TEXT, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void addMessage(Message msg) {
		ContentValues v = new ContentValues();
		// Stored so updateSentStatus can find this row later. Messages with the same source,
		// destinations, time and text share an MD5, so an update then changes all of them.
		v.put("md5", msg.getMd5());
		v.put("src", msg.getSrcMac());
		// Destinations are stored as CSV and restored by Utils.fromCsv in query.
		v.put("dest", Utils.toCsv(msg.getDestMac()));
		v.put("avatar", msg.getAvatar());
		v.put("sender", msg.getSenderName());
		v.put("msg", msg.getText());
		v.put("time", msg.getTime());
		v.put("status", msg.getSentStatus());
		getWritableDatabase().insert(TABLE, null, v);
	}

	// stores a sent message's delivery status
	public void updateSentStatus(Message msg) {
		ContentValues v = new ContentValues();
		v.put("status", msg.getSentStatus());
		// If no row matches, the table is left unchanged.
		getWritableDatabase().update(TABLE, v, "md5 = ?", new String[] {msg.getMd5()});
	}

	public ArrayList<Message> getRecentDailyMessages(int days) {
		return getMessagesSince(Calendar.DAY_OF_MONTH, days);
	}

	public ArrayList<Message> getRecentMonthlyMessages(int months) {
		return getMessagesSince(Calendar.MONTH, months);
	}

	public ArrayList<Message> getRecentAnnualMessages(int years) {
		return getMessagesSince(Calendar.YEAR, years);
	}

	public ArrayList<Message> getAllMessages() {
		return query(null, null);
	}

	public void DeleteAllMessages() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	private ArrayList<Message> getMessagesSince(int field, int count) {
		Calendar since = Calendar.getInstance();
		// Counts back from now in the given calendar field, so getRecentDailyMessages(2) keeps
		// rows from the last 48 hours to the second. The cutoff is formatted like the stored times
		// so that the text comparison follows chronological order.
		since.add(field, -count);
		return query("time >= ?", new String[] {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(since.getTime())});
	}

	private ArrayList<Message> query(String where, String[] args) {
		ArrayList<Message> list = new ArrayList<Message>();
		// The md5 column is not selected because a loaded Message recomputes it; _id breaks ties
		// between equal times.
		Cursor c = getReadableDatabase().query(TABLE, new String[] {"src", "dest", "avatar", "sender", "msg", "time", "status"},
				where, args, null, null, "time ASC, _id ASC");
		while (c.moveToNext()) {
			Message m = new Message(c.getInt(0), Utils.fromCsv(c.getString(1)), c.getInt(2), c.getString(3), c.getString(4), c.getString(5));
			// Set after construction because the constructor always starts a message as pending.
			m.setSentStatus(c.getInt(6));
			list.add(m);
		}
		c.close();
		return list;
	}
}
