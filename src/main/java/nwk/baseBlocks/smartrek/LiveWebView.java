package nwk.baseBlocks.smartrek;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView for the block pages: JavaScript on, the listener's interfaces attached (onPreLoad) before the page
 * loads, and onLoadFinished once the page itself has loaded. Works off-screen, on any Context.
 */
public class LiveWebView extends WebView {

	public interface OnLoadListener {
		void onPreLoad(LiveWebView webView);
		void onLoadFinished(LiveWebView webView);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public LiveWebView(Context context, final String url, final OnLoadListener listener) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String loadedUrl) {
				if (url.equals(loadedUrl)) listener.onLoadFinished(LiveWebView.this);
			}
		});
		listener.onPreLoad(this);
		loadUrl(url);
	}
}
