// Stand-in for the MapQuest Android Maps SDK (com.mapquest.android.maps), which no public repository serves.
// A plain renderer: it fills a plain background (light for the street map, dark green for satellite), draws the
// overlays the program gives it in order, then the reticle. A drag pans the map, a tap goes to the overlays
// (topmost first) and a long press is reported; it fetches no tiles of its own.
package com.mapquest.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	public enum ReticleDrawMode { DRAW_RETICLE_NEVER, DRAW_RETICLE_OVER }

	public interface MapViewEventListener {
		void move(MapView v);
		void moveStart(MapView v);
		void moveEnd(MapView v);
		void touch(MapView v);
		void longTouch(MapView v);
		void mapLoaded(MapView v);
		void zoomStart(MapView v);
		void zoomEnd(MapView v);
	}

	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 19;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final List<MapViewEventListener> mListeners = new ArrayList<MapViewEventListener>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private final Paint mPaint = new Paint();
	private final GestureDetector mGestures;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 2;
	private boolean mSatellite = false;
	private boolean mMoving = false;
	private ReticleDrawMode mReticleMode = ReticleDrawMode.DRAW_RETICLE_NEVER;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.OnGestureListener() {
			public boolean onDown(MotionEvent e) { return true; }
			public void onShowPress(MotionEvent e) {}
			public boolean onSingleTapUp(MotionEvent e) {
				fire(4);
				GeoPoint pt = mProjection.fromPixels((int) e.getX(), (int) e.getY());
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTap(pt, MapView.this)) break;
				}
				invalidate();
				return true;
			}
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (!mMoving) { mMoving = true; fire(1); }
				setCenterOp(mProjection.fromPixels((int) (getWidth() / 2 + dx), (int) (getHeight() / 2 + dy)), false);
				fire(0);
				return true;
			}
			public void onLongPress(MotionEvent e) { fire(5); }
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) { return false; }
		});
	}

	public MapController getController() { return mController; }
	public Projection getProjection() { return mProjection; }
	public GeoPoint getMapCenter() { return mCenter; }
	public int getZoomLevel() { return mZoom; }
	public List<Overlay> getOverlays() { return mOverlays; }
	public boolean isSatellite() { return mSatellite; }
	public void setReticleDrawMode(ReticleDrawMode mode) { mReticleMode = mode; }

	public void setSatellite(boolean satellite) {
		mSatellite = satellite;
		invalidate();
	}

	public void addMapViewEventListener(MapViewEventListener l) {
		mListeners.add(l);
	}

	void setZoomOp(int zoom) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		if (zoom == mZoom) return;
		fire(6);
		mZoom = zoom;
		fire(7);
		invalidate();
	}

	void setCenterOp(GeoPoint center, boolean endOfMove) {
		if (center.getLatitudeE6() == mCenter.getLatitudeE6() && center.getLongitudeE6() == mCenter.getLongitudeE6()) return;
		mCenter = center;
		if (endOfMove) fire(2);
		invalidate();
		requestLayout();
	}

	/**
	 * Code 3 is never passed, so mapLoaded is not called in this stub, unlike the SDK, which
	 * reports it once the map has loaded.
	 */
	private void fire(int what) {
		for (MapViewEventListener l : new ArrayList<MapViewEventListener>(mListeners)) {
			switch (what) {
			case 0: l.move(this); break;
			case 1: l.moveStart(this); break;
			case 2: l.moveEnd(this); break;
			case 4: l.touch(this); break;
			case 5: l.longTouch(this); break;
			case 6: l.zoomStart(this); break;
			case 7: l.zoomEnd(this); break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean r = mGestures.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mMoving) {
			mMoving = false;
			fire(2);
		}
		return r;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? 0xff2e4a2e : 0xfff2efe9);
		for (Overlay o : new ArrayList<Overlay>(mOverlays)) o.draw(canvas, this, false);
		if (mReticleMode == ReticleDrawMode.DRAW_RETICLE_OVER) {
			mPaint.setColor(mSatellite ? 0xffffffff : 0xff000000);
			mPaint.setStrokeWidth(2);
			float cx = getWidth() / 2f, cy = getHeight() / 2f;
			canvas.drawLine(cx - 12, cy, cx + 12, cy, mPaint);
			canvas.drawLine(cx, cy - 12, cx, cy + 12, mPaint);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
	}

	/** Annotation bubbles sit above their item; any other child sits at the bottom centre. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
			int x = (getWidth() - w) / 2, y = getHeight() - h;
			if (c instanceof AnnotationView && ((AnnotationView) c).getItem() != null) {
				android.graphics.Point p = mProjection.toPixels(((AnnotationView) c).getItem().getPoint(), null);
				x = p.x - w / 2;
				y = p.y - h - ((AnnotationView) c).getMarkerHeight();
			}
			c.layout(x, y, x + w, y + h);
		}
	}
}
