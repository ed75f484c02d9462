package nwk.baseStation.smartrek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.TextView;

import nwk.baseStation.smartrek.util.GraphicsMisc;

/**
 * Small helpers shared by the screens and receivers.
 */
public class NwkMisc {
	public final static String TAG = "NwkMisc";

	/** the same as GraphicsMisc.convertDpToPx */
	public static float convertDpToPixel(float dp, Context ctx) {
		return GraphicsMisc.convertDpToPx(ctx, dp);
	}

	/**
	 * Colours a field by its validation result: titles and entry texts each get their own OK and
	 * error colours.
	 */
	public static void setTextViewColor(Context ctx, TextView tv, boolean isTitle, boolean isOK) {
		if (tv == null)
			return;
		int res;
		if (isTitle)
			res = isOK ? R.color.nwkmisc_title_ok : R.color.nwkmisc_title_error;
		else
			res = isOK ? R.color.nwkmisc_text_ok : R.color.nwkmisc_text_error;
		tv.setTextColor(ctx.getResources().getColor(res));
	}

	/** Registers a receiver of the program's own broadcasts (not exported, from API 33 on). */
	public static void registerReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33)
			ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			ctx.registerReceiver(receiver, filter);
	}
}
