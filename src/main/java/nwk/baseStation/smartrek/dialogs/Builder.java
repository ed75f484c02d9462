package nwk.baseStation.smartrek.dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The program's dialog builder: an AlertDialog.Builder in the program's dialog theme.
 */
public class Builder extends AlertDialog.Builder {
	public final static String TAG = "Builder";

	public Builder(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
	}
}
