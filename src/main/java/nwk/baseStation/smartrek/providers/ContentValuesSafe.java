/*
 * Each getter reads one key of the wrapped ContentValues, and the numeric getters also turn any
 * runtime exception thrown during conversion into the caller's default.
 */
package nwk.baseStation.smartrek.providers;

import android.content.ContentValues;

/** Reads ContentValues with a default for a missing or unreadable value. */
public class ContentValuesSafe {
	final ContentValues mValues;

	public ContentValuesSafe(ContentValues values) {
		mValues = values;
	}

	public int getInt(String key, int def) {
		try {
			Integer v = mValues.getAsInteger(key);
			// The value is unboxed only after the null test, so a missing key yields def rather
			// than a NullPointerException.
			return (v == null) ? def : v;
		} catch (RuntimeException e) {
			return def;
		}
	}

	public long getLong(String key, long def) {
		try {
			Long v = mValues.getAsLong(key);
			return (v == null) ? def : v;
		} catch (RuntimeException e) {
			return def;
		}
	}

	public String getString(String key, String def) {
		String v = mValues.getAsString(key);
		return (v == null) ? def : v;
	}
}
