package nwk.baseStation.smartrek.tts;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

/** Builds the spoken text of node alerts (for Android's TextToSpeech). */
public class TTS {
	public final static String TAG = "TTS";

	/**
	 * Each entry is a format string resource and its argument; the formatted parts are joined
	 * by spaces. An empty list gives null (nothing to say).
	 */
	public static String createTTSMessageForNodeInfo(Context c, ArrayList<Pair<Integer, Object>> list) {
		if (list == null || list.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		for (Pair<Integer, Object> p : list) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(c.getString(p.first, p.second));
		}
		return sb.toString();
	}
}
