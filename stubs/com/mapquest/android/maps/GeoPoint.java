// Stand-in for the MapQuest Android Maps SDK (com.mapquest.android.maps), which no public repository serves:
// a geographic point in micro-degrees, as the program's map code and node screens use it.
package com.mapquest.android.maps;

public class GeoPoint {
	private final int mLatE6;
	private final int mLonE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatE6 = latitudeE6;
		mLonE6 = longitudeE6;
	}

	public GeoPoint(double latitude, double longitude) {
		this((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
	}

	public GeoPoint(GeoPoint other) {
		this(other.mLatE6, other.mLonE6);
	}

	public int getLatitudeE6() {
		return mLatE6;
	}

	public int getLongitudeE6() {
		return mLonE6;
	}

	public double getLatitude() {
		return mLatE6 / 1e6;
	}

	public double getLongitude() {
		return mLonE6 / 1e6;
	}

	@Override
	public String toString() {
		return mLatE6 + "," + mLonE6;
	}
}
