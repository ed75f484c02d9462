/*
 * Supplies the map tile colour filters by index, each with its name and the opaque colour drawn
 * behind the tiles.
 */
package nwk.baseStation.smartrek;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Colour filters for the cached map tiles, with the backdrop colour drawn under the filtered tiles.
 */
public class NwkColorFilters {
	public final static String TAG = "NwkColorFilters";

	/**
	 * NAMES and BACKDROPS are parallel arrays; valid indexes run from 0 to 3.
	 */
	private final static String[] NAMES = { "Normal", "Grayscale", "Night", "Faded" };
	private final static int[] BACKDROPS = { 0xffffffff, 0xffffffff, 0xff000000, 0xffffffff };

	public static int getColorFilterCount() {
		return NAMES.length;
	}

	public static String getColorFilterName(int idx) {
		return NAMES[idx];
	}

	public static int getColorFilterBackdropColor(int idx) {
		return BACKDROPS[idx];
	}

	/** Returns null for the unfiltered look. */
	public static ColorFilter getColorFilter(int idx) {
		ColorMatrix m = new ColorMatrix();
		switch (idx) {
		case 1:
			m.setSaturation(0);
			break;
		case 2:
			// Inverts each colour channel and keeps alpha: red 200 becomes -200 + 255 = 55.
			m.set(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 });
			break;
		case 3:
			// Halves each channel and adds 127, so 0 becomes 127 and 255 becomes 254.
			m.set(new float[] { 0.5f, 0, 0, 0, 127, 0, 0.5f, 0, 0, 127, 0, 0, 0.5f, 0, 127, 0, 0, 0, 1, 0 });
			break;
		default:
			return null;
		}
		return new ColorMatrixColorFilter(m);
	}
}
