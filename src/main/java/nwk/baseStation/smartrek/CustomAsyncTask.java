package nwk.baseStation.smartrek;

import android.os.AsyncTask;

/**
 * A background task with UI-thread steps before, during (progress) and after; executeContent runs tasks side by
 * side on the shared thread pool rather than one after another.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	public final static String TAG = "CustomAsyncTask";

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeContent(Params... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
