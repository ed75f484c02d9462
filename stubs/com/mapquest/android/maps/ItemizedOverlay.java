// Stand-in for the MapQuest Android Maps SDK (com.mapquest.android.maps), which no public repository serves:
// an overlay of markers, each drawn with its bottom centre on its point; a tap focuses the topmost marker hit.
package com.mapquest.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	protected List<Item> mItems = new ArrayList<Item>();
	private final Drawable mDefaultMarker;
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	public Item getItem(int i) {
		return mItems.get(i);
	}

	public int size() {
		return mItems.size();
	}

	public int getLastFocusedIndex() {
		return mLastFocusedIndex;
	}

	private Drawable markerOf(Item item) {
		Drawable d = item.getMarker() != null ? item.getMarker() : mDefaultMarker;
		if (d != null) {
			int w = Math.max(d.getIntrinsicWidth(), 1), h = Math.max(d.getIntrinsicHeight(), 1);
			d.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return d;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (Item item : new ArrayList<Item>(mItems)) {
			Drawable d = markerOf(item);
			if (d == null) continue;
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint pt, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(pt, null);
		Point p = new Point();
		mLastFocusedIndex = -1;
		for (int i = mItems.size() - 1; i >= 0 && mLastFocusedIndex < 0; i--) {
			Drawable d = markerOf(mItems.get(i));
			if (d == null) continue;
			mapView.getProjection().toPixels(mItems.get(i).getPoint(), p);
			Rect r = new Rect(d.getBounds());
			r.offset(p.x, p.y);
			if (r.contains(tap.x, tap.y)) mLastFocusedIndex = i;
		}
		super.onTap(pt, mapView);
		return mLastFocusedIndex >= 0;
	}
}
