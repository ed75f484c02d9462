package nwk.baseStation.smartrek;

import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity whose screen the debug client maps (NwkDebugClient.ViewMapper) while it exists.
 * Subclasses call the hooks at the end of their lifecycle methods.
 */
public class DebugFragmentActivity extends FragmentActivity {
	public final static String TAG = "DebugFragmentActivity";

	private ViewContainer getRootViewContainer() {
		return new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName());
	}

	protected void onCreateEnd() {
		NwkDebugClient.ViewMapper.registerView(getRootViewContainer());
	}

	// the root view stays mapped from creation to destruction, paused or not
	protected void onPauseEnd() {
	}

	protected void onResumeEnd() {
	}

	protected void onDestroyEnd() {
		NwkDebugClient.ViewMapper.unregisterView(getRootViewContainer());
	}
}
