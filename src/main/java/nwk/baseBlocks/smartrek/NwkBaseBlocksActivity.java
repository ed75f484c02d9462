/*
 * Hosts a Blockly block editor in a LiveWebView that loads a bundled HTML page, seeds it with XML
 * from the starting intent and hands the edited program back to the caller. Menu items inject
 * javascript: URLs that serialize the workspace and call back into the "webIface_JSExportCode"
 * object with an operation tag. The export listener then saves and finishes for SAVE, shows an
 * ExportDialog for EXPORT, or starts CodeViewerActivity for CHECK. Imports go through a shared
 * GenericImportCode buffer: Java sets the raw XML, then a javascript: URL pulls it through
 * importCode() and builds the blocks. The root view is registered with NwkDebugClient.ViewMapper
 * in onCreate and unregistered in onDestroy.
 */
package nwk.baseBlocks.smartrek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;

import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.customUIViews.MaterialDesignIconsTextView;

public class NwkBaseBlocksActivity extends Activity {

	// Debug management
	static public final boolean DEBUG = true;
	
	public final static String TAG = "NwkBaseBlocksActivity";

	/**
	 * Exported XML that trims to exactly this string means the workspace holds no blocks. SAVE
	 * then returns empty strings, and EXPORT shows a toast instead of the dialog.
	 */
	private final static String XMLSTUB_STRING = "<xml></xml>";
    /**
     * Caller's identifier taken from EXTRA_ID; it is echoed back in the SAVE result so the caller
     * can match the returned code to its source.
     */
    String mID = null;
    
	// Start Intent Extras
    static final public String EXTRA_CODEXML = "CODEXML";
	static final public String EXTRA_CODEJS = "CODEJS";
	static final public String EXTRA_ID = "ID";
	static final public String EXTRA_LANG = "LANG";
	// End Intent Extras

    // Layout
    LinearLayout mContainer;
    LinearLayout mTitleView;
    LiveWebView mWebView;
    /**
     * The same instance is registered with the web view and filled by importXmlFromString, so Java
     * and the page share one buffer.
     */
    WebInterfaces.GenericImportCode mJSImportCodeObj; // passes the code to import through JS Interface to the webview

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // on destroy of activity
        NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(this.findViewById(android.R.id.content)
                .getRootView(), this.getClass().getSimpleName()));
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // On API 33 and above the menu is invalidated once it closes, so onCreateOptionsMenu
        // rebuilds it the next time it opens.
        super.onOptionsMenuClosed(menu);

        // on Android 13+, invalidate the options menu once it is closed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) invalidateOptionsMenu();
    }

    /**
     * When the screen size bits read as larger than SCREENLAYOUT_SIZE_LARGE, the configuration is
     * made to report LARGE while the framework opens the menu, then the saved value is restored;
     * smaller screens open it unchanged.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            // The assignment replaces the whole screenLayout field, not just the size bits, which
            // is why the full original value is saved first and put back right after the call.
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent inboundIntent = getIntent(); // Intent that started the activity
		
		// Hide the title bar and display in FullScreen mode
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // setup the gui
        setContentView(R.layout.main_blocks);
        LinearLayout mContainer = (LinearLayout) findViewById(R.id.main_blocks_view);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A full-width horizontal strip added as the first child, above the web view that is added
        // later.
        mTitleView = new LinearLayout(this);
        mTitleView.setOrientation(LinearLayout.HORIZONTAL);
        mTitleView.setLayoutParams(params);
        mContainer.addView(mTitleView);

        // Menu Button
        MaterialDesignIconsTextView mButton= (MaterialDesignIconsTextView)this.findViewById(R.id.main_blocks_menu_button);
        // The click goes through the overridden openOptionsMenu, so the large-screen handling also
        // applies to the button.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });

		// CREATE a webview used to display blockly
		final LinearLayout.LayoutParams paramsWV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// Try to load startup xml code form intent
		final String xml = inboundIntent.getStringExtra(EXTRA_CODEXML); // initial xml code shown
        final String id = inboundIntent.getStringExtra(EXTRA_ID); // identifier returned with the result
        // mID stays null when no ID extra is given, and the SAVE result then carries no ID.
        if (id != null) mID = id;

		// Load resources depending on language
		String lang = inboundIntent.getStringExtra(EXTRA_LANG);
		// Only the exact code "fr" selects the French page. Any other language, for example "de",
		// falls through to blocks.html.
		if (lang == null) lang = Locale.getDefault().getLanguage();
		// A final copy that the anonymous export listener captures, because mID is not final.
		final String threadIntentID = mID; // Link to parent intent to save return data

		// load ressources (use interface to load a string using js)
		mJSImportCodeObj = new WebInterfaces.GenericImportCode();

        String mainPath = "file:///android_asset/Blocks/blocks.html";
        if ((lang != null) && (lang.equals("fr"))) {
            mainPath = "file:///android_asset/Blocks/blocks_fr.html";
        }

        // attach the interface with the webview
        mWebView = new LiveWebView(this, mainPath, new LiveWebView.OnLoadListener() {
            @Override
            public void onPreLoad(LiveWebView webView) {
                // Interfaces are attached before the page loads so its scripts can reach these
                // names from the start; the names must match the ones used in the javascript: URLs
                // in this class.
                webView.addJavascriptInterface(new WebInterfaces.SmartrekBlocksMousePatchExt(NwkBaseBlocksActivity.this), "SmartrekBlocksMousePatchExt");
                webView.addJavascriptInterface(mJSImportCodeObj, "webIface_JSImportCode");
                webView.addJavascriptInterface(new WebInterfaces.GenericExportCode(NwkBaseBlocksActivity.this, new WebInterfaces.GenericExportCode.OnExportListener() {
                    @Override
                    public void onExport(Context context, String xmlSrcCode, String generatedSrcCode, String operation) {
                        // GenericExportCode.exportCode forwards only when every argument is
                        // non-null, so xmlSrcCode can be trimmed here without a check.
                        if (operation != null) {

                            // Surrounding whitespace is ignored by trim, so " <xml></xml>\n" also
                            // counts as the empty stub.
                            final boolean isXMLStub = xmlSrcCode.trim().equals(XMLSTUB_STRING);

                            // Save and quit the activity
                            if (operation.equals("SAVE")) {
                                final Intent returnIntent = new Intent();
                                if (!isXMLStub) {
                                    returnIntent.putExtra(EXTRA_CODEXML, xmlSrcCode);
                                    returnIntent.putExtra(EXTRA_CODEJS, generatedSrcCode);
                                } else {
                                    // Consider an empty page just a suppression of the program
                                    returnIntent.putExtra(EXTRA_CODEXML, "");
                                    returnIntent.putExtra(EXTRA_CODEJS, "");
                                }
                                // The ID is added only when the caller supplied one.
                                if (threadIntentID != null) returnIntent.putExtra(EXTRA_ID, threadIntentID);
                                setResult(Activity.RESULT_OK, returnIntent);
                                // setResult comes before finish so the result is delivered to the
                                // caller.
                                finish();
                            }

                            // Export through a dialog
                            else if (operation.equals("EXPORT")) {
                                if (!isXMLStub) {
                                    final ExportDialog dlgDialog = new ExportDialog(NwkBaseBlocksActivity.this, xmlSrcCode);
                                    dlgDialog.show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_programempty), Toast.LENGTH_LONG).show();
                                }
                            }

                            // Launch the code viewer activity
                            else if (operation.equals("CHECK")) {
                                // Both the XML and the generated JavaScript go to the viewer under
                                // the same extra keys used for the result.
                                Intent intent = new Intent(NwkBaseBlocksActivity.this, CodeViewerActivity.class);
                                if (xmlSrcCode != null)
                                    intent.putExtra(EXTRA_CODEXML, xmlSrcCode);
                                if (generatedSrcCode != null)
                                    intent.putExtra(EXTRA_CODEJS, generatedSrcCode);
                                startActivity(intent);
                            }
                        }
                    }
                }), "webIface_JSExportCode");
            }

            @Override
            public void onLoadFinished(LiveWebView webView) {
                // The initial XML is imported only after the page has finished loading, so Blockly
                // exists. Appending skips the clear step because the workspace starts empty.
                if (xml != null) {
                    importXmlFromString(xml, true);
                }
            }
        });
        mWebView.setLayoutParams(paramsWV);
        mContainer.addView(mWebView);

        setContentView(mContainer);

        // on create of activity
        NwkDebugClient.ViewMapper.registerView(new ViewContainer(this.findViewById(android.R.id.content)
                .getRootView(), this.getClass().getSimpleName()));
	}

    /**
     * Queues up to two javascript: URLs in order: an optional workspace clear, then an import. The
     * import reads the XML back through importCode(), which empties the buffer, so each setRaw
     * value is imported at most once. Example: the Import dialog passes doAppend=false, so the
     * typed XML replaces the current blocks.
     */
    void importXmlFromString(String xmlRaw, boolean doAppend) {
        if (!doAppend) {
            mWebView.loadUrl("javascript:Blockly.mainWorkspace.clear()");
        }
        // The buffer must be filled before the import URL runs, because the page pulls the text
        // from this object.
        mJSImportCodeObj.setRaw(xmlRaw);
        mWebView.loadUrl("javascript:Blockly.Xml.domToWorkspace(Blockly.mainWorkspace," +"Blockly.Xml.textToDom(webIface_JSImportCode.importCode()))");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.nwk_base_blocks, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
		// Import button handler
		// Imports from a user imput xml
		case R.id.action_import:
                // The imported XML replaces the workspace (doAppend=false); the listener's true
                // return is handed back to ImportDialog.
                final ImportDialog dlgDialog = new ImportDialog(this, new ImportDialog.OnImportListener() {
                    @Override
                    public boolean onImport(String rawData) {
                        importXmlFromString(rawData, false);
                        return true;
                    }
                });
                dlgDialog.show();
            return true;

        // Save Program Button Handler
        case R.id.action_save:

            // The workspace is serialized to pretty XML and to JavaScript inside the page, and
            // both go to exportCode with the 'SAVE' tag. The result arrives later in onExport, not
            // in this method.
            final String jsonProgramSaveBlockly = "javascript:" +
                    "webIface_JSExportCode.exportCode(" +
                        "Blockly.Xml.domToPrettyText(Blockly.Xml.workspaceToDom(Blockly.mainWorkspace)) , " +
                        "Blockly.Generator.workspaceToCode('JavaScript')" +
                        ", 'SAVE')";
            mWebView.loadUrl(jsonProgramSaveBlockly);
			return true;

		// Check button handler
		// Shows a window with the generated code
		case R.id.action_checkcode:
            // The same export call tagged 'CHECK' opens the code viewer from onExport.
            final String jsonProgramCheckBlockly = "javascript:" +
                    "webIface_JSExportCode.exportCode(" +
                    "Blockly.Xml.domToPrettyText(Blockly.Xml.workspaceToDom(Blockly.mainWorkspace)) , " +
                    "Blockly.Generator.workspaceToCode('JavaScript')" +
                    ", 'CHECK')";
            mWebView.loadUrl(jsonProgramCheckBlockly);
			return true;

        // Export button handler
        // Shows a window with the xml code ready to be copied
        case R.id.action_export:
            // The same export call tagged 'EXPORT' leads onExport to show the XML in an
            // ExportDialog.
            final String jsonProgramExportBlockly = "javascript:" +
                    "webIface_JSExportCode.exportCode(" +
                    "Blockly.Xml.domToPrettyText(Blockly.Xml.workspaceToDom(Blockly.mainWorkspace)) , " +
                    "Blockly.Generator.workspaceToCode('JavaScript')" +
                    ", 'EXPORT')";
            mWebView.loadUrl(jsonProgramExportBlockly);
            return true;

        default:
			// Item ids not handled here go to the base Activity.
			return super.onOptionsItemSelected(item);
		}
	}
}
