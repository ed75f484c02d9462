package nwk.baseStation.smartrek;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.util.Log;

import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The paint editor's overlay: painted tiles held editable in RAM, painted into by Op_Point and written to the SD
 * card by GarbageCollectRamCache. Each paint operation goes into the maxZoomDepth zoom levels up to
 * absoluteMaxZoom (not below absoluteMinZoom), and only while the map is zoomed in to opAbsoluteMinZoom or more.
 */
public class DrawableTilesOverlayPainter extends DrawableTilesOverlay {
	public final static String TAG = "DrawableTilesOverlayPainter";

	private final Bitmap.CompressFormat mFormat;
	private final int mMaxZoomDepth;
	private final int mOpAbsoluteMinZoom;
	private final Map<String, Bitmap> mEditTiles = new HashMap<String, Bitmap>();
	private final Set<String> mDirty = new HashSet<String>();
	private Picture mCursor = null;

	public DrawableTilesOverlayPainter(String relDir, String ext, Bitmap.CompressFormat format, Bitmap.Config cfg,
			int maxZoomDepth, int opAbsoluteMinZoom, int absoluteMaxZoom, int absoluteMinZoom) {
		super(relDir, ext, cfg, absoluteMaxZoom, null);
		mFormat = format;
		mMaxZoomDepth = maxZoomDepth;
		mOpAbsoluteMinZoom = opAbsoluteMinZoom;
		mAbsoluteMinZoom = absoluteMinZoom;
	}

	public void SetOptionalCursor(Picture cursor) {
		mCursor = cursor;
	}

	private Bitmap getEditTile(Tile t, boolean create) {
		String key = t.getTileNumber(false);
		synchronized (mEditTiles) {
			Bitmap b = mEditTiles.get(key);
			if (b == null) {
				Bitmap sd = decode(SDCard.getFileInSD(mRelDir + key + mExt), mConfig);
				if (sd != null) {
					b = sd.copy(mConfig, true);
				} else if (create) {
					b = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, mConfig);
				}
				if (b != null) mEditTiles.put(key, b);
			}
			return b;
		}
	}

	@Override
	protected Bitmap loadBaseBitmap(Tile t) {
		return getEditTile(t, false);
	}

	/**
	 * Paints a dot of radiusPx (screen pixels at the current zoom) around center. With scaleToZoom the dot keeps its
	 * ground size in every zoom level, never smaller than minRadiusPx; otherwise it has radiusPx in each.
	 */
	public void Op_Point(GeoPoint center, int radiusPx, Paint paint, boolean scaleToZoom, int minRadiusPx) {
		if (mLastZoom < mOpAbsoluteMinZoom) {
			Log.d(TAG, "Op_Point: map zoom " + mLastZoom + " is below " + mOpAbsoluteMinZoom);
			return;
		}
		for (int z = Math.max(mAbsoluteMinZoom, mAbsoluteMaxZoom - mMaxZoomDepth + 1); z <= mAbsoluteMaxZoom; z++) {
			float r = scaleToZoom ? Math.max(minRadiusPx, (float) (radiusPx * Math.pow(2, z - mLastZoom))) : radiusPx;
			double wx = Tile.worldX(center.getLongitude(), z), wy = Tile.worldY(center.getLatitude(), z);
			for (int x = (int) ((wx - r) / TILE_SIZE); x <= (int) ((wx + r) / TILE_SIZE); x++) {
				for (int y = (int) ((wy - r) / TILE_SIZE); y <= (int) ((wy + r) / TILE_SIZE); y++) {
					Tile t = new Tile(z, x, y);
					Bitmap b = getEditTile(t, true);
					new Canvas(b).drawCircle((float) (wx - x * TILE_SIZE), (float) (wy - y * TILE_SIZE), r, paint);
					synchronized (mEditTiles) {
						mDirty.add(t.getTileNumber(false));
					}
				}
			}
		}
		ForceRefreshFromSD();
	}

	public void GarbageCollectRamCache(boolean saveToSD) {
		GarbageCollectRamCache(saveToSD, null);
	}

	/** Writes the painted tiles to the SD card (when saveToSD), frees them from RAM, then runs onDone. */
	public void GarbageCollectRamCache(boolean saveToSD, Runnable onDone) {
		synchronized (mEditTiles) {
			for (String key : saveToSD ? mDirty : new HashSet<String>()) {
				File f = SDCard.getFileInSD(mRelDir + key + mExt);
				f.getParentFile().mkdirs();
				try {
					FileOutputStream out = new FileOutputStream(f);
					mEditTiles.get(key).compress(mFormat, 100, out);
					out.close();
				} catch (Exception e) {
					Log.e(TAG, "cannot write " + f, e);
				}
			}
			mDirty.clear();
			mEditTiles.clear();
		}
		ForceRefreshFromSD();
		if (onDone != null) onDone.run();
	}

	@Override
	public void draw(Canvas canvas, MapView map, boolean shadow) {
		super.draw(canvas, map, shadow);
		if (mEnabled && mCursor != null) {
			canvas.save();
			canvas.translate((map.getWidth() - mCursor.getWidth()) / 2f, (map.getHeight() - mCursor.getHeight()) / 2f);
			canvas.drawPicture(mCursor);
			canvas.restore();
		}
	}
}
