/*
 * Stores and reads each station's avatar resource id in the shared chat preferences, under a key
 * built from its MAC integer.
 */
package nwk.baseStation.smartrek.chat;

import android.content.Context;

import nwk.baseStation.smartrek.R;

/* Remembers the avatar each station's messages came with. */
public class ChatAvatar {

	public static void addAvatarPref(Context ctx, int macInt, int avatarResId) {
		ctx.getSharedPreferences(ChatGroups.PREFS, Context.MODE_PRIVATE).edit().putInt("avatar_" + macInt, avatarResId).commit();
	}

	/**
	 * A station with no stored avatar falls back to avatar0.
	 */
	public static int getAvatarPref(Context ctx, int macInt) {
		return ctx.getSharedPreferences(ChatGroups.PREFS, Context.MODE_PRIVATE).getInt("avatar_" + macInt, R.drawable.avatar0);
	}
}
