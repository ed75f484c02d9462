// Stand-in for the MapQuest Android Maps SDK (com.mapquest.android.maps), which no public repository serves:
// a rectangle given by its upper-left and lower-right corners.
package com.mapquest.android.maps;

public class BoundingBox {
	public final GeoPoint ul;
	public final GeoPoint lr;

	public BoundingBox(GeoPoint upperLeft, GeoPoint lowerRight) {
		ul = upperLeft;
		lr = lowerRight;
	}
}
