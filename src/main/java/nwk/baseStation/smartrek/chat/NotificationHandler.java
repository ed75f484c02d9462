/*
 * Posts one chat notification under a fixed id, so each new message replaces the previous
 * notification instead of stacking. On API 26 and later it first registers the chat channel, which
 * the platform requires before posting. isAppIsInBackground lets callers decide whether to notify
 * at all.
 */
package nwk.baseStation.smartrek.chat;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import nwk.baseStation.smartrek.R;

/* Status bar notification of a chat message received while the program is in the background. */
public class NotificationHandler {
	public final static int NOTIFICATION_ID = 0x43;
	private final static String CHANNEL_ID = "chat";

	private final Context mContext;

	public NotificationHandler(Context context) {
		// Keeps the application context, so the handler holds no reference to an activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Reports background unless a foreground process named after this package is running; an
	 * unavailable process list also counts as background.
	 */
	public static boolean isAppIsInBackground(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		if (am.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
				if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && p.processName.equals(ctx.getPackageName()))
					return false;
			}
		}
		return true;
	}

	// intent: what a tap opens; without a target, the program's start
	public void showNotification(String title, String message, String time, Intent intent) {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists leaves it as it is, so repeating this call on
			// every notification changes nothing.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.chat_channel), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}
		if (intent.getComponent() == null) intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the latest intent's
		// extras replace earlier ones; FLAG_IMMUTABLE stops the receiver from altering it.
		builder.setSmallIcon(R.drawable.avatar0).setContentTitle(title).setContentText(message).setSubText(time).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
