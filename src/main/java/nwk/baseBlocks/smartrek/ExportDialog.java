/*
 * Builds an alert dialog that shows a program's XML in a selectable text field and offers two
 * buttons: copy the XML to the system clipboard, or cancel.
 */
package nwk.baseBlocks.smartrek;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import nwk.baseStation.smartrek.R;

/** Shows a program's XML, selectable, with a button that copies it to the clipboard. */
public class ExportDialog extends AlertDialog {

	public ExportDialog(final Context context, final String xml) {
		super(context);
		EditText text = new EditText(context);
		text.setText(xml);
		text.setTextIsSelectable(true);
		setTitle(R.string.blocks_export_title);
		setView(text);
		// The copy button puts the xml string passed to the constructor on the clipboard, not the
		// field's current text, so edits made in the field are not copied; AlertDialog closes
		// after either button.
		setButton(BUTTON_POSITIVE, context.getString(R.string.blocks_copy), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("xml", xml));
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}
}
