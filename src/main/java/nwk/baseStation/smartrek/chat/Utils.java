/*
 * Copy-based int array helpers for MAC lists: none changes its input, and each returns a new
 * array.
 */
package nwk.baseStation.smartrek.chat;

import java.util.ArrayList;

/* int[] helpers for MAC lists. */
public class Utils {

	public static int[] appendInt(int[] list, int value) {
		int[] out = new int[list.length + 1];
		// appendInt({3,7}, 9) gives {3,7,9}.
		System.arraycopy(list, 0, out, 0, list.length);
		out[list.length] = value;
		return out;
	}

	// removes every occurrence of value
	public static int[] removeInt(int[] list, int value) {
		ArrayList<Integer> kept = new ArrayList<Integer>();
		// removeInt({5,3,5}, 5) gives {3}; if the value is absent, the result is an equal copy.
		for (int v : list) if (v != value) kept.add(v);
		int[] out = new int[kept.size()];
		for (int i = 0; i < out.length; i++) out[i] = kept.get(i);
		return out;
	}

	// "1,2,-1" <-> {1,2,-1}, as MAC lists are stored
	public static String toCsv(int[] list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.length; i++) sb.append(i > 0 ? "," : "").append(list[i]);
		return sb.toString();
	}

	public static int[] fromCsv(String csv) {
		// Null or empty text gives an empty array, matching toCsv of an empty array. A non-numeric
		// part throws NumberFormatException.
		if (csv == null || csv.isEmpty()) return new int[0];
		String[] parts = csv.split(",");
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i].trim());
		return out;
	}
}
