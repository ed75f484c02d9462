/*
 * Draws a compass dial in the corner of a map and keeps its needle turned from device sensors.
 * enableCompass registers for accelerometer and magnetic field readings; each reading is stored,
 * combined with the latest reading of the other sensor into an azimuth, and a map redraw is posted
 * to the given handler. The redraw calls draw, which rotates the needle by that azimuth. Nothing
 * is drawn while the compass is disabled or hidden.
 */
package nwk.baseStation.smartrek;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.Overlay;

/**
 * A compass needle in the map's top-right corner, turned by the accelerometer and magnetic field sensors while
 * enabled.
 */
public class CompassOverlay extends Overlay implements SensorEventListener {
	public final static String TAG = "CompassOverlay";

	private final SensorManager mSensorManager;
	private final MapView mMap;
	private final Handler mHandler;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Latest reading of each sensor; both start at zero, and getRotationMatrix returns false until
	 * both hold usable values, so the azimuth stays at 0 until then.
	 */
	private final float[] mGravity = new float[3];
	private final float[] mGeomagnetic = new float[3];
	private boolean mVisible = true;
	private boolean mEnabled = false;
	private float mAzimuthDeg = 0;

	public CompassOverlay(Context appCtx, MapView map, Handler handler) {
		mSensorManager = (SensorManager) appCtx.getSystemService(Context.SENSOR_SERVICE);
		mMap = map;
		mHandler = handler;
	}

	public void setCompassVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isCompassEnabled() {
		return mEnabled;
	}

	public void enableCompass() {
		Sensor acc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// A sensor the device lacks is skipped, yet mEnabled is still set, so the dial draws with
		// whatever azimuth it last had.
		if (acc != null) mSensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI);
		if (mag != null) mSensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI);
		mEnabled = true;
	}

	public void disableCompass() {
		mSensorManager.unregisterListener(this);
		mEnabled = false;
	}

	public void onSensorChanged(SensorEvent event) {
		System.arraycopy(event.values, 0, event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? mGravity : mGeomagnetic, 0, 3);
		float[] r = new float[9], orientation = new float[3];
		if (SensorManager.getRotationMatrix(r, null, mGravity, mGeomagnetic)) {
			SensorManager.getOrientation(r, orientation);
			mAzimuthDeg = (float) Math.toDegrees(orientation[0]);
			// The invalidate runs on the thread of the handler passed to the constructor, not on
			// the thread that delivers sensor events.
			mHandler.post(new Runnable() {
				public void run() {
					mMap.invalidate();
				}
			});
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void draw(Canvas canvas, MapView map, boolean shadow) {
		if (!mVisible || !mEnabled) return;
		// Dial centre sits 50 px in from the right edge and 50 px down; the 36 px disc encloses
		// the two 30 px needle halves.
		float cx = map.getWidth() - 50, cy = 50;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xc0ffffff);
		canvas.drawCircle(cx, cy, 36, mPaint);
		canvas.save();
		// Rotating by minus the azimuth turns the red north half toward magnetic north: at azimuth
		// 90° (device top facing east) the needle points left.
		canvas.rotate(-mAzimuthDeg, cx, cy);
		Path north = new Path();
		north.moveTo(cx, cy - 30);
		north.lineTo(cx - 8, cy);
		north.lineTo(cx + 8, cy);
		north.close();
		mPaint.setColor(0xffd32f2f);
		canvas.drawPath(north, mPaint);
		Path south = new Path();
		south.moveTo(cx, cy + 30);
		south.lineTo(cx - 8, cy);
		south.lineTo(cx + 8, cy);
		south.close();
		mPaint.setColor(0xff424242);
		canvas.drawPath(south, mPaint);
		// Undoes the rotation so overlays drawn later are not turned.
		canvas.restore();
	}
}
