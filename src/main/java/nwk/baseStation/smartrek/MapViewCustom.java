package nwk.baseStation.smartrek;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ZoomControls;

import com.mapquest.android.maps.MapView;

/**
 * The map view with the tile source's logo in its bottom-left corner and the app's own zoom buttons at the
 * bottom.
 */
public class MapViewCustom extends MapView {
	public final static String TAG = "MapViewCustom";

	private Drawable mLogo = null;
	private ZoomControls mZoomControls = null;

	public MapViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void changeLogo(int drawableRes) {
		mLogo = getResources().getDrawable(drawableRes);
		invalidate();
	}

	public void setCustomDefaultZoomControls(boolean enable) {
		if (enable && mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getController().setZoom(getZoomLevel() + 1);
				}
			});
			mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getController().setZoom(getZoomLevel() - 1);
				}
			});
			addView(mZoomControls);
		} else if (!enable && mZoomControls != null) {
			removeView(mZoomControls);
			mZoomControls = null;
		}
	}

	/** The height in pixels that the zoom buttons take at the bottom of the map. */
	public int getZoomUpperPadding() {
		if (mZoomControls == null) return 0;
		int h = mZoomControls.getMeasuredHeight();
		return h > 0 ? h : (int) (48 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mLogo != null) {
			int h = mLogo.getIntrinsicHeight();
			mLogo.setBounds(8, getHeight() - h - 8, 8 + mLogo.getIntrinsicWidth(), getHeight() - 8);
			mLogo.draw(canvas);
		}
	}
}
