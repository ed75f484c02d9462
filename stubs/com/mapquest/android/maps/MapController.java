// Stand-in for the MapQuest Android Maps SDK (com.mapquest.android.maps), which no public repository serves:
// moves and zooms its MapView.
package com.mapquest.android.maps;

public class MapController {
	private final MapView mMap;

	MapController(MapView map) {
		mMap = map;
	}

	public void setZoom(int zoom) {
		mMap.setZoomOp(zoom);
	}

	public void setCenter(GeoPoint center) {
		mMap.setCenterOp(center, true);
	}
}
