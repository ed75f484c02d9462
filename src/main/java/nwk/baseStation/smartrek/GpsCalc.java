package nwk.baseStation.smartrek;

import com.mapquest.android.maps.GeoPoint;

/**
 * Local flat-earth conversion between points and east/north offsets from a reference point.
 */
public class GpsCalc {
	public final static String TAG = "GpsCalc";
	public final static double EARTH_RADIUS_M = 6371000.0;

	public enum GpsCalcUnit {
		METER(1.0), KILOMETER(1000.0);

		final double mMeters;

		GpsCalcUnit(double meters) {
			mMeters = meters;
		}
	}

	/**
	 * X grows to the east and Y to the north of the reference, both in the chosen unit.
	 */
	public static class Coor2D {
		private GpsCalcUnit mUnit = GpsCalcUnit.METER;
		private GeoPoint mRef = new GeoPoint(0, 0);
		private double mX = 0;
		private double mY = 0;

		public void SetUnit(GpsCalcUnit unit) {
			mUnit = unit;
		}

		public void SetReference(GeoPoint ref) {
			mRef = ref;
		}

		private double metersPerDegLon() {
			return Math.toRadians(1.0) * EARTH_RADIUS_M * Math.cos(Math.toRadians(mRef.getLatitude()));
		}

		public void SetPosition(GeoPoint pos) {
			mX = (pos.getLongitude() - mRef.getLongitude()) * metersPerDegLon() / mUnit.mMeters;
			mY = (pos.getLatitude() - mRef.getLatitude()) * Math.toRadians(1.0) * EARTH_RADIUS_M / mUnit.mMeters;
		}

		public void SetXY(double x, double y) {
			mX = x;
			mY = y;
		}

		public double GetX() {
			return mX;
		}

		public double GetY() {
			return mY;
		}

		public GeoPoint GetPosition() {
			double lat = mRef.getLatitude() + mY * mUnit.mMeters / (Math.toRadians(1.0) * EARTH_RADIUS_M);
			double lon = mRef.getLongitude() + mX * mUnit.mMeters / metersPerDegLon();
			return new GeoPoint(lat, lon);
		}
	}
}
