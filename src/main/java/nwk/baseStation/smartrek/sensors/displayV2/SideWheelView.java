package nwk.baseStation.smartrek.sensors.displayV2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A thumb wheel seen from its side. Dragging it turns it: a drag over the wheel's full height is
 * half a turn, and a full turn is 10000 angle units. Each move reports the new angle, the change
 * and the speed (units per second) to onChange; releasing the wheel, or stopWheel(), ends the turn
 * and reports onStop once.
 */
public class SideWheelView extends View {
	public final static String TAG = "SideWheelView";

	public interface OnChangeListener {
		void onChange(int angle10000, float diffAngle10000, float velAngle10000);
		void onStop(int angle10000);
	}

	public static final int FULL_TURN = 10000;

	private OnChangeListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mAngle = 0;
	private float mLastY;
	private long mLastT;
	private boolean mMoving = false, mInChange = false, mStopPending = false;

	public SideWheelView(Context context) {
		super(context);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	public boolean isMoving() {
		return mMoving;
	}

	/** Turns the wheel by diff angle units, as a drag does. */
	public void turn(float diff, float vel) {
		if (!mMoving) return;
		mAngle = (mAngle + diff) % FULL_TURN;
		invalidate();
		if (mListener == null) return;
		mInChange = true;
		mListener.onChange(Math.round(mAngle), diff, vel);
		mInChange = false;
		if (mStopPending) {
			mStopPending = false;
			mListener.onStop(Math.round(mAngle));
		}
	}

	/**
	 * Ends the current turn, if any, and reports onStop; called from onChange, it reports once
	 * onChange has returned (with the value it set).
	 */
	public void stop() {
		if (!mMoving) return;
		mMoving = false;
		if (mInChange) mStopPending = true;
		else if (mListener != null) mListener.onStop(Math.round(mAngle));
	}

	/** Starts a turn (a finger touching the wheel). */
	public void start() {
		if (isEnabled()) mMoving = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) return false;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getY();
				mLastT = ev.getEventTime();
				start();
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				// dragging up turns the wheel forward
				float diff = (mLastY - ev.getY()) * (FULL_TURN / 2f) / Math.max(1, getHeight());
				long dt = Math.max(1, ev.getEventTime() - mLastT);
				mLastY = ev.getY();
				mLastT = ev.getEventTime();
				turn(diff, diff * 1000f / dt);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stop();
				return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(isEnabled() ? (mMoving ? 0xFF5A7FA8 : 0xFF3C566F) : 0xFF404040);
		canvas.drawRoundRect(0, 0, w, h, w / 4f, w / 4f, mPaint);
		// ridges: 36 around the wheel, seen from the side through the cosine of their angle
		mPaint.setColor(Color.LTGRAY);
		mPaint.setStrokeWidth(2);
		for (int i = 0; i < 36; i++) {
			double a = 2 * Math.PI * (i / 36.0 + mAngle / FULL_TURN);
			if (Math.cos(a) <= 0) continue;
			float y = (float) (h / 2.0 - Math.sin(a) * h / 2.0);
			canvas.drawLine(w * 0.15f, y, w * 0.85f, y, mPaint);
		}
	}
}
