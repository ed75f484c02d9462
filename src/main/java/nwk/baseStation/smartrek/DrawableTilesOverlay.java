/*
 * Renders tiles stored on the SD card beneath a map view. draw works out which tiles at the
 * current zoom, capped at mAbsoluteMaxZoom, cover the view and fetches each through getRamTile; on
 * a cache miss loadTile builds it from the base image, the visible extra layers and the loading
 * listener. Each tile is then painted, base first and top second, into its screen rectangle. Built
 * tiles live in a 48-entry least-recently-used cache, and the setters that change how a tile is
 * assembled clear it so the next draw rebuilds. Tile geometry uses the Web Mercator projection.
 */
package nwk.baseStation.smartrek;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mapquest.android.maps.BoundingBox;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.Overlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Draws 256 px map tiles cached on the SD card (relDir/zoom/x/y + ext) under the live map. Each tile is kept in RAM
 * as its base bitmap (drawn over the backdrop colour through the colour filter) and a top bitmap holding the
 * extra layers and whatever the OnLoadingTileListener draws into it. Above absoluteMaxZoom the tiles of that zoom
 * are scaled up.
 */
public class DrawableTilesOverlay extends Overlay {
	public final static String TAG = "DrawableTilesOverlay";
	public final static int TILE_SIZE = 256;
	public final static int ALLZOOMS_MIN = 3;
	public final static int ALLZOOMS_MAX = 16;
	/**
	 * Cache limit: adding a 49th tile evicts the least recently used one.
	 */
	private final static int RAM_TILES_MAX = 48;

	public static class LayerSourceDecoder {
		final String mRelDir;
		final String mExt;
		final ColorFilter mFilter;
		/**
		 * When true the layer is tinted by the overlay's own colour filter instead of mFilter.
		 */
		final boolean mUseMapColorFilter;

		public LayerSourceDecoder(String relDir, String ext, ColorFilter filter, boolean useMapColorFilter) {
			mRelDir = relDir;
			mExt = ext;
			mFilter = filter;
			mUseMapColorFilter = useMapColorFilter;
		}
	}

	public interface OnLoadingTileListener {
		void onDraw(Canvas canvas, Tile tile, int width, int height);
	}

	public static class Tile {
		public final int mZoom;
		public final int mX;
		public final int mY;

		public Tile(int zoom, int x, int y) {
			mZoom = zoom;
			mX = x;
			mY = y;
		}

		/**
		 * Pixel x across the whole world at that zoom, which is 256·2^zoom px wide; e.g. lon 0 at
		 * zoom 1 gives 256, the middle of 512.
		 */
		static double worldX(double lon, int zoom) {
			return (lon + 180.0) / 360.0 * (TILE_SIZE << zoom);
		}

		static double worldY(double lat, int zoom) {
			// Latitude is clamped to about ±85.05°, the Mercator limit, so the log stays finite;
			// lat 0 gives half the world height.
			double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
			return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (TILE_SIZE << zoom);
		}

		/** The point at fractions (fx, fy) of this tile's width and height from its top-left corner. */
		public GeoPoint getPoint(double fx, double fy) {
			// Inverse of worldX and worldY in tile units: (0.5, 0.5) on tile 0/0/0 gives lat 0,
			// lon 0.
			double n = 1 << mZoom;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (mY + fy) / n))));
			return new GeoPoint(lat, (mX + fx) / n * 360.0 - 180.0);
		}

		/** "zoom/x/y" (no tile source of NwkMapSource names its tiles by quad key) */
		public String getTileNumber(boolean useQuadKey) {
			// This string is both the RAM cache key and the tile's path under a layer directory.
			return mZoom + "/" + mX + "/" + mY;
		}
	}

	static class RamTile {
		Bitmap mBase;
		/**
		 * Either may be null: mBase when the base is hidden or has no readable file, mTop when no
		 * layer decoded and no listener is set.
		 */
		Bitmap mTop;
	}

	protected final String mRelDir;
	protected final String mExt;
	protected final Bitmap.Config mConfig;
	protected final int mAbsoluteMaxZoom;
	protected int mAbsoluteMinZoom = 0;
	private final ArrayList<LayerSourceDecoder> mLayers;
	private final ArrayList<Boolean> mLayerVisible = new ArrayList<Boolean>();
	protected boolean mEnabled = true;
	private boolean mShowBase = true;
	private boolean mMultiLayer = true;
	private ColorFilter mColorFilter = null;
	private int mBackdropColor = 0;
	private OnLoadingTileListener mTileListener = null;
	private final Paint mBasePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected int mLastZoom = 0;
	/**
	 * Access order (the true flag) makes the eldest entry the least recently used one; every
	 * access is guarded by synchronized (mRam).
	 */
	protected final Map<String, RamTile> mRam = new LinkedHashMap<String, RamTile>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, RamTile> eldest) {
			return size() > RAM_TILES_MAX;
		}
	};

	public DrawableTilesOverlay(String relDir, String tileFileExt, Bitmap.Config cfg, int absoluteMaxZoom, ArrayList<LayerSourceDecoder> layers) {
		mRelDir = relDir;
		mExt = tileFileExt;
		mConfig = cfg;
		mAbsoluteMaxZoom = absoluteMaxZoom;
		mLayers = layers != null ? layers : new ArrayList<LayerSourceDecoder>();
		for (int i = 0; i < mLayers.size(); i++) mLayerVisible.add(true);
	}

	public static ArrayList<Tile> getAllTilesInBoundingBox_ZoomsSet(BoundingBox bb, int minZoom, int maxZoom) {
		ArrayList<Tile> tiles = new ArrayList<Tile>();
		for (int z = minZoom; z <= maxZoom; z++) {
			// Indices are clamped to 0..2^z−1; ul gives the smallest x and y because y grows
			// southward. E.g. the whole world at z = 3 yields 8×8 = 64 tiles.
			int max = (1 << z) - 1;
			int x0 = Math.max(0, (int) (Tile.worldX(bb.ul.getLongitude(), z) / TILE_SIZE));
			int x1 = Math.min(max, (int) (Tile.worldX(bb.lr.getLongitude(), z) / TILE_SIZE));
			int y0 = Math.max(0, (int) (Tile.worldY(bb.ul.getLatitude(), z) / TILE_SIZE));
			int y1 = Math.min(max, (int) (Tile.worldY(bb.lr.getLatitude(), z) / TILE_SIZE));
			for (int x = x0; x <= x1; x++) {
				for (int y = y0; y <= y1; y++) {
					tiles.add(new Tile(z, x, y));
				}
			}
		}
		return tiles;
	}

	public static ArrayList<Tile> getAllTilesInBoundingBox_AllZooms(BoundingBox bb) {
		return getAllTilesInBoundingBox_ZoomsSet(bb, ALLZOOMS_MIN, ALLZOOMS_MAX);
	}

	public void Enable(boolean enable) {
		mEnabled = enable;
	}

	public void enableMultiLayerRendering(boolean enable) {
		mMultiLayer = enable;
		ForceRefreshFromSD();
	}

	public void showBaseLayer(boolean show) {
		if (show != mShowBase) {
			mShowBase = show;
			ForceRefreshFromSD();
		}
	}

	public void setLayerVisibility(int layerIdx, boolean visible) {
		// An index past the layer list is ignored, and the cache is cleared only on a real change.
		if (layerIdx < mLayerVisible.size() && mLayerVisible.get(layerIdx) != visible) {
			mLayerVisible.set(layerIdx, visible);
			ForceRefreshFromSD();
		}
	}

	public void setColorFilter(ColorFilter cf) {
		mColorFilter = cf;
		// Only the base paint takes the filter at once; the cache is not cleared, so top bitmaps
		// already built keep the old filter for layers that use the map filter until they are
		// rebuilt.
		mBasePaint.setColorFilter(cf);
	}

	public void setBackdropColor(int color) {
		mBackdropColor = color;
	}

	public boolean isOnLoadingTileListenerActive() {
		return mTileListener != null;
	}

	public void setOnLoadingTileListener(OnLoadingTileListener l) {
		mTileListener = l;
		ForceRefreshFromSD();
	}

	public void clearOnLoadingTileListener() {
		if (mTileListener != null) {
			mTileListener = null;
			ForceRefreshFromSD();
		}
	}

	/** Drops the tiles held in RAM; the next draw reads them from the SD card again. */
	public void ForceRefreshFromSD() {
		synchronized (mRam) {
			mRam.clear();
		}
	}

	protected Bitmap decode(File f, Bitmap.Config cfg) {
		// A missing file, a read error or undecodable data all give null, which leaves that part
		// of the tile undrawn.
		if (!f.isFile()) return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = cfg;
		try (FileInputStream in = new FileInputStream(f)) {
			return BitmapFactory.decodeStream(in, null, o);
		} catch (IOException e) {
			return null;
		}
	}

	protected Bitmap loadBaseBitmap(Tile t) {
		return decode(SDCard.getFileInSD(mRelDir + t.getTileNumber(false) + mExt), mConfig);
	}

	private RamTile loadTile(Tile t) {
		RamTile rt = new RamTile();
		// With the base hidden mBase stays null, and draw then paints neither base nor backdrop
		// for this tile.
		if (mShowBase) rt.mBase = loadBaseBitmap(t);
		Canvas c = null;
		for (int i = 0; mMultiLayer && i < mLayers.size(); i++) {
			LayerSourceDecoder l = mLayers.get(i);
			Bitmap b = mLayerVisible.get(i) ? decode(SDCard.getFileInSD(l.mRelDir + t.getTileNumber(false) + l.mExt), Bitmap.Config.ARGB_8888) : null;
			if (b != null) {
				// The top bitmap is created when the first layer actually decodes, so a tile
				// without layer data keeps mTop null; each layer is scaled to 256 px.
				if (c == null) c = new Canvas(rt.mTop = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888));
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				p.setColorFilter(l.mUseMapColorFilter ? mColorFilter : l.mFilter);
				c.drawBitmap(b, null, new RectF(0, 0, TILE_SIZE, TILE_SIZE), p);
			}
		}
		if (mTileListener != null) {
			// The listener always gets a canvas, reusing the layer composite when one exists, so
			// its drawing lands on top of the layers.
			if (c == null) c = new Canvas(rt.mTop = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888));
			mTileListener.onDraw(c, t, TILE_SIZE, TILE_SIZE);
		}
		return rt;
	}

	protected RamTile getRamTile(Tile t) {
		String key = t.getTileNumber(false);
		synchronized (mRam) {
			RamTile rt = mRam.get(key);
			if (rt == null) {
				// Loading runs inside the lock, so a concurrent ForceRefreshFromSD waits until the
				// tile is stored rather than clearing midway.
				rt = loadTile(t);
				mRam.put(key, rt);
			}
			return rt;
		}
	}

	@Override
	public void draw(Canvas canvas, MapView map, boolean shadow) {
		int zoom = map.getZoomLevel();
		mLastZoom = zoom;
		if (!mEnabled || zoom < mAbsoluteMinZoom) return;
		// Above mAbsoluteMaxZoom the tiles of that zoom are scaled by 2^(zoom−tz); e.g. zoom 18
		// with a maximum of 16 draws each 256 px tile as 1024 px.
		int tz = Math.min(zoom, mAbsoluteMaxZoom);
		double scale = Math.pow(2, zoom - tz);
		double cx = Tile.worldX(map.getMapCenter().getLongitude(), tz);
		double cy = Tile.worldY(map.getMapCenter().getLatitude(), tz);
		// Half the view size in world pixels of zoom tz, so a scaled-up view spans fewer tiles.
		double halfW = map.getWidth() / 2.0 / scale, halfH = map.getHeight() / 2.0 / scale;
		int max = (1 << tz) - 1;
		// Visible tile indices, clamped to the 2^tz tiles per axis; e.g. a 1080 px wide view
		// centred at world x 1000 spans 460..1540, so tiles 1 to 6.
		int x0 = Math.max(0, (int) Math.floor((cx - halfW) / TILE_SIZE)), x1 = Math.min(max, (int) Math.floor((cx + halfW) / TILE_SIZE));
		int y0 = Math.max(0, (int) Math.floor((cy - halfH) / TILE_SIZE)), y1 = Math.min(max, (int) Math.floor((cy + halfH) / TILE_SIZE));
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				RamTile rt = getRamTile(new Tile(tz, x, y));
				// Tile corner on screen: its offset from the map centre in world pixels, times the
				// scale, plus half the view size.
				float left = (float) ((x * TILE_SIZE - cx) * scale + map.getWidth() / 2.0);
				float top = (float) ((y * TILE_SIZE - cy) * scale + map.getHeight() / 2.0);
				RectF dst = new RectF(left, top, left + (float) (TILE_SIZE * scale), top + (float) (TILE_SIZE * scale));
				if (rt.mBase != null) {
					// A zero colour means no backdrop. setColor also sets mPaint's alpha from the
					// colour, so alpha goes back to 255 before mPaint draws the top bitmap.
					if (mBackdropColor != 0) {
						mPaint.setColor(mBackdropColor);
						canvas.drawRect(dst, mPaint);
						mPaint.setAlpha(255);
					}
					canvas.drawBitmap(rt.mBase, null, dst, mBasePaint);
				}
				if (rt.mTop != null) canvas.drawBitmap(rt.mTop, null, dst, mPaint);
			}
		}
	}
}
