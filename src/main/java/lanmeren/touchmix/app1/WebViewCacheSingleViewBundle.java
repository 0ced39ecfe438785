/*
 * Keeps one WebView and remembers each visited page's WebView state in a map keyed by full url.
 * pageFinished saves the state under currentUrl, and browseTo restores it when that url comes
 * back, loading the url itself only when no state is stored. currentUrl is set at the end of
 * browseTo, so saves land under the last requested url.
 */
package lanmeren.touchmix.app1;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.util.Hashtable;
import java.util.Map;

public class WebViewCacheSingleViewBundle extends WebViewCache {
	private WebView webView;
	private String currentUrl = "";
	private Map<String, Bundle> cache = new Hashtable<String, Bundle>();

	public WebViewCacheSingleViewBundle(TouchMix main) {
		super(main);
		webView = createWebView(true);
		main.setContentView(webView);
	}

	@Override
	public void browseTo(final String url) {
		touchMix.runOnUiThread(new Runnable() {
			public void run() {               
				String fullUrl = urlToFullUrl(url);

				if (fullUrl.equals(currentUrl))
				{
					touchMix.pageFinished(fullUrl);
					return;
				}

				Bundle newState = null;
				// A url is in the map only after pageFinished ran while it was current, so first
				// visits fall through to loadUrl.
				if (cache.containsKey(fullUrl))
				{
					newState = cache.get(fullUrl);
				}


				if( newState != null )
				{
					webView.restoreState(newState);
					webView.invalidate();
					Log.i(TAG, "load state: " + newState.toString());                    
				}
				else 
				{
					webView.loadUrl(fullUrl);
				}

				currentUrl = fullUrl;
			}
		});
	}

	@Override
	protected void pageFinished(WebView view, String url) {
		// Skipped before the first browseTo, when currentUrl is still empty. The view argument is
		// unused; the single webView is saved.
		if( currentUrl.length() > 0 )
		{
			Bundle oldState = new Bundle();
			webView.saveState(oldState); 
			cache.put(currentUrl, oldState);
			Log.i(TAG, "save state: " + oldState.toString());
		}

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
