/*
 * Exercises the map tab under Robolectric with native graphics. Nodes inserted through the content
 * provider appear as icons once the database syncer and icon worker run. GPS fixes, menu actions,
 * drags and scanned labels move the map, the cursor and stored node positions. A local tile server
 * feeds the tile download service, whose cache then draws on the map. The server URL is injected
 * through a static override that tearDown clears while stopping the program, and the last test
 * checks the offset maths and the tile lists without any UI.
 */
package nwk.baseStation.smartrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mapquest.android.maps.AnnotationView;
import com.mapquest.android.maps.BoundingBox;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.Overlay;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import nwk.baseStation.smartrek.barcodeIntegrator.ScanditActivity;
import nwk.baseStation.smartrek.providers.NwkSensor;
import tileserver.TileServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	/**
	 * Set only by the tile download test; tearDown stops it when present.
	 */
	private TileServer mServer;

	@After
	public void tearDown() throws Exception {
		StartTest.stopProgram();
		if (mServer != null) mServer.stop();
		// Clears the static override so later tests use the normal tile source.
		NwkMapSource.TILE_SERVER_OVERRIDE = null;
	}

	static NwkMapActivity openMapTab(TabActivity main) throws Exception {
		NwkMapActivity map = (NwkMapActivity) StartTest.openTab(main, NwkMapActivity.TAB_TAG);
		map.openOptionsMenu();
		ShadowLooper.idleMainLooper();
		return map;
	}

	/**
	 * Inserts a type-3 node with latitude and longitude stored in microdegrees, and returns the id
	 * from the last path segment of the URI.
	 */
	static long addNode(String name, String mac, String serial, GeoPoint at) {
		ContentValues v = new ContentValues();
		v.put("type", 3);
		v.put("name", name);
		v.put("mac", mac);
		v.put("serialNumber", serial);
		v.put("latitude", at.getLatitudeE6());
		v.put("longitude", at.getLongitudeE6());
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(NwkSensor.Sensors.CONTENT_URI, v);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** Lets the database syncer and the icon worker run until the node layer holds count icons. */
	static DrawablePOINodeOverlay waitForIcons(MapViewCustom map, int count) throws Exception {
		// Takes the first node overlay in the map's list and requests a one-time fast poll so the
		// syncer picks up new rows. It then polls up to 200 times at 20 ms, about four seconds,
		// and fails if the count still differs.
		DrawablePOINodeOverlay nodes = null;
		for (Overlay o : map.getOverlays()) {
			if (o instanceof DrawablePOINodeOverlay && nodes == null) nodes = (DrawablePOINodeOverlay) o;
		}
		DatabaseUIThreadSyncer.sendRequestOneTimeFastPollIntent(map.getContext());
		for (int i = 0; i < 200 && nodes.size() != count; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(count, nodes.size());
		return nodes;
	}

	/**
	 * Unlike IpCamTest's touch, this one does not drain the looper; callers idle it themselves.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static String header(NwkMapActivity map) {
		return ((TextView) map.findViewById(R.id.mapHeaderInfo1)).getText().toString();
	}

	@Test
	public void mapTabShowsNodesFollowsGpsAndCursorPlacesScannedNodesAndOpensTappedNode() throws Exception {
		GeoPoint center = NwkGlobals.defaultGeoPoint;
		// The two nodes sit 3000 microdegrees east and west of the default centre.
		long idA = addNode("Pump A", "10.0.0.7", "AB-1", new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6() + 3000));
		addNode("Pump B", "10.0.0.8", "AB-2", new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6() - 3000));
		TabActivity main = (TabActivity) StartTest.startProgram();
		NwkMapActivity activity = openMapTab(main);
		MapViewCustom map = (MapViewCustom) activity.findViewById(R.id.map);
		map.getController().setZoom(14);
		DrawablePOINodeOverlay nodes = waitForIcons(map, 2);

		// a GPS fix with the map locked to GPS (the first-run state) recentres the map and the cursor
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// 0.001 degree north is 1000 microdegrees, the amount the map centre must move, and the
		// header shows the latitude to three decimals.
		fix.setLatitude(center.getLatitude() + 0.001);
		fix.setLongitude(center.getLongitude());
		Shadows.shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertEquals(center.getLatitudeE6() + 1000, map.getMapCenter().getLatitudeE6());
		assertTrue(header(activity), header(activity).contains("Lat: " + String.format("%.3f", center.getLatitude() + 0.001)));

		// zero at the map centre, then unlock and drag the map: the header shows the cursor's offset
		Shadows.shadowOf(activity).clickMenuItem(R.id.mapmenu_patched_setZero);
		assertTrue(header(activity), header(activity).contains("P: (0, 0) m"));
		Shadows.shadowOf(activity).clickMenuItem(R.id.mapmenu_patched_lockUnlock);
		// Drags 100 px to the right from the centre; the regex accepts a y of 0 or -0, and the x
		// offset must be negative.
		int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
		touch(map, MotionEvent.ACTION_DOWN, cx, cy);
		touch(map, MotionEvent.ACTION_MOVE, cx + 40, cy);
		touch(map, MotionEvent.ACTION_MOVE, cx + 100, cy);
		touch(map, MotionEvent.ACTION_UP, cx + 100, cy);
		ShadowLooper.idleMainLooper();
		assertTrue(header(activity), header(activity).matches("(?s).*P: \\(-\\d+, -?0\\) m.*"));
		assertFalse(header(activity).contains("P: (0, 0)"));

		// scanning the label of a stored node moves it to the cursor; an unknown node and a bad code say so
		Shadows.shadowOf(activity).clickMenuItem(R.id.mapmenu_patched_setNodeLoc);
		// The scanner activity is started with an action name for its reply; the test sends each
		// scan result by broadcasting that action to this package.
		Intent scan = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ScanditActivity.class.getName(), scan.getComponent().getClassName());
		String reply = scan.getStringExtra(ScanditActivity.EXTRA_RESULTACTION);
		// A label whose type, mac and sn match Pump A moves that node to the last cursor position.
		activity.sendBroadcast(new Intent(reply).setPackage(activity.getPackageName()).putExtra(ScanditActivity.EXTRA_UPC, "type=3;mac=10.0.0.7;sn=AB-1"));
		ShadowLooper.idleMainLooper();
		Cursor c = activity.getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, new String[] { "latitude", "longitude" }, "_id=?", new String[] { "" + idA }, null);
		assertTrue(c.moveToFirst());
		assertEquals(NwkGlobals.MapConfig.getLastMapCursorPosition().getLongitudeE6(), c.getInt(1));
		assertEquals(NwkGlobals.MapConfig.getLastMapCursorPosition().getLatitudeE6(), c.getInt(0));
		c.close();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Pump A"));
		// A well-formed label with no matching node gives the no-node toast, and text with no
		// fields gives a toast that begins with the barcode error message.
		activity.sendBroadcast(new Intent(reply).setPackage(activity.getPackageName()).putExtra(ScanditActivity.EXTRA_UPC, "type=3;mac=10.0.0.99;sn=ZZ"));
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.toast_noNodeFound), ShadowToast.getTextOfLatestToast());
		activity.sendBroadcast(new Intent(reply).setPackage(activity.getPackageName()).putExtra(ScanditActivity.EXTRA_UPC, "hello"));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.toast_upcBarcodeError)));

		// tapping node B's icon shows its bubble; a long press on the bubble opens the node's screen
		nodes = waitForIcons(map, 2);
		POINodeOverlayItem itemB = null;
		for (int i = 0; i < nodes.size(); i++) {
			// Items carry the node id as their title, so B is the item whose title is not idA.
			if (!nodes.getItemExt(i).getTitle().equals("" + idA)) itemB = nodes.getItemExt(i);
		}
		Point p = map.getProjection().toPixels(itemB.getPoint(), null);
		touch(map, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
		touch(map, MotionEvent.ACTION_UP, p.x, p.y - 5);
		ShadowLooper.idleMainLooper();
		AnnotationView bubble = null;
		// The bubble is found as an AnnotationView child of the map.
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof AnnotationView) bubble = (AnnotationView) map.getChildAt(i);
		}
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertTrue(bubble.getText().toString().startsWith("Pump B"));
		bubble.performLongClick();
		Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The opened screen is the activity for node type 3, with B's id as the _id extra and as
		// the global current item.
		assertEquals(NwkSensor.Constants.Type.createNode(3).getActivityClass().getName(), opened.getComponent().getClassName());
		assertEquals(Long.parseLong(itemB.getTitle()), opened.getLongExtra("_id", -1));
		assertEquals(Long.parseLong(itemB.getTitle()), NwkGlobals.nodeList_currentItemId);
	}

	/** Opens the map's "More" menu and clicks the entry with this title. */
	static void clickMore(NwkMapActivity activity, int titleRes) {
		// Searches the More dialog's list for an entry with the given title and clicks its index;
		// throws if no entry matches.
		Shadows.shadowOf(activity).clickMenuItem(R.id.mapmenu_patched_more);
		ShadowLooper.idleMainLooper();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = menu.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(activity.getString(titleRes))) {
				Shadows.shadowOf(menu).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu entry " + activity.getString(titleRes));
	}

	/**
	 * Skips started services other than the map downloader, and fails if the queue runs out first.
	 */
	static Intent nextDownloadRequest() {
		Intent i;
		do {
			i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (i != null && !i.getComponent().getClassName().equals(MapDownloaderService.class.getName()));
		assertNotNull(i);
		return i;
	}

	/** the share of the map's pixels that show a street tile of the stand-in server */
	static double streetTileShare(MapViewCustom map) {
		// Draws the map into a bitmap and samples every 7th pixel on each axis, counting the
		// pixels close to either street tile colour.
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		int tilePixels = 0, all = 0;
		for (int x = 0; x < shot.getWidth(); x += 7) {
			for (int y = 0; y < shot.getHeight(); y += 7, all++) {
				if (near(shot.getPixel(x, y), TileServer.STREET_RGB[0]) || near(shot.getPixel(x, y), TileServer.STREET_RGB[1])) tilePixels++;
			}
		}
		return tilePixels / (double) all;
	}

	/** the tiles are kept as RGB_565, which rounds each channel */
	static boolean near(int argb, int rgb) {
		// Compares the blue, green and red bytes while ignoring alpha, with a tolerance of 10 per
		// channel; for example 0x10 against 0x18 passes and 0x10 against 0x20 fails.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs(((argb >> shift) & 0xff) - ((rgb >> shift) & 0xff)) > 10) return false;
		}
		return true;
	}

	/**
	 * Counts plain files recursively; a missing directory counts as 0 because listFiles then
	 * returns null.
	 */
	static int countFiles(File dir) {
		File[] files = dir.listFiles();
		int n = 0;
		for (int i = 0; files != null && i < files.length; i++) n += files[i].isDirectory() ? countFiles(files[i]) : 1;
		return n;
	}

	@Test
	public void tilesDownloadedFromTheServerFillTheCacheAndDrawAndCancelStopsADownload() throws Exception {
		mServer = new TileServer(0);
		// Points the map source at the local server before the program starts.
		NwkMapSource.TILE_SERVER_OVERRIDE = mServer.getBaseUrl();
		TabActivity main = (TabActivity) StartTest.startProgram();
		NwkMapActivity activity = openMapTab(main);
		TextView logBar = (TextView) main.findViewById(R.id.main_logBar);

		// street tiles around the zero position: the service fetches every listed tile into the street folder
		MapViewCustom map = (MapViewCustom) activity.findViewById(R.id.map);
		map.getController().setZoom(14);
		// Before caching, almost no sampled pixel shows a street tile.
		assertTrue(streetTileShare(map) < 0.05);
		clickMore(activity, R.string.mapmenu_str_cacheMapStreet);
		Intent request = nextDownloadRequest();
		MapDownloaderService service = Robolectric.buildService(MapDownloaderService.class, request).create().get();
		// onHandleIntent runs on the test thread, so the download has finished when it returns.
		service.onHandleIntent(request);
		ShadowLooper.idleMainLooper();
		File street = SDCard.getFileInSD("/Smartrek/CachedMaps/Mapquest/");
		// urlcount, the number of cached files and the server's served count must all agree: one
		// file and one request per listed URL.
		assertEquals(request.getIntExtra("urlcount", 0), countFiles(street));
		assertEquals(request.getIntExtra("urlcount", 0), mServer.getServedCount());
		assertEquals(activity.getString(R.string.toast_cachingCompleted), logBar.getText().toString());

		// the cached tiles now cover the map
		assertTrue(streetTileShare(map) > 0.5);

		// a satellite download cancelled from the menu stops before all its tiles are in
		Shadows.shadowOf(activity).clickMenuItem(R.id.mapmenu_patched_mapSatMode);
		clickMore(activity, R.string.mapmenu_str_cacheMapSat);
		final Intent satRequest = nextDownloadRequest();
		final MapDownloaderService satService = Robolectric.buildService(MapDownloaderService.class, satRequest).create().get();
		// The satellite download runs on its own thread so the menu can cancel it midway; the
		// cancel waits until the first file has been written.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				satService.onHandleIntent(satRequest);
			}
		});
		worker.start();
		File sat = SDCard.getFileInSD("/Smartrek/CachedMaps/MapquestSat/");
		while (countFiles(sat) == 0) Thread.sleep(5);
		clickMore(activity, R.string.mapmenu_str_cancelCacheMap);
		// Waits at most 20 s; the worker must have stopped, leaving fewer files than were
		// requested.
		worker.join(20000);
		assertFalse(worker.isAlive());
		ShadowLooper.idleMainLooper();
		assertTrue(countFiles(sat) < satRequest.getIntExtra("urlcount", 0));
		assertEquals(activity.getString(R.string.toast_canceled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gpsOffsetsAndTheTilesADownloadAsksFor() throws Exception {
		// east/north offsets from a reference, and back
		GpsCalc.Coor2D c = new GpsCalc.Coor2D();
		// 0.009 degree north comes to about 1000.75 m, and 0.0127 degree east at latitude 45 comes
		// to about 998.4 m.
		c.SetReference(new GeoPoint(45.0, -73.0));
		c.SetPosition(new GeoPoint(45.009, -73.0));
		assertEquals(0, c.GetX(), 0.001);
		assertEquals(1000.75, c.GetY(), 0.5);
		c.SetPosition(new GeoPoint(45.0, -73.0 + 0.0127));
		assertEquals(998.4, c.GetX(), 1.0);
		// In kilometres, (-6, 6) is 6 km west and 6 km north, the top-left corner of the box;
		// converting it back gives the same offsets.
		c.SetUnit(GpsCalc.GpsCalcUnit.KILOMETER);
		c.SetXY(-6, 6);
		GeoPoint tl = c.GetPosition();
		assertTrue(tl.getLatitude() > 45.0 && tl.getLongitude() < -73.0);
		c.SetPosition(tl);
		assertEquals(-6, c.GetX(), 0.001);
		assertEquals(6, c.GetY(), 0.001);

		// the tiles a download asks for cover the box at each zoom, with no duplicates
		c.SetXY(6, -6);
		ArrayList<DrawableTilesOverlay.Tile> tiles = DrawableTilesOverlay.getAllTilesInBoundingBox_AllZooms(new BoundingBox(tl, c.GetPosition()));
		HashSet<String> names = new HashSet<String>();
		int[] perZoom = new int[20];
		for (DrawableTilesOverlay.Tile t : tiles) {
			names.add(t.getTileNumber(false));
			perZoom[t.mZoom]++;
		}
		assertEquals(tiles.size(), names.size());
		// At zoom 3 the whole box lies in one tile named 3/2/2, no tile past zoom 16 is asked for,
		// and at zoom 16 each side spans 28 to 30 tiles.
		assertEquals(1, perZoom[3]);
		assertEquals(0, perZoom[17]);
		assertTrue(perZoom[16] >= 28 * 28 && perZoom[16] <= 30 * 30);
		assertTrue(names.contains("3/2/2"));
		// The base map box is listed for zooms 3 to 9 only.
		ArrayList<DrawableTilesOverlay.Tile> base = DrawableTilesOverlay.getAllTilesInBoundingBox_ZoomsSet(new BoundingBox(NwkGlobals.MAPCACHE_BASEMAP_TL, NwkGlobals.MAPCACHE_BASEMAP_LR), 3, 9);
		for (DrawableTilesOverlay.Tile t : base) assertTrue(t.mZoom >= 3 && t.mZoom <= 9);
	}
}
