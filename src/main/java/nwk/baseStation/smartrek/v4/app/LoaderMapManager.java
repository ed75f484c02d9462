package nwk.baseStation.smartrek.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

/**
 * Runs the support-library loaders of a FragmentMapActivity and hands their results to the callbacks.
 */
public class LoaderMapManager {
	public final static String TAG = "LoaderMapManager";

	public interface LoaderCallbacks<D> {
		Loader<D> onCreateLoader(int id, Bundle args);
		void onLoadFinished(Loader<D> loader, D data);
		void onLoaderReset(Loader<D> loader);
	}

	private final SparseArray<Runnable> mResets = new SparseArray<Runnable>();

	/** Stops and resets any loader under this id, then creates, registers and starts a new one. */
	public <D> Loader<D> restartLoader(int id, Bundle args, final LoaderCallbacks<D> cb) {
		destroyLoader(id);
		final Loader<D> loader = cb.onCreateLoader(id, args);
		if (loader == null) return null;
		final Loader.OnLoadCompleteListener<D> listener = new Loader.OnLoadCompleteListener<D>() {
			public void onLoadComplete(Loader<D> l, D data) {
				cb.onLoadFinished(l, data);
			}
		};
		loader.registerListener(id, listener);
		mResets.put(id, new Runnable() {
			public void run() {
				loader.stopLoading();
				loader.unregisterListener(listener);
				cb.onLoaderReset(loader);
				loader.reset();
			}
		});
		loader.startLoading();
		return loader;
	}

	private void destroyLoader(int id) {
		Runnable r = mResets.get(id);
		if (r != null) {
			mResets.remove(id);
			r.run();
		}
	}

	void destroyAll() {
		while (mResets.size() > 0) destroyLoader(mResets.keyAt(0));
	}
}
