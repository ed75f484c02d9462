/*
 * Draws a metric grid aligned to a zero position chosen by the caller. The map pipeline calls
 * DrawGridTile to paint lines into each tile. It picks a round spacing from the tile's ground
 * width, so lines stay at least MIN_LINE_DISTANCE_PX apart. The draw override only paints a
 * crosshair at the zero position. Both paths share one Paint and set its colour before each use.
 */
package nwk.baseStation.smartrek;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.Overlay;

/**
 * A metric grid relative to the zero position. The lines are drawn into the tile bitmaps as they load
 * (DrawGridTile); the overlay itself only marks the zero position.
 */
public class GridOverlay extends Overlay {
	public final static String TAG = "GridOverlay";
	/**
	 * Candidate spacings in metres, tried from smallest to largest.
	 */
	private final static double[] SPACINGS_M = { 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000 };
	private final static int MIN_LINE_DISTANCE_PX = 40;

	private int mGridColor = 0xff666666;
	private GeoPoint mZero = new GeoPoint(0, 0);
	private final Paint mPaint = new Paint();

	public GridOverlay() {
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setGridColor(int argb) {
		mGridColor = argb;
	}

	public int getGridColor() {
		return mGridColor;
	}

	public GeoPoint GetZeroPosition() {
		return mZero;
	}

	public void SetZeroPosition(GeoPoint zero) {
		mZero = zero;
	}

	/** The grid spacing in metres for a tile of the given zoom and width in pixels. */
	static double spacingFor(GeoPoint tileTopLeft, GeoPoint tileBottomRight, int width) {
		// The tile's first corner is the reference, so the X of its opposite corner is the tile's
		// east–west width in metres.
		GpsCalc.Coor2D c = new GpsCalc.Coor2D();
		c.SetReference(tileTopLeft);
		c.SetPosition(tileBottomRight);
		double metersPerPx = Math.abs(c.GetX()) / width;
		for (double s : SPACINGS_M) {
			// Picks the first spacing at least 40 px wide. At 2 m/px: 10 m is 5 px, 20 m is 10 px,
			// 50 m is 25 px, and 100 m is 50 px, so 100 m is chosen. If none is wide enough, the
			// largest spacing is used.
			if (s / metersPerPx >= MIN_LINE_DISTANCE_PX) return s;
		}
		return SPACINGS_M[SPACINGS_M.length - 1];
	}

	public void DrawGridTile(Canvas canvas, DrawableTilesOverlay.Tile tile, int width, int height) {
		GpsCalc.Coor2D c = new GpsCalc.Coor2D();
		c.SetReference(mZero);
		c.SetPosition(tile.getPoint(0, 0));
		// Offsets of the tile's two corners from the zero position. Corner (0,0) is treated as
		// top-left and (1,1) as bottom-right, so x grows left to right and y0 is above y1.
		double x0 = c.GetX(), y0 = c.GetY();
		c.SetPosition(tile.getPoint(1, 1));
		double x1 = c.GetX(), y1 = c.GetY();
		double s = spacingFor(tile.getPoint(0, 0), tile.getPoint(1, 1), width);
		mPaint.setColor(mGridColor);
		// Starts at the first multiple of s at or east of the left edge. With x0 = 130 m and s =
		// 100 m, lines fall at 200, 300, and so on.
		for (double x = Math.ceil(x0 / s) * s; x <= x1; x += s) {
			float px = (float) ((x - x0) / (x1 - x0) * width);
			canvas.drawLine(px, 0, px, height, mPaint);
		}
		for (double y = Math.ceil(y1 / s) * s; y <= y0; y += s) {
			// North is up, so a larger y gives a smaller py.
			float py = (float) ((y0 - y) / (y0 - y1) * height);
			canvas.drawLine(0, py, width, py, mPaint);
		}
	}

	@Override
	public void draw(Canvas canvas, MapView map, boolean shadow) {
		// Marks the zero position with an 8 px circle and a 24 px cross.
		Point p = map.getProjection().toPixels(mZero, null);
		mPaint.setColor(mGridColor);
		canvas.drawCircle(p.x, p.y, 8, mPaint);
		canvas.drawLine(p.x - 12, p.y, p.x + 12, p.y, mPaint);
		canvas.drawLine(p.x, p.y - 12, p.x, p.y + 12, mPaint);
	}
}
