// Stand-in for the MapQuest Android Maps SDK (com.mapquest.android.maps), which no public repository serves:
// a layer that the MapView draws in the order of getOverlays() and offers taps to, topmost first.
package com.mapquest.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public interface OverlayTapListener {
		void onTap(GeoPoint pt, MapView mapView);
	}

	protected OverlayTapListener mTapListener;

	public void setTapListener(OverlayTapListener listener) {
		mTapListener = listener;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap was taken by this overlay, which stops it going to the ones below. */
	public boolean onTap(GeoPoint pt, MapView mapView) {
		if (mTapListener != null) mTapListener.onTap(pt, mapView);
		return false;
	}
}
