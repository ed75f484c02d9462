package nwk.baseStation.smartrek.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

/**
 * Screen size helpers for views built in code.
 */
public class GraphicsMisc {
	public final static String TAG = "GraphicsMisc";

	/** Pixels for a length in dp on this screen. */
	public static float convertDpToPx(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** True on large and extra large screens. */
	public static boolean isScreenAtLeastLarge(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Text grows on bigger screens: 1 on phones, 1.5 on large and 2 on extra large screens. */
	public static float getScreenScalingMultiplier(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size >= Configuration.SCREENLAYOUT_SIZE_XLARGE) return 2f;
		if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) return 1.5f;
		return 1f;
	}
}
