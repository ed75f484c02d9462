/*
 * Converts stored block programs into JavaScript in the background with an off-screen LiveWebView
 * running the Blockly page. It extends Activity but is built with a Context, and its owner calls
 * onCreate(Intent) and onDestroy() directly; onCreate builds the web view and registers a
 * receiver. sendFlagBlocBackgroundIntent broadcasts a row id and a javascript: URL. The receiver
 * reads that row's dataraw_2 XML from the sensors provider, imports it, queues the id and loads
 * the URL. The page then calls exportCode with "CONVERT", and the listener takes the oldest queued
 * id and writes the generated code into that row's dataraw_1.
 */
package nwk.baseBlocks.smartrek;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import nwk.baseStation.smartrek.providers.NwkSensor;

public class NwkBaseBlocksBackground extends Activity {

    /**
     * The same action string builds the receiver's filter and the broadcasts sent by
     * sendFlagBlocBackgroundIntent.
     */
    public static final String ACTION_FLAG_BLOC_BACKGROUND = "nwk.baseStation.smartrek.NwkNodesRowFlagger.ACTION_FLAG_BLOC_BACKGROUND";
    public static final String ACTION_FLAG_RUN_SCRIPT = "nwk.baseStation.smartrek.NwkBaseBlocksBackground.ACTION_FLAG_RUN_SCRIPT";

	// Debug management
	static public final boolean DEBUG = true;
	
	// Log Tag
	public final static String TAG = "AutomationEngine";

	private static final String XMLSTUB_STRING = "<xml></xml>";
    /**
     * Loaded into the web view in onDestroy just before it is destroyed.
     */
    private static final String BOGUS_ASSET = "file:///android_asset/Automation/infAppPaused.html";	// Reset web view if needed

    /**
     * Last row id received; each broadcast overwrites it.
     */
    String mID = null;
    // Row ids waiting for their export callback, in the order the conversions were loaded
    private final ConcurrentLinkedQueue<String> mPendingIDs = new ConcurrentLinkedQueue<>();
    Context mContext;
    // Start Intent Extras
	private static final String EXTRA_CODEXML = "CODEXML";
	private static final String EXTRA_CODEJS = "CODEJS";
	private static final String EXTRA_ID = "ID";
	private static final String EXTRA_LANG = "LANG";
    public static final String EXTRA_ROWID = "RowId";
    public static final String EXTRA_URL = "Url";

    // Layout
    BroadcastReceiver mReceiver;
    /**
     * Static, so getWebView returns the view built by the most recent onCreate across all
     * instances.
     */
    private static LiveWebView mWebView;
    WebInterfaces.GenericImportCode mJSImportCodeObj; // passes the code to import through JS Interface to the webview

    static final public String EXTRA_UPDATEWEBVIEW = "update webview";
    static final public Boolean UPDATE_NULL = false;

    // Constructor
    public NwkBaseBlocksBackground(Context context) {
        super();
        mContext = context;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Intent pIntent) {

        Log.d(TAG, "onCreate() called.");

		// Load resources depending on language
		String lang = pIntent.getStringExtra(EXTRA_LANG);
		if (lang == null) lang = Locale.getDefault().getLanguage();

		// load ressources (use interface to load a string using js)
		mJSImportCodeObj = new WebInterfaces.GenericImportCode();

        String mainPath = "file:///android_asset/Blocks/blocks.html";
        // Only the exact language code "fr" selects the French page.
        if ((lang != null) && (lang.equals("fr"))) {
            mainPath = "file:///android_asset/Blocks/blocks_fr.html";
        }

        // attach the interface with the webview
        mWebView = new LiveWebView(mContext, mainPath, new LiveWebView.OnLoadListener() {
            @Override
            public void onPreLoad(LiveWebView webView) {
                // Only the import and export interfaces are registered here, with no prompt
                // interface.
                webView.addJavascriptInterface(mJSImportCodeObj, "webIface_JSImportCode");
                webView.addJavascriptInterface(new WebInterfaces.GenericExportCode(mContext, new WebInterfaces.GenericExportCode.OnExportListener() {
                    @Override
                    public void onExport(Context context, String xmlSrcCode, String generatedSrcCode, String operation) {

                        if (operation != null) {

                            // Save the converted code of the current row
                            if (operation.equals("CONVERT")) {

                                // Only the generated JavaScript is stored; the XML argument is
                                // ignored for CONVERT.
                                final String contentToSave = generatedSrcCode;
                                String where = "_id = ?";
                                // poll takes the oldest queued id. Example: broadcasts for rows
                                // "5" then "7" queue both, so the first CONVERT callback updates
                                // row 5. On an empty queue, poll gives null, which String.valueOf
                                // turns into "null".
                                String[] whereArgs = new String[] { String.valueOf(mPendingIDs.poll()) };
                                ContentValues values = new ContentValues();
                                values.put("dataraw_1", contentToSave);
                                try {
                                    // Any exception from the update is dropped, and the row keeps
                                    // its previous dataraw_1.
                                    mContext.getContentResolver().update(NwkSensor.Sensors.CONTENT_URI, values, where, whereArgs);
                                } catch (Exception e) {
                                    // a failed update is ignored
                                } finally {
                                }
                            }
                        }
                    }
                }), "webIface_JSExportCode");
            }

            @Override
            public void onLoadFinished(LiveWebView webView) {
            }
        });

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ((intent == null) || (intent.getAction() == null)) {
                    return;  //for safety reason
                } else if (intent.getAction().equals(ACTION_FLAG_BLOC_BACKGROUND)) {
                    if (DEBUG) Log.d("DEBUG1", "-->NwkBaseBlockBackground.onCreate():");
                    final String lUrl = intent.getStringExtra(EXTRA_URL);
                    // An absent extra becomes the string "null" in the query below.
                    mID = intent.getStringExtra(EXTRA_ROWID);
                    String where = "_id = ?";
                    String[] whereArgs = new String[] { String.valueOf(mID) };
                    Cursor cursor = context.getContentResolver()
                            .query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where, whereArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        final String scriptXML = cursor.getString(cursor.getColumnIndex("dataraw_2"));
                        if (DEBUG) Log.d("DEBUG2", "--> calling importXmlFromString");
                        if (DEBUG) Log.d("DEBUG2", String.valueOf(scriptXML));
                        // Clearing first (doAppend=false) keeps blocks from an earlier row out of
                        // this conversion. The clear, import and export URLs are then loaded in
                        // that order.
                        importXmlFromString(scriptXML, false);
                        // The id is queued before the export URL loads, so it is waiting when the
                        // CONVERT callback polls.
                        mPendingIDs.offer(String.valueOf(mID));
                        mWebView.loadUrl(lUrl);
                    }
                    // The cursor is closed whether or not the row was found; a missing row queues
                    // no id and loads no URL.
                    if (cursor != null) cursor.close();
                }
            }

        };
        // From API 33 the receiver is registered as not exported, so only broadcasts sent by this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_FLAG_BLOC_BACKGROUND), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_FLAG_BLOC_BACKGROUND));
        }
     }

    void importXmlFromString(String xmlRaw, boolean doAppend) {
        if (!doAppend) {
            mWebView.loadUrl("javascript:Blockly.mainWorkspace.clear()");
        }
        mJSImportCodeObj.setRaw(xmlRaw);
        mWebView.loadUrl("javascript:Blockly.Xml.domToWorkspace(Blockly.mainWorkspace," +"Blockly.Xml.textToDom(webIface_JSImportCode.importCode()))");
    }

    // Asks the converter to write the JavaScript of the row's stored program into its dataraw_1
    public static void sendFlagBlocBackgroundIntent(Context context, String rowId) {
        // setPackage limits delivery to this app, which the not-exported receiver requires on
        // newer platforms.
        context.sendBroadcast(new Intent(ACTION_FLAG_BLOC_BACKGROUND).setPackage(context.getPackageName())
                .putExtra(EXTRA_ROWID, rowId).putExtra(EXTRA_URL, "javascript:webIface_JSExportCode.exportCode("
                        + "Blockly.Xml.domToPrettyText(Blockly.Xml.workspaceToDom(Blockly.mainWorkspace)), "
                        + "Blockly.Generator.workspaceToCode('JavaScript'), 'CONVERT')"));
    }

    public static LiveWebView getWebView() {
        return mWebView;
    }
    
	@Override
	public void onDestroy() {
        Log.d(TAG, "onDestroy() called.");
		// The receiver is unregistered before the web view is torn down, so no later broadcast
		// touches a destroyed view.
		mContext.unregisterReceiver(mReceiver);
		mWebView.loadUrl(BOGUS_ASSET);
		mWebView.destroy();
	}
}
