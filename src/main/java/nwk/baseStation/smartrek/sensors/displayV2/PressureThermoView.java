package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;

import java.util.Locale;

import javax.measure.Measure;
import javax.measure.converter.ConversionException;
import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.units.UnitBundle;

/**
 * Pressure dial with its temperature (pressure nodes): values arrive in inches of mercury and
 * Celsius and are shown in the user's units, on a -30..30 inHg scale.
 */
public class PressureThermoView extends GaugeView {
	public final static String TAG = "PressureThermoView";

	public static final Unit INTERNAL_PRESSURE = NonSI.INCH_OF_MERCURY;
	public static final float SCALE_MIN = -30, SCALE_MAX = 30;

	public PressureThermoView(Context context) {
		super(context);
		setInternalUnit(INTERNAL_PRESSURE);
		setRange(SCALE_MIN, SCALE_MAX);
	}

	private static float convert(float inHg, Unit unit) {
		try {
			return (float) Measure.valueOf(inHg, INTERNAL_PRESSURE).doubleValue(unit);
		} catch (ConversionException e) {
			return inHg;
		}
	}

	/**
	 * A w x h icon of a dial in colour fgnd: needle on the pressure over the -30..30 inHg span,
	 * the pressure written in the bundle's pressure unit.
	 */
	public static Picture generateIcon(int w, int h, Measure pressure, Measure temperature, UnitBundle units, int fgnd) {
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(w, h);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(fgnd);
		paint.setStyle(Paint.Style.STROKE);
		float r = Math.min(w, h) / 2f * 0.9f, cx = w / 2f, cy = h / 2f;
		paint.setStrokeWidth(Math.max(1, r * 0.08f));
		canvas.drawCircle(cx, cy, r, paint);
		float inHg;
		try {
			inHg = (float) pressure.doubleValue(INTERNAL_PRESSURE);
		} catch (ConversionException e) {
			inHg = ((Number) pressure.getValue()).floatValue();
		}
		float f = Math.max(0, Math.min(1, (inHg - SCALE_MIN) / (SCALE_MAX - SCALE_MIN)));
		double a = Math.toRadians(135 + 270 * f);
		canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * r * 0.8f, cy + (float) Math.sin(a) * r * 0.8f, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(r * 0.4f);
		canvas.drawText(String.format(Locale.US, "%.1f", convert(inHg, units.pressure)), cx, cy + r * 0.7f, paint);
		picture.endRecording();
		return picture;
	}
}
