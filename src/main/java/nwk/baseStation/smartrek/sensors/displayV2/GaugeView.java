package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

import javax.measure.Measure;
import javax.measure.converter.ConversionException;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.units.UnitBundle;

/**
 * Round dial drawn on a Canvas: a 270 degree scale (UnitScaleProp) with a needle on the value,
 * red marks on the thresholds, the value written in the display unit and, below it, the
 * temperature. Values arrive in the internal unit (when one is set) and are shown converted to
 * the display unit. Inverse dials run counterclockwise (suction gauges).
 */
public class GaugeView extends View {
	public final static String TAG = "GaugeView";

	private static final float START = 135f, SWEEP = 270f;

	protected Unit mMainUnit = Unit.ONE, mInternalUnit = null;
	protected Unit mTempUnit = SI.CELSIUS;
	protected UnitScaleProp mMainScale = UnitScaleProp.auto(0, 100);
	protected float mValue = Float.NaN, mTemperature = Float.NaN, mRangeMin = 0, mRangeMax = 100;
	protected float[] mThresholds = new float[0];
	protected boolean mInverse = false, mExtLight = false, mShowTemperature = true;
	protected int mNumDigits = 4;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public GaugeView(Context context) {
		super(context);
	}

	/**
	 * Units and scales: mainUnit is the display unit of the value, tempUnit (null: none) the one
	 * of the temperature (drawn as a number: tempScale is not used); an empty mainScale is replaced
	 * by a scale over 0..100.
	 */
	public void setDisplayUnits(Unit<?> mainUnit, Unit<?> tempUnit, UnitScaleProp mainScale, UnitScaleProp tempScale) {
		mMainUnit = mainUnit == null ? Unit.ONE : mainUnit;
		mTempUnit = tempUnit;
		mMainScale = (mainScale == null || mainScale.isEmpty())
				? UnitScaleProp.auto(mainScale == null ? 0 : mainScale.firstNick, mainScale == null || mainScale.lastNick <= mainScale.firstNick ? 100 : mainScale.lastNick)
				: mainScale;
		invalidate();
	}

	/**
	 * Shows the dial in the bundle's unit of the same kind as the internal unit (level, temperature,
	 * sugar content or pressure), with the temperature in the bundle's temperature unit, over the
	 * range set by setRange.
	 */
	public void setDisplayUnits(UnitBundle units) {
		Unit main = mMainUnit;
		for (Unit u : new Unit[] { units.height, units.temperature, units.sugarContent, units.pressure }) {
			if (mInternalUnit != null && u.isCompatible(mInternalUnit)) {
				main = u;
				break;
			}
		}
		mMainUnit = main;
		mTempUnit = main.isCompatible(SI.CELSIUS) ? null : units.temperature;
		setRange(mRangeMin, mRangeMax);
	}

	/** Scale over min..max (internal unit), in round steps of the display unit. */
	public void setRange(float min, float max) {
		mRangeMin = min;
		mRangeMax = max;
		mMainScale = UnitScaleProp.auto(toDisplay(min), toDisplay(max));
		invalidate();
	}

	/** Unit the values arrive in; null shows them as they come. */
	public void setInternalUnit(Unit<?> unit) {
		mInternalUnit = unit;
		invalidate();
	}

	/** The value (internal unit) and the temperature (Celsius); NaN shows none. */
	public void setValues(float value, float temperatureC) {
		mValue = value;
		mTemperature = temperatureC;
		invalidate();
	}

	public void setThresholds(float... thresholds) {
		mThresholds = thresholds;
		invalidate();
	}

	public void showTemperature(boolean show) {
		mShowTemperature = show;
		invalidate();
	}

	public void enableExternalLighting(boolean enable) {
		mExtLight = enable;
		invalidate();
	}

	public void setInverseFlag(boolean inverse) {
		mInverse = inverse;
		invalidate();
	}

	public void setDefaultNumDigitPressure(int digits) {
		mNumDigits = digits;
		invalidate();
	}

	/** The value in the display unit. */
	public float getDisplayValue() {
		return toDisplay(mValue);
	}

	protected float toDisplay(float v) {
		if (mInternalUnit == null || Float.isNaN(v)) return v;
		try {
			return (float) Measure.valueOf(v, mInternalUnit).doubleValue(mMainUnit);
		} catch (ConversionException e) {
			return v;
		}
	}

	/** The value written with mNumDigits digits in all. */
	public String formatValue(float v) {
		if (Float.isNaN(v)) return "---";
		int intDigits = Math.max(1, (int) Math.floor(Math.log10(Math.max(1, Math.abs(v)))) + 1);
		return String.format(Locale.US, "%." + Math.max(0, mNumDigits - intDigits) + "f", v);
	}

	private float angleOf(float v) {
		float f = (v - mMainScale.firstNick) / (mMainScale.lastNick - mMainScale.firstNick);
		f = Math.max(-0.02f, Math.min(1.02f, f));
		return mInverse ? START + SWEEP - f * SWEEP : START + f * SWEEP;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int size = Math.max(160, Math.min(w > 0 ? w : 600, h > 0 ? h : 600));
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f * 0.92f, cx = w / 2f, cy = h / 2f;
		boolean on = isEnabled();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mExtLight ? 0xFF2E4A66 : 0xFF16212C);
		canvas.drawCircle(cx, cy, r, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(r * 0.03f);
		mPaint.setColor(on ? 0xFFC2E3FF : 0xFF808080);
		canvas.drawCircle(cx, cy, r, mPaint);
		// nicks and numbers
		UnitScaleProp s = mMainScale;
		int count = (int) Math.min(400, Math.round((s.lastNick - s.firstNick) / s.unitsPerNick));
		mPaint.setTextSize(r * 0.11f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i <= count; i++) {
			float v = s.firstNick + i * s.unitsPerNick;
			boolean big = s.nicksPerBigNick <= 0 || i % s.nicksPerBigNick == 0;
			double a = Math.toRadians(angleOf(v));
			float r1 = r * (big ? 0.78f : 0.85f);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(big ? r * 0.025f : r * 0.012f);
			canvas.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
					cx + (float) Math.cos(a) * r * 0.92f, cy + (float) Math.sin(a) * r * 0.92f, mPaint);
			int bigIdx = s.nicksPerBigNick <= 0 ? i : i / Math.max(1, s.nicksPerBigNick);
			if (big && bigIdx % Math.max(1, s.bigTicksPerNumber) == 0 && v >= s.firstNumberedNick - 1e-4f
					&& v <= s.lastNumberedNick + 1e-4f) {
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawText(trim(v), cx + (float) Math.cos(a) * r * 0.63f,
						cy + (float) Math.sin(a) * r * 0.63f + r * 0.04f, mPaint);
			}
		}
		// thresholds
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(r * 0.05f);
		mPaint.setColor(on ? Color.RED : 0xFF805050);
		mRect.set(cx - r * 0.95f, cy - r * 0.95f, cx + r * 0.95f, cy + r * 0.95f);
		for (float t : mThresholds) {
			if (!Float.isNaN(t)) canvas.drawArc(mRect, angleOf(toDisplay(t)) - 1.5f, 3f, false, mPaint);
		}
		// value and needle
		float shown = getDisplayValue();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(on ? Color.WHITE : 0xFFA0A0A0);
		mPaint.setTextSize(r * 0.2f);
		canvas.drawText(formatValue(shown), cx, cy + r * 0.45f, mPaint);
		mPaint.setTextSize(r * 0.11f);
		canvas.drawText(ParameterSetView.unitSymbol(mMainUnit), cx, cy + r * 0.6f, mPaint);
		if (mShowTemperature && mTempUnit != null && !Float.isNaN(mTemperature)) {
			float t = mTemperature;
			try {
				t = (float) Measure.valueOf(mTemperature, SI.CELSIUS).doubleValue(mTempUnit);
			} catch (ConversionException e) {
				// shown in Celsius
			}
			canvas.drawText(String.format(Locale.US, "%.1f %s", t, ParameterSetView.unitSymbol(mTempUnit)), cx, cy + r * 0.78f, mPaint);
		}
		if (!Float.isNaN(shown)) {
			double a = Math.toRadians(angleOf(shown));
			mPaint.setColor(on ? 0xFFFF5030 : 0xFF906060);
			mPaint.setStrokeWidth(r * 0.035f);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * r * 0.8f, cy + (float) Math.sin(a) * r * 0.8f, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, r * 0.06f, mPaint);
		}
	}

	private static String trim(float v) {
		return (Math.abs(v - Math.round(v)) < 1e-3f) ? Integer.toString(Math.round(v)) : String.format(Locale.US, "%.1f", v);
	}
}
