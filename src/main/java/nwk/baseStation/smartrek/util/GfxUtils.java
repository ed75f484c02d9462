package nwk.baseStation.smartrek.util;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Zoom helpers: zones are given as fractions (0..1) of a frame, in the order left, top, right, bottom.
 */
public class GfxUtils {
	public final static String TAG = "GfxUtils";

	/** The part of src inside the zone; src is recycled when a new bitmap is made. */
	public static Bitmap rescaleBitmap(Bitmap src, double left, double top, double right, double bottom) {
		int w = src.getWidth();
		int h = src.getHeight();
		int x = (int) Math.round(Math.max(0.0, Math.min(1.0, left)) * w);
		int y = (int) Math.round(Math.max(0.0, Math.min(1.0, top)) * h);
		int x2 = (int) Math.round(Math.max(0.0, Math.min(1.0, right)) * w);
		int y2 = (int) Math.round(Math.max(0.0, Math.min(1.0, bottom)) * h);
		if ((x2 - x < 1) || (y2 - y < 1)) {
			return src;
		}
		Bitmap dst = Bitmap.createBitmap(src, x, y, x2 - x, y2 - y);
		if (dst != src) {
			src.recycle();
		}
		return dst;
	}

	/** inner's edges as fractions of outer, or null when outer is empty. */
	public static ArrayList<Double> relativeRectCoords(Rect inner, Rect outer) {
		if ((outer.width() <= 0) || (outer.height() <= 0)) {
			return null;
		}
		ArrayList<Double> rel = new ArrayList<Double>();
		rel.add((inner.left - outer.left) / (double) outer.width());
		rel.add((inner.top - outer.top) / (double) outer.height());
		rel.add((inner.right - outer.left) / (double) outer.width());
		rel.add((inner.bottom - outer.top) / (double) outer.height());
		return rel;
	}

	/** Maps rel, given as fractions of the zone (left, top, right, bottom), to fractions of the whole frame. */
	public static ArrayList<Double> calcInnerRectZone(double left, double top, double right, double bottom, ArrayList<Double> rel) {
		ArrayList<Double> zone = new ArrayList<Double>();
		zone.add(left + rel.get(0) * (right - left));
		zone.add(top + rel.get(1) * (bottom - top));
		zone.add(left + rel.get(2) * (right - left));
		zone.add(top + rel.get(3) * (bottom - top));
		return zone;
	}
}
