package nwk.baseStation.smartrek.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A dialog preference built in code (no XML attributes needed) whose subclass lays out the dialog
 * and saves its own values: nothing is persisted under the preference key here.
 */
public class MappedDialogPreference extends DialogPreference {
	public final static String TAG = "MappedDialogPreference";

	public MappedDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(false);
	}
}
