/*
 * Shows every page in a single WebView set as the activity's content; each browseTo resolves the
 * url and loads it afresh on the UI thread, keeping no cache.
 */
package lanmeren.touchmix.app1;

import android.webkit.WebView;

public class WebViewCacheSingleView extends WebViewCache {
	private WebView webView;

	public WebViewCacheSingleView(TouchMix main) {
		super(main);
		webView = createWebView(true);
		main.setContentView(webView);

	}

	@Override
	public void browseTo(final String url) {
		touchMix.runOnUiThread(new Runnable() {
			public void run() {				
				String fullUrl = urlToFullUrl(url);
				webView.loadUrl(fullUrl);
			}
		});
	}

	@Override
	public void setPermaCache(String url) {

	}

	@Override
	protected boolean isActiveView(WebView view) {
		return view == getActiveView();
	}

	@Override
	protected WebView getActiveView() {
		return webView;
	}

}
