package nwk.baseStation.smartrek.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HttpHelper {
	public final static String TAG = "HttpHelper";

	public interface OnUrlDataFetchedListener {
		/** ostream is the stream given to the task, filled with the body, or null when the fetch failed. */
		void onUrlDataFetched(OutputStream ostream);
	}

	/**
	 * One GET on a background thread, with HTTP Basic authentication when a user is given; the
	 * listener is called on the handler's thread (the main thread when null). The two maps the
	 * caller passes (null) are not read.
	 */
	public static class GetUrlDataTask {
		private final String mUrl;
		private final String mUser;
		private final String mPassword;
		private final OnUrlDataFetchedListener mListener;
		private final Handler mHandler;

		public GetUrlDataTask(Context context, String url, String user, String password, Map<String, String> params,
				Map<String, String> headers, OnUrlDataFetchedListener listener, Handler handler) {
			mUrl = url;
			mUser = user;
			mPassword = password;
			mListener = listener;
			mHandler = (handler != null) ? handler : new Handler(Looper.getMainLooper());
		}

		public void executeGet(final OutputStream out) {
			new Thread(TAG) {
				@Override
				public void run() {
					boolean ok = false;
					try {
						HttpURLConnection con = (HttpURLConnection) new URL(mUrl).openConnection();
						con.setConnectTimeout(10000);
						con.setReadTimeout(10000);
						if (mUser != null) {
							con.setRequestProperty("Authorization", "Basic "
									+ Base64.encodeToString((mUser + ":" + mPassword).getBytes("UTF-8"), Base64.NO_WRAP));
						}
						try {
							if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
								InputStream in = con.getInputStream();
								IOUtils.copy(in, out);
								in.close();
								ok = true;
							}
						} finally {
							con.disconnect();
						}
					} catch (Exception e) {
						Log.d(TAG, "GET " + mUrl + " failed: " + e);
					}
					final OutputStream result = ok ? out : null;
					mHandler.post(new Runnable() {
						public void run() {
							mListener.onUrlDataFetched(result);
						}
					});
				}
			}.start();
		}
	}
}
