/*
 * Keeps one WebView on screen and caches pages as web archive files. Leaving a url saves the shown
 * page to an archive named after that url, and coming back to it loads the archive file instead of
 * the url. currentUrl ties the two steps together, since it names the page the next save belongs
 * to.
 */
package lanmeren.touchmix.app1;

import android.util.Log;
import android.webkit.WebView;

import java.io.File;

public class WebViewCacheSingleViewArchive extends WebViewCache {
	private WebView webView;
	private String currentUrl = "";
	
	public WebViewCacheSingleViewArchive(TouchMix main) {
		super(main);
		webView = createWebView(true);
		main.setContentView(webView);
	}

	@Override
	public void browseTo(final String url) {
		touchMix.runOnUiThread(new Runnable() {
			public void run() {               
				String fullUrl = urlToFullUrl(url);

				// Reloading the shown page is skipped, but pageFinished is still reported so the
				// caller sees the navigation end.
				if (fullUrl.equals(currentUrl))
				{
					touchMix.pageFinished(fullUrl);
					return;
				}

				if( currentUrl.length() > 0 )
				{
					webView.saveWebArchive(archiveNameForUrl(currentUrl));
				}
				
				String fileName = archiveNameForUrl(fullUrl);

				File file = new File(fileName);
				if (file.exists() && !file.isDirectory() ) {
					webView.loadUrl("file://" + fileName);
					
					// The archive path reports pageFinished right after starting the load, not
					// when the page has rendered.
					touchMix.pageFinished(fullUrl);
					Log.i(TAG, "Load web archive");
				}
				else 
				{
					webView.loadUrl(fullUrl);
				}

				currentUrl = fullUrl;
			}
			
			private String archiveNameForUrl(String url)
			{
				// The file is the url's hashCode in decimal plus .mht in the app cache directory,
				// so equal urls map to the same file.
				return new File(touchMix.getCacheDir(), Integer.toString(url.hashCode()) + ".mht").getAbsolutePath();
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
