/*
 * Adds a lazily created LoaderMapManager to a MapActivity and tears down its loaders when the
 * activity is destroyed.
 */
package nwk.baseStation.smartrek.v4.app;

import com.mapquest.android.maps.MapActivity;

/**
 * A map activity with a support-library style loader manager.
 */
public abstract class FragmentMapActivity extends MapActivity {
	public final static String TAG = "FragmentMapActivity";

	private LoaderMapManager mLoaderManager = null;

	public LoaderMapManager getSupportLoaderManager() {
		if (mLoaderManager == null) mLoaderManager = new LoaderMapManager();
		return mLoaderManager;
	}

	@Override
	protected void onDestroy() {
		// Loaders are reset before super.onDestroy runs.
		if (mLoaderManager != null) mLoaderManager.destroyAll();
		super.onDestroy();
	}
}
