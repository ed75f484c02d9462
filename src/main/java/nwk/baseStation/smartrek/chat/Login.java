package nwk.baseStation.smartrek.chat;

import android.app.NotificationManager;
import android.content.Context;

/* The chat session of this station. */
public class Login {

	// log out: forget this station's chat session (groups, avatars) and take down its notifications
	public static void logoutChat(Context ctx) {
		ctx.getSharedPreferences(ChatGroups.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
		ChatGroups.getGroupList(ctx);
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NotificationHandler.NOTIFICATION_ID);
	}
}
