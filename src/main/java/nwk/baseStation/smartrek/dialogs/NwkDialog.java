package nwk.baseStation.smartrek.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;

/**
 * The program's standard dialogs: yes/no questions, text and number input, and checkbox lists.
 * Each answer goes to the listener or Runnable given; a dialog closed without an answer counts as
 * No or Cancel.
 */
public class NwkDialog {
	public final static String TAG = "NwkDialog";

	public interface OnNewDoubleInputListener {
		void onNewDoubleInput(double value);
	}

	public interface OnStdInputYesNoListener {
		void onClose(boolean clickedYes, String input);
	}

	public interface OnCheckboxListDialogListener {
		void clickedOK(ArrayList<ItemWithIconCheckbox> list);
		void clickedCancel();
	}

	/** A tag of a checkbox list row that is told of taps on the row; true keeps the row's checkbox as it was. */
	public interface OnCheckboxListDialogItemListener {
		boolean onClick(int position, ArrayList<ItemWithIconCheckbox> list);
	}

	/** One row of a checkbox list: icon, label, checked state and the caller's own object. */
	public static class ItemWithIconCheckbox {
		public final Drawable icon;
		public final String label;
		public final Object tag;
		private boolean mChecked;

		public ItemWithIconCheckbox(Drawable icon, String label, boolean checked, Object tag) {
			this.icon = icon;
			this.label = label;
			this.tag = tag;
			mChecked = checked;
		}

		public boolean isChecked() {
			return mChecked;
		}

		public void setChecked(boolean checked) {
			mChecked = checked;
		}
	}

	/** Question with Yes and No; onNo (may be null) also runs when the dialog is cancelled. */
	public static void Dlg_StdYesNo(Context context, int iconRes, int titleRes, String message,
			final Runnable onYes, final Runnable onNo) {
		Dlg_StdYesNo(context, iconRes, context.getString(titleRes), message, onYes, onNo);
	}

	/** As above, titled with the given text. */
	public static void Dlg_StdYesNo(Context context, int iconRes, String title, String message,
			final Runnable onYes, final Runnable onNo) {
		answerDialog(new Builder(context).setIcon(iconRes).setTitle(title).setMessage(message), R.string.dlg_btn_yes,
				R.string.dlg_btn_no, onYes, onNo);
	}

	/**
	 * Shows the dialog with a positive button (posRes) that runs onPos, a negative one (negRes, 0 for
	 * none) and onOther for any other way of closing it; both Runnables may be null.
	 */
	private static AlertDialog answerDialog(AlertDialog.Builder builder, int posRes, int negRes, final Runnable onPos,
			final Runnable onOther) {
		final boolean[] answered = { false };
		builder.setPositiveButton(posRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answered[0] = true;
				if (onPos != null) onPos.run();
			}
		});
		if (negRes != 0) builder.setNegativeButton(negRes, null);
		return builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!answered[0] && onOther != null) onOther.run();
			}
		}).show();
	}

	/** Message with OK and a "do not show again" box; once it is ticked, the message under prefKey no longer shows. */
	public static void Dlg_StdNotificationOptionNoShow(Context context, int iconRes, int titleRes, String message,
			final String prefKey) {
		final SharedPreferences prefs = NwkGlobals.getPrefs(context);
		if (prefs.getBoolean(prefKey, false)) return;
		final CheckBox box = new CheckBox(context);
		box.setText(R.string.dlg_notificationoptionnoshow_donotshowagain);
		new Builder(context).setIcon(iconRes).setTitle(titleRes).setMessage(message).setView(box)
				.setPositiveButton(R.string.dlg_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (box.isChecked()) prefs.edit().putBoolean(prefKey, true).commit();
					}
				}).show();
	}

	/** Text input with OK and Cancel; lines is the number of lines of the input field. */
	public static void Dlg_StdGenericInputOKCancel(Context context, int iconRes, String title, int lines,
			String initialText, OnStdInputYesNoListener listener) {
		inputDialog(context, iconRes, title, initialText, InputType.TYPE_CLASS_TEXT, lines, false, listener);
	}

	/** Same, where selectAll true selects the initial text so typing replaces it. */
	public static void Dlg_StdGenericInputOKCancel(Context context, boolean selectAll, int iconRes, String title,
			int lines, String initialText, OnStdInputYesNoListener listener) {
		inputDialog(context, iconRes, title, initialText, InputType.TYPE_CLASS_TEXT, lines, selectAll, listener);
	}

	/** Number input with OK and Cancel; a text that is no number is refused with a message. */
	public static void Dlg_StdDoubleInputOKCancel(final Context context, int iconRes, String title,
			final OnNewDoubleInputListener listener) {
		Dlg_StdDoubleInputOKCancel(context, iconRes, title, "", listener);
	}

	public static void Dlg_StdDoubleInputOKCancel(final Context context, int iconRes, String title, String initialText,
			final OnNewDoubleInputListener listener) {
		inputDialog(context, iconRes, title, initialText, InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, 1, true,
				new OnStdInputYesNoListener() {
					@Override
					public void onClose(boolean clickedYes, String input) {
						if (!clickedYes) return;
						double value;
						try {
							value = Double.parseDouble(input.trim().replace(',', '.'));
						} catch (NumberFormatException e) {
							Toast.makeText(context, R.string.toast_invalidValue, Toast.LENGTH_SHORT).show();
							return;
						}
						if (listener != null) listener.onNewDoubleInput(value);
					}
				});
	}

	private static void inputDialog(Context context, int iconRes, String title, String initialText, int inputType,
			int lines, boolean selectAll, final OnStdInputYesNoListener listener) {
		final EditText input = new EditText(context);
		input.setInputType(inputType);
		if (lines <= 1) input.setSingleLine(true);
		else input.setLines(lines);
		input.setText(initialText == null ? "" : initialText);
		if (selectAll) input.selectAll();
		answerDialog(new Builder(context).setIcon(iconRes).setTitle(title).setView(input), R.string.dlg_btn_ok,
				R.string.dlg_btn_cancel, closing(listener, true, input), closing(listener, false, input));
	}

	/** tells the listener (if any) of the close, with the input's text (null without input) */
	private static Runnable closing(final OnStdInputYesNoListener listener, final boolean clickedYes, final EditText input) {
		return (listener == null) ? null : new Runnable() {
			@Override
			public void run() {
				listener.onClose(clickedYes, (input == null) ? null : input.getText().toString());
			}
		};
	}

	/** Message with OK and Cancel; onCancel (may be null) also runs when the dialog is closed otherwise. */
	public static void Dlg_StdOKCancel(Context context, int iconRes, int titleRes, String message,
			final Runnable onOK, final Runnable onCancel, boolean cancelable) {
		answerDialog(new Builder(context).setIcon(iconRes).setTitle(titleRes).setMessage(message).setCancelable(cancelable),
				R.string.dlg_btn_ok, R.string.dlg_btn_cancel, onOK, onCancel);
	}

	/** Message with OK; the listener hears whether OK closed it. */
	public static void Dlg_StdOK(Context context, int iconRes, int titleRes, String message,
			OnStdInputYesNoListener listener, boolean cancelable) {
		okDialog(context, iconRes, titleRes, message, listener, cancelable, 0);
	}

	/** Same, not cancelable, with OK enabled only after delaySec seconds (time the node needs for a step). */
	public static void Dlg_StdOK(Context context, int iconRes, int titleRes, String message,
			OnStdInputYesNoListener listener, int delaySec) {
		okDialog(context, iconRes, titleRes, message, listener, false, delaySec);
	}

	private static void okDialog(Context context, int iconRes, int titleRes, String message,
			final OnStdInputYesNoListener listener, boolean cancelable, int delaySec) {
		AlertDialog dialog = answerDialog(new Builder(context).setIcon(iconRes).setTitle(titleRes).setMessage(message)
				.setCancelable(cancelable), R.string.dlg_btn_ok, 0, closing(listener, true, null), closing(listener, false, null));
		if (delaySec > 0) {
			final View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			ok.setEnabled(false);
			ok.postDelayed(new Runnable() {
				@Override
				public void run() {
					ok.setEnabled(true);
				}
			}, delaySec * 1000L);
		}
	}

	/** List of checkboxes; OK hands the list back with the new states. */
	public static void displayCheckboxListDialog(Context context, String title, boolean singleChoice,
			final ArrayList<ItemWithIconCheckbox> list, final OnCheckboxListDialogListener listener) {
		String[] labels = new String[list.size()];
		final boolean[] checked = new boolean[list.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = list.get(i).label;
			checked[i] = list.get(i).isChecked();
		}
		AlertDialog.Builder builder = new Builder(context).setTitle(title);
		if (singleChoice) {
			int sel = -1;
			for (int i = 0; i < checked.length; i++) if (checked[i] && sel < 0) sel = i;
			builder.setSingleChoiceItems(labels, sel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (int i = 0; i < checked.length; i++) checked[i] = (i == which);
				}
			});
		} else {
			builder.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					Object tag = list.get(which).tag;
					if (tag instanceof OnCheckboxListDialogItemListener
							&& ((OnCheckboxListDialogItemListener) tag).onClick(which, list)) {
						((AlertDialog) dialog).getListView().setItemChecked(which, !isChecked);
						checked[which] = !isChecked;
						return;
					}
					checked[which] = isChecked;
				}
			});
		}
		answerDialog(builder, R.string.dlg_btn_ok, R.string.dlg_btn_cancel, new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < checked.length; i++) list.get(i).setChecked(checked[i]);
				if (listener != null) listener.clickedOK(list);
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.clickedCancel();
			}
		});
	}
}
