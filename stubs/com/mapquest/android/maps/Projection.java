// Stand-in for the MapQuest Android Maps SDK (com.mapquest.android.maps), which no public repository serves:
// spherical Mercator with 256 px tiles, between points and the MapView's pixels.
package com.mapquest.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mMap;

	Projection(MapView map) {
		mMap = map;
	}

	static double worldX(double lon, int zoom) {
		return (lon + 180.0) / 360.0 * (256 << zoom);
	}

	static double worldY(double lat, int zoom) {
		double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (256 << zoom);
	}

	public Point toPixels(GeoPoint gp, Point out) {
		if (out == null) out = new Point();
		GeoPoint c = mMap.getMapCenter();
		int z = mMap.getZoomLevel();
		out.x = (int) Math.round(worldX(gp.getLongitude(), z) - worldX(c.getLongitude(), z) + mMap.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(gp.getLatitude(), z) - worldY(c.getLatitude(), z) + mMap.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mMap.getMapCenter();
		int z = mMap.getZoomLevel();
		double size = 256 << z;
		double wx = worldX(c.getLongitude(), z) + x - mMap.getWidth() / 2.0;
		double wy = worldY(c.getLatitude(), z) + y - mMap.getHeight() / 2.0;
		double lon = wx / size * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint(lat, lon);
	}
}
