/*
 * Drives the block-programming editor end to end under Robolectric. A node row is inserted through
 * the content provider, and the node screen launches the editor with the row's XML, id and
 * language. The editor's WebView is then exercised by calling its registered JavaScript interfaces
 * directly, as the page would. Saving hands the program back to the node screen, which stores it
 * and asks a background WebView to convert the row. Later CONVERT exports from that background
 * view are written into dataraw_1.
 */
package nwk.baseBlocks.smartrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.StartTest;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNodeActivityStarter;

@RunWith(RobolectricTestRunner.class)
public class BlocksTest {

	/**
	 * Runs after every test, so the program started by a test is stopped before the next test
	 * begins.
	 */
	@After
	public void stopProgram() {
		StartTest.stopProgram();
	}
	/**
	 * One-block workspace XML; several asserts compare it string for string against intent extras,
	 * the import interface and the stored row.
	 */
	static final String PROGRAM = "<xml>\n  <block type=\"text_print\" x=\"10\" y=\"10\"></block>\n</xml>";

	/**
	 * Inserts a type-0 node whose dataraw_2 column holds the given program, which may be null, and
	 * returns the new row id parsed from the URI the provider returns.
	 */
	static long addNode(String program) {
		ContentValues v = new ContentValues();
		v.put("type", 0);
		v.put("name", "Well");
		v.put("mac", "10.0.0.5");
		v.put("dataraw_2", program);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(NwkSensor.Sensors.CONTENT_URI, v));
	}

	/**
	 * Index 0 is dataraw_2 (the block XML) and index 1 is dataraw_1 (the generated code); the
	 * result of moveToFirst is not checked, so the row must exist.
	 */
	static String[] program(long rowId) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NwkSensor.Sensors.CONTENT_URI,
				new String[] {"dataraw_2", "dataraw_1"}, "_id = ?", new String[] {Long.toString(rowId)}, null);
		c.moveToFirst();
		String[] ret = {c.getString(0), c.getString(1)};
		c.close();
		return ret;
	}

	/** the first view of the class (with the text, if not null) */
	static View find(View view, Class<?> cls, String text) {
		// Depth-first, pre-order search: the view itself is tested before its children, and the
		// first match wins. When text is given, the match is cast to TextView, so cls must then be
		// TextView or a subclass of it.
		if (cls.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), cls, text);
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Finds the editor's page view by class rather than by id, searching from the window's decor
	 * view.
	 */
	static LiveWebView webView(Activity editor) {
		return (LiveWebView) find(editor.getWindow().getDecorView(), LiveWebView.class, null);
	}

	/** The page's call of the export interface, as the menu's javascript: URL makes it. */
	static void export(ShadowWebView page, String xml, String code, String operation) {
		((WebInterfaces.GenericExportCode) page.getJavascriptInterface("webIface_JSExportCode")).exportCode(xml, code, operation);
	}

	/**
	 * Each importCode call hands over the pending XML; the second test shows that a repeated call
	 * then yields null.
	 */
	static WebInterfaces.GenericImportCode importer(ShadowWebView page) {
		return (WebInterfaces.GenericImportCode) page.getJavascriptInterface("webIface_JSImportCode");
	}

	@Test
	public void nodeScriptIsEditedSavedAndConvertedInTheBackground() throws Exception {
		long rowId = addNode(PROGRAM);
		Activity main = StartTest.startProgram();
		NwkNodeActivityStarter.startNodeActivity(main, rowId);
		Intent toNode = Shadows.shadowOf(main).getNextStartedActivity();
		// The node activity's class is taken from the captured intent instead of being named here,
		// and it is built with that intent as its extras.
		Activity node = Robolectric.buildActivity(Class.forName(toNode.getComponent().getClassName()).asSubclass(Activity.class), toNode).setup().get();
		// Clicks the TextView whose text is the script icon string; this starts the editor for a
		// result.
		find(node.getWindow().getDecorView(), TextView.class, node.getString(R.string.material_icon_script)).performClick();

		Intent toEditor = Shadows.shadowOf(node).getNextStartedActivityForResult().intent;
		assertEquals(PROGRAM, toEditor.getStringExtra(NwkBaseBlocksActivity.EXTRA_CODEXML));
		assertEquals(Long.toString(rowId), toEditor.getStringExtra(NwkBaseBlocksActivity.EXTRA_ID));
		assertEquals("en", toEditor.getStringExtra(NwkBaseBlocksActivity.EXTRA_LANG));
		Activity editor = Robolectric.buildActivity(NwkBaseBlocksActivity.class, toEditor).setup().get();
		ShadowWebView page = Shadows.shadowOf(webView(editor));
		// With language "en" the base page is loaded, while the second test shows that "fr"
		// selects blocks_fr.html.
		assertEquals("file:///android_asset/Blocks/blocks.html", page.getLastLoadedUrl());

		// once the page has loaded, it takes the program in
		page.getWebViewClient().onPageFinished(webView(editor), "file:///android_asset/Blocks/blocks.html");
		assertTrue(page.getLastLoadedUrl().contains("Blockly.Xml.domToWorkspace"));
		assertEquals(PROGRAM, importer(page).importCode());

		// Check the code: the viewer shows it
		Shadows.shadowOf(editor).clickMenuItem(R.id.action_checkcode);
		// The check-code menu item makes the page export with operation CHECK; the test then plays
		// the page's reply through export.
		assertTrue(page.getLastLoadedUrl().endsWith("'CHECK')"));
		export(page, PROGRAM, "window.alert('hi');\n", "CHECK");
		Activity viewer = Robolectric.buildActivity(CodeViewerActivity.class, Shadows.shadowOf(editor).getNextStartedActivity()).setup().get();
		assertEquals("window.alert('hi');\n", ((TextView) viewer.findViewById(R.id.code_viewer_js)).getText().toString());
		assertEquals(PROGRAM, ((TextView) viewer.findViewById(R.id.code_viewer_xml)).getText().toString());

		// Save: the node screen stores the program and its code; the background converter is asked to convert the row
		Shadows.shadowOf(editor).clickMenuItem(R.id.action_save);
		export(page, PROGRAM, "window.alert('hi');\n", "SAVE");
		// A SAVE export finishes the editor, and its result intent is handed to the node screen by
		// hand through receiveResult.
		assertTrue(editor.isFinishing());
		Shadows.shadowOf(node).receiveResult(toEditor, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());
		// Drains the main looper so the node screen's handling of the result completes before the
		// row is read back.
		ShadowLooper.idleMainLooper();
		assertEquals(PROGRAM, program(rowId)[0]);
		assertEquals("window.alert('hi');\n", program(rowId)[1]);

		// The background converter owns a WebView of its own; it is fed the stored XML through the
		// same import interface and sent a CONVERT export request.
		ShadowWebView background = Shadows.shadowOf(NwkBaseBlocksBackground.getWebView());
		assertEquals(PROGRAM, importer(background).importCode());
		assertTrue(background.getLastLoadedUrl().endsWith("'CONVERT')"));
		export(background, PROGRAM, "converted();\n", "CONVERT");
		// The CONVERT reply overwrites dataraw_1 only, while dataraw_2 keeps the XML.
		assertEquals("converted();\n", program(rowId)[1]);

		// two rows asked for before the first code comes back: each gets its own
		long other = addNode(PROGRAM);
		NwkBaseBlocksBackground.sendFlagBlocBackgroundIntent(main, Long.toString(rowId));
		NwkBaseBlocksBackground.sendFlagBlocBackgroundIntent(main, Long.toString(other));
		ShadowLooper.idleMainLooper();
		// Replies are matched to requests in the order the requests were sent, so the first
		// CONVERT reply goes to rowId and the second goes to other.
		export(background, PROGRAM, "first();\n", "CONVERT");
		export(background, PROGRAM, "second();\n", "CONVERT");
		assertEquals("first();\n", program(rowId)[1]);
		assertEquals("second();\n", program(other)[1]);
	}

	@Test
	public void importIsTakenOnceAndAnEmptyProgramClearsTheScript() throws Exception {
		// A row with no program and an empty XML extra still opens the editor, here with French as
		// the language.
		long rowId = addNode(null);
		StartTest.startProgram();
		Intent toEditor = new Intent(RuntimeEnvironment.getApplication(), NwkBaseBlocksActivity.class)
				.putExtra(NwkBaseBlocksActivity.EXTRA_CODEXML, "").putExtra(NwkBaseBlocksActivity.EXTRA_ID, Long.toString(rowId))
				.putExtra(NwkBaseBlocksActivity.EXTRA_LANG, "fr");
		Activity editor = Robolectric.buildActivity(NwkBaseBlocksActivity.class, toEditor).setup().get();
		ShadowWebView page = Shadows.shadowOf(webView(editor));
		assertEquals("file:///android_asset/Blocks/blocks_fr.html", page.getLastLoadedUrl());

		// Import: the pasted XML replaces the workspace, and the page gets it once
		Shadows.shadowOf(editor).clickMenuItem(R.id.action_import);
		// The import menu item shows a dialog with an edit field, and its positive button passes
		// the pasted text on to the page.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class, null)).setText(PROGRAM);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(page.getLastLoadedUrl().contains("Blockly.Xml.domToWorkspace"));
		assertEquals(PROGRAM, importer(page).importCode());
		// The pending import is consumed by the first read, so the second read returns null.
		assertNull(importer(page).importCode());

		// Export of an empty program only says so; Save of it clears the node's script and code
		export(page, "<xml></xml>", "", "EXPORT");
		assertEquals(editor.getString(R.string.toast_programempty), ShadowToast.getTextOfLatestToast());
		// Spaces and a newline around an empty workspace still count as empty, so SAVE returns
		// empty XML and code while keeping the row id.
		export(page, " <xml></xml>\n", "", "SAVE");
		Intent result = Shadows.shadowOf(editor).getResultIntent();
		assertEquals("", result.getStringExtra(NwkBaseBlocksActivity.EXTRA_CODEXML));
		assertEquals("", result.getStringExtra(NwkBaseBlocksActivity.EXTRA_CODEJS));
		assertEquals(Long.toString(rowId), result.getStringExtra(NwkBaseBlocksActivity.EXTRA_ID));
	}
}
