package nwk.baseStation.smartrek.bluetoothLink;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.mapquest.android.maps.GeoPoint;

/**
 * The handheld's own position, from Android's GPS provider, for its row and for the radio, which
 * sends it on to the gateway.
 */
public class HandheldGPS {
	public final static String TAG = "HandheldGPS";
	public final static long MIN_TIME_MSEC = 5000;
	/**
	 * flag in the encoded latitude (bit 30): the handheld asks for the mesh pipe. A latitude in
	 * microdegrees fits in 28 bits, so its own bit 30 always equals its sign bit 31, from which the
	 * receiver restores it.
	 */
	public final static int FLAG_SNIFFERCOMM = 0x40000000;

	final LocationManager mLocationManager;
	volatile Location mLocation = null;

	final LocationListener mListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mLocation = location;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public HandheldGPS(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void onCreate() {
		try {
			mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Looper looper = (Looper.myLooper() != null) ? Looper.myLooper() : Looper.getMainLooper();
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MSEC, 0, mListener, looper);
		} catch (Exception e) {
			Log.e(TAG, "no GPS updates: " + e.getMessage());
		}
	}

	public void onDestroy() {
		mLocationManager.removeUpdates(mListener);
	}

	/** the last position, or null without a fix */
	public GeoPoint getLatLon() {
		Location location = mLocation;
		return (location == null) ? null : new GeoPoint(location.getLatitude(), location.getLongitude());
	}

	/** latitude and longitude in microdegrees, 4 bytes each, low byte first (both 0 without a fix) */
	public byte[] getLatLonEncoded(boolean requestingSnifferComm) {
		GeoPoint point = getLatLon();
		int lat = (point == null) ? 0 : point.getLatitudeE6();
		int lon = (point == null) ? 0 : point.getLongitudeE6();
		lat = (lat & ~FLAG_SNIFFERCOMM) | (requestingSnifferComm ? FLAG_SNIFFERCOMM : 0);
		byte[] buf = new byte[8];
		for (int i = 0; i < 4; i++) {
			buf[i] = (byte) (lat >> (8 * i));
			buf[4 + i] = (byte) (lon >> (8 * i));
		}
		return buf;
	}
}
