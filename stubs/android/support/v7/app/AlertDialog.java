/*
 * Wraps the framework dialog; unlike appcompat's AlertDialog, which is a Dialog, this class offers
 * only show().
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for appcompat-v7's AlertDialog (not served by Maven Central): the members the program calls,
 * handed on to the framework's android.app.AlertDialog.
 */
public class AlertDialog {

	private final android.app.AlertDialog mDialog;

	AlertDialog(android.app.AlertDialog dialog) {
		mDialog = dialog;
	}

	public void show() { mDialog.show(); }

	public static class Builder {
		private final android.app.AlertDialog.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new android.app.AlertDialog.Builder(context);
		}

		public Builder setTitle(CharSequence title) { mBuilder.setTitle(title); return this; }
		public Builder setMessage(CharSequence message) { mBuilder.setMessage(message); return this; }
		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) { mBuilder.setPositiveButton(text, listener); return this; }
		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) { mBuilder.setNegativeButton(text, listener); return this; }
		public AlertDialog create() { return new AlertDialog(mBuilder.create()); }
	}
}
