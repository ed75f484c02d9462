/*
 * Collects pasted program XML in an alert dialog and, when the import button is pressed, hands the
 * trimmed text to the caller's listener, which loads it.
 */
package nwk.baseBlocks.smartrek;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import nwk.baseStation.smartrek.R;

/** A dialog where a person pastes a program's XML to load it into the editor. */
public class ImportDialog extends AlertDialog {

	public interface OnImportListener {
		/**
		 * Called only with trimmed, non-empty text, on the thread that handles the button click.
		 */
		boolean onImport(String rawData);
	}

	public ImportDialog(Context context, final OnImportListener listener) {
		super(context);
		final EditText input = new EditText(context);
		input.setHint(R.string.blocks_import_hint);
		setTitle(R.string.blocks_import_title);
		setView(input);
		setButton(BUTTON_POSITIVE, context.getString(R.string.blocks_import), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String raw = input.getText().toString().trim();
				// Blank or whitespace-only input is dropped without calling the listener; the
				// dialog closes either way.
				if (!raw.isEmpty()) listener.onImport(raw);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}
}
