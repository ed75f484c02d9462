package nwk.baseStation.smartrek;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity whose root view is mapped for the debug client (NwkDebugClient.ViewMapper)
 * while it lives.
 */
public class MappedFragmentbActivity extends FragmentActivity {
	public final static String TAG = "MappedFragmentbActivity";

	private ViewContainer mMappedView = null;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mMappedView = new ViewContainer(findViewById(android.R.id.content).getRootView(), getClass().getSimpleName());
		NwkDebugClient.ViewMapper.registerView(mMappedView);
	}

	@Override
	protected void onDestroy() {
		NwkDebugClient.ViewMapper.unregisterView(mMappedView);
		super.onDestroy();
	}
}
