package nwk.baseStation.smartrek.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import nwk.baseStation.smartrek.R;

/**
 * A node list row. It flashes when the radio talks to its node: forward for a command sent to the
 * node, backward for data received from it.
 */
public class NodeRowContainer extends LinearLayout {
	public final static String TAG = "NodeRowContainer";
	public final static long FLASH_MSEC = 400;

	private Drawable mRestBackground = null;
	private boolean mFlashing = false;

	private final Runnable mRestore = new Runnable() {
		public void run() {
			mFlashing = false;
			setBackgroundDrawable(mRestBackground);
		}
	};

	public NodeRowContainer(Context context) {
		super(context);
	}

	public void flashContainerForward() {
		flash(R.drawable.node_row_flash_forward);
	}

	public void flashContainerBackward() {
		flash(R.drawable.node_row_flash_backward);
	}

	private void flash(int res) {
		if (!mFlashing)
			mRestBackground = getBackground();
		mFlashing = true;
		removeCallbacks(mRestore);
		setBackgroundResource(res);
		postDelayed(mRestore, FLASH_MSEC);
	}
}
