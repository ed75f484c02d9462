package nwk.baseStation.smartrek.sensors.display;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose touch scrolling can be switched off, so a finger on a view inside it can draw.
 */
public class LockableScrollView extends ScrollView {
	public final static String TAG = "LockableScrollView";

	private boolean mIsScrollable = true;

	public LockableScrollView(Context context) {
		super(context);
	}

	public void setIsScrollable(boolean isScrollable) {
		mIsScrollable = isScrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mIsScrollable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mIsScrollable && super.onInterceptTouchEvent(ev);
	}
}
