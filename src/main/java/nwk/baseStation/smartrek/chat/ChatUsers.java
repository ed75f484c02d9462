package nwk.baseStation.smartrek.chat;

import android.content.Context;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;

/* The local chat user. */
public class ChatUsers {

	// the avatar this station's messages go out with
	public static int getAvatarResId(Context ctx) {
		String[] info = Account.getPrincipalNodeMAC(ctx);
		return (info == null) ? R.drawable.avatar0 : ChatAvatar.getAvatarPref(ctx, NwkSensor.Constants.Mac.getMACInteger(info[0]));
	}
}
