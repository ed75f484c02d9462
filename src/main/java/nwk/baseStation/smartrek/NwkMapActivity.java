/*
 * Hosts a tile map screen that layers cached street or satellite tiles, a user-painted layer, a
 * grid, the device GPS marker, node and note markers, and a compass, and wires them to menus,
 * dialogs and broadcasts. Settings are read from SharedPreferences in onCreate and written back
 * when the layers dialog is confirmed, when the map is initialized and in onDestroy. Map position,
 * zero point and zoom live in NwkGlobals.MapConfig, which other screens share. Almost every state
 * change ends in RefreshMap, which reapplies the flags to the overlays on the UI thread and may
 * start a low-priority thread that turns the latest sensor rows into marker bitmaps; that thread
 * hands its result back through MapHandler, which calls RefreshMapOp with the new packages. Tile
 * downloads go to a service started with an intent listing every tile, and its progress comes back
 * through MapDownloaderServiceReceiver, guarded by mapDownloadPendingFlag.
 */
package nwk.baseStation.smartrek;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mapquest.android.maps.AnnotationView;
import com.mapquest.android.maps.BoundingBox;
import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapController;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.Overlay;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.measure.Measure;
import javax.measure.quantity.Length;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

import nwk.baseStation.smartrek.barcodeIntegrator.BarcodeDecoder;
import nwk.baseStation.smartrek.barcodeIntegrator.IntentIntegrator;
import nwk.baseStation.smartrek.barcodeIntegrator.IntentResult;
import nwk.baseStation.smartrek.barcodeIntegrator.ScanditActivity;
import nwk.baseStation.smartrek.bluetoothLink.TaskStateMachineMessage;
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.nfc.TransferSelector;
import nwk.baseStation.smartrek.providers.ContentValuesSafe;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNode;
import nwk.baseStation.smartrek.providers.node.NwkNodeActivityStarter;
import nwk.baseStation.smartrek.providers.node.NwkNode_Note;
import nwk.baseStation.smartrek.units.UnitBundle;
import nwk.baseStation.smartrek.units.UnitTools;
import nwk.baseStation.smartrek.util.GraphicsMisc;
import nwk.baseStation.smartrek.v4.app.FragmentMapActivity;
import nwk.baseStation.smartrek.v4.app.LoaderMapManager;

/**
 * Map activity. onCreate feeds mNodeCursorDB through the database syncer listener. The
 * LoaderCallbacks side (onCreateLoader, onLoadFinished, onLoaderReset) fills the same field only
 * when fillData restarts the loader.
 */
public class NwkMapActivity extends FragmentMapActivity
	implements LoaderMapManager.LoaderCallbacks<Cursor>
{
   /**
    * Broadcast action handled by mNFCReceiver. Its extras may carry a zero position, a cursor
    * position and a zoom, and each one falls back to the current value when absent.
    */
   public static final String 	ACTION_RECEIVEDNFCCHANGE = "nwk.baseStation.smartrek.NwkMapActivity.ACTION_RECEIVEDNFCCHANGE";
   /**
    * Sent by MyLocationListener on each GPS fix. The fix travels in the EXTRA_LASTCURSORPOS_* keys
    * as microdegree integers.
    */
   public static final String 	ACTION_BROADCASTGPS = "nwk.baseStation.smartrek.NwkMapActivity.ACTION_BROADCASTGPS";
   /**
    * Private action passed to the scanner activity and registered for internalBarcodeReceiver, so
    * scan results come back to this screen as a broadcast.
    */
   private static final String	ACTION_BARCODERXINTENT = "nwk.baseStation.smartrek.NwkMapActivity.ACTION_BARCODERXINTENT";
   /**
    * Extra keys hold coordinates as latitude or longitude times one million, the same E6 integers
    * that GeoPoint exposes.
    */
   public static final String	EXTRA_ZEROPOS_LATE6 = "zeroPosLatE6";
   public static final String 	EXTRA_ZEROPOS_LONE6 = "zeroPosLonE6";
   public static final String 	EXTRA_LASTCURSORPOS_LATE6 = "lastCursorPosLatE6";
   public static final String 	EXTRA_LASTCURSORPOS_LONE6 = "lastCursorPosLonE6";
   public static final String   EXTRA_LASTZOOM = "lastZoom";
   public static final String   TAB_TAG = "tab_map";
   public static final String 	TAG = "NwkMapActivity";
   /**
    * Gates the verbose Log.d calls in the refresh and icon-thread paths. Many other Log.d calls in
    * this class are unconditional.
    */
   public static final boolean  DEBUG = true;

   // MESSAGE CONSTANT
   public static final int PAINTER_DELAY_SAFETY_MSEC = 500;			// minimum delay between two painter draws
   /**
    * Period of the self-reposting painter loop in PainterTools_ExecuteCommands. Each tick that
    * falls more than 500 ms after the last draw paints one point.
    */
   public static final int PAINTER_DELAY_INTERVAL_MSEC = 1500;		// delay between repeated painter commands
   /**
    * What codes for MapHandler. REQUEST triggers RefreshMap(true), CANCELED is ignored, and DONE
    * carries the finished marker packages in msg.obj.
    */
   public final static int MSG_GENERATENODEICONS_REQUEST = 1;
   public final static int MSG_GENERATENODEICONS_CANCELED = 2;
   public final static int MSG_GENERATENODEICONS_DONE = 3;

   // LOADER CONSTANT ID
   public final static int MAP_DBLOADER_ID = 128; 

   /**
    * Result bundle of one icon-generation pass: the markers in insertion order plus a lookup by
    * MAC integer. It is filled on the worker thread and read only after being posted to the UI
    * thread.
    */
   public static class POINodeMapRefreshPackage {
	   /**
	    * Keyed by mMacInt. When two items share a MAC, only the later one stays here, while the
	    * list keeps both.
	    */
	   final SparseArray<POINodeOverlayItem> mMapMacInt2Coord = new SparseArray<POINodeOverlayItem>();
	   /**
	    * Points to one item of type 5: the first such item added, replaced by any later type-5
	    * item marked active. Example: adding A (type 5, inactive), then B (type 5, active), then C
	    * (type 5, inactive) leaves the pointer on B.
	    */
	   POINodeOverlayItem mPtr_GatewayLongNode = null;
	   final List<POINodeOverlayItem> mNodeOverlayList = new ArrayList<POINodeOverlayItem>();
	   
	   public POINodeMapRefreshPackage() {
		   // constructor
	   }
	   
	   /**
	    * Appends to the list, indexes by MAC, then updates the type-5 pointer.
	    */
	   public void AddItem(POINodeOverlayItem item) {
		   mNodeOverlayList.add(item);
		   mMapMacInt2Coord.put(item.mMacInt, item);
		   if (item.mType == 5) {
			   if (mPtr_GatewayLongNode == null ||
				   item.mIsActiveNode
				   ) {
				   mPtr_GatewayLongNode = item;
			   }
		   }
	   }
	   
	   /**
	    * Empties both collections and the pointer so the object can be refilled.
	    */
	   public void clear() {
		   mNodeOverlayList.clear();
		   mMapMacInt2Coord.clear();
		   mPtr_GatewayLongNode = null;
	   }
   }
   
   /**
    * Same shape as the node package. It is keyed by getKey(), and the type-5 pointer follows the
    * item's selected state instead of an active flag.
    */
   public static class POINoteMapRefreshPackage {
	   
	   final SparseArray<POINoteOverlayItem> mMapKey2Coord = new SparseArray<POINoteOverlayItem>();
	   POINoteOverlayItem mNoteObj = null;
	   final List<POINoteOverlayItem> mNoteOverlayList = new ArrayList<POINoteOverlayItem>();
	   
	   public POINoteMapRefreshPackage() {
		   // constructor
	   }
	   
	   public void AddItem(POINoteOverlayItem pItem) {
		   mNoteOverlayList.add(pItem);
		   mMapKey2Coord.put(pItem.getKey(), pItem);
		   // The first type-5 note is kept unless a later type-5 note reports isSelected().
		   if (pItem.getType() == 5) {
			   if (mNoteObj == null ||
				   pItem.isSelected()
				   ) {	   
				   mNoteObj = pItem;	   
			   }
		   }
	   }
	   
	   public void clear() {
		   mNoteOverlayList.clear();
		   mMapKey2Coord.clear();
		   mNoteObj = null;
	   }
   }
   // cached map and painter overlay.
   private final static int mapOverlay_absoluteMaxZoom = 16;

   /**
    * Zoom bounds handed to DrawableTilesOverlayPainter in setupMapView; the painter overlay
    * interprets them.
    */
   private final static int mapOverlay_painter_absoluteMaxZoom = 16;  
   private final static int mapOverlay_painter_absoluteMinZoom = 12;
   private final static int mapOverlay_painter_maxZoomDepth = 5;
   private final static int mapOverlay_painter_op_absoluteMinZoom = 14;

   /**
    * Tile folders for the painted, street and satellite caches. CleanCache deletes them, and
    * RequestMapDownload names the street or satellite one as urldest.
    */
   private final static String str_tileRelDirPath_painter = "/Smartrek/CachedMaps/CustomPainted/";
   private final static String str_tileRelDirPath_street = "/Smartrek/CachedMaps/Mapquest/";
   private final static String str_tileRelDirPath_satellite = "/Smartrek/CachedMaps/MapquestSat/";
   private final static String str_painterTileFileExt = ".png";

   /**
    * Internal distance unit. Offsets from the zero position are computed in meters and converted
    * to the user's unit only for display.
    */
   public static final Unit<Length> UNIT_DISTANCE = SI.METER;     
   
   /**
    * Turns on the map's reticle, drawn over the tiles in setupMapView.
    */
   public static final boolean USE_RETICLE = true;
   /**
    * SharedPreferences file read by loadSettings and written by saveSettings.
    */
   public static final String PREFS_NAME = "NwkMapActivityFile";

   /**
    * Exposes the painted-tile folder so other code can locate the painter layer.
    */
   public static String getTileRelDirPath_Painter() {
	   return str_tileRelDirPath_painter;
   }

   // locationListener variables
   private LocationManager lm;
   private LocationListener locationListener;
   
   // overlays
   DrawableTilesOverlay mapOverlay_cachedMap;
   /**
    * The street and satellite tile overlays share the same painted-layer list. RefreshMapOp
    * enables exactly one of them according to isSatelliteModeFlag.
    */
   DrawableTilesOverlay mapOverlay_cachedMapSat;
   GridOverlay mapOverlay_grid; 
   /**
    * Editable painter overlay, enabled only while the painter editor is shown.
    */
   DrawableTilesOverlayPainter mapOverlay_cachedPainter;
   /**
    * Holds the single "You" marker, rebuilt at lastGpsPosition on every RefreshMapOp.
    */
   DefaultItemizedOverlay mapOverlay_yourGPSPosition;
   DrawablePOINodeOverlay mapOverlay_items;
   /**
    * Node and note markers sit in separate overlays so their tap listeners and data swaps stay
    * independent.
    */
   DrawablePOINodeOverlay mapOverlay_nodeItems;
   DrawablePOINodeOverlay mapOverlay_noteItems;
   private CompassOverlay compassOverlay;
   
   // apk-scoped settings (SharedPreferences)
   private boolean isSatelliteModeFlag = false;
   /**
    * Persisted toggles. loadSettings replaces these false initializers before the map is set up,
    * and most of them default to true there.
    */
   private boolean lockPositionToGpsFlag = false;
   private boolean showGridFlag = false;
   private boolean enableCachedMapFlag = false;
   private boolean showCompassFlag = false;
   private boolean showPaintedFlag = false;

   private boolean showNodesFlag = false;
   private boolean showNotesFlag = false;

   private boolean showPainterEditorFlag = false;
   /**
    * Index into NwkColorFilters, applied to both tile overlays by setCachedMapColorFilter.
    */
   private int cachedMap_colorFilterIdx = 0;
   
   /*
    * global short-term settings
    */
   static boolean isMapInitialized = false;
  
   /**
    * Static flag shared by every instance of this class. mWizardReceiver initializes the map only
    * while it is false.
    */
   public static void setIsMapInitialized(boolean isInitialized) {
	   isMapInitialized = isInitialized;
   }
   
   /**
    * Last GPS fix, seeded from preferences. RefreshMapOp centers on it when locking is on, and
    * places the "You" marker there on every call.
    */
   private GeoPoint lastGpsPosition;

   // doublebuffered widget
   protected MapViewCustom map;
   /**
    * Created in onCreate before setupMapView, because the compass overlay takes it and RefreshMap
    * checks its queue.
    */
   public MapHandler mMapHandler;

   // painterTools
   PaintToolsAdapter paintTools; 

   private BroadcastReceiver mNFCReceiver;
   private BroadcastReceiver mWizardReceiver;
   private MapDownloaderServiceReceiver mapDownloaderServiceReceiver;
   /**
    * Options menu kept after inflation so updateMapMenuState can retitle items; null until
    * onCreateOptionsMenu runs.
    */
   private Menu mapMenu;

   /**
    * Applies a starting location. It marks the map initialized, switches to satellite, sets both
    * zero and cursor positions, zooms to 18, and rereads tiles. It then starts a satellite
    * download around the new zero point (or cancels a running one), locks to GPS and persists
    * everything.
    */
   public void initializeMap(GeoPoint geoPoint){
	   isMapInitialized = true;
	   isSatelliteModeFlag = true;
	   NwkGlobals.MapConfig.setZeroPosition(geoPoint);
	   NwkGlobals.MapConfig.setLastMapCursorPosition(geoPoint);

	   // The event listener is muted so these zoom and center calls neither write cursor and zoom
	   // back into MapConfig nor redraw the coordinate bar midway.
	   mapEventListenerEnabled = false;
	   map.getController().setZoom(18);
	   map.getController().setCenter(geoPoint);
	   mapEventListenerEnabled = true;

	   Log.d("wizard", "zero" + NwkGlobals.MapConfig.getZeroPosition());
	   
	   //Cancel and force refresh maps
	   ClearMapTilesRAMBuffer();
	   mapOverlay_cachedMap.ForceRefreshFromSD();
	   mapOverlay_cachedMapSat.ForceRefreshFromSD();
	   CleanCache(false);
	   // A download already running is cancelled rather than replaced, since RequestMapDownload
	   // refuses to start while one is pending. No new request is made in that case.
	   if(mapDownloadPendingFlag)
		   CancelMapDownload(true);
	   else RequestMapDownload(isSatelliteModeFlag, false, NwkGlobals.MapConfig.mapSourceID);

	   // With locking on, the next RefreshMapOp recenters on lastGpsPosition, overriding the
	   // center set above.
	   lockPositionToGpsFlag = true;
  	   RefreshMap();
	   
	   // Persists the new zero and cursor positions and the satellite flag.
	   saveSettings();

	   Log.d("wizard", "map was initialized");
   }

   // note colors, RGB style.
   long mDefaultNoteFontColor = 0xffffff;
   /**
    * Note colors are stored as 24-bit RGB in a long; alpha comes separately from
    * mNoteTransparency.
    */
   long mDefaultNoteBkgColor  = 0x000000;
   int  mDefaultNoteFontSize  = 10;

   /**
    * Note labels longer than this are cut and given a "..." suffix; zero or less disables cutting.
    */
   int mNoteTextMaxNbrOfChar = 25;			// Max number of char displayed in mapview
   /**
    * Alpha from 0 to 255, applied to note rectangles and triangles. loadSettings resets values
    * under 20 to 200.
    */
   int mNoteTransparency = 200;

   int mCurrentGridColor = 0xff666666;

   /**
    * Per-layer size controls read by getSizeMultiplier. When static is set, markers keep
    * multiplier 1; otherwise the zoom-based multiplier is scaled by this factor.
    */
   boolean mNodeMapIconStaticSizeEnabled = false;
   float mNodeMapIconScale = 1.0f;
  
   boolean mNoteMapGraphicsStaticSizeEnabled = false;
   float mNoteMapGraphicsScale = 1.0f;
   
   //color
   boolean mNoteFontColorValueOK = true;
   /**
    * Validity of the hex fields in the note dialog; the OK handler returns early while either is
    * false.
    */
   boolean mNoteBKGColorValueOK = true;
   
   Cursor mNoteCursorDB = null;
   /**
    * Latest sensor cursor, set by the syncer listener or the loader. It is copied row by row when
    * no content-value cache is available.
    */
   Cursor mNodeCursorDB = null;

   /**
    * Shared paint that getTextBounds uses to measure note text.
    */
   Paint mTextPaint = new Paint();
   /**
    * Index of the marker whose annotation is open, or -1 when none is. Tapping the same index
    * again closes the bubble.
    */
   private int mLastNodeLayerTouchedIndex = -1;
   private int mLastNoteLayerTouchedIndex = -1;
   
   /**
    * Pre-copied rows handed over by the database syncer. AsyncGenerateNodeIcons takes the list
    * once and nulls the field so it is not reused.
    */
   List<ContentValues> mCursorDBContentValueCache = null;
   
   /**
    * Menu panel view found by reflection in onMenuOpened and unregistered later in
    * onOptionsMenuClosed.
    */
   View decorViewMenu = null;
   /**
    * A single bubble shared by node and note taps.
    */
   AnnotationView annotation;
   /**
    * Street and satellite tiles use a 16-bit config without alpha. The painter uses 32-bit ARGB,
    * so erased pixels can be transparent, and saves tiles as PNG.
    */
   Bitmap.Config mapOverlay_normalTiles_bitmapConfig = Bitmap.Config.RGB_565;
   Bitmap.CompressFormat painter_compressionFormat = Bitmap.CompressFormat.PNG;
   Bitmap.Config painter_bitmapConfig =  Bitmap.Config.ARGB_8888;
   
   // Barcode integration
   IntentIntegrator barcodeObject = new IntentIntegrator(this);
   /**
    * Parses scanned codes into node type, MAC and serial for processUPCResult.
    */
   BarcodeDecoder barcodeDecoder = new BarcodeDecoder();
   
   /**
    * Receives the scanner's broadcast on ACTION_BARCODERXINTENT and hands any decoded UPC string
    * to processUPCResult.
    */
   BroadcastReceiver internalBarcodeReceiver = new BroadcastReceiver() {
	   @Override
	   public void onReceive( Context context, Intent intent ) {
		   ScanditActivity.isReceivingBarcodeResult(intent,
												    ACTION_BARCODERXINTENT,
												    new ScanditActivity.OnReceiveBarcodeResultListener() {
	         												@Override
													        	 public void onReceive(String upc) {
													            processUPCResult(upc);
													         }
												    }
												    );
	   }
   };
   
   private int lastTouched = -1;

   // what am i doing now?
   private volatile boolean mapDownloadPendingFlag = false;
   /**
    * Both download flags are volatile because menu callbacks and the download receiver read them.
    * The satellite flag records which folder and log prefix the running download uses.
    */
   private volatile boolean mapDownloadPending_isSatelliteFlag = false;

   int currentGridColor = 0xff666666;
   boolean nodeMapIconStaticSizeEnabled = false;
   float nodeMapIconScale = 1.0f;

   /**
    * Lookup of the header TextView, cached on first use.
    */
   private TextView showGPSCoordinatesTextBar_textBar = null;

   /**
    * Reads every persisted map setting, falling back to NwkGlobals.defaultGeoPoint for positions
    * and to zoom 9, and pulls the note display defaults from NwkGlobals. It is called in onCreate,
    * and again when the layers dialog is cancelled to undo unsaved edits.
    */
   private void loadSettings() // apk-scoped
   {
	   SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	   this.isSatelliteModeFlag = settings.getBoolean("isSatelliteModeFlag", false);
	   this.lockPositionToGpsFlag = settings.getBoolean("lockPositionToGpsFlag", true);
	   this.showGridFlag = settings.getBoolean("showGridFlag", true);
	   this.enableCachedMapFlag = settings.getBoolean("enableCachedMapFlag", true);
	   this.showCompassFlag = settings.getBoolean("showCompassFlag", true);
	   this.showPaintedFlag = settings.getBoolean("showPaintedFlag", true);
	   this.showNodesFlag = settings.getBoolean("showNodesFlag", true);
	   this.showNotesFlag = settings.getBoolean("showNotesFlag", true);
	   this.showPainterEditorFlag = settings.getBoolean("showPainterEditorFlag", false);
	   this.cachedMap_colorFilterIdx = settings.getInt("cachedMap_colorFilterIdx", 0);

	   // Each position is stored as two E6 ints, matching the keys saveSettings writes.
	   int lastGpsPosition_latE6 = settings.getInt("lastGpsPosition_latE6", NwkGlobals.defaultGeoPoint.getLatitudeE6());
	   int lastGpsPosition_lonE6 = settings.getInt("lastGpsPosition_lonE6", NwkGlobals.defaultGeoPoint.getLongitudeE6());
	   this.lastGpsPosition = new GeoPoint(lastGpsPosition_latE6, lastGpsPosition_lonE6);

	   int lastMapCursorPosition_latE6 = settings.getInt("lastMapCursorPosition_latE6", NwkGlobals.defaultGeoPoint.getLatitudeE6());
	   int lastMapCursorPosition_lonE6 = settings.getInt("lastMapCursorPosition_lonE6", NwkGlobals.defaultGeoPoint.getLongitudeE6());
	   NwkGlobals.MapConfig.setLastMapCursorPosition(new GeoPoint(lastMapCursorPosition_latE6, lastMapCursorPosition_lonE6));

	   int zeroPosition_latE6 = settings.getInt("zeroPosition_latE6", NwkGlobals.defaultGeoPoint.getLatitudeE6());
	   int zeroPosition_lonE6 = settings.getInt("zeroPosition_lonE6", NwkGlobals.defaultGeoPoint.getLongitudeE6());
	   NwkGlobals.MapConfig.setZeroPosition(new GeoPoint(zeroPosition_latE6, zeroPosition_lonE6));

	   // Zoom is kept in MapConfig rather than in this activity, so other code sees the same
	   // value.
	   NwkGlobals.MapConfig.lastZoomLevel = settings.getInt("lastZoomLevel", 9);

	   mCurrentGridColor = settings.getInt("currentMapGridColor", mCurrentGridColor); 
	   mNodeMapIconStaticSizeEnabled = settings.getBoolean("mNodeMapIconStaticSizeEnabled", mNodeMapIconStaticSizeEnabled);
	   mNodeMapIconScale = settings.getFloat("mNodeMapIconScale", mNodeMapIconScale);

	   mNoteMapGraphicsStaticSizeEnabled = settings.getBoolean("mNoteMapGraphicsStaticSizeEnabled", mNoteMapGraphicsStaticSizeEnabled);
	   mNoteMapGraphicsScale = settings.getFloat("mNoteMapGraphicsScale", mNoteMapGraphicsScale);

	   // ARGB
	   this.paintTool_draw_color = settings.getInt("paintTool_draw_color", 0xff000000);
	   this.paintTool_draw_ptSize = settings.getInt("paintTool_draw_ptSize", 6);

	   mNoteMapGraphicsScale = settings.getFloat("mNoteMapGraphicsScale", mNoteMapGraphicsScale);
	   mDefaultNoteFontColor = NwkGlobals.NoteDisplayParams.getFontLongColor();
	   mDefaultNoteBkgColor = NwkGlobals.NoteDisplayParams.getBkgLongColor();
	   mDefaultNoteFontSize = NwkGlobals.NoteDisplayParams.getFontSize();
	   mNoteTransparency = NwkGlobals.NoteDisplayParams.getBkgTransparency();
	   // A near-invisible background (alpha below 20) is replaced: 200 is written back to the
	   // global settings and saved before being used here.
	   if (mNoteTransparency < 20) {
		   NwkGlobals.NoteDisplayParams.setBkgTransparency(200);
		   NwkGlobals.NoteDisplayParams.saveSettings(this);
		   mNoteTransparency = NwkGlobals.NoteDisplayParams.getBkgTransparency();
	   }
   }

   /**
    * Writes the same keys loadSettings reads, then pushes the note colors, size and transparency
    * into NwkGlobals.NoteDisplayParams and saves them.
    */
   private void saveSettings() // apk-scoped
   {
	   SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	   SharedPreferences.Editor editor = settings.edit();
	   editor.putBoolean("isSatelliteModeFlag", this.isSatelliteModeFlag);
	   editor.putBoolean("lockPositionToGpsFlag", this.lockPositionToGpsFlag);
	   editor.putBoolean("showGridFlag", this.showGridFlag);
	   editor.putBoolean("enableCachedMapFlag", this.enableCachedMapFlag);
	   editor.putBoolean("showCompassFlag", this.showCompassFlag);
	   editor.putBoolean("showPaintedFlag", this.showPaintedFlag);
	   editor.putBoolean("showNodesFlag", this.showNodesFlag);
	   editor.putBoolean("showNotesFlag", this.showNotesFlag);
	   editor.putBoolean("showPainterEditorFlag", this.showPainterEditorFlag);
	   editor.putInt("cachedMap_colorFilterIdx", this.cachedMap_colorFilterIdx);

	   editor.putInt("lastGpsPosition_latE6", this.lastGpsPosition.getLatitudeE6());
	   editor.putInt("lastGpsPosition_lonE6", this.lastGpsPosition.getLongitudeE6());
	   editor.putInt("lastMapCursorPosition_latE6", NwkGlobals.MapConfig.getLastMapCursorPosition().getLatitudeE6());
	   editor.putInt("lastMapCursorPosition_lonE6", NwkGlobals.MapConfig.getLastMapCursorPosition().getLongitudeE6());
	   editor.putInt("zeroPosition_latE6", NwkGlobals.MapConfig.getZeroPosition().getLatitudeE6());
	   editor.putInt("zeroPosition_lonE6", NwkGlobals.MapConfig.getZeroPosition().getLongitudeE6());

	   editor.putInt("lastZoomLevel", NwkGlobals.MapConfig.lastZoomLevel);

	   // -- paintTool_
	   editor.putInt("paintTool_draw_color", this.paintTool_draw_color);
	   editor.putInt("paintTool_draw_ptSize", this.paintTool_draw_ptSize);
	   editor.putInt("currentMapGridColor", this.mCurrentGridColor);

	   editor.putBoolean("mNodeMapIconStaticSizeEnabled", mNodeMapIconStaticSizeEnabled);
	   editor.putFloat("mNodeMapIconScale", mNodeMapIconScale);

	   editor.putBoolean("mNoteMapGraphicsStaticSizeEnabled", mNoteMapGraphicsStaticSizeEnabled);
	   editor.putFloat("mNoteMapGraphicsScale", mNoteMapGraphicsScale);

	   // commit() writes synchronously, so these values are on disk before the note settings are
	   // saved.
	   editor.commit();

	   // general settings
	   NwkGlobals.NoteDisplayParams.setFontLongColor(mDefaultNoteFontColor);
	   NwkGlobals.NoteDisplayParams.setBkgLongColor(mDefaultNoteBkgColor);
	   NwkGlobals.NoteDisplayParams.setFontSize(mDefaultNoteFontSize);
	   NwkGlobals.NoteDisplayParams.setBkgTransparency(mNoteTransparency);
	   NwkGlobals.NoteDisplayParams.saveSettings(this);
   }

   /**
    * Only builds the manager and the listener; updates start in startGPS.
    */
   private void setupGPS() {
	   lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	   locationListener = new MyLocationListener();
   }

   public void startGPS() {
	   try {
		   // Requests every GPS update regardless of time or distance (0, 0). A missing GPS
		   // provider raises IllegalArgumentException, which is reported in a dialog the user can
		   // suppress through the given preference key.
		   lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	   } catch (IllegalArgumentException e) {
		   e.printStackTrace();
		   NwkDialog.Dlg_StdNotificationOptionNoShow(this, 
				   R.drawable.null_drawable, 
				   R.string.dlg_notificationoptionnoshow_nogpsavailable_title, 
				   getResources().getString(R.string.dlg_notificationoptionnoshow_nogpsavailable_msg),
				   "dlg_notificationoptionsnoshow_nogpswarning_donotshowagain");
	   }
   }

   public void shutdownGPS() {
	   try {
		   // Exceptions are swallowed so onDestroy goes on unregistering receivers.
		   lm.removeUpdates(locationListener);
	   } catch (IllegalArgumentException e) {
		   e.printStackTrace();
	   }
   }

   /**
    * Records the index and applies the filter and its backdrop color to both the street and
    * satellite overlays, so switching modes keeps the same style.
    */
   private void setCachedMapColorFilter(int idx) {
       cachedMap_colorFilterIdx = idx;
       ColorFilter cf = NwkColorFilters.getColorFilter(idx);
       mapOverlay_cachedMap.setColorFilter(cf);
       mapOverlay_cachedMapSat.setColorFilter(cf);
       int backdropColor = NwkColorFilters.getColorFilterBackdropColor(idx);
       mapOverlay_cachedMap.setBackdropColor(backdropColor);
       mapOverlay_cachedMapSat.setBackdropColor(backdropColor);
   }

   // setup the map-view
   private void setupMapView() {
	  // Builds every overlay, the painter tool drawer and the map listeners, then restores the
	  // saved zoom and center. loadSettings and the mMapHandler assignment must run first.
	  map = (MapViewCustom) findViewById(R.id.map);
      // Stays empty when the configured map source is invalid; otherwise it holds the extension
      // that downloaded tiles get on disk.
      String tmpTileFileExt = "";
      if (NwkMapSource.isMapSourceValid(NwkGlobals.MapConfig.mapSourceID)) {
   	      map.changeLogo(NwkMapSource.getLogoResDwg(NwkGlobals.MapConfig.mapSourceID));
          tmpTileFileExt = NwkMapSource.getDestFileExt(NwkGlobals.MapConfig.mapSourceID);
      }
	  if (USE_RETICLE) map.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_OVER);

	  map.setCustomDefaultZoomControls(true);	// -- custom zoomcontrol ui
	  // Layer 0 of both tile overlays reads the painted tiles, so painted strokes are composited
	  // onto whichever base map is active. RefreshMapOp toggles it through setLayerVisibility(0,
	  // ...).
	  ArrayList<DrawableTilesOverlay.LayerSourceDecoder> mapLayers = new ArrayList<DrawableTilesOverlay.LayerSourceDecoder>();
	  mapLayers.add(new DrawableTilesOverlay.LayerSourceDecoder(str_tileRelDirPath_painter, str_painterTileFileExt, null, false));
	  mapOverlay_cachedMap = new DrawableTilesOverlay(str_tileRelDirPath_street , tmpTileFileExt, mapOverlay_normalTiles_bitmapConfig, mapOverlay_absoluteMaxZoom, mapLayers);
	  mapOverlay_cachedMapSat = new DrawableTilesOverlay(str_tileRelDirPath_satellite , tmpTileFileExt, mapOverlay_normalTiles_bitmapConfig, mapOverlay_absoluteMaxZoom, mapLayers);
	  // The painter overlay writes to the same folder that layer 0 reads, as PNG in ARGB_8888.
	  mapOverlay_cachedPainter = new DrawableTilesOverlayPainter(str_tileRelDirPath_painter, str_painterTileFileExt, painter_compressionFormat, painter_bitmapConfig,
			  													 mapOverlay_painter_maxZoomDepth, mapOverlay_painter_op_absoluteMinZoom, mapOverlay_painter_absoluteMaxZoom, mapOverlay_painter_absoluteMinZoom);
	  mapOverlay_cachedPainter.enableMultiLayerRendering(false);
	  
	  mapOverlay_grid = new GridOverlay();
	  mapOverlay_grid.setGridColor(mCurrentGridColor);
	  mapOverlay_yourGPSPosition = new DefaultItemizedOverlay(getResources().getDrawable(R.drawable.null_drawable));
      mapOverlay_nodeItems = new DrawablePOINodeOverlay(map);
      mapOverlay_noteItems = new DrawablePOINodeOverlay(map);
      this.compassOverlay = new CompassOverlay( this.getApplicationContext(), map, mMapHandler);
	  
      // adding overlays
	  map.getOverlays().add( mapOverlay_cachedMap);
	  // Overlay list order is the stacking order, from tiles first to the compass last, so nodes
	  // and notes draw above the grid and the painted layer.
	  map.getOverlays().add( mapOverlay_cachedMapSat);
	  map.getOverlays().add( mapOverlay_cachedPainter);
	  map.getOverlays().add( mapOverlay_grid);
	  map.getOverlays().add( mapOverlay_yourGPSPosition);
	  map.getOverlays().add( mapOverlay_nodeItems);
   	  map.getOverlays().add( mapOverlay_noteItems );
	  map.getOverlays().add(this.compassOverlay);
	  
	  updateLayerState();
	  
	  // setup zoom level and center position
	  map.getController().setZoom(NwkGlobals.MapConfig.lastZoomLevel);
	  map.getController().setCenter(NwkGlobals.MapConfig.getLastMapCursorPosition());

      // Larger screens get 15 px of padding around each tool icon, others 4 px. The padding feeds
      // the column width and so the drawer width below.
      paintTools = GraphicsMisc.isScreenAtLeastLarge(getApplicationContext()) ? 
		  		   new PaintToolsAdapter(getApplicationContext(), 1.0f, 15, 15) : 
		  		   new PaintToolsAdapter(getApplicationContext(), 1.0f, 4, 4);
	GridView paintToolsGrid = (GridView)findViewById(R.id.mapDrawerGrid);
	paintToolsGrid.setAdapter(paintTools);
	
	// The crosshair, which does not draw, is the starting tool.
	paintTools_currentID = PaintToolsID.ID_CROSSHAIR;
	paintTools.setSelected(paintTools_currentID, true);
	
	int colWidth = paintTools.getColumnWidth();
	// drawer width = handle + tools column
	ImageView handleImg = (ImageView) findViewById(R.id.mapDrawerHandler_imageView);
	Drawable handleDrawable = getResources().getDrawable(R.drawable.sliding_drawer);
	handleImg.setImageDrawable(handleDrawable);
	// Example: a 78 px tool column plus a 20 px handle gives a 98 px wide drawer.
	int totalWidth = colWidth + handleDrawable.getIntrinsicWidth();
	SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.mapDrawer);
	slidingDrawer.getLayoutParams().width = totalWidth;
	for(int i = 0; i < paintTools.getCount(); i++)
	{
		final int position = i;
		
		// Touch feedback per tool: the background is highlighted on down and move and restored on
		// any other action. Returning false lets the click and long-click listeners below still
		// fire.
		paintTools.getImageViewByPos(i).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					paintTools.HighlightByPos(position, true);
					break;
				default:
					paintTools.HighlightByPos(position, false);
					break;
				}
				return false;
			}
		});
	}
	
    // paint overlay buttons   
	// --> ID_CROSSHAIR
	paintTools.getImageView(PaintToolsID.ID_CROSSHAIR).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			SetPaintToolsDefaultState();
		}
	});
	
	// --> ID_DRAW
	paintTools.getImageView(PaintToolsID.ID_DRAW).setOnClickListener(new View.OnClickListener() {
		// A short tap on draw or erase paints a single point at the map center, then falls back to
		// the crosshair.
		public void onClick(View v) {
			PainterTool_Draw(true);
			SetPaintToolsDefaultState();
		}
	});

	// --> ID_ERASE
	paintTools.getImageView(PaintToolsID.ID_ERASE).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			PainterTool_Draw(false);
			SetPaintToolsDefaultState();
		}
	});

	// --> ID_SETUP
	paintTools.getImageView(PaintToolsID.ID_SETUP).setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			OpenPaintToolsSetupDialog();
			SetPaintToolsDefaultState();
		}
	});
	// Long clicks: crosshair resets the tools, draw and erase switch to continuous mode, and setup
	// opens the dialog.
	paintTools.getImageView(PaintToolsID.ID_CROSSHAIR).setOnLongClickListener(new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			SetPaintToolsDefaultState();
			return true;
		}
	});
	paintTools.getImageView(PaintToolsID.ID_DRAW).setOnLongClickListener(new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			paintTool_draw_notEraseFlag = true;
			// The repeating loop starts only when continuous mode was off, so a second long click
			// does not launch a second chain of posted runnables.
			if (!paintTool_draw_enabledFlag) {
				paintTool_draw_enabledFlag = true;
				PainterTools_ExecuteCommands();
			}					
			paintTools_currentID = PaintToolsID.ID_DRAW;
			paintTools.setUniqueSelected(paintTools_currentID);
			return true;
		}
	});
	paintTools.getImageView(PaintToolsID.ID_ERASE).setOnLongClickListener(new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			paintTool_draw_notEraseFlag = false;
			if (!paintTool_draw_enabledFlag) {
				paintTool_draw_enabledFlag = true;
				PainterTools_ExecuteCommands();
			}				
			paintTools_currentID = PaintToolsID.ID_ERASE;
			paintTools.setUniqueSelected(paintTools_currentID);
			return true;
		}
	});
	paintTools.getImageView(PaintToolsID.ID_SETUP).setOnLongClickListener(new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			OpenPaintToolsSetupDialog();
			SetPaintToolsDefaultState();
			return true;
		}
	});
	
	// One annotation bubble, anchored to the map and reused for every tapped marker.
	annotation = new AnnotationView(map);

	map.addMapViewEventListener(new MapView.MapViewEventListener() {
		public void move(MapView v) {
			// While the map moves, only the coordinate text is refreshed; MapConfig is updated at
			// moveEnd and zoomEnd.
			if (mapEventListenerEnabled) {
				ShowGPSCoordinatesTextBar();
			}
		}

		public void moveStart(MapView v) {}

		// Saves center and zoom to MapConfig so they reach preferences and are shared with other
		// screens.
		public void moveEnd(MapView v) {
			if (mapEventListenerEnabled) {
				NwkGlobals.MapConfig.setLastMapCursorPosition( v.getMapCenter());
				NwkGlobals.MapConfig.lastZoomLevel = v.getZoomLevel();
				ShowGPSCoordinatesTextBar();
			}
		}

		public void touch(MapView v) {}

		public void longTouch(MapView v) {}

		public void mapLoaded(MapView v) {}

		public void zoomStart(MapView v) {}
		
		// Zoom changes also call RefreshMap, which regenerates markers because their size depends
		// on the zoom level.
		public void zoomEnd(MapView v) {
			if (mapEventListenerEnabled) {
				NwkGlobals.MapConfig.setLastMapCursorPosition( v.getMapCenter());
				NwkGlobals.MapConfig.lastZoomLevel = v.getZoomLevel();
				ShowGPSCoordinatesTextBar();
				RefreshMap();
			}
		}
	});

	// Applied only after the overlays exist, since the filter is stored on them.
	setCachedMapColorFilter(cachedMap_colorFilterIdx);

	PaintTools_UpdateOverlayCursor();

	RefreshMap();
   }
   
   /**
    * Turns off continuous painting, which stops the repost loop at its next tick, and selects the
    * crosshair.
    */
   void SetPaintToolsDefaultState() {
	   paintTool_draw_enabledFlag = false;
	   paintTools_currentID = PaintToolsID.ID_CROSSHAIR;
	   paintTools.setUniqueSelected(paintTools_currentID);
   }
   
   /**
    * Time of the last painted point, on the uptime clock.
    */
   long lastPainterTools_ExecuteCommands_time = SystemClock.uptimeMillis();
   
   /**
    * Repeating driver for continuous draw and erase. While paintTool_draw_enabledFlag is set, each
    * call paints at most one point, at least PAINTER_DELAY_SAFETY_MSEC after the previous one, and
    * reposts itself every PAINTER_DELAY_INTERVAL_MSEC. Example: enabled at t=0 after a long idle,
    * it paints at once, then at 1500 and 3000 ms. Clearing the flag ends the chain on the next
    * tick.
    */
   void PainterTools_ExecuteCommands() {
	   long tmpClk = SystemClock.uptimeMillis();
	   long diff = tmpClk - lastPainterTools_ExecuteCommands_time;
	   // If the clock reads earlier than the stored time, the stamp is reset and this tick paints
	   // nothing, because diff stays negative.
	   if (diff < 0) {
		   lastPainterTools_ExecuteCommands_time = tmpClk;
	   }

	   if (paintTool_draw_enabledFlag) {
		   if (diff > PAINTER_DELAY_SAFETY_MSEC) {
			   lastPainterTools_ExecuteCommands_time = tmpClk;
			   PainterTool_Draw(paintTool_draw_notEraseFlag);
		   }
		   // keep repeating while the draw/erase tool stays enabled
		   final Runnable r = new Runnable() {
			   public void run() {
				   PainterTools_ExecuteCommands();
			   }
		   };
		   // Posting to mMapHandler keeps each tick on the UI thread; onDestroy clears pending
		   // ticks with removeCallbacksAndMessages.
		   mMapHandler.postDelayed(r, PAINTER_DELAY_INTERVAL_MSEC);
	   }
   }
   
   int myScreenSize = 0;

   /**
    * Stamps one filled circle of radius paintTool_draw_ptSize at the map center into the painter
    * overlay. Drawing uses the chosen color. Erasing uses color 0 with a CLEAR transfer mode, so
    * the pixels under the circle become transparent.
    */
   private void PainterTool_Draw(boolean isNotEraseFlag){
	   int color = 0;
	   
	    Paint paint = new Paint();
	    
	    if (isNotEraseFlag) {
	    	color = paintTool_draw_color;
	    } else {
	    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    }

	    paint.setColor(color);
	    paint.setStyle(Paint.Style.FILL);
		
	    GeoPoint ct = map.getMapCenter();
	    mapOverlay_cachedPainter.Op_Point(ct, paintTool_draw_ptSize, paint, true, 0);

		// false: only the map is redrawn; marker icons are not regenerated.
		RefreshMap(false);   
	}
   
   /**
    * Edits the painter color (with alpha) and the point size. OK stores both and rebuilds the
    * cursor; Cancel leaves them unchanged. The values reach preferences on the next saveSettings.
    */
   private void OpenPaintToolsSetupDialog() {
	   final ColorPickerDialog d = new ColorPickerDialog(this, paintTool_draw_color, paintTool_draw_ptSize);	
	   d.setAlphaSliderVisible(true);
	   
		d.setButton(this.getResources().getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// apply settings
				paintTool_draw_color = d.getColor();
				paintTool_draw_ptSize = d.getSeekBar();
				// re-create overlay cursor
				PaintTools_UpdateOverlayCursor();
			}
		});

		// don't save
		d.setButton2(this.getResources().getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		d.show();   	
   }
   
   /**
    * Records a hollow circle in the brush size and color as the painter's cursor. Example: point
    * size 6 gives a 12×12 picture holding a circle of radius 6 with a 2 px stroke.
    */
   private void PaintTools_UpdateOverlayCursor()	{
	   Picture optionalCursor = new Picture(); // draw an overlay cursor.
	   int radius = paintTool_draw_ptSize; 
	   int diameter = radius * 2;
	   Paint paint = new Paint();

	   paint.setColor(paintTool_draw_color);
	   paint.setStyle(Paint.Style.STROKE);
	   paint.setStrokeWidth(2);

	   Canvas canvas = optionalCursor.beginRecording(diameter, diameter);
	   canvas.drawCircle(radius, radius, radius, paint);
	   optionalCursor.endRecording();
	   mapOverlay_cachedPainter.SetOptionalCursor(optionalCursor);

	   RefreshMap(false);
   }  

   // indice of imageviews
   private enum PaintToolsID {ID_CROSSHAIR, ID_DRAW, ID_ERASE, ID_SETUP};
   /**
    * Tool currently selected in the drawer.
    */
   private PaintToolsID paintTools_currentID = PaintToolsID.ID_CROSSHAIR;
   /**
    * Brush color as ARGB and brush radius in pixels; both are persisted.
    */
   int paintTool_draw_color = 0xff000000;
   int paintTool_draw_ptSize = 6;
   /**
    * Whether continuous mode is on, and whether it draws (true) or erases (false).
    */
   private boolean paintTool_draw_enabledFlag = false;
   private boolean paintTool_draw_notEraseFlag = true;
   
   /**
    * Maps a tool to its position in the adapter, which follows the order of mThumbIds. The
    * trailing return only satisfies the compiler.
    */
   private int convertPaintToolsIDToInteger(PaintToolsID toolID)
   {	   
	   switch(toolID)
	   {
	   case ID_CROSSHAIR: return 0;
	   case ID_DRAW: return 1;
	   case ID_ERASE: return 2;
	   case ID_SETUP: return 3; 
	   }
	   return 0;
   }

   /**
    * Grid adapter for the four painter tool icons. The constructor creates the image views once
    * and they are reused, so listeners set on them stay attached.
    */
   private class PaintToolsAdapter extends BaseAdapter {
	   private Context mContext;
	   private ArrayList<ImageView> imageViewList = new ArrayList<ImageView>();
	   
	   private float mScaling = 1.0f;
	   private int mPaddingX = 8;
	   private int mPaddingY = 8;
	   
	   /**
	    * Normal and selected drawables at matching positions; the index is
	    * convertPaintToolsIDToInteger.
	    */
	   private Integer[] mThumbIds = {
		   R.drawable.painter_crosshair,    R.drawable.painter_drawpoint,
		   R.drawable.painter_erasor,       R.drawable.painter_setup
	   };
	   private Integer[] mThumbSelIds = {
		   R.drawable.painter_crosshair_sel,    R.drawable.painter_drawpoint_sel,
		   R.drawable.painter_erasor_sel,       R.drawable.painter_setup_sel
	   };
	   private Boolean[] mThumbSel = {
			   false, false, false, false
	   };

	   public PaintToolsAdapter(Context c, float scaling, int paddingX, int paddingY) {
		   mContext = c;
		   mScaling = scaling;

		   mPaddingX = paddingX;
		   mPaddingY = paddingY;
		   // Every icon starts unselected, sized to the column width and height computed from the
		   // first drawable.
		   for(int i = 0; i < mThumbIds.length; i++) {
			   ImageView imageView = new ImageView(mContext);
			   imageView.setLayoutParams(new AbsListView.LayoutParams(getColumnWidth(), getColumnHeight()));  
			   imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			   imageView.setPadding(mPaddingX, mPaddingY, mPaddingX, mPaddingY);  
			   imageView.setImageResource(mThumbIds[i]);        
			   imageViewList.add(imageView);
			   mThumbSel[i] = false;
		   }
	   }

	   public int getCount() {
		   return imageViewList.size();
	   }
	   
	   /**
	    * Size of the first icon plus padding on both sides, times the scaling. Example: a 48 px
	    * icon with padding 15 gives (48 + 30) × 1.0 = 78 px.
	    */
	   public int getColumnWidth() { // thumbwidth, padding
		   int widthPix = getResources().getDrawable(mThumbIds[0]).getIntrinsicWidth() + (mPaddingX * 2);
		   return (int) (widthPix * mScaling);
	   }
	   
	   public int getColumnHeight() { // thumbheight, padding
		   int heightPix = getResources().getDrawable(mThumbIds[0]).getIntrinsicHeight() + (mPaddingY * 2);
		   return (int) (heightPix * mScaling);
	   }
	   
	   public void setSelected(PaintToolsID toolID, boolean isSelected) {
		   int position = convertPaintToolsIDToInteger(toolID);
		   setSelectedOp(position, isSelected);
	   }
	   
	   /**
	    * Out-of-range positions are ignored. Selecting swaps the image between the two drawable
	    * sets.
	    */
	   private void setSelectedOp(int position, boolean isSelected) {
		   if (position >= 0 && position < imageViewList.size()) {
			   if (isSelected) {
				   imageViewList.get(position).setImageResource(mThumbSelIds[position]);	   
			   } else {
				   imageViewList.get(position).setImageResource(mThumbIds[position]);	   
			   }
			   mThumbSel[position] = isSelected;
		   }
	   }
	   
	   /**
	    * Leaves exactly the target selected.
	    */
	   public void setUniqueSelected(PaintToolsID toolID) {
		   int targetIdx = convertPaintToolsIDToInteger(toolID);
		   for (int i = 0; i < imageViewList.size(); i++) {
			   if (i != targetIdx) {
				   setSelectedOp(i, false);
			   }
		   }
		   setSelectedOp(targetIdx, true);
	   }
	   
	   public ImageView getImageView(PaintToolsID toolID) {
		   return imageViewList.get(convertPaintToolsIDToInteger(toolID));   
	   }

	   public ImageView getImageViewByPos(int position) {
		   return imageViewList.get(position);
	   }
	   
	   /**
	    * The pressed state uses the yellow background and the released state the purple one.
	    */
	   public void HighlightByPos(int position, boolean isHighlighted) {
		   ImageView v = imageViewList.get(position);
		   if (isHighlighted) {
			   v.setBackgroundResource(R.drawable.yellow);
		   } else {
			   v.setBackgroundResource(R.drawable.purple);
		   }
	   }
	   
	   public Object getItem(int position) {
		   return null;
	   }

	   public long getItemId(int position) {
		   return 0;
	   }

	   /**
	    * Gives each cell a gray background at alpha 190. With no view to recycle, it returns the
	    * prebuilt view for that position, so its listeners are kept.
	    */
	   @SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		      Drawable backgroundDrawable = getResources().getDrawable(R.drawable.gray);
		      backgroundDrawable.setAlpha(190);

		      if (convertView == null) {
		         imageViewList.get(position).setBackgroundDrawable(backgroundDrawable);
		         return imageViewList.get(position);
		      } else {
		         convertView.setBackgroundDrawable(backgroundDrawable);
		         return convertView;
		      }
	   }
   }

   /**
    * Makes the next draw of each tile overlay read its tiles from disk again. Used after tiles are
    * deleted, downloaded or restyled.
    */
   private void ClearMapTilesRAMBuffer() { // will force read from disk on overlay's next call
	   mapOverlay_cachedMap.ForceRefreshFromSD();
	   mapOverlay_cachedMapSat.ForceRefreshFromSD();
	   mapOverlay_cachedPainter.ForceRefreshFromSD();
   }

   /**
    * Only logs the notes flag. The visible effect of the layer flags comes from RefreshMapOp and
    * the icon thread.
    */
   private void updateLayerState() {
       if (showNotesFlag) {
           if (DEBUG) Log.d("DEBUG1", "--> updateLayerState showNodesFlag = true");
       }
       else {
           if (DEBUG) Log.d("DEBUG1", "--> updateLayerState showNodesFlag = false");
       }
   }

   /**
    * Writes the cursor position into the header: latitude and longitude to three decimals, then
    * the offset from the zero position in the user's distance unit.
    */
   private void ShowGPSCoordinatesTextBar() {
       if (showGPSCoordinatesTextBar_textBar == null) {
    	 showGPSCoordinatesTextBar_textBar = (TextView)findViewById(R.id.mapHeaderInfo1);
       }

       UnitBundle unitBundle = NwkGlobals.getUnitBundle();
       // The number of decimal places depends on the display unit relative to meters; a dot
       // position of 2 builds the format "%.2f".
       int dotPosition = UnitTools.calculateUnitDotPosition(unitBundle.distance, NwkMapActivity.UNIT_DISTANCE);
       String formatDistanceStr = new StringBuffer().append("%.").append(dotPosition).append("f").toString();

       // X and Y offsets of the cursor from the zero position, in meters.
       GpsCalc.Coor2D tmpCoor = new GpsCalc.Coor2D();
       tmpCoor.SetUnit(GpsCalc.GpsCalcUnit.METER);
       tmpCoor.SetReference(NwkGlobals.MapConfig.getZeroPosition());
       tmpCoor.SetPosition(NwkGlobals.MapConfig.getLastMapCursorPosition());
       // Example: X = 1500 m shown in a kilometer unit becomes 1.5.
       float xDisplay = (Float) Measure.valueOf((float)tmpCoor.GetX(), NwkMapActivity.UNIT_DISTANCE).to(unitBundle.distance).getValue();
       float yDisplay = (Float) Measure.valueOf((float)tmpCoor.GetY(), NwkMapActivity.UNIT_DISTANCE).to(unitBundle.distance).getValue();
       String unitStr = UnitFormat.getInstance().format(unitBundle.distance);

       String gpsMsgStr = new StringBuffer().append(" Lat: ").append(String.format("%.3f", NwkGlobals.MapConfig.getLastMapCursorPosition().getLatitude()))
    		   								.append(" Lng: ").append(String.format("%.3f", NwkGlobals.MapConfig.getLastMapCursorPosition().getLongitude()))
    		   								.append("\n")
    		   								.append(" P: (").append(String.format(formatDistanceStr, xDisplay)).append(", ")
    		   								.               append(String.format(formatDistanceStr, yDisplay)).append(") ")
    		   								.               append(unitStr).append(" ").toString();
       showGPSCoordinatesTextBar_textBar.setText(gpsMsgStr);
   }
       
   private boolean mapEventListenerEnabled = true;
   
   /**
    * Converts each fix to a GeoPoint and hands the rest of the work to the UI thread through
    * mMapHandler.
    */
   private class MyLocationListener implements LocationListener {
	   public void onLocationChanged(Location loc) {
		   if (loc != null) {
			   final GeoPoint updatedPosGeoPoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());
			   if (mMapHandler != null) {
				   // On the UI thread: broadcasts the fix, stores it, and redraws without
				   // regenerating markers. RefreshMapOp then moves the "You" marker and recenters
				   // when locked.
				   mMapHandler.post(new Runnable(){
					   @Override
					   public void run() {
						   if (NwkMapActivity.this != null) {
							   // The fix goes out under the cursor-position extra keys, as E6
							   // integers.
							   Intent gpsIntent = new Intent(NwkMapActivity.ACTION_BROADCASTGPS);
							   gpsIntent.putExtra(NwkMapActivity.EXTRA_LASTCURSORPOS_LATE6, updatedPosGeoPoint.getLatitudeE6());
							   gpsIntent.putExtra(NwkMapActivity.EXTRA_LASTCURSORPOS_LONE6, updatedPosGeoPoint.getLongitudeE6());
							   getApplicationContext().sendBroadcast(gpsIntent);
							   lastGpsPosition = updatedPosGeoPoint;
							   RefreshMap(false);
						   }
					   }});
			   }
		   }
	   }
	   public void onProviderDisabled(String provider) {}
	   public void onProviderEnabled(String provider) {}
	   public void onStatusChanged(String provider, int status, Bundle extras) {}
   }
	
   /**
    * Static and holding a WeakReference, so pending messages do not keep a destroyed activity
    * alive. Messages that arrive after the activity is collected are dropped.
    */
   public static class MapHandler extends Handler {
       private final WeakReference<NwkMapActivity> mService;

       public MapHandler(NwkMapActivity service) { 
           mService = new WeakReference<NwkMapActivity>(service);
       }
       @SuppressWarnings("unchecked")
       public void handleMessage(Message msg) {
           if (msg != null) {
               NwkMapActivity service = mService.get();
               if (service != null) {
                   if (msg.what == MSG_GENERATENODEICONS_REQUEST) {
                       service.msgcallback_generateNodeIcons_request();
                   } else if (msg.what == MSG_GENERATENODEICONS_CANCELED) {
                       service.msgcallback_generateNodeIcons_canceled();
                   } else if (msg.what == MSG_GENERATENODEICONS_DONE) {
                	   // DONE messages carry a Map with NodePackage and NotePackage entries.
                	   // Anything else becomes null, which RefreshMapOp treats as keeping the
                	   // current markers.
                	   Map<String, POINodeMapRefreshPackage> pk = null;
                	   if (msg.obj != null && msg.obj instanceof Map<?,?>) {
                		   pk = (Map<String, POINodeMapRefreshPackage>)msg.obj;
                	   }
                       service.msgcallback_generateNodeIcons_done(pk);
                   }
               }
           }
       }
   }

   /*
    * Message Handling callback (fixed)
    */
    
   void msgcallback_generateNodeIcons_request() {
	   // A delayed retry from AsyncGenerateNodeIcons re-enters the normal refresh path.
	   RefreshMap(true);
   }
   
   void msgcallback_generateNodeIcons_canceled() {
   }
   
   /**
    * Applies a finished marker set.
    */
   void msgcallback_generateNodeIcons_done(Map<String, POINodeMapRefreshPackage> pk) {
	   RefreshMapOp(pk);
   }
   
   public void RefreshMap() {
	   RefreshMap(true);
   }
   
   /**
    * With the flag set, starts marker generation unless a retry REQUEST is already queued. Either
    * way it applies the other settings at once with the current markers; the markers change later,
    * when the DONE message arrives.
    */
   public void RefreshMap(boolean generateNodeIconsFlag) {
	   if (generateNodeIconsFlag) {
		   // avoid queuing a node icons request twice
		   if (mMapHandler.hasMessages(MSG_GENERATENODEICONS_REQUEST)) {
			   if (DEBUG) Log.d(TAG, "in RefreshMap: generate node icons request already pending... We skip.");
		   } else {
			   if (DEBUG) Log.d(TAG, "in RefreshMap: generate node icons request nonexistent pending... We execute AsyncGenerateNodeIcons().");
			   AsyncGenerateNodeIcons();
		   }
		   RefreshMapOp(null);
	   } else {
		   if (DEBUG) Log.d(TAG, "in RefreshMap: basic operation without node icons request.");
		   RefreshMapOp(null);
	   }
  }
   
   /**
    * Pushes every display flag onto the map and overlays, and swaps in new node and note markers
    * when packages are given. It must run on the UI thread, and it returns early until
    * setupMapView has assigned map.
    */
   private void RefreshMapOp(Map<String, POINodeMapRefreshPackage> pPackages) {
	   if (map == null) {
		   return;
	   }
	   // Satellite mode is changed only when it differs from the current state.
	   if (isSatelliteModeFlag) {
		   if (!map.isSatellite()) {
			   map.setSatellite(true);
		   }
	   } else if (map.isSatellite()) {
		   map.setSatellite(false);
	   }
	   // While locked, every refresh recenters on the last GPS fix, so manual panning is undone on
	   // the next refresh.
	   if (lockPositionToGpsFlag) {
		   MapController tmpCtrl = map.getController();
		   if (tmpCtrl != null) {
			   tmpCtrl.setCenter(lastGpsPosition);
		   }
	   }
	   // One tile overlay is switched off before the other is switched on, so both are never
	   // enabled at once.
	   if (!isSatelliteModeFlag) {
		   mapOverlay_cachedMapSat.Enable(isSatelliteModeFlag);
		   mapOverlay_cachedMap.Enable(!isSatelliteModeFlag);
	   } else {
		   mapOverlay_cachedMap.Enable(!isSatelliteModeFlag);
		   mapOverlay_cachedMapSat.Enable(isSatelliteModeFlag);
	   }
	   // enableCachedMapFlag hides the downloaded base tiles but leaves the painted layer to its
	   // own flag.
	   mapOverlay_cachedMap.showBaseLayer(enableCachedMapFlag);
	   mapOverlay_cachedMapSat.showBaseLayer(enableCachedMapFlag);
	   // The painted layer shows on the base overlays only when painting is wanted and the editor
	   // is closed; while editing, the painter overlay displays those tiles instead.
	   mapOverlay_cachedMap.setLayerVisibility(0, showPaintedFlag && !showPainterEditorFlag);
	   mapOverlay_cachedMapSat.setLayerVisibility(0, showPaintedFlag && !showPainterEditorFlag);
	   mapOverlay_cachedPainter.Enable(showPainterEditorFlag);
	   SlidingDrawer mapDrawer = (SlidingDrawer) findViewById(R.id.mapDrawer);
	   if (showPainterEditorFlag) {
		   if (mapDrawer.getVisibility() != View.VISIBLE) {
			   mapDrawer.setVisibility(View.VISIBLE);
		   }
	   } else if (mapDrawer.getVisibility() != View.INVISIBLE) {
		   // Closing the editor resets the tools and flushes the painter's RAM cache. The callback
		   // then makes both tile overlays reread from disk, so fresh strokes appear in layer 0.
		   mapDrawer.setVisibility(View.INVISIBLE);
		   SetPaintToolsDefaultState();
		   mapOverlay_cachedPainter.GarbageCollectRamCache(true, new Runnable() {
			   public void run() {
				   mapOverlay_cachedMap.ForceRefreshFromSD();
				   mapOverlay_cachedMapSat.ForceRefreshFromSD();
			   }
		   });
	   }
	   // The grid is drawn into each tile as it loads, through a listener installed once per
	   // overlay; turning the grid off removes the listeners. Tiles already in RAM keep their
	   // state until the buffers are cleared.
	   if (showGridFlag) {
		   if (!mapOverlay_cachedMap.isOnLoadingTileListenerActive()) {
			   mapOverlay_cachedMap.setOnLoadingTileListener(new DrawableTilesOverlay.OnLoadingTileListener() {
				   public void onDraw(Canvas canvas, DrawableTilesOverlay.Tile tile, int width, int height) {
					   mapOverlay_grid.DrawGridTile(canvas, tile, width, height);
				   }
			   });
		   }
		   if (!mapOverlay_cachedMapSat.isOnLoadingTileListenerActive()) {
			   mapOverlay_cachedMapSat.setOnLoadingTileListener(new DrawableTilesOverlay.OnLoadingTileListener() {
				   public void onDraw(Canvas canvas, DrawableTilesOverlay.Tile tile, int width, int height) {
					   mapOverlay_grid.DrawGridTile(canvas, tile, width, height);
				   }
			   });
		   }
	   } else {
		   mapOverlay_cachedMap.clearOnLoadingTileListener();
		   mapOverlay_cachedMapSat.clearOnLoadingTileListener();
	   }
	   // Updates the grid only when it holds a different GeoPoint object than MapConfig does.
	   if (mapOverlay_grid.GetZeroPosition() != NwkGlobals.MapConfig.getZeroPosition()) {
		   mapOverlay_grid.SetZeroPosition(NwkGlobals.MapConfig.getZeroPosition());
	   }
	   ShowGPSCoordinatesTextBar();

	   final DefaultItemizedOverlay lFinalPOIOverlayGPSPosition = mapOverlay_yourGPSPosition;
	   final DrawablePOINodeOverlay lFinalPOINodeOverlay = mapOverlay_nodeItems;
	   final DrawablePOINodeOverlay lFinalPOINoteOverlay = mapOverlay_noteItems;
	   // The GPS marker is recreated on every refresh, so its position follows lastGpsPosition.
	   POINodeOverlayItem poi1 = new POINodeOverlayItem(lastGpsPosition, "You", "@GPSLocation");
	   poi1.setMarker(getResources().getDrawable(R.drawable.pawn_glass_blue));
	   lFinalPOIOverlayGPSPosition.clear();
	   lFinalPOIOverlayGPSPosition.addItem(poi1);
	   // Null packages leave the previous node and note markers in place.
	   if (pPackages != null) {
		   if (DEBUG) Log.d(TAG, "in RefreshMapOp: POINodeMapRefreshPackage exists: we DO update node icons.");
		   lFinalPOINodeOverlay.swapBackedData(pPackages.get("NodePackage"));
		   lFinalPOINoteOverlay.swapBackedData(pPackages.get("NotePackage"));
	   } else {
		   if (DEBUG) Log.d(TAG, "in RefreshMapOp: null POINodeMapRefreshPackage: we do not update node icons.");
	   }
	   // Tap listeners are reinstalled on every refresh. A node tap opens a bubble titled with the
	   // node's name, and tapping the same marker again closes it.
	   lFinalPOINodeOverlay.setTapListener(new Overlay.OverlayTapListener() {
		   public void onTap(GeoPoint pt, MapView mapView) {
			   if (!showNodesFlag) {
				   Log.d("DEBUG1", "--> finalPOINodeOverlay is not active.");
				   return;
			   }
			   // Index of the marker hit by this tap, negative when the tap missed every marker.
			   int lLastNodeLayerTouchedIndex = lFinalPOINodeOverlay.getLastFocusedIndex();
			   Log.d("DEBUG1", "--> lLastNodeLayerTouchedIndex = " + lLastNodeLayerTouchedIndex);
			   if (lLastNodeLayerTouchedIndex >= 0) {
				   if (lLastNodeLayerTouchedIndex != mLastNodeLayerTouchedIndex) {
					   mLastNodeLayerTouchedIndex = lLastNodeLayerTouchedIndex;
					   POINodeOverlayItem tapped = lFinalPOINodeOverlay.getItemExt(lLastNodeLayerTouchedIndex);
					   long tableId = -1;
					   // Marker titles hold the sensor row id as text. An unparsable title leaves
					   // -1 and skips the name lookup.
					   try {
						   tableId = Long.parseLong(tapped.getTitle());
					   } catch (Exception e) {}
					   String nodeName = "";
					   if (tableId != -1) {
						   String where = "_id=" + String.valueOf(tableId);
						   // The name lookup runs on the UI thread against the sensors provider.
						   Cursor cursor = getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where, null, null);
						   if (cursor != null) {
							   if (cursor.moveToFirst()) {
								   nodeName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
							   }
							   cursor.close();
						   }
					   }
					   final long finalTableId = tableId;
					   // A long press on the bubble stores the node as the current list item,
					   // sends the intent that scrolls the list to it, and opens the node's
					   // activity.
					   annotation.setOnLongClickListener(new View.OnLongClickListener() {
						   public boolean onLongClick(View v) {
							   if (finalTableId != -1) {
								   NwkGlobals.nodeList_currentItemId = finalTableId;
								   NwkNodesActivityV3.sendScrollToIDIntent(getApplicationContext());
							   }
							   NwkNodeActivityStarter.startNodeActivity(NwkMapActivity.this, finalTableId);
							   return true;
						   }
					   });
					   annotation.setOnClickListener(new View.OnClickListener() {
						   public void onClick(View arg0) {
							   hideAnnotationBubble();
						   }
					   });
					   annotation.showAnnotationView(tapped);
					   annotation.setTitle(nodeName);
					   // Redraws without regenerating markers so the bubble appears.
					   RefreshMap(false);
				   } else {
					   hideAnnotationBubble();
					   Log.d("DEBUG1", "--> hideAnnotationBubble because lLastNodeLayerTouchedIndex == mLastNodeLayerTouchedIndex");
				   }
			   } else {
				   hideAnnotationBubble();
			   }
		   }
	   });
	   // Same flow for notes; the bubble title comes from the note's sensor row.
	   lFinalPOINoteOverlay.setTapListener(new Overlay.OverlayTapListener() {
		   public void onTap(GeoPoint pt, MapView mapView) {
			   if (!showNotesFlag) {
				   Log.d("DEBUG1", "--> finalPOINoteOverlay is not active.");
				   return;
			   }
			   int lLastNoteLayerTouchedIndex = lFinalPOINoteOverlay.getLastFocusedIndex();
			   Log.d("DEBUG1", "--> lLastNoteLayerTouchedIndex = " + lLastNoteLayerTouchedIndex);
			   if (lLastNoteLayerTouchedIndex >= 0) {
				   if (lLastNoteLayerTouchedIndex != mLastNoteLayerTouchedIndex) {
					   Log.d("DEBUG1", "--> lLastNoteLayerTouchedIndex = " + lLastNoteLayerTouchedIndex
							   + " / mLastNoteLayerTouchedIndex = " + mLastNoteLayerTouchedIndex);
					   mLastNoteLayerTouchedIndex = lLastNoteLayerTouchedIndex;
					   // Notes are POINodeOverlayItem markers too, so the same title parsing
					   // applies.
					   POINodeOverlayItem lTapped = lFinalPOINoteOverlay.getItemExt(lLastNoteLayerTouchedIndex);
					   long lTableId = -1;
					   try {
						   lTableId = Long.parseLong(lTapped.getTitle());
					   } catch (Exception e) {}
					   Log.d("DEBUG1", "--> lTableId = " + lTableId);
					   String lNoteName = "";
					   if (lTableId != -1) {
						   String where = "_id=" + String.valueOf(lTableId);
						   Cursor cursor = getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where, null, null);
						   if (cursor != null) {
							   if (cursor.moveToFirst()) {
								   lNoteName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
							   }
							   cursor.close();
						   }
					   }
					   final long lFinalTableId = lTableId;
					   annotation.setOnLongClickListener(new View.OnLongClickListener() {
						   public boolean onLongClick(View v) {
							   Log.d("DEBUG1", "--> lFinalTableId = " + lFinalTableId);
							   if (lFinalTableId != -1) {
								   NwkGlobals.nodeList_currentItemId = lFinalTableId;
								   NwkNodesActivityV3.sendScrollToIDIntent(getApplicationContext());
							   }
							   NwkNodeActivityStarter.startNodeActivity(NwkMapActivity.this, lFinalTableId);
							   return true;
						   }
					   });
					   annotation.showAnnotationView(lTapped);
					   annotation.setTitle(lNoteName);
					   RefreshMap(false);
				   } else {
					   hideAnnotationBubble();
				   }
			   } else {
				   hideAnnotationBubble();
			   }
		   }
	   });
	   // Compass visibility and a final invalidate complete the refresh.
	   compassOverlay.setCompassVisible(showCompassFlag);
	   map.invalidate();
   }

   /**
    * Clears both remembered indices, so the next tap on any marker opens a bubble, then hides the
    * bubble and redraws.
    */
   private void hideAnnotationBubble() {
	   mLastNodeLayerTouchedIndex = -1;
	   mLastNoteLayerTouchedIndex = -1;
	   annotation.hide();
	   RefreshMap(false);
   }
   
   /**
    * Builds node and note markers off the UI thread. A compare-and-set guard allows one worker at
    * a time; a call that finds one running queues a REQUEST 1000 ms later instead.
    */
   private void AsyncGenerateNodeIcons() {
	   if (mAsyncGenerateNodeIconsThreadRunningFlag.compareAndSet(false, true)) {
		   if (DEBUG) Log.d(TAG, "in AsyncGenerateNodeIcons: starting thread...");
		   // Values the worker needs are captured here, on the UI thread.
		   final Context lAppContext = getApplicationContext();
		   final long principalNodeRowId = NwkGlobals.getPrincipalNodeRowId();
		   final boolean eventsEnabledFlag = NwkGlobals.getLastNodesEventsReport().getEnableFlag();
		   final List<ContentValues> valuesList;
		   final List<ContentValues> tmpCacheList = mCursorDBContentValueCache;
		   // Prefers the row copies the database syncer already made. Otherwise it copies the
		   // cursor rows on this thread, so the worker reads only ContentValues and never the
		   // cursor.
		   if (tmpCacheList != null) {
			   if (DEBUG) Log.d(TAG, "in AsyncGenerateNodeIcons: found existing mNodeCursorDB cache. We can avoid deep copying that data on UI thread.");
			   valuesList = tmpCacheList;
			   mCursorDBContentValueCache = null; // the cache is consumed by the thread
		   } else {
			   if (DEBUG) Log.d(TAG, "in AsyncGenerateNodeIcons: did not find existing mNodeCursorDB cache. We HAVE to deep copy that data on UI thread...");
			   valuesList = new ArrayList<ContentValues>();
			   final Cursor tmpCursor = mNodeCursorDB;
			   // With no cursor, or with nodes hidden, the worker gets an empty list and produces
			   // empty packages, which clears every marker.
			   if (tmpCursor != null && showNodesFlag) {
				   if (tmpCursor.moveToFirst()) {
					   do {
						   final ContentValues values = new ContentValues();
						   DatabaseUtils.cursorRowToContentValues(tmpCursor, values);
						   valuesList.add(values);
					   } while (tmpCursor.moveToNext());
				   }
			   }
		   }
		   final Thread nodeThrProc = new Thread(new Runnable() {
			   public void run() {
				   // Lowest priority, so bitmap work yields to the UI.
				   android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
				   // Size multipliers stay fixed for the whole pass, using the zoom level when the
				   // pass starts.
				   double sizeMultiplierNode = getSizeMultiplier("Node");
				   double sizeMultiplierNote = getSizeMultiplier("Note");
				   if (DEBUG) Log.d(TAG, " icon thread: size(node)=" + String.valueOf(sizeMultiplierNode) + " / size(note)=" + String.valueOf(sizeMultiplierNote));
				   boolean failure = false;

				   final POINodeMapRefreshPackage pkNode = new POINodeMapRefreshPackage();
				   final POINodeMapRefreshPackage pkNote = new POINodeMapRefreshPackage();

				   if (DEBUG) Log.d(TAG, "in node icon thread: list count is :" + String.valueOf(valuesList.size()));
				   
				   for (ContentValues tmpvalues : valuesList) {
					   final ContentValuesSafe values = new ContentValuesSafe(tmpvalues);

					   // Checked for each row: a pending cancel request is consumed and aborts the
					   // pass.
					   if (mAsyncGenerateNodeIconsThreadCancelRequestFlag.compareAndSet(true, false)) {
						   failure = true;
						   break;
					   } else {
						   // Rows with an invalid type, or whose type yields no node object, are
						   // skipped.
						   final int type = values.getInt("type", -1);
						   if (NwkSensor.Constants.Type.isValid(type)) {
							   final NwkNode node = NwkSensor.Constants.Type.createNode(type);
							   if (node != null) {
								   final long tableId = values.getLong("_id", -1);
								   boolean isActiveNode = false;
								   // Marks the principal node's row as active.
								   if (tableId == principalNodeRowId) {
									   isActiveNode = true;
								   }
						
								   final int latE6 = values.getInt("latitude", 0);
								   final int lonE6 = values.getInt("longitude", 0);
								   final String configRaw = values.getString("configuration", null);
								   final String dataRaw = values.getString("data", null);
								   final int status = NwkSensor.Constants.Status.fetchStatus(values.getString("status", null));
	
								   final GeoPoint tmpPos = new GeoPoint(latE6, lonE6);
	
								   // Config and data strings are decoded before the marker is
								   // built, since the label and the dynamic icon both come from
								   // the node object.
								   node.decodeConfigString(configRaw);
								   node.decodeDataString(dataRaw);
	
								   // Notes are added only when the notes layer is on; other nodes
								   // are added unconditionally here.
								   if (NwkSensor.Constants.Type.isANote(type)) {
									   if (showNotesFlag) {
										   POINodeOverlayItem tmpPoiNote = createPOINote(lAppContext, values, node,
												   sizeMultiplierNote,
												   tmpPos,
												   isActiveNode,
												   tableId,
												   type);
										   pkNote.AddItem(tmpPoiNote);
									   }
								   } else {
									   POINodeOverlayItem tmpPoiNode = createPOINode(lAppContext, values, node, status,
											   sizeMultiplierNode,
											   tmpPos,
											   isActiveNode,
											   tableId,
											   type,
											   eventsEnabledFlag,
											   principalNodeRowId);
									   pkNode.AddItem(tmpPoiNode);
								   }
							   }
						   }
					   }
				   }
				   
				   final Map<String, POINodeMapRefreshPackage> lPackages = new HashMap<String, POINodeMapRefreshPackage>();
				   lPackages.put("NodePackage", pkNode);
				   lPackages.put("NotePackage", pkNote);
				   // Only the newest DONE message is kept, so an older result still queued is
				   // discarded.
				   if (!failure) {
					   if (mMapHandler.hasMessages(MSG_GENERATENODEICONS_DONE)) {
						   mMapHandler.removeMessages(MSG_GENERATENODEICONS_DONE);
					   }
					   mMapHandler.sendMessage(TaskStateMachineMessage.obtain(mMapHandler, MSG_GENERATENODEICONS_DONE, lPackages));
				   } else {
					   if (DEBUG) Log.d(TAG, "in AsyncGenerateNodeIcons: cancel requested.");
					   if (mMapHandler.hasMessages(MSG_GENERATENODEICONS_CANCELED)) {
						   mMapHandler.removeMessages(MSG_GENERATENODEICONS_CANCELED);
					   }
					   // Cancellation posts CANCELED, which the handler ignores, so the markers
					   // stay as they were.
					   mMapHandler.sendMessage(TaskStateMachineMessage.obtain(mMapHandler, MSG_GENERATENODEICONS_CANCELED));
				   }
				   if (DEBUG) Log.d(TAG, "in AsyncGenerateNodeIcons: thread finished.");
				   // Cleared last, after the result is queued, so the next request can start a new
				   // worker.
				   mAsyncGenerateNodeIconsThreadRunningFlag.set(false);
			   }
		   });
		   nodeThrProc.start();
	   } else {
		   if (DEBUG) Log.d(TAG, "in AsyncGenerateNodeIcons: thread already running! We reschedule op at later time...");
		   // delay the next attempt to avoid overloading the device
		   mMapHandler.sendMessageDelayed(TaskStateMachineMessage.obtain(mMapHandler, MSG_GENERATENODEICONS_REQUEST), 1000); 
	   }
   }   
   
   /**
    * Builds one node marker: a status-dependent background pin, the node's dynamic icon inset on
    * it, and an optional error or warning overlay, all scaled by pSizeMultiplier. The title is the
    * row id and the snippet is the node's short description.
    */
   POINodeOverlayItem createPOINode(Context pAppContext,
		   						ContentValuesSafe pValues,
		   						NwkNode pNode,
		   						int pStatus,
		   						double pSizeMultiplier,
		   						GeoPoint pTmpPos,
		   						boolean pIsActiveNode,
		   						Long pTableId,
		   						int pType,
								boolean pEventsEnabledFlag,
		   						long pPrincipalNodeRowId
		   						) {
	   final String mac = pValues.getString("mac", "0.0.0.0");
	   String dataDisplayStr = pNode.getShortDescription(pAppContext, true);
	   if (dataDisplayStr == null) {
		   dataDisplayStr = "";
	   }
	   final POINodeOverlayItem tmpPoi = new POINodeOverlayItem(pTmpPos,
			   String.valueOf(pTableId),
			   dataDisplayStr,
			   NwkSensor.Constants.Mac.getMACInteger(mac),
			   pType, pIsActiveNode);

	   // Layout in unscaled pixels on a 64×74 pin. The icon is 40 px and inset 12 px left and
	   // right. The -4 vertical offset moves the pin down 4 px and sets the icon's insets to 16 px
	   // on top and 18 px at the bottom.
	   final double iconLength = 40;
	   double verticalOffset = -4;
	   
	   // icon cropped by border
	   double iconbottom = 22.0 + verticalOffset;
	   double icontop = 12.0 - verticalOffset;
	   double iconleft = 12.0;
	   double iconright = 12.0;

	   // Example with multiplier 0.5: offset -2, insets 8 top, 9 bottom, 6 left and right, a 32×37
	   // pin bitmap and a 20×20 icon.
	   verticalOffset *= pSizeMultiplier;
	   iconbottom *= pSizeMultiplier;
	   icontop *= pSizeMultiplier;
	   iconleft *= pSizeMultiplier;
	   iconright *= pSizeMultiplier;
	   
	   final int originalSizeX = 64;
	   final int originalSizeY = 74;
	   
	   boolean isDisabled = false;
       BitmapDrawable tmpDwgOriginalSize = null;
	   // Status 3, or disabled events on any node other than the principal one, selects the gray
	   // pin and suppresses the error or warning overlay.
	   if (pStatus == 3 ||
	   	  (!pEventsEnabledFlag &&
		   pTableId.longValue() != pPrincipalNodeRowId)) {
		   isDisabled = true;
		   tmpDwgOriginalSize = (BitmapDrawable)pAppContext.getResources().getDrawable(R.drawable.poi_bk_gray);
	   } else {
		   isDisabled = false;
		   tmpDwgOriginalSize = (BitmapDrawable)pAppContext.getResources().getDrawable(NwkSensor.Constants.Type.getPOIDwg(pType));
	   }
       // prescale original size
       final Drawable tmpDwg = new BitmapDrawable(pAppContext.getResources(), Bitmap.createScaledBitmap(tmpDwgOriginalSize.getBitmap(), (int) (originalSizeX * pSizeMultiplier), (int) (originalSizeY * pSizeMultiplier), true));
	   final Drawable iconLayer =  pNode.getIconDynamic(pAppContext, (int) (iconLength * pSizeMultiplier), (int)(iconLength * pSizeMultiplier), -1);
       
	   BitmapDrawable errWarnLayerOriginalSize = null;
	   if (!isDisabled) {
		   // Status 2 adds the error overlay and status 1 the warning overlay; other values add
		   // none.
		   if (pStatus == 2) {
			   errWarnLayerOriginalSize = (BitmapDrawable)pAppContext.getResources().getDrawable(R.drawable.poi_ovl_err);
		   } else if (pStatus == 1) {
			   errWarnLayerOriginalSize = (BitmapDrawable)pAppContext.getResources().getDrawable(R.drawable.poi_ovl_warn);
		   }
	   }
	   Drawable errWarnLayer = null;
       if (errWarnLayerOriginalSize != null) {
           // prescale original size
    	   errWarnLayer = new BitmapDrawable(pAppContext.getResources(), Bitmap.createScaledBitmap(errWarnLayerOriginalSize.getBitmap(), (int) (originalSizeX * pSizeMultiplier), (int) (originalSizeY * pSizeMultiplier), true)); 
       }
       
       // stack layers: background, icon, optional error/warning overlay
       Drawable[] layers = null;
       if (errWarnLayer != null) {
    	   layers = new Drawable[] {
    			   tmpDwg,
    			   iconLayer,
    			   errWarnLayer
    	   };
       } else {
    	   layers = new Drawable[] {
    			   tmpDwg,
    			   iconLayer
    	   };
       }
       // Layer order is pin, icon, then the optional status overlay; the pin and the overlay get
       // the same vertical shift.
       final LayerDrawable tmpLayDwg = new LayerDrawable(layers);
       tmpLayDwg.setLayerInset(0, 0, (int)-verticalOffset, 0, (int)verticalOffset); // base: tmpDwg
       tmpLayDwg.setLayerInset(1, (int)iconleft, (int)icontop, (int)iconright, (int)iconbottom); // icon
       if (layers.length >= 3) {
    	   tmpLayDwg.setLayerInset(2, 0, (int)-verticalOffset, 0, (int)verticalOffset); // err-warn
       }

       tmpPoi.setMarker(tmpLayDwg);
       return tmpPoi;
   }

   /**
    * Draws a note as a speech-bubble bitmap: a rectangle sized to the text plus margins and a
    * downward triangle under its center, both in the note's background color and alpha, with the
    * name centered on top. Fonts and colors come from the note itself or from the global defaults.
    */
   POINodeOverlayItem createPOINote(Context pAppContext,
		   						ContentValuesSafe pValues,
		   						NwkNode pNode,
		   						double pSizeMultiplier,
		   						GeoPoint pTmpPos,
		   						boolean pIsActiveNode,
		   						Long pTableId,
		   						int pType) {
	   // Margins grow with zoom: the current zoom plus one, or 16 when node icons are static (the
	   // node flag, not the note flag), scaled by the multiplier and truncated to int.
	   int lZoomLevel = map.getZoomLevel() + 1;
	   if (mNodeMapIconStaticSizeEnabled) {
		   lZoomLevel = 16;
	   }
	   lZoomLevel *= pSizeMultiplier;
 		
 		final POINodeOverlayItem tmpPoi = new POINodeOverlayItem(pTmpPos,
 				String.valueOf(pTableId),"",
 				0, pType, pIsActiveNode);
 		
 		String lConfigRaw = pValues.getString("configuration", "");
 		pNode.decodeConfigString(lConfigRaw);
 		
 		NwkNode_Note tmpNode = (NwkNode_Note)pNode;
 		String lBkgHexaColor;
 		int lIFontSize;
 		String lFontHexaColor;
 		
 		if (tmpNode.getUseDefaultValues()) {
 			lFontHexaColor = NwkGlobals.NoteDisplayParams.getFontHexaColor();
 			lBkgHexaColor  = NwkGlobals.NoteDisplayParams.getBkgHexaColor();
 			lIFontSize     = NwkGlobals.NoteDisplayParams.getFontSize();
 		} else {
 			lFontHexaColor = NwkGlobals.NoteDisplayParams.longColorToHexaColor(tmpNode.getFontColor());
 			lBkgHexaColor  = NwkGlobals.NoteDisplayParams.longColorToHexaColor(tmpNode.getBkgColor());
 			lIFontSize     = tmpNode.getFontSize();
 		}
 		
 		DisplayMetrics displaymetrics = new DisplayMetrics();
 		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
 		float density = displaymetrics.scaledDensity;
 		// Example: font size 10, scaled density 2 and multiplier 0.5 give 10 × 3 × 2 × 0.5 = 30
 		// px.
 		Float lFFontsize = (lIFontSize * 3) * density * (float) pSizeMultiplier;
 		
 		// Example: zoom 15 and multiplier 0.5 give lZoomLevel 8, so the margins are 8 px vertical
 		// and 16 px horizontal.
 		int lVMargin = lZoomLevel * 1;
 		int lHMargin = lZoomLevel * 2;
 		Log.d(TAG, "--> lFontColor : " + lFontHexaColor);
 		Log.d(TAG, "--> lBKGColor :  " + lBkgHexaColor);
 		Log.d(TAG, "--> lIFontSize : " + lIFontSize + " =>lFontSize :  " + lFFontsize);
 		Log.d(TAG, "--> lZoomLevel :  " + lZoomLevel + " lVMargin :  " + lVMargin + " lHMargin :  "+ lHMargin);
 		
 		String lText = pValues.getString("name", "");
 		// Example: a 30-character name becomes its first 25 characters plus "...".
 		if (mNoteTextMaxNbrOfChar > 0 && lText.length() > mNoteTextMaxNbrOfChar) {
 			StringBuffer tmpBuf = new StringBuffer();
 			lText = tmpBuf.append(lText.substring(0, mNoteTextMaxNbrOfChar)).append("...").toString();
 		}
 		
 		// compute the minimum rectangle size around the text.
 		Rect lBounds = getTextBounds(lText, lFFontsize);
		float lTextWidth = lBounds.width();
		float lTextHeight = lBounds.height();
		
		// The rectangle is the measured text box plus twice each margin.
		lBounds.set(0, 0,
				 	lBounds.width() + (lHMargin*2),
				 	lBounds.height()+ (lVMargin*2));
		
		float lFloatRectWidth = lBounds.width();
		float lFloatRectHeight = lBounds.height();
		
		int lIntRectWidth = Math.round(lFloatRectWidth);
		int lIntRectHeight = Math.round(lFloatRectHeight);
		
		// compute the vertical offset to center the text in the rectangle
		String lOffsetText = "a";
		// Half the height of a lower-case "a", or half the text height when that is smaller, is
		// added to the vertical center to place the baseline.
		Rect lOffsetBounds = getTextBounds(lOffsetText, lFFontsize);
		float lOffsetTextHeight = lOffsetBounds.height();
		int lVOffset;
		if (lOffsetTextHeight > lTextHeight) {
			lVOffset = (int)(lTextHeight / 2);
		} else {
			lVOffset = (int)(lOffsetTextHeight / 2);
		}
 		
		// log
		Log.d(TAG, "--> zoomlevel : " + pSizeMultiplier);
		Log.d(TAG, "--> text : " + lText);
		Log.d(TAG, "--> size Text : width=" + lTextWidth + " / height=" + lTextHeight);
		Log.d(TAG, "--> margin : lHMargin=" + lHMargin + " / lVMargin=" + lVMargin);
		Log.d(TAG, "--> size Rect : width=" + lFloatRectWidth + " / height=" + lFloatRectHeight);
		
 		BitmapDrawable tmpDwgOriginalSize = new BitmapDrawable();
 		// triangle below the rectangle
 		int lHalfWidth = Math.round(lFloatRectWidth/2);
 		// The triangle spans a third of the width (one sixth on each side of center) and is a
 		// third of the rectangle's height deep; the bitmap is made that much taller.
 		int lDeltaWidth = Math.round(lFloatRectWidth/ 6);
 		float lTriHeight = lFloatRectHeight/3;
 		int lDeltaHeight = Math.round(lTriHeight);
		
		// Guards Bitmap.createBitmap, which rejects zero or negative sizes.
		if( lIntRectWidth <= 0 ) lIntRectWidth = 1;
		if( lIntRectHeight <= 0 ) lIntRectHeight = 1;
		
	    Bitmap lCanvasBitmap = Bitmap.createBitmap(lIntRectWidth, lIntRectHeight + lDeltaHeight, Bitmap.Config.ARGB_8888);
	    Canvas imageCanvas = new Canvas(lCanvasBitmap);
	    // paint rectangle
	    Paint lRectPaint = new Paint();
	    // Hex strings get a "#" prefix for Color.parseColor; the note transparency then overrides
	    // the alpha.
	    lRectPaint.setColor(Color.parseColor("#" + lBkgHexaColor));
	    lRectPaint.setAlpha(mNoteTransparency);
	    imageCanvas.drawRect(0, 0, lIntRectWidth, lIntRectHeight, lRectPaint);
	    // Triangle
	    Paint lTriPaint = new Paint();
	    lTriPaint.setColor(Color.parseColor("#" + lBkgHexaColor));
	    lTriPaint.setAlpha(mNoteTransparency);
	    lTriPaint.setStrokeWidth(1);
	    lTriPaint.setStyle(Paint.Style.FILL);
	    lTriPaint.setAntiAlias(true);
		Point lPoint1 = new Point(lHalfWidth - lDeltaWidth, lIntRectHeight);
		Point lPoint2 = new Point(lHalfWidth, lIntRectHeight + lDeltaHeight);
		Point lPoint3 = new Point(lHalfWidth + lDeltaWidth, lIntRectHeight);
	    drawTriangle(lPoint1, lPoint2, lPoint3, imageCanvas, lTriPaint);
	    // add the text
	    TextPaint lTextPaint = new TextPaint();
	    lTextPaint.setAntiAlias(true);
	    lTextPaint.setTextAlign(Paint.Align.CENTER);
	    lTextPaint.setTypeface(Typeface.DEFAULT);
	    
	    lTextPaint.setTextSize(lFFontsize);
	    lTextPaint.setColor(Color.parseColor("#"+lFontHexaColor));
	    
	    Log.d(TAG, "--> position texte : x=" + (lFloatRectWidth/2) + " / y=" + ((lFloatRectHeight/2)+lVOffset));
		imageCanvas.drawText(lText, lFloatRectWidth/2, (lFloatRectHeight/2)+lVOffset, lTextPaint);
	    // The empty BitmapDrawable layer contributes nothing, so the bubble bitmap is the visible
	    // marker.
	    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{tmpDwgOriginalSize, new BitmapDrawable(lCanvasBitmap)});
	    tmpPoi.setMarker(layerDrawable);
	   
	   return tmpPoi;
   }
    
   /**
    * Measures text with the shared mTextPaint at the given size; the returned rect is relative to
    * the baseline.
    */
   Rect getTextBounds(String pText, Float pTextSize) {
		mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(pTextSize);
        
        final Rect lBounds = new android.graphics.Rect();
        mTextPaint.getTextBounds(pText, 0, pText.length(), lBounds);
        
		return lBounds;
	}
   /**
    * Fills the closed triangle P1 to P2 to P3.
    */
   void drawTriangle( Point pP1, Point pP2, Point pP3, Canvas pCanvas, Paint pPaint) {
	 Log.d(TAG, "--> lPoint1.x = " + pP1.x + " / lPoint1.y = " + pP1.y);
	 Log.d(TAG, "--> lPoint2.x = " + pP2.x + " / lPoint2.y = " + pP2.y);
	 Log.d(TAG, "--> lPoint3.x = " + pP3.x + " / lPoint3.y = " + pP3.y);
	 Path lPath = new Path();
	 lPath.setFillType(Path.FillType.EVEN_ODD);
	 lPath.moveTo(pP1.x, pP1.y);
	 lPath.lineTo(pP2.x, pP2.y);
	 lPath.lineTo(pP3.x, pP3.y);
	 lPath.close();
	 pCanvas.drawPath(lPath, pPaint);
   }
   
   /**
    * Scale factor for marker graphics. It is 1 when the layer uses static size; otherwise it is a
    * zoom-based factor clamped to [0.15, 1] and multiplied by the user scale. Unknown types behave
    * as non-static with scale 1.
    */
   private double getSizeMultiplier( String pType) {
	   final int lZoomLevel = map.getZoomLevel();
	   final boolean lMapGraphicStaticSizeEnabled;
	   final float lMapGraphicScale;
	   switch (pType) {
	      case "Node":
	    	  lMapGraphicStaticSizeEnabled = mNodeMapIconStaticSizeEnabled;
	    	  lMapGraphicScale = mNodeMapIconScale;
	    	  break;
	      case "Note":
	    	  lMapGraphicStaticSizeEnabled = mNoteMapGraphicsStaticSizeEnabled;
	    	  lMapGraphicScale = mNoteMapGraphicsScale;
	    	  break;
	      default:
	    	  lMapGraphicStaticSizeEnabled = false;
	    	  lMapGraphicScale = 1.0f;
	    	  break;
	   }
	   double lSizeMultiplier = 1.0d;

	   if (lMapGraphicStaticSizeEnabled == false) {
 		 // Zoom 16 and above keep the multiplier at 1 before the user scale is applied.
 		 if (lZoomLevel < 16) {
 			// Zooms 14 and 15 use 1/(1 + (16 - zoom) × 0.4): 0.714 at zoom 15 and 0.556 at zoom
 			// 14. Below 14 the factor stays at 14 and the result is further divided by 1 + (14 -
 			// zoom) × 0.8: zoom 12 gives 0.556/2.6 = 0.214, and zoom 10 gives 0.132, which is
 			// clamped to 0.15.
 			double lFactor = ((double)lZoomLevel <= 14.0f) ? 14.0f : lZoomLevel;
 			lSizeMultiplier = 1 / (1 + (16 - lFactor) * 0.400);
 			
 			if (lZoomLevel <= 14) {
 				lSizeMultiplier = lSizeMultiplier / (1 + (14 - lZoomLevel) * 0.800);
 			}
 		}
 		// clamp
 		if (lSizeMultiplier > 1) lSizeMultiplier = 1.000;
 		if (lSizeMultiplier < 0.15) lSizeMultiplier = 0.150;

 		// Example: zoom 15 with user scale 2.0 gives 0.714 × 2 = 1.43, since the clamp runs before
 		// the user scale.
 		lSizeMultiplier *= lMapGraphicScale;
	   }
	   return lSizeMultiplier;
   }

   /**
    * Returns the result of onPrepareOptionsMenu, then posts a search up the window's class chain
    * for a field named mPanels. It takes the last non-null element of that array, reads its
    * decorView field and, if that is a FrameLayout, registers it with NwkDebugClient.ViewMapper.
    */
   @Override
   public boolean onMenuOpened(int featureId, Menu menu) {
	   boolean ret = super.onPrepareOptionsMenu(menu);
	   // Posted, so the lookup runs after this callback returns.
	   Handler handler = new Handler(Looper.getMainLooper());
	   handler.post(new Runnable() {
		   public void run() {
			   Window cwindow = NwkMapActivity.this.getWindow();
			   Class<?> current = cwindow.getClass();
			   Field contextDlgField = null;
			   // Walks superclasses until the field is found or the chain ends; a missing field is
			   // only logged.
			   while (current != null) {
				   try {
					   Log.d("NwkMapActivity", "classname: " + current.getName());
					   Log.d("NwkMapActivity", "query for mContextMenuHelper");
					   contextDlgField = current.getDeclaredField("mPanels");
					   break;
				   } catch (NoSuchFieldException e) {
					   e.printStackTrace();
					   current = current.getSuperclass();
				   }
			   }
			   if (contextDlgField != null) {
				   contextDlgField.setAccessible(true);
				   Log.d("NwkMapActivity", "found PhoneWindow :" + contextDlgField.toString());
				   try {
					   Object mPanels = contextDlgField.get(cwindow);
					   if (mPanels != null) {
						   Object menuTypeElem = null;
						   if (mPanels.getClass().isArray()) {
							   Log.d("NwkMapActivity", "1");
							   int length = Array.getLength(mPanels);
							   // Keeps the last non-null entry of the array.
							   for (int i = 0; i < length; i++) {
								   Object arrayElement = Array.get(mPanels, i);
								   if (arrayElement != null) {
									   menuTypeElem = arrayElement;
								   }
							   }
						   }
						   if (menuTypeElem != null) {
							   Log.d("NwkMapActivity", "menuTypeElem :" + menuTypeElem.toString());
							   Field decorView = menuTypeElem.getClass().getDeclaredField("decorView");
							   decorView.setAccessible(true);
							   Log.d("NwkMapActivity", "3");
							   Object mMenuView = decorView.get(menuTypeElem);
							   if (mMenuView != null) {
								   Log.d("NwkMapActivity", "4");
								   // The registration itself is posted once more on the main
								   // looper.
								   if (mMenuView instanceof FrameLayout) {
									   Log.d("NwkMapActivity", "5");
									   final View menuView = (View) mMenuView;
									   decorViewMenu = menuView;
									   Log.d("NwkMapActivity", "6");
									   new Handler(Looper.getMainLooper()).post(new Runnable() {
										   public void run() {
											   NwkDebugClient.ViewMapper.registerView(new ViewContainer(menuView, "decorView"));
										   }
									   });
								   }
							   }
						   }
					   }
				   } catch (IllegalAccessException e) {
					   e.printStackTrace();
				   } catch (NoSuchFieldException e) {
					   e.printStackTrace();
				   }
			   }
		   }
	   });
	   return ret;
   }

   @Override
   public void openOptionsMenu() {
	   Configuration config = getResources().getConfiguration();
	   // temporarily report a large screen layout so the options menu opens on xlarge screens
	   if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
		   // On screens larger than "large", the configuration reports "large" only while the
		   // superclass opens the menu, then the real value is restored.
		   int originalScreenLayout = config.screenLayout;
		   config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
		   super.openOptionsMenu();
		   config.screenLayout = originalScreenLayout;
	   } else {
		   super.openOptionsMenu();
	   }
   }

   @Override
   public void onOptionsMenuClosed(Menu menu) {
	   if (decorViewMenu != null) {
		   NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(decorViewMenu, "decorView"));
	   }
	   super.onOptionsMenuClosed(menu);
	   // On API 33 and above, the options menu is rebuilt after it closes.
	   if (Build.VERSION.SDK_INT >= 33) {
		   invalidateOptionsMenu();
	   }
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.mapmenu_patched, menu);
	   // Stored so later state changes can update titles and icons.
	   mapMenu = menu;
	   updateMapMenuState();
      return true;
   }
   
   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   switch (item.getItemId())
	   {
	   // Each toggle flips a flag and calls updateMapMenuState, which also refreshes the map.
	   case (R.id.mapmenu_patched_mapSatMode):
		   isSatelliteModeFlag = !isSatelliteModeFlag;
		   updateMapMenuState();
		   return true;
	   case (R.id.mapmenu_patched_lockUnlock):
		   lockPositionToGpsFlag = !lockPositionToGpsFlag;
		   updateMapMenuState();
		   return true;
	   case (R.id.mapmenu_patched_setZero):
		   // Sets the zero position to the current map center; the grid and the coordinate header
		   // are measured from it.
		   NwkGlobals.MapConfig.setZeroPosition(new GeoPoint(map.getMapCenter()));
		   mapOverlay_cachedMap.ForceRefreshFromSD();
		   mapOverlay_cachedMapSat.ForceRefreshFromSD();
		   updateMapMenuState();
		   return true;
	   // Starts the barcode scanner; the result arrives through internalBarcodeReceiver.
	   case (R.id.mapmenu_patched_setNodeLoc):
		   SetNodeLocViaBarcode();
		   updateMapMenuState();
		   return true;
	   // The layers dialog refreshes the map itself when confirmed.
	   case (R.id.mapmenu_patched_layers):
		   OpenLayersDialog();
		   return true;
	   case (R.id.mapmenu_patched_more):
		   patchedMenuMore();
		   updateMapMenuState();
		   return true; 
		  	   
	   default:
		   return super.onOptionsItemSelected(item);
	   }
	}

   /**
    * Opens the "more" actions as a context menu on the map. The listener rebuilds the items each
    * time, so their labels follow the current flags.
    */
   private void patchedMenuMore() {
	   map.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
	   	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info){
	   		menu.clear();
	   		menu.add(showPainterEditorFlag ? R.string.mapmenu_str_hidePaintEditor : R.string.mapmenu_str_showPaintEditor).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	   			public boolean onMenuItemClick(MenuItem item) {
	   				showPainterEditorFlag = !showPainterEditorFlag;
	   				mapOverlay_cachedMap.ForceRefreshFromSD();
	   				mapOverlay_cachedMapSat.ForceRefreshFromSD();
	   				updateMapMenuState();
	   				return true;
	   			}
	   		});
	   		
	   		// The base-map item is offered only when no download is pending, and its click checks
	   		// the flag again.
	   		if (!mapDownloadPendingFlag) {
		   		menu.add(R.string.mapmenu_str_cacheBaseMap).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		   			public boolean onMenuItemClick(MenuItem item) {
		   				if (!mapDownloadPendingFlag) {
			   				RequestMapDownload(false, true, NwkGlobals.MapConfig.mapSourceID);
		   				}
		   				updateMapMenuState();
		   				return true;
		   			}
		   		});
	   		}
	   		
	   		// One item toggles between cancelling the running download and caching the area around
	   		// the zero position for the current mode.
	   		menu.add(mapDownloadPendingFlag ? R.string.mapmenu_str_cancelCacheMap : 
	   			(isSatelliteModeFlag ? R.string.mapmenu_str_cacheMapSat : R.string.mapmenu_str_cacheMapStreet)
	   			).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	   			public boolean onMenuItemClick(MenuItem item) {
	   				if (mapDownloadPendingFlag) {
	   					CancelMapDownload(true);
	   				} else {
	   					RequestMapDownload(isSatelliteModeFlag, false, NwkGlobals.MapConfig.mapSourceID);
	   				}
	   				updateMapMenuState();
	   				return true;
	   			}
	   		});
	   		
	   		menu.add(isSatelliteModeFlag ? R.string.mapmenu_str_cleanCacheSat : R.string.mapmenu_str_cleanCacheStreet).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	   			public boolean onMenuItemClick(MenuItem item) {
	   				Dlg_CleanCache(false);
	   				updateMapMenuState();
	   				return true;
	   			}
	   		});
	   		
	   		menu.add(R.string.mapmenu_str_cleanPaint).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	   			public boolean onMenuItemClick(MenuItem item) {
	   				Dlg_CleanCache(true);
	   				updateMapMenuState();
	   				return true;
	   			}
	   		});
	   		
	   		menu.add(R.string.mapmenu_str_transfer).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	   			public boolean onMenuItemClick(MenuItem item) {
	   				// Opens the transfer selector with argument 2.
	   				TransferSelector.SelectTransferMode(NwkMapActivity.this, 2);
	   				updateMapMenuState();
	   				return true;
	   			}
	   		});

	   		view.getRootView();
			// After the context menu is built, a posted task finds its dialog through the window's
			// mContextMenuHelper and mDialog fields. It registers the dialog's decor view with
			// NwkDebugClient.ViewMapper and arranges to unregister it when the dialog is
			// dismissed.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					Window cwindow = NwkMapActivity.this.getWindow();
					Class<?> current = cwindow.getClass();
					Field contextDlgField = null;
					while (current != null) {
						try {
							Log.d("NwkMapActivity", "classname: " + current.getName());
							Log.d("NwkMapActivity", "query for mContextMenuHelper");
							contextDlgField = current.getDeclaredField("mContextMenuHelper");
							break;
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
							current = current.getSuperclass();
						}
					}
					if (contextDlgField != null) {
						Log.d("NwkMapActivity", "found mContextMenuHelper, finding internal AlertDialog mDialog");
						contextDlgField.setAccessible(true);
						Object menuDialogHelper;
						try {
							menuDialogHelper = contextDlgField.get(cwindow);
							if (menuDialogHelper != null) {
								Log.d("NwkMapActivity", "got mContextMenuHelper obj");
								final Field dlgField = menuDialogHelper.getClass().getDeclaredField("mDialog");
								Log.d("NwkMapActivity", "got field mDialog");
								dlgField.setAccessible(true);
								Object dlgobj = dlgField.get(menuDialogHelper);
								Log.d("NwkMapActivity", "got mDialog obj");
								if (dlgobj != null && dlgobj instanceof AlertDialog) {
									Log.d("NwkMapActivity", "obj not null and is AlertDialog");
									AlertDialog adlg = (AlertDialog)dlgobj;
									if (adlg.isShowing()) {
										Log.d("NwkMapActivity", "Dlg is showing");
										final View decorView = adlg.getWindow().getDecorView();
										if (decorView != null) {
											NwkDebugClient.ViewMapper.registerView(new ViewContainer(decorView, "ContextMenu"));
											// hook the dismissal to unregister the view
											Class<?> current2 = adlg.getClass();
											Field contextDlgField2 = null;
											while (current2 != null) {
												try {
													Log.d("NwkMapActivity", "classname: " + current2.getName());
													// The dialog's existing mDismissMessage is read
													// before setOnDismissListener installs a new one.
													contextDlgField2 = current2.getDeclaredField("mDismissMessage");
													break;
												} catch (NoSuchFieldException e) {
													e.printStackTrace();
													current2 = current2.getSuperclass();
												}
											}
											if (contextDlgField2 != null) {
												contextDlgField2.setAccessible(true);
												Log.d("NwkMapActivity", "found mDismissMessage :");
												Object mDismissMessageObj = contextDlgField2.get(adlg);
												if (mDismissMessageObj instanceof Message) {
													final Message msg = (Message)mDismissMessageObj;
													// The new listener unregisters the view, then sends
													// a copy of the saved message, so the dismissal
													// handling that was in place before still runs.
													adlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
														@Override
														public void onDismiss(final DialogInterface dialog) {
															NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(decorView, "ContextMenu"));
															// send a copy of the original dismiss message
															Message.obtain(msg).sendToTarget();
														}
													});
												}
											}
										}
									}
								}
							}
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
					}
				}
			});
	   	}
	   });
	   // Opens the context menu whose listener was just set on the map.
	   openContextMenu(map);
   }
   
   /**
    * Updates the satellite and lock items' titles and icons, then refreshes the map. It does
    * nothing before the menu is created, so callers get no refresh from here in that case.
    */
   private void updateMapMenuState() {
	   if (mapMenu != null) {
		   final MenuItem mapSatMode = mapMenu.findItem(R.id.mapmenu_patched_mapSatMode);
		   if (mapSatMode != null) {
			   if (!isSatelliteModeFlag) {
				   mapSatMode.setTitle(R.string.mapmenu_str_satMode);
				   mapSatMode.setIcon(R.drawable.sat_map);
			   } else {
				   mapSatMode.setTitle(R.string.mapmenu_str_mapMode);  
				   mapSatMode.setIcon(R.drawable.road_map);
			   }
		   }
		   final MenuItem lockUnlock = mapMenu.findItem(R.id.mapmenu_patched_lockUnlock);
		   if (lockUnlock != null) {
			   if (!lockPositionToGpsFlag) {
				   lockUnlock.setTitle(R.string.mapmenu_str_lock);
				   lockUnlock.setIcon(R.drawable.lock);
			   } else {
				   lockUnlock.setTitle(R.string.mapmenu_str_unlock);
				   lockUnlock.setIcon(R.drawable.unlock);
			   }
		   }
		   RefreshMap();
	   }
  }

   /**
    * Shows six checkboxes in a fixed order (compass, nodes, notes, paint, grid, cached map), and
    * the OK handler relies on these positions. Rows with a listener open that layer's style dialog
    * and return false.
    */
   private void OpenLayersDialog() {
	   final ArrayList<NwkDialog.ItemWithIconCheckbox> layerList = new ArrayList<NwkDialog.ItemWithIconCheckbox>();
	   layerList.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.icn_compass_icon),
										getResources().getString(R.string.dlg_menu_compass),
										showCompassFlag,
										null));
	   layerList.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.cube_blue),
										 	  getResources().getString(R.string.dlg_menu_nodes),
										 	  showNodesFlag,
										 	  new NwkDialog.OnCheckboxListDialogItemListener() {
	   									 		  public boolean onClick(int position, ArrayList<NwkDialog.ItemWithIconCheckbox> list) {
	   									 			  OpenNodeIconStyleDialog();
	   									 			  return false;
	   									 		  }}));
	   layerList.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.noteslayer),
				  getResources().getString(R.string.dlg_menu_notes),
				  showNotesFlag,
				  new NwkDialog.OnCheckboxListDialogItemListener() {
				 		  public boolean onClick(int position, ArrayList<NwkDialog.ItemWithIconCheckbox> list) {
				 			  OpenNotePropertyDialog();
				 			  return false;
				 		  }}));
	   layerList.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.palette),
										 	  getResources().getString(R.string.dlg_menu_paint),
										 	  showPaintedFlag,
										 	  null));
	   layerList.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.selection),
													 getResources().getString(R.string.dlg_menu_grid),
													 showGridFlag,
													 new NwkDialog.OnCheckboxListDialogItemListener() {
												    		  public boolean onClick(int position, ArrayList<NwkDialog.ItemWithIconCheckbox> list) {
												    			  OpenMapGridStyleDialog();
												    			  return false;
												    		  }}));
	   layerList.add(new NwkDialog.ItemWithIconCheckbox(getResources().getDrawable(R.drawable.earth),
												getResources().getString(R.string.dlg_menu_cachedmap),
												enableCachedMapFlag, 
												new NwkDialog.OnCheckboxListDialogItemListener() {
												    		  public boolean onClick(int position, ArrayList<NwkDialog.ItemWithIconCheckbox> list) {
												    			  OpenMapCacheStyleDialog();
												    			  return false;
												    		  }}));

	   NwkDialog.displayCheckboxListDialog(NwkMapActivity.this, 
		   								   getResources().getString(R.string.dlg_title_layer_visibility), 
		   								   false, 
		   								   layerList, 
		   								   new NwkDialog.OnCheckboxListDialogListener() {
		   									  public void clickedOK(ArrayList<NwkDialog.ItemWithIconCheckbox> list) {
		   										  Log.d(TAG, "--> NwkMapActivity.NwkDialog: OK");
		   										  // A returned list of a different size is ignored.
		   										  if (list.size() == layerList.size()) { 
		   											  showCompassFlag = list.get(0).isChecked();
		   											  showNodesFlag = list.get(1).isChecked();
		   											  showNotesFlag = list.get(2).isChecked();
		   											  showPaintedFlag = list.get(3).isChecked();
		   											  showGridFlag = list.get(4).isChecked();
		   											  // Each index maps back to the order in which the
		   											  // items were added above.
		   											  enableCachedMapFlag = list.get(5).isChecked();
		   											  mapOverlay_cachedMap.ForceRefreshFromSD();
		   											  mapOverlay_cachedMapSat.ForceRefreshFromSD();
		   											  updateMapMenuState();
		   											  updateLayerState();
		   											  // The save includes any changes the style
		   											  // sub-dialogs made to fields in memory.
		   											  saveSettings();
		   											  mapOverlay_grid.setGridColor(mCurrentGridColor);
		   											  setCachedMapColorFilter(cachedMap_colorFilterIdx);
		   											  // Buffered tiles are cleared so grid and filter
		   											  // changes are drawn into freshly loaded tiles.
		   											  ClearMapTilesRAMBuffer();
		   											  RefreshMap();		   										  
		   										  }
		   									  }

		   									public void clickedCancel() {
		   										Log.d(TAG,"--> NwkMapActivity.NwkDialog: Cancel");
		   										// Cancelling reloads the saved preferences, which
		   										// discards fields the sub-dialogs edited since the
		   										// last save.
		   										loadSettings();
		   									}});
   }
   
   /**
    * Lets the user pick a color filter, previewed on a sample tile; OK applies it to both tile
    * overlays.
    */
   void OpenMapCacheStyleDialog () {
   Builder dlg = new Builder(this);
   LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   View v = inflater.inflate(R.layout.dialog_mapcache_style_dialog, null);
   dlg.setView(v);
   final ImageView img = (ImageView)v.findViewById(R.id.dialog_mapcache_style_dialog_image);
   final Spinner spinner = (Spinner)v.findViewById(R.id.dialog_mapcache_style_dialog_spinner);
   
   final Drawable dwg = getResources().getDrawable(R.drawable.mapcache_sample_tile);
   img.setImageDrawable(dwg);
  
   // Populate our spinner.
   ArrayList<String> list2 = new ArrayList<String>();
   // Spinner entries follow NwkColorFilters index order, so a spinner position is directly a
   // filter index.
   for (int i = 0; i < NwkColorFilters.getColorFilterCount(); i++) {
	   list2.add(NwkColorFilters.getColorFilterName(i));
   }
   ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list2);
   spinner.setAdapter(adapter);
   adapter.setDropDownViewResource(R.layout.custom_spiner);
   // select item
   if (cachedMap_colorFilterIdx >= 0 && cachedMap_colorFilterIdx < NwkColorFilters.getColorFilterCount()) {
	   spinner.setSelection(cachedMap_colorFilterIdx);
   }
   // Observe changes in the spinner
   spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			int pos = spinner.getSelectedItemPosition();
	        if (pos >= 0 && pos < NwkColorFilters.getColorFilterCount()) {
	        	ColorFilter tmpFilter = NwkColorFilters.getColorFilter(pos);
	        	// A null filter means no filter, so the preview is cleared.
	        	if (tmpFilter != null) {
	        		dwg.setColorFilter(tmpFilter);
	        	} else {
	        		dwg.clearColorFilter();
	        	}
	        	img.invalidate();
	        }
		}

		public void onNothingSelected(AdapterView<?> parent) {}
	});
   
   dlg.setTitle(R.string.dlg_title_cached_map_style);
   dlg.setPositiveButton(R.string.dlg_btn_ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			int pos = spinner.getSelectedItemPosition();
	        if (pos >= 0 && pos < NwkColorFilters.getColorFilterCount()) {
	        	setCachedMapColorFilter(pos);
	            RefreshMap(false);
	        }
		}});
   dlg.setNegativeButton(R.string.dlg_btn_cancel, new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int which) {
           dialog.dismiss();
       }
	});
   
   AlertDialog alert = dlg.create();
   alert.show();  
   }
   
   /**
    * Color picker seeded with the current grid color. OK stores the new color in mCurrentGridColor
    * and applies it to the grid.
    */
   void OpenMapGridStyleDialog () {
   final ColorPickerDialog d = new ColorPickerDialog(this, mapOverlay_grid.getGridColor(), 0,  getResources().getString(R.string.dlg_title_grid_style), false);	
	d.setAlphaSliderVisible(true);
	d.setButton(this.getResources().getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
    		// apply settings
    		mCurrentGridColor = d.getColor();
    		mapOverlay_grid.setGridColor(mCurrentGridColor);
    		// Tile buffers are cleared because grid lines are painted into tiles as they load.
    		ClearMapTilesRAMBuffer();
    		RefreshMap(false);
    	}
	});

	// don't save
	d.setButton2(this.getResources().getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	});
	d.show();
   }

   /**
    * Dialog for default note styling: size scaling and static-size mode, font and background
    * colors as six hex digits, a font size from a fixed list, and background opacity. OK copies
    * the values into fields, and the next saveSettings persists them.
    */
   void OpenNotePropertyDialog () {
	   final AlertDialog dlg;
	   final Typeface tfFontType;
	   // input filter color
	   InputFilter[] lInputFilter = new InputFilter[2];
	   // Hex fields accept at most six characters.
	   lInputFilter[0] = new InputFilter.LengthFilter(6);
	   mNoteFontColorValueOK = true;
	   mNoteBKGColorValueOK = true;
	   // Keeps only hexadecimal digits.
	   lInputFilter[1] = new InputFilter() {
			public CharSequence filter(
					                    CharSequence source, 
					                    int start, 
					                    int end,
					                    Spanned dest, 
					                    int dstart,
					                    int dend
			                          ) 
			{
				StringBuilder filteredStringBuilder;
		    	SpannableStringBuilder sourceAsSpannableBuilder;
				// An editable source is cleaned in place, walking backward so each deletion leaves
				// the unvisited indices unchanged. Example: typing "a9z" keeps "a9".
				if (source instanceof SpannableStringBuilder)
				{
					sourceAsSpannableBuilder = (SpannableStringBuilder)source;
					for (int i = end - 1; i >= start; i--) 
					{ 
						char currentChar = source.charAt(i);
						if (!("" + currentChar).toUpperCase().matches("^[0-9A-F]?$")) // keep hexadecimal digits only
						{      
							sourceAsSpannableBuilder.delete(i, i+1);
						}     
					}
					return source;
				}
				else
				{
					// Otherwise a new string is built from the accepted characters, upper-cased.
					// Example: "a9z" becomes "A9".
					filteredStringBuilder = new StringBuilder();
					for (int i = start; i < end; i++) 
					{ 
						String lCar = ("" + source.charAt(i)).toUpperCase();
						if (lCar.matches("^[0-9A-F]?$")) // keep hexadecimal digits only
						{   
							filteredStringBuilder.append(lCar);
						}     
					}
					return filteredStringBuilder.toString();
				}
			}
		};

	   // Offered font sizes; the spinner position indexes this array.
	   final int[] fontSizeList = {5,10,15,20};
	   HashMap<Integer, Integer> lFontSizeMap = new HashMap<Integer, Integer>();

		// Current defaults captured as fallbacks for the listeners below.
		final long lDefaultNoteFontColor = mDefaultNoteFontColor;
		final long lDefaultNoteBKGColor = mDefaultNoteBkgColor;
		final int lDefaultNoteFontSize = mDefaultNoteFontSize;   
	   float mScaleFontSize = this.mNoteMapGraphicsScale;
	   boolean mStaticNoteSizeEnabled = this.mNoteMapGraphicsStaticSizeEnabled;

		// Font loaded from the app's assets for the preview text.
		tfFontType = Typeface.createFromAsset(getAssets(), "DroidSans.ttf");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);

		final TextView lSizeTextLabel = new TextView(this);
		TextView lFontColorLabel = new TextView(this);
		TextView lBKGColorLabel = new TextView(this);
		TextView lFontSizeLabel = new TextView(this);
		final TextView lTransparencyLabel = new TextView(this);
		final CheckBox lEnableStaticSizeCheck = new CheckBox(this);
		final SeekBar lSizeSeekBar = new SeekBar(this);
		final EditText lEditFontColor = new EditText(this);
		final EditText lEditBKGColor = new EditText(this);
		final Button lSelectFontColor = new Button(this);
		final Button lSelectBKGColor = new Button(this);
		final Spinner lSpinnerFontSize = new Spinner(this);
		final SeekBar lTransparencySeekBar = new SeekBar(this);
		final TextView lPreviewTextColor = new TextView(this);
		// Hex fields use a fixed 60-pixel text size.
		lEditFontColor.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)60);
		lEditBKGColor.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)60);

		// positive = apply the changes
		builder.setPositiveButton(R.string.dlg_btn_ok,new DialogInterface.OnClickListener()  
		{
			public void onClick(DialogInterface dialog, int which)  
			{
				if (mNoteFontColorValueOK != true) return;
				if (mNoteBKGColorValueOK != true) return;
				
				// Scale mode
				int  lMutateurScale = lSizeSeekBar.getProgress() + 6;// from 6 to 200% (100% => drawable scale 1)
				// Example: progress 44 gives (44 + 6) × 0.02 = 1.0; the bar range 0 to 194 maps to
				// scales 0.12 to 4.0.
				mNoteMapGraphicsScale = (float)lMutateurScale * 0.02f;
				mNoteMapGraphicsStaticSizeEnabled = lEnableStaticSizeCheck.isChecked();
				
				long lFColor = lDefaultNoteFontSize;
				try {
					// A field that does not parse as hex leaves the fallback value in place.
					lFColor = Long.parseLong(lEditFontColor.getText().toString(),16);
				} catch (Exception e) {
				}
				mDefaultNoteFontColor = lFColor; 

				long lBkgColor = lDefaultNoteBKGColor;
				try {
					lBkgColor = Long.parseLong(lEditBKGColor.getText().toString(),16);
				} catch (Exception e) {
				}
				mDefaultNoteBkgColor = lBkgColor;
				
				// The spinner position indexes fontSizeList.
				mDefaultNoteFontSize = fontSizeList[lSpinnerFontSize.getSelectedItemPosition()];
				
				// Stored directly as alpha, 0 to 255.
				mNoteTransparency = lTransparencySeekBar.getProgress();

				dialog.dismiss();
			}
		});
		// negative = cancel
		builder.setNegativeButton(R.string.dlg_btn_cancel,new DialogInterface.OnClickListener()  
		{
			public void onClick(DialogInterface dialog, int which)  
			{
				// Cancel resets both validity flags for the next time the dialog opens.
				mNoteFontColorValueOK = true;
				mNoteBKGColorValueOK = true;
				dialog.dismiss();
			}
		});

		// Created before the text watchers, which use it to enable or disable the OK button.
		dlg = builder.create();

		// Main linear layout holding every item of the dialog
		LinearLayout lMainLinerLayout = new LinearLayout(this);   
		lMainLinerLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		// Enable static mode title
		lEnableStaticSizeCheck.setText(R.string.note_property_dlg_title_enableStaticNoteSize);
		lEnableStaticSizeCheck.setLayoutParams(lLabelParams);
		lEnableStaticSizeCheck.setChecked(this.mNoteMapGraphicsStaticSizeEnabled);

		// scale factor
		lSizeTextLabel.setLayoutParams(lLabelParams);

		// Scale SeekBar
		lSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {    
			public void onStopTrackingTouch(SeekBar seekBar) {      
				/* noop */   
			}    
			public void onStartTrackingTouch(SeekBar seekBar) { /* noop */ }    
			public void onProgressChanged(SeekBar seekBar, int progress,     
				boolean fromUser) 
			{      
				// The label shows (progress + 6) × 2 percent, so progress 44 reads 100%.
				String lText = getResources().getString(R.string.note_property_dlg_title_enableStaticNoteSize) + " " + ((lSizeSeekBar.getProgress() + 6) * 2) + "%";
				lSizeTextLabel.setText(lText);   
			}    
		});
		lSizeSeekBar.setMax(194);  //(because we start from 6)
		// Inverse of the OK formula: a scale of 1.0 gives 1.0 × 50 - 6 = 44.
		int  dMinusSix = (int)(mNoteMapGraphicsScale * 50) - 6 ;
		lSizeSeekBar.setProgress(dMinusSix);
		LinearLayout.LayoutParams llparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT); 
		lSizeSeekBar.setLayoutParams(llparams2);

		lPreviewTextColor.setTypeface(tfFontType);
		lPreviewTextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)18 * GraphicsMisc.getScreenScalingMultiplier(this));
		lPreviewTextColor.setGravity(Gravity.CENTER);
		String lColor = "#ffffff";
		try {
			// Masks to 24 bits and formats six upper-case hex digits after a "#"; 0x1234 becomes
			// "#001234".
			lColor = String.format("#%06X", (0xFFFFFF & lDefaultNoteFontColor));
		} catch (Exception e) {
		}
		Log.d("DEBUG1","--> lColor =  "+lColor);				
		lPreviewTextColor.setTextColor(Color.parseColor(lColor));
		lColor = "#000000";
		try {
			lColor = String.format("#%06X", (0xFFFFFF & lDefaultNoteBKGColor));
		} catch (Exception e) {
		}
		Log.d("DEBUG1","--> lColor =  "+lColor);				
		lPreviewTextColor.setBackgroundColor(Color.parseColor(lColor));

		lPreviewTextColor.setText(R.string.str_nodes_list_edit_default_preview_msg);

		// Font color label

		LinearLayout lFontColorLinearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lParamsLayoutDisplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lFontColorLinearLayout.setLayoutParams(lParamsLayoutDisplay);

		LinearLayout.LayoutParams lColorEditDisplay = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1);
		lColorEditDisplay.gravity=Gravity.CENTER_VERTICAL; 

		LinearLayout.LayoutParams lParamsButtonDisplay= new LinearLayout.LayoutParams(100,100);
		lParamsButtonDisplay.gravity = Gravity.CENTER_VERTICAL;

		lFontColorLabel.setText(getResources().getString(R.string.str_nodes_list_edit_color_font));
		lFontColorLabel.setGravity(Gravity.CENTER_VERTICAL);
		lFontColorLabel.setLayoutParams(lLabelParams);

		lEditFontColor.setInputType(InputType.TYPE_CLASS_TEXT);
		lEditFontColor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		lEditFontColor.setBackgroundColor(Color.WHITE);
		lEditFontColor.setTextColor(Color.BLACK);
		String lFontColor = String.format("%06X", (0xFFFFFF & mDefaultNoteFontColor));
		lEditFontColor.setText(lFontColor);
		lEditFontColor.setLayoutParams(lColorEditDisplay);
		
		lSelectFontColor.setText("...");
		lSelectFontColor.setLayoutParams(lParamsButtonDisplay);
		
		lFontColorLinearLayout.addView(lEditFontColor);
		lFontColorLinearLayout.addView(lSelectFontColor);

		// BKG color label
		LinearLayout lBKGColorLinearLayout = new LinearLayout(this);
		lBKGColorLinearLayout.setLayoutParams(lParamsLayoutDisplay);
		
		lBKGColorLabel.setText(getResources().getString(R.string.str_nodes_list_edit_color_background));
		lBKGColorLabel.setGravity(Gravity.CENTER_VERTICAL);
		lBKGColorLabel.setLayoutParams(lLabelParams);

		lEditBKGColor.setInputType(InputType.TYPE_CLASS_TEXT);
		lEditBKGColor.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		lEditBKGColor.setBackgroundColor(Color.WHITE);
		lEditBKGColor.setTextColor(Color.BLACK);
		String lBKGColor = String.format("%06X", (0xFFFFFF & mDefaultNoteBkgColor));
		lEditBKGColor.setText(lBKGColor);
		lEditBKGColor.setLayoutParams(lColorEditDisplay);
		
		lSelectBKGColor.setText("...");
		lSelectBKGColor.setLayoutParams(lParamsButtonDisplay);

		lBKGColorLinearLayout.addView(lEditBKGColor);
		lBKGColorLinearLayout.addView(lSelectBKGColor);

		// Font size label
		lFontSizeLabel.setText(getResources().getString(R.string.str_nodes_list_edit_size_font));
		lFontSizeLabel.setGravity(Gravity.CENTER_VERTICAL);
		lFontSizeLabel.setLayoutParams(lLabelParams);

		// array for the spinner
		final ArrayList<String> lFontSizeList = new ArrayList<String>();
		for (int i = 0; i < fontSizeList.length; i++) 
		{
			lFontSizeList.add(String.valueOf(fontSizeList[i]));
			// Reverse map from font size to spinner position. A size not in the list falls back to
			// the position of 10.
			lFontSizeMap.put(fontSizeList[i], i);
		}

		// font size combo
		ArrayAdapter<String> fontSizeSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lFontSizeList);
		fontSizeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lSpinnerFontSize.setAdapter(fontSizeSpinnerAdapter); 
		if (lFontSizeMap.get(mDefaultNoteFontSize) != null)
		{
			lSpinnerFontSize.setSelection(lFontSizeMap.get(mDefaultNoteFontSize));
		}
		else
		{
			lSpinnerFontSize.setSelection(lFontSizeMap.get(10));
		}
		// set an input filter to display just the correct color
		lEditFontColor.setFilters(lInputFilter);
		// Exactly six hex digits enable OK and recolor the preview; anything else disables OK and
		// shows the field text in red.
		lEditFontColor.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
			public void onTextChanged (CharSequence s, int start, int before, int count) {}

			public void afterTextChanged (Editable s) {
				String lDefaultColor = "#000000";
				try {
					lDefaultColor = String.format("#%06X", (0xFFFFFF & lDefaultNoteFontColor));
				} catch (Exception e) {
				}
				String lColorHex = s.toString().toUpperCase();
				if (lColorHex.length() == 6 && lColorHex.matches("^[0-9A-F]{6}?$")) {
					try {
						lPreviewTextColor.setTextColor(Color.parseColor("#"+lColorHex));
					} catch (IllegalArgumentException e) {
						lPreviewTextColor.setTextColor(Color.parseColor(lDefaultColor));
					} catch (Exception e) {};
					mNoteFontColorValueOK = true;
					final Button lOkButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE); 
					lOkButton.setEnabled(true);
					lEditFontColor.setTextColor(Color.parseColor("#000000"));
				} else {
					mNoteFontColorValueOK = false;
					final Button lOkButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE); 
					lOkButton.setEnabled(false);
					Log.d("DEBUG1","--> Textchange for lEditFontColor  mNoteFontColorValueOK = false");
					lEditFontColor.setTextColor(Color.parseColor("#FF0000"));
				}
			}
		}); 
		// set an input filter to display just the correct color
		lEditBKGColor.setFilters(lInputFilter);
		lEditBKGColor.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
			public void onTextChanged (CharSequence s, int start, int before, int count) {}

			public void afterTextChanged (Editable s) {
				String lDefaultColor = "#000000";
				try {
					lDefaultColor = String.format("#%06X", (0xFFFFFF & lDefaultNoteBKGColor));
				} catch (Exception e) {
				}
				String lColorHex = s.toString().toUpperCase();
				if (lColorHex.length() == 6 && lColorHex.matches("^[0-9A-F]{6}?$")) {
					try {
						lPreviewTextColor.setBackgroundColor(Color.parseColor("#"+lColorHex));
					} catch (IllegalArgumentException e) {
						lPreviewTextColor.setBackgroundColor(Color.parseColor(lDefaultColor));
					} catch (Exception e) {};
					mNoteBKGColorValueOK = true;
					final Button lOkButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE); 
					lOkButton.setEnabled(true);
					lEditBKGColor.setTextColor(Color.parseColor("#000000"));
				} else {
					mNoteBKGColorValueOK = false;
					final Button lOkButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE); 
					lOkButton.setEnabled(false);

					Log.d("DEBUG1","--> Textchange for lEditFontColor  mNoteBKGColorValueOK = false");
					lEditBKGColor.setTextColor(Color.parseColor("#FF0000"));
				}

			}
		}); 

		final NwkMapActivity activity = this;
		lSelectFontColor.setOnClickListener(new View.OnClickListener() { 
			
			public void onClick(View v) 
			{
				int lColor = 0;
				
				String lHexColor = lEditFontColor.getText().toString().toUpperCase();
				try {
					// Seeds the picker with the field's color when it holds six valid hex digits,
					// and with 0 otherwise.
					if (lHexColor.matches("^[A-F0-9]{6}$")) {
						lColor = Color.parseColor("#" + lHexColor);
					} 
				} catch (IllegalArgumentException e) {
				};
				
				final ColorPickerDialog d = new ColorPickerDialog(activity, lColor, 0, getResources().getString(R.string.dlg_title_grid_style), false);
				d.setAlphaSliderVisible(false);

				// update note font color
				d.setButton(getResources().getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
			    	public void onClick( DialogInterface dialog, int which) {
			    		String lDefaultColor = "#FFFFFF";
						try {
							lDefaultColor = String.format("#%06X", (0xFFFFFF & lDefaultNoteFontColor));
						} catch (Exception e) {
						}
			    		// The picked ARGB value is cut to its last six hex digits, which drops
			    		// alpha: FF3366CC becomes 3366CC. If parsing then fails, the default color
			    		// string is used instead.
			    		String lSelectedHexColor = Integer.toHexString(d.getColor()).toUpperCase();
			    		int lSize = lSelectedHexColor.length();
			    		if (lSize > 6) {
							lSelectedHexColor = lSelectedHexColor.substring(lSize - 6, lSize);
				    	} 
						try {
							lPreviewTextColor.setTextColor(Color.parseColor("#"+lSelectedHexColor));
						} catch (IllegalArgumentException e) {
							// fall back to the default color
							lPreviewTextColor.setTextColor(Color.parseColor(lDefaultColor));
							lSelectedHexColor= lDefaultColor;
						}
						lEditFontColor.setText(lSelectedHexColor);
						mNoteFontColorValueOK = true;
						lEditFontColor.invalidate();
			    		lPreviewTextColor.invalidate();
			    		lEditFontColor.setText(lSelectedHexColor);
			    	}
				});
				d.setButton2(getResources().getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		    	d.show();
			}
	    });
		lSelectBKGColor.setOnClickListener(new View.OnClickListener() { 
			
			public void onClick(View v) 
			{
				int lColor = 0;
				
				String lHexColor = lEditBKGColor.getText().toString().toUpperCase();
				try {
					if (lHexColor.matches("^[A-F0-9]{6}$")) {
						lColor = Color.parseColor("#" + lHexColor);
					} 
				} catch (IllegalArgumentException e) {
				};
				
				final ColorPickerDialog d = new ColorPickerDialog(activity, lColor, 0, getResources().getString(R.string.dlg_title_grid_style), false);
				d.setAlphaSliderVisible(false);

				// update note background color
				d.setButton(getResources().getString(R.string.dlg_btn_ok), new DialogInterface.OnClickListener() {
			    	public void onClick( DialogInterface dialog, int which) {
			    		String lDefaultColor = "#FFFFFF";
						try {
							lDefaultColor = String.format("#%06X", (0xFFFFFF & lDefaultNoteBKGColor));
						} catch (Exception e) {
						}
			    		String lSelectedHexColor = Integer.toHexString(d.getColor()).toUpperCase();
			    		int lSize = lSelectedHexColor.length();
			    		if (lSize > 6) {
							lSelectedHexColor = lSelectedHexColor.substring(lSize - 6, lSize);
				    	} 
						try {
							lPreviewTextColor.setBackgroundColor(Color.parseColor("#"+lSelectedHexColor));
						} catch (IllegalArgumentException e) {
							// fall back to the default color
							lPreviewTextColor.setBackgroundColor(Color.parseColor(lDefaultColor));
							lSelectedHexColor= lDefaultColor;
						}
						lEditBKGColor.setText(lSelectedHexColor);
						mNoteBKGColorValueOK = true;
						lEditBKGColor.invalidate();
			    		lPreviewTextColor.invalidate();
			    		lEditBKGColor.setText(lSelectedHexColor);
			    	}
				});
				d.setButton2(getResources().getString(R.string.dlg_btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		    	d.show();
			}
	    });

		lSpinnerFontSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
			{
				// The font size is also stored as soon as the spinner changes.
				mDefaultNoteFontSize = fontSizeList[position];
			}
			public void onNothingSelected(AdapterView<?> arg0)
			{}
			});

		final String lSize =  getResources().getString(R.string.str_nodes_list_edit_opacity);

		lTransparencyLabel.setText(lSize);
		lTransparencyLabel.setGravity(Gravity.CENTER_VERTICAL);
		lTransparencyLabel.setLayoutParams(lLabelParams);

		lTransparencySeekBar.setMax(255);
		lTransparencySeekBar.setProgress(mNoteTransparency);
		
		// Opacity is shown as a percentage of 255. The integer division runs first, so 200 shows
		// 78%.
		float lValue = lTransparencySeekBar.getProgress() * 100 / 255;
		int lTransparencyPos = Math.round(lValue);
		String lText = getResources().getString(R.string.str_nodes_list_edit_opacity) + " " + lTransparencyPos + "%";
		lTransparencySeekBar.setLayoutParams(llparams2);
		lTransparencyLabel.setText(lText);

		lTransparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {    
			public void onStopTrackingTouch(SeekBar seekBar) {      
				/* noop */   
			}    
			public void onStartTrackingTouch(SeekBar seekBar) { /* noop */ }    
			public void onProgressChanged(SeekBar seekBar, int progress,     
				boolean fromUser) 
			{      
				float lValue = lTransparencySeekBar.getProgress() * 100 / 255;
				int lTransparencyPos = Math.round(lValue);
				String lText = getResources().getString(R.string.str_nodes_list_edit_opacity) + " " + lTransparencyPos + "%";
				lTransparencyLabel.setText(lText);    				
			}    
		});

		lMainLinerLayout.addView(lSizeTextLabel);
		lMainLinerLayout.addView(lEnableStaticSizeCheck);
		lMainLinerLayout.addView(lSizeSeekBar);
		lMainLinerLayout.addView(lFontColorLabel);
		lMainLinerLayout.addView(lFontColorLinearLayout);
		lMainLinerLayout.addView(lBKGColorLabel);
		lMainLinerLayout.addView(lBKGColorLinearLayout);
		lMainLinerLayout.addView(lFontSizeLabel);
		lMainLinerLayout.addView(lSpinnerFontSize);		
		lMainLinerLayout.addView(lTransparencyLabel);
		lMainLinerLayout.addView(lTransparencySeekBar);

		lMainLinerLayout.addView(lPreviewTextColor);

		dlg.setTitle(R.string.note_property_title);
		dlg.setView(lMainLinerLayout);
		dlg.show();
		return;
   }   
   
   /**
    * Edits node icon size scaling and static mode. OK stores both and refreshes, so icons are
    * rebuilt at the new size.
    */
   void OpenNodeIconStyleDialog () {
   Builder dlg = new Builder(this);
   LinearLayout ll = new LinearLayout(getApplicationContext());
   ll.setOrientation(LinearLayout.VERTICAL);
   final CheckBox enableStaticSizeCheck = new CheckBox(getApplicationContext());
   enableStaticSizeCheck.setText(R.string.dlg_title_enableStaticIconSize);
   LinearLayout.LayoutParams llparams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
   enableStaticSizeCheck.setLayoutParams(llparams1);
   enableStaticSizeCheck.setChecked(mNodeMapIconStaticSizeEnabled);
   final TextView sizeText = new TextView(getApplicationContext());
   sizeText.setLayoutParams(llparams1);
   final SeekBar sizeSeek = new SeekBar(getApplicationContext());
   sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {    
		public void onStopTrackingTouch(SeekBar seekBar) {      /* noop */   }    
		public void onStartTrackingTouch(SeekBar seekBar)
		{ /* noop */ }    
		public void onProgressChanged(SeekBar seekBar, int progress,     boolean fromUser) 
		{      
			sizeText.setText(new StringBuffer().append(getResources().getString(R.string.dlg_title_nodeiconsize))
											   .append(" ").append((sizeSeek.getProgress() + 6) * 2).append("%")
											   .toString());   
		}
    });
    sizeSeek.setMax(194);  // progress starts from 6
    // A scale of 1.0 starts the bar at 44, which reads 100%.
    int mutateur = (int)(mNodeMapIconScale * 50) - 6 ;
    sizeSeek.setProgress(mutateur);
    LinearLayout.LayoutParams llparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    sizeSeek.setLayoutParams(llparams2);
    ll.addView(sizeText);
    ll.addView(enableStaticSizeCheck);
    ll.addView(sizeSeek);
    dlg.setTitle(R.string.dlg_title_nodemapicon_style);
	dlg.setView(ll);
   dlg.setPositiveButton(R.string.dlg_btn_ok, new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int which) {
			int  mutateurEnd = sizeSeek.getProgress() + 6;// from 6 to 200% (100% => drawable scale 1)
			float scale = (float)mutateurEnd * 0.02f;
			mNodeMapIconScale = scale;
			mNodeMapIconStaticSizeEnabled = enableStaticSizeCheck.isChecked();
			RefreshMap();
			dialog.dismiss();
	   		  }
		});
	dlg.setNegativeButton(R.string.dlg_btn_cancel, new DialogInterface.OnClickListener() {
	       @Override
	       public void onClick(DialogInterface dialog, int which) {
	           dialog.dismiss();
	       }
		});
    AlertDialog alert = dlg.create();
    alert.show();
   }

   @Override
   public void onBackPressed() {
	   // Back requests an app-wide shutdown instead of just finishing this screen.
	   NwkBaseStationActivity.requestShutdown(getApplicationContext());
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
	  
      super.onCreate(savedInstanceState);
      setContentView(R.layout.map);  

      // The handler must exist before setupMapView, which passes it to the compass overlay and
      // triggers RefreshMap.
      mMapHandler = new MapHandler(this);
      
      TextView textview = (TextView)findViewById(R.id.mapHeaderInfo1);
      if (GraphicsMisc.isScreenAtLeastLarge(getApplicationContext()))
      {
    	  textview.setTextSize(15.0f);
      } else {
    	  textview.setTextSize(10.0f);
      }
      // Order matters: settings supply zoom, positions and styles for setupMapView, and the data
      // listener registered last calls RefreshMap, which needs the map.
      loadSettings();
      setupGPS();
      setupMapView();
      fillDataFirstTime();
      // Lifts the header above the zoom controls by their upper padding plus 40 dp.
      RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)textview.getLayoutParams();
      rlParams.setMargins(0, 0, 0, 
    		  (int)( (map.getZoomUpperPadding() * 1) + GraphicsMisc.convertDpToPx(getApplicationContext(), 40.0f)) );

	  // Receives download progress and completion from the map downloader service; the wizard
	  // action is listed in this filter as well.
	  IntentFilter filter = new IntentFilter();
	  filter.addAction("nwk.baseStation.smartrek.action.MESSAGE_MAPDOWNLOADERSERVICE_PROCESSED");
	  filter.addAction("nwk.baseStation.smartrek.action.MESSAGE_MAPDOWNLOADERSERVICE_PENDING");
 	  filter.addAction("nwk.baseStation.smartrek.WizardTutorialActivity.ACTION_INITIALIZE_MAP");
	  filter.addCategory(Intent.CATEGORY_DEFAULT);
	  mapDownloaderServiceReceiver = new MapDownloaderServiceReceiver();
	  registerAppReceiver(mapDownloaderServiceReceiver, filter);
	  
	  // Applies a zero position, cursor position and zoom received from another component, muting
	  // the map listener during the move and rereading tiles from disk.
	  mNFCReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent queriedIntent) {
	            NwkGlobals.MapConfig.setZeroPosition( 
	         		   new GeoPoint(
	   	               queriedIntent.getIntExtra(EXTRA_ZEROPOS_LATE6, NwkGlobals.MapConfig.getZeroPosition().getLatitudeE6()),
	   	               queriedIntent.getIntExtra(EXTRA_ZEROPOS_LONE6, NwkGlobals.MapConfig.getZeroPosition().getLongitudeE6()) ));
	            NwkGlobals.MapConfig.setLastMapCursorPosition( 
	         		   new GeoPoint(
	   	               queriedIntent.getIntExtra(EXTRA_LASTCURSORPOS_LATE6, NwkGlobals.MapConfig.getLastMapCursorPosition().getLatitudeE6()),
	   	               queriedIntent.getIntExtra(EXTRA_LASTCURSORPOS_LONE6, NwkGlobals.MapConfig.getLastMapCursorPosition().getLongitudeE6()) ));
	            NwkGlobals.MapConfig.lastZoomLevel = queriedIntent.getIntExtra(EXTRA_LASTZOOM, NwkGlobals.MapConfig.lastZoomLevel);
	            mapEventListenerEnabled = false;
	            map.getController().setZoom(NwkGlobals.MapConfig.lastZoomLevel);
	            map.getController().setCenter(NwkGlobals.MapConfig.getLastMapCursorPosition());
	            mapEventListenerEnabled = true;
	            ClearMapTilesRAMBuffer();
	            RefreshMap();
	         } 
	  };
	  
	  mWizardReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent queriedIntent) {
				
				// Runs initializeMap only while isMapInitialized is false, and initializeMap sets
				// it, so later broadcasts are ignored unless setIsMapInitialized resets the flag.
				// The coordinates default to the current cursor position.
				if (queriedIntent != null && queriedIntent.getAction() != null && queriedIntent.getAction().equals("nwk.baseStation.smartrek.WizardTutorialActivity.ACTION_INITIALIZE_MAP") && !isMapInitialized) {
	            	double mLatitude = queriedIntent.getDoubleExtra("latitude", NwkGlobals.MapConfig.getLastMapCursorPosition().getLatitude());
	            	double mLongitude = queriedIntent.getDoubleExtra("longitude", NwkGlobals.MapConfig.getLastMapCursorPosition().getLongitude());
	            	
	            	GeoPoint geoPoint = new GeoPoint(mLatitude, mLongitude);
	            	initializeMap(geoPoint);
	            	Log.d("wizard", "latitude " + mLatitude + " longitude " + mLongitude);
	            	Log.d("wizard", "geopoint " + geoPoint.getLatitude() + " longitude " + geoPoint.getLongitude());
				}
			} 
	  };
	  
	  // All receivers are registered through registerAppReceiver, so on newer platforms they are
	  // not exported.
	  registerAppReceiver(mNFCReceiver, new IntentFilter(ACTION_RECEIVEDNFCCHANGE));
	  registerAppReceiver(internalBarcodeReceiver, new IntentFilter(ACTION_BARCODERXINTENT));
	  registerAppReceiver(mWizardReceiver, new IntentFilter("nwk.baseStation.smartrek.WizardTutorialActivity.ACTION_INITIALIZE_MAP"));
	  startGPS();
   }

   /**
    * On API 33 and later, registers with RECEIVER_NOT_EXPORTED so other apps cannot send to the
    * receiver; older versions use the plain overload.
    */
   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
	   if (Build.VERSION.SDK_INT >= 33) {
		   registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	   } else {
		   registerReceiver(receiver, filter);
	   }
   }
   
   @Override
   protected void onResume()  {
	   super.onResume();
	   // The compass sensors run only while the screen is in the foreground.
	   if (!compassOverlay.isCompassEnabled()  ){
		   compassOverlay.enableCompass();
	   }
   }

   @Override
   protected void onPause(){
	   // Closes any open bubble and flushes the painter's RAM cache before pausing.
	   hideAnnotationBubble();
	   mapOverlay_cachedPainter.GarbageCollectRamCache(true);
	   if (compassOverlay.isCompassEnabled()) {
		   compassOverlay.disableCompass();
	   }
      super.onPause();
   }

   @Override
   protected void onDestroy() {
      // Tears down GPS, the receivers, any running download and the database listener, then saves
      // settings. Finally it removes every queued handler message and posted runnable, so none
      // runs after destruction.
      shutdownGPS();
      unregisterReceiver(this.internalBarcodeReceiver);
      unregisterReceiver(mNFCReceiver);
      unregisterReceiver(mWizardReceiver);
      if (mapDownloadPendingFlag)
      	CancelMapDownload(true);
      this.unregisterReceiver(mapDownloaderServiceReceiver);
      NwkGlobals.getDatabaseUIThreadSyncer().removeOnDBPackageReceivedListener(mDbSyncListener);
      saveSettings();
      mMapHandler.removeCallbacksAndMessages(null);
      super.onDestroy();
   }

   /**
    * One flag allows a single icon worker at a time; the other is a one-shot cancel request that
    * the worker consumes.
    */
   private AtomicBoolean mAsyncGenerateNodeIconsThreadRunningFlag = new AtomicBoolean(false);
   private AtomicBoolean mAsyncGenerateNodeIconsThreadCancelRequestFlag = new AtomicBoolean(false);
   
   DatabaseUIThreadSyncer.OnDBPackageReceivedListener mDbSyncListener = null;
   
   @Override
   public boolean isRouteDisplayed() {
	   return false;
   }
   
   /**
    * Asks for confirmation before deleting the painted cache or the cache for the current mode.
    * While a download is pending, the request is refused with a log bar message.
    */
   public void Dlg_CleanCache( final boolean isPaintLayer) {
      if (!mapDownloadPendingFlag) {
    	  Builder builder = new Builder(this);
	      builder.setIcon(R.drawable.image_delete);
	      builder.setTitle(R.string.dlg_title_deleteCache);
	      builder.setInverseBackgroundForced(true);
	      builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {
	                 CleanCache(isPaintLayer);
	                 dialog.dismiss();
	              }
	          });
	      builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {
	                 dialog.dismiss();
	              }
	          });
	      AlertDialog alert = builder.create();
	      alert.show();
      } else {
         NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), 
        								  	    getResources().getString(R.string.toast_cannotDeleteWhileDownloading),
        								  	    true);
      }
   }
   
   /**
    * Deletes one folder in the background: the painted tiles (after the painter's RAM cache is
    * flushed), or the satellite or street cache according to the current mode. The first task
    * argument is the message shown when done.
    */
   public void CleanCache(boolean isPaintLayer) {
      if (isPaintLayer) {
    	 mapOverlay_cachedPainter.GarbageCollectRamCache(true);
         new CleanCacheTask().executeContent(new String[] {getResources().getString(R.string.toast_paintMapCacheDeleted), str_tileRelDirPath_painter});
      } else if (isSatelliteModeFlag) {
         new CleanCacheTask().executeContent(new String[] {getResources().getString(R.string.toast_satMapCacheDeleted), str_tileRelDirPath_satellite});
      } else {
         new CleanCacheTask().executeContent(new String[] {getResources().getString(R.string.toast_streetMapCacheDeleted), str_tileRelDirPath_street});
      }
   }

   /**
    * Broadcasts a cancel to the downloader service and clears the pending flag at once, without
    * waiting for the service.
    */
   public void CancelMapDownload(boolean doToast) {
      final Intent msgIntent = new Intent();
      msgIntent.setAction("nwk.baseStation.smartrek.action.MESSAGE_TO_MAPDOWNLOADERSERVICE_CANCEL");
      msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
      sendBroadcast(msgIntent);
      mapDownloadPendingFlag = false;
      if (doToast) Toast.makeText(getBaseContext(), R.string.toast_canceled, Toast.LENGTH_SHORT).show();
   }
   
   /**
    * Tiles for zoom levels 3 to 9 inside the fixed base-map box from NwkGlobals.
    */
   private ArrayList<DrawableTilesOverlay.Tile> getBaseMapTiles() {
	   return DrawableTilesOverlay.getAllTilesInBoundingBox_ZoomsSet(new BoundingBox(NwkGlobals.MAPCACHE_BASEMAP_TL, NwkGlobals.MAPCACHE_BASEMAP_LR),
					3, 9);
   }
   
   /**
    * Starts the downloader service with every tile to fetch. A second request while one is pending
    * is refused with a toast.
    */
   public void RequestMapDownload(boolean isSatelliteMap, boolean isBaseMap, int mapSource){
      if (!mapDownloadPendingFlag) {
	         mapDownloadPendingFlag = true;
	         mapDownloadPending_isSatelliteFlag = isSatelliteMap;
	         
	         // The area is a 12 km square centered on the zero position, with its top-left corner
	         // at (-6, +6) km and its lower-right corner at (+6, -6) km.
	         GpsCalc.Coor2D zoneToFetch = new GpsCalc.Coor2D(); 
	         zoneToFetch.SetUnit(GpsCalc.GpsCalcUnit.KILOMETER);
	         zoneToFetch.SetReference(NwkGlobals.MapConfig.getZeroPosition());
	         
	         // 12 km x 12 km square around the zero position
	         zoneToFetch.SetXY( -6.0, 6.0);
	         final GeoPoint zoneToFetch_tl = new GeoPoint(zoneToFetch.GetPosition());
	         
	         zoneToFetch.SetXY( 6.0, -6.0);
	         final GeoPoint zoneToFetch_lr = new GeoPoint(zoneToFetch.GetPosition());
	         
	         final BoundingBox zoneBb = new BoundingBox(zoneToFetch_tl, zoneToFetch_lr);
	         final ArrayList<DrawableTilesOverlay.Tile> tiles;
	         if (isBaseMap) {
	        	 tiles = getBaseMapTiles();
	         } else {
	        	 // All zoom levels for that area, as DrawableTilesOverlay defines them.
	        	 tiles = DrawableTilesOverlay.getAllTilesInBoundingBox_AllZooms(zoneBb); // get the list of tiles
	         }

	         // One or more base URLs, passed as urlbase_0 to urlbase_(n-1), with their count in
	         // urlbcount.
	         String[] urlBaseDirList = NwkMapSource.getSourceURL(mapSource, mapDownloadPending_isSatelliteFlag);
	         
	         final Intent msgIntent = new Intent(getApplicationContext(), MapDownloaderService.class);
	         msgIntent.putExtra("urlcount", tiles.size());
	         msgIntent.putExtra("urlbcount", urlBaseDirList.length);

	         for (int i = 0; i < urlBaseDirList.length; i++) {
	        	msgIntent.putExtra("urlbase_" + String.valueOf(i), urlBaseDirList[i]);
	         }
	         
		     if (mapDownloadPending_isSatelliteFlag) {
	        	msgIntent.putExtra("urldest", str_tileRelDirPath_satellite);
		     } else {
	            msgIntent.putExtra("urldest", str_tileRelDirPath_street);
		     }
		     for(int i = 0; i < tiles.size(); i++) {
		    	 // The source name uses a quadkey when the source does. The destination always
		    	 // uses the plain tile number with the destination extension, so cached files
		    	 // share one layout whatever the source.
		    	 String relUrlStr = tiles.get(i).getTileNumber(NwkMapSource.usesQuadKey(mapSource)) + NwkMapSource.getSourceFileExt(mapSource);
		    	 String relDestUriStr = tiles.get(i).getTileNumber(false) + NwkMapSource.getDestFileExt(mapSource);
		         msgIntent.putExtra("url_" + String.valueOf(i), relUrlStr);
		         msgIntent.putExtra("urld_" + String.valueOf(i), relDestUriStr);
		     }
	         // Extras: urlcount tiles, each as url_i (remote) and urld_i (local), plus the
	         // destination folder in urldest.
	         startService(msgIntent);
	         NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), 
											  	       getResources().getString(R.string.logbar_mapDownloadStarted),
											  	       true);
   	         Toast.makeText(getBaseContext(), 
   	        		        getResources().getString(R.string.toast_downloading) + 
   	        		        " " + 
   	        		        Integer.toString(tiles.size()) + 
   	        		        " " + 
   	        		        getResources().getString(R.string.toast_tilesEllipsis), 
   	        		        Toast.LENGTH_SHORT).show();
      } else {
         Toast.makeText(getBaseContext(), 
        		        R.string.toast_cannotStartNewMapDownload, 
        		        Toast.LENGTH_SHORT).show();
      }    	 
   }

   /**
    * Subscribes to the database syncer. Each package replaces the node cursor, hands over its
    * row-copy cache and refreshes the map. The syncer's onDestroy drops both cursor references.
    */
   public void fillDataFirstTime() {
	   mDbSyncListener = new DatabaseUIThreadSyncer.OnDBPackageReceivedListener() {
		public void onReceivedDBPackage(DatabaseUIThreadSyncer.DBPackage pPk) {
			if (pPk != null) {
				mNodeCursorDB = pPk.mCursorAll;
				mCursorDBContentValueCache = pPk.popContentValuesListCache();
				RefreshMap();
			}
		}

		public void onDestroy() {
			mNodeCursorDB = null;
			mNoteCursorDB = null;
		}
	};
	NwkGlobals.getDatabaseUIThreadSyncer().addOnDBPackageReceivedListener(mDbSyncListener);
   }
   
   /**
    * Restarts the loader; its result lands in onLoadFinished.
    */
   public void fillData() {
	   NwkMapActivity.this.getSupportLoaderManager().restartLoader(MAP_DBLOADER_ID, null, this);
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
   	  if (id == MAP_DBLOADER_ID) {
	      // create and return a CursorLoader that will take care of creating a Cursor for the data being displayed.
	      String selection = null;
	      String[] projection = NwkSensor.projection;
	      
		  CursorLoader cursorLoader = new CursorLoader(this,
				  									   NwkSensor.Sensors.CONTENT_URI, projection, selection, null, null);
	      // Content changes trigger reloads at most once every 12 seconds.
	      cursorLoader.setUpdateThrottle(12000L);
	      return cursorLoader;
   	  } else {
   		  return null;
   	  }
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	  // Loader results replace the node cursor just as syncer packages do.
	  if (loader.getId() == MAP_DBLOADER_ID) {
		  mNodeCursorDB = data;
		  RefreshMap();
	  }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
	  if (loader.getId() == MAP_DBLOADER_ID) {
		  mNodeCursorDB = null;
	  }
   }

	/**
	 * CleanCacheTask encapsulates execution of the clean up opcode
	 */
	private class CleanCacheTask extends CustomAsyncTask<String,Void,String> {
		/**
		 * Indeterminate progress dialog shown while deleting.
		 */
		private ProgressDialog dlg;

		@Override
		protected void onPreExecute() { // (UI Thread)
			dlg = ProgressDialog.show(getParent(),
					getResources().getString(R.string.dlg_progress_deleting), 
					getResources().getString(R.string.dlg_progress_standby),   
					true);
		}

		@Override
		protected String doInBackground(String... inputStr) { // (non-UI thread)
			// Arguments are the message first, then the folders to delete. With no folder the
			// result is empty, and onPostExecute only dismisses the dialog.
			if (inputStr.length > 1) {
				for (int i = 1; i < inputStr.length; i++) {
					SDCard.DeleteFolderRecursiveInSD(inputStr[i]);
				}
				return inputStr[0];
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) { // (UI Thread)
			dlg.dismiss();
			// After a deletion the RAM buffers are cleared so removed tiles disappear, and the
			// message goes to the log bar.
			if (result.length() > 0) {
	             ClearMapTilesRAMBuffer();
	             RefreshMap(false);
	             NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), result,	false);
			}
		}
	}

	/**
	 * Handles progress and completion broadcasts from the downloader service.
	 */
	public class MapDownloaderServiceReceiver extends BroadcastReceiver {
	    public static final String ACTION_RESP = "nwk.baseStation.smartrek.action.MESSAGE_MAPDOWNLOADERSERVICE_PROCESSED";
	    public static final String ACTION_PENDING = "nwk.baseStation.smartrek.action.MESSAGE_MAPDOWNLOADERSERVICE_PENDING";

	    @Override
	    public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives while no download is pending makes it send a cancel again,
            // without a toast.
            if (!mapDownloadPendingFlag) {
               CancelMapDownload(false);
            } else {
               String resultTxt = intent.getStringExtra("omsg");
               String errorTxt = intent.getStringExtra("errmsg");
               // Completion clears the pending flag and refreshes the menu. It reports success if
               // omsg is non-empty, else errmsg if present, else a generic failure, and then the
               // tiles are reread.
               if (intent.getAction().equals(ACTION_RESP)) {
                   NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), 
   		  	 										  getResources().getString(R.string.logbar_mapDownloadStopped),
   		  	 										  false);
                   mapDownloadPendingFlag = false;
                   updateMapMenuState();
                   if (resultTxt.length() > 0) {
                       NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), 
             		  	 										  getResources().getString(R.string.toast_cachingCompleted),
             		  	 										  false);
                   } else if (errorTxt != null && errorTxt.length() > 0) {
                       NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), 
                    		   								  errorTxt,
                    		   								  true);
                   } else {
                       NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), 
                				  						     getResources().getString(R.string.toast_failedToCacheMap),
                				  						     true);
                   }
                   ClearMapTilesRAMBuffer();
                   RefreshMap(false);
               } else if (intent.getAction().equals(ACTION_PENDING)) {
                   String msgPreamble = "";
                   // Progress text gets a "Sat: " prefix for satellite downloads.
                   if (mapDownloadPending_isSatelliteFlag) {
                      msgPreamble = "Sat: ";
                   }
                   NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), 
                		   								  msgPreamble + resultTxt,
                		   								  false);
               }
            }
	    }
	}
	
	// ------------------------------------------------------------
	
	private void SetNodeLocViaBarcode() {
		// Opens the scanner and asks it to broadcast results on ACTION_BARCODERXINTENT.
		ScanditActivity.startActivity(this, ACTION_BARCODERXINTENT);
	}

	/**
	 * Moves the node identified by a scanned code to the current cursor position. The code must
	 * decode and give a valid node type, and the node is matched on both MAC and serial number.
	 */
	private void processUPCResult(String upc) {
		if (upc != null) {
			boolean errorFlag = true;
			String errorMsg = "";
			if (this.barcodeDecoder.Decode(upc, getApplicationContext().getResources())) {
				if (NwkSensor.Constants.Type.isValid(this.barcodeDecoder.getNodeType())) {
					String mac = this.barcodeDecoder.getMacAddress();    	   
					String serial = this.barcodeDecoder.getSerialNumber();
					final String where = "((mac=?) AND (serialNumber=?))";
					final String[] whereArgs = new String[] { String.valueOf(mac), String.valueOf(serial) };
					Cursor cursor = getContentResolver().query(NwkSensor.Sensors.CONTENT_URI,
															  NwkSensor.projection,
															  where,
															  whereArgs,
															  null);
					boolean foundAtLeastOneNode = false;
			        if (cursor != null) {
			        	// Only the first matching row is moved.
			        	if (cursor.moveToFirst()) {
			        		foundAtLeastOneNode = true;
			            	long rowID = cursor.getLong(cursor.getColumnIndexOrThrow(android.provider.BaseColumns._ID));
			            	String nodeName = cursor.getString(cursor.getColumnIndexOrThrow("name"));

			            	// move the node to the current map cursor position
						    ContentValues values = new ContentValues();
						    // Coordinates are written as E6 integers, the form the icon thread
						    // reads back.
						    values.put("latitude", NwkGlobals.MapConfig.getLastMapCursorPosition().getLatitudeE6());
						    values.put("longitude", NwkGlobals.MapConfig.getLastMapCursorPosition().getLongitudeE6());

						    final String where2 = android.provider.BaseColumns._ID + " = " + Long.toString(rowID);

						    getContentResolver().update(NwkSensor.Sensors.CONTENT_URI, values, where2, null);
						    
						    String msg = getResources().getString(R.string.toast_nodePositionChanged_p1);
						    msg += " ";
						    if (nodeName.length() > 0) msg += nodeName + " ";
						    msg += getResources().getString(R.string.toast_nodePositionChanged_p2);
			            	
			            	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			            	// Requests a one-time fast poll and asks for the database to be saved
			            	// to disk.
			            	DatabaseUIThreadSyncer.sendRequestOneTimeFastPollIntent(getApplicationContext());
						    NwkBaseStationActivity.requestSaveDBToDisk(getApplicationContext());
			        	} 
			        	cursor.close();
			        }
			        if (!foundAtLeastOneNode) 
		        	  Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_noNodeFound), Toast.LENGTH_LONG).show();

			        // A decoded code counts as success even when no node matched; that case has
			        // its own toast.
			        errorFlag = false;
				} else {
					errorMsg =getResources().getString(R.string.barcodedecode_typerangecomboinvalid);
				}
			}
		
			if (errorFlag) {
				// A decode failure shows the decoder's message and a bad type shows the range
				// message; the raw code is shown as well.
				if (errorMsg.length() == 0) errorMsg = this.barcodeDecoder.getErrorMessage();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_upcBarcodeError) + "\n" + errorMsg + "\n" + upc, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with request code 49374 are parsed. Result code 0 is RESULT_CANCELED on the
		// platform, so cancelled scans are ignored.
		if (requestCode == 49374 && resultCode != 0) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				String upc = scanResult.getContents();
				processUPCResult(upc);
			}
		}
	}
}
