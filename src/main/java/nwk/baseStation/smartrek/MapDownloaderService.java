/*
 * Runs download jobs on the IntentService worker thread. Each job walks the tile list in order and
 * skips files that already exist. Missing tiles are fetched through fetch, which tries the base
 * URLs in turn. A progress broadcast is sent every PROGRESS_EVERY tiles, and one final result
 * broadcast closes the job. A cancel broadcast arriving on the main thread sets a volatile flag
 * that the loop checks before each tile.
 */
package nwk.baseStation.smartrek;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Fetches the map tiles listed in its intent into a cache folder on the SD card, one at a time, trying each base
 * URL in turn. Extras: urlcount, urlbcount, urlbase_i, urldest, url_i (source path), urld_i (local file). It
 * broadcasts its progress (ACTION_PENDING, omsg) and its end (ACTION_RESP, omsg on success, errmsg on failure),
 * and stops early on the ACTION_CANCEL broadcast. Tiles already cached are kept.
 */
public class MapDownloaderService extends IntentService {
	public final static String TAG = "MapDownloaderService";
	public final static String ACTION_CANCEL = "nwk.baseStation.smartrek.action.MESSAGE_TO_MAPDOWNLOADERSERVICE_CANCEL";
	/**
	 * With 45 tiles, progress messages are "20/45" and "40/45".
	 */
	public final static int PROGRESS_EVERY = 20;
	/**
	 * Applied to both connecting and reading, per base URL.
	 */
	public final static int TIMEOUT_MSEC = 10000;

	/**
	 * Written by the receiver on the main thread and read by the download loop on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean mCancelFlag = false;

	private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mCancelFlag = true;
		}
	};

	public MapDownloaderService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(ACTION_CANCEL);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// From API 33 on, the receiver is registered as not exported, so it accepts broadcasts
		// only from inside the app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mCancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mCancelReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mCancelReceiver);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cleared at the start of each intent, so a cancel affects only the job that is running.
		mCancelFlag = false;
		int count = intent.getIntExtra("urlcount", 0);
		String[] bases = new String[intent.getIntExtra("urlbcount", 0)];
		for (int i = 0; i < bases.length; i++) bases[i] = intent.getStringExtra("urlbase_" + i);
		String dest = intent.getStringExtra("urldest");
		int failed = 0;
		int done = 0;
		for (; done < count && !mCancelFlag; done++) {
			File f = SDCard.getFileInSD(dest + intent.getStringExtra("urld_" + done));
			// A tile whose file already exists is neither fetched nor counted as failed.
			if (!f.isFile() && !fetch(bases, intent.getStringExtra("url_" + done), f)) failed++;
			if ((done + 1) % PROGRESS_EVERY == 0) {
				reply(NwkMapActivity.MapDownloaderServiceReceiver.ACTION_PENDING, (done + 1) + "/" + count, null);
			}
		}
		// Cancellation is reported before any failures.
		if (mCancelFlag) {
			reply(NwkMapActivity.MapDownloaderServiceReceiver.ACTION_RESP, "", getString(R.string.toast_canceled));
		} else if (failed > 0 || bases.length == 0) {
			reply(NwkMapActivity.MapDownloaderServiceReceiver.ACTION_RESP, "", getString(R.string.toast_failedToCacheMap) + " (" + failed + "/" + count + ")");
		} else {
			reply(NwkMapActivity.MapDownloaderServiceReceiver.ACTION_RESP, done + "/" + count, null);
		}
	}

	/**
	 * Returns on the first base that answers HTTP 200. A non-200 reply or an exception moves on to
	 * the next base.
	 */
	private boolean fetch(String[] bases, String rel, File dest) {
		for (String base : bases) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(base + rel).openConnection();
				c.setConnectTimeout(TIMEOUT_MSEC);
				c.setReadTimeout(TIMEOUT_MSEC);
				try {
					if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = c.getInputStream();
						// The body goes to a .part file first. An interrupted copy therefore never
						// leaves a file at the final path, which the isFile check would later
						// skip.
						File tmp = new File(dest.getPath() + ".part");
						FileUtils.copyInputStreamToFile(in, tmp);
						// The result is the rename's result. A failed rename counts as a failure
						// without trying the other bases.
						return tmp.renameTo(dest);
					}
				} finally {
					// Runs on the success return as well.
					c.disconnect();
				}
			} catch (Exception e) {
				Log.w(TAG, "cannot fetch " + base + rel + ": " + e);
			}
		}
		return false;
	}

	private void reply(String action, String omsg, String errmsg) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery to this app's own receivers.
		i.setPackage(getPackageName());
		i.putExtra("omsg", omsg);
		// omsg is always present and is empty on failure; errmsg is added only on failure.
		if (errmsg != null) i.putExtra("errmsg", errmsg);
		sendBroadcast(i);
	}
}
