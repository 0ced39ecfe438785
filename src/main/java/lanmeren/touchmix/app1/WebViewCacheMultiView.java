package lanmeren.touchmix.app1;

import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps up to MAX_CACHE_PAGES WebViews stacked in one WebViewHolder. webCache is ordered most
 * recently active first, so index 0 is always the page being shown.
 */
public class WebViewCacheMultiView extends WebViewCache {
	private static int MAX_CACHE_PAGES = 20;
	private final static Timer timer = new Timer("MainTimer");
	private String lastUrl = "";
	private boolean trashOldViews = false;
	private String urlThatsLoading = "";
	String deviceName = Build.MODEL;
	String deviceMan = Build.MANUFACTURER;
	private WebViewHolder mainView;
	
	private int pageLoadSequence = 1;

	private ArrayList<CacheItem> webCache = new ArrayList<CacheItem>();
	private ArrayList<String> permaCache = new ArrayList<String>(); //can include active page

	private final class CacheItem {
		public WebView webView;
		public String url;
		public boolean newCacheItem;
		public int pageLoadSequence;
	};

	public WebViewCacheMultiView(TouchMix main) {
		super(main);
		mainView = new WebViewHolder(main);
		main.setContentView(mainView);
		if (trashOldViews)
			mainView.disableHWInactiveViews = true;

		Log.i(TAG, "Device name = " + deviceName + " Manufacturer = " + deviceMan);
		if (deviceName.equals("SM-T813"))
		{
			// On this model the limit drops to 10. That is still at least 8, so setPermaCache
			// stays enabled.
			MAX_CACHE_PAGES = 10;
		}
	}

	boolean isUrlInCache(String url) {
		for (int i = 0; i < webCache.size(); ++i) {
			CacheItem itm = webCache.get(i);
			if (itm.url.equals(url)) 
				return true;
		}
		return false;
	}

	@Override
	public void onPageFinishedPostHook(final WebView view, String url) {
		// Only the page browseTo loaded hidden is brought forward, 50 ms after it finishes, unless
		// a cached page was shown since. Finishes of preloaded perma pages leave the stack alone.
		if (url.equals(urlThatsLoading)) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mainView.bringViewToFrontNow(view, true);
					urlThatsLoading = "";
				}
			}, 50);
		}
	}

	CacheItem getCacheForUrl(String url, boolean createIfNotFound) {
		int i;
		for (i = 0; i < webCache.size(); ++i) {
			CacheItem itm = webCache.get(i);
			if (itm.url.equals(url)) {
				itm.newCacheItem = false;
				// A hit takes a fresh sequence number, so eviction picks the least recently
				// requested item.
				itm.pageLoadSequence = pageLoadSequence++;
				return itm;
			}
		}
		if (!createIfNotFound)
			return null;
		
		//cache didn't have this url. Need to create it, then return it.
		//however, if the cache is full, free up a cache item instead of
		//creating a new one.
		if (webCache.size() >= MAX_CACHE_PAGES) {
			// Index 0 is the active page and is never reused. If every other item is perma cached,
			// item 1 is reused by default.
			int itmIndex = 1;
			int testSequence = Integer.MAX_VALUE;
			for (i = webCache.size() - 1; i >= 1; --i) {  //start at end, this is an LRU cache that's implemented with a list
				CacheItem itm = webCache.get(i);
				if (!isPermaCacheUrl(itm.url) && itm.pageLoadSequence < testSequence) {
					testSequence = itm.pageLoadSequence;
					itmIndex = i;
				}
			}
			
			// The reused item keeps its WebView and takes the new url. newCacheItem makes browseTo
			// load the new page into it.
			CacheItem itm = webCache.get(itmIndex);
			itm.url = url;
			itm.newCacheItem = true;
			itm.pageLoadSequence = pageLoadSequence++;
			return itm;
		} else {
			//add a new cache item, it's a cache miss
			CacheItem itm = new CacheItem();
			itm.webView = createWebView(!mainView.disableHWInactiveViews);
			itm.url = url;
			itm.newCacheItem = true;
			itm.pageLoadSequence = pageLoadSequence++;
			webCache.add(itm);
			return itm;
		}
	}

	void markActive(CacheItem itm) {
		// Moving the item to index 0 is what makes getActiveView return it.
		webCache.remove(itm);
		webCache.add(0, itm);
	}

	void ensureCacheSize() {
		// Removes at most one item per call. browseTo adds at most one item before calling this.
		while (webCache.size() > MAX_CACHE_PAGES) {
			for (int i = webCache.size() - 1; i >= 1; --i) {  //start at end, this is an LRU cache that's implemented with a list
				CacheItem itm = webCache.get(i);
				if (!isPermaCacheUrl(itm.url)) {
					mainView.removeFromStack(itm.webView);
					webCache.remove(itm);
					return;
				}
			}
		}
	}

	@Override
	public void browseTo(final String url) {
		touchMix.runOnUiThread(new Runnable() {
			public void run() {
				String fullUrl = urlToFullUrl(url);
				// Browsing to the page already shown does nothing, not even a pageFinished
				// callback.
				if (fullUrl.equals(lastUrl)) {
					return;
				}

				CacheItem oldItem = getCacheForUrl(lastUrl, false);
				if (trashOldViews && oldItem != null) {
					mainView.removeFromStack(oldItem.webView);
					oldItem.webView = null; //let GC kick in
					System.gc();
				}

				CacheItem itm = getCacheForUrl(fullUrl, true);
				markActive(itm);
				ensureCacheSize();

				if (itm.newCacheItem) { //load the page hidden, it's brought to front once loaded
					Log.w(TAG, "Cache miss: " + fullUrl);
					urlThatsLoading = fullUrl;
					mainView.toTopOfStack(itm.webView, false);
					itm.webView.loadUrl(fullUrl);
				} else { //cache hit, show it right away
					Log.w(TAG, "Cache hit: " + fullUrl);
					urlThatsLoading = ""; // a page still loading is no longer brought forward
					mainView.toTopOfStack(itm.webView, true);
					// The page is not reloaded, so its script is notified and pageFinished is
					// reported directly.
					itm.webView.loadUrl("javascript:GuiLink.pageLoaded();");
					touchMix.javascriptCallback("cache:1");
					touchMix.pageFinished(fullUrl);
				}

				oldItem = getCacheForUrl(lastUrl, false);
				if (trashOldViews && oldItem != null) {
					oldItem.webView = createWebView(!mainView.disableHWInactiveViews);
					oldItem.webView.loadUrl(lastUrl);
					mainView.toBottomOfStack(oldItem.webView);
					oldItem.webView.buildDrawingCache();
				}

				lastUrl = fullUrl;
			}
		});
	}
	
	@Override
	public void setPermaCache(final String url) {
		// With fewer than 8 cache slots, perma caching is switched off entirely.
		if (MAX_CACHE_PAGES < 8) return;
		
		touchMix.runOnUiThread(new Runnable() {
			public void run() {
				String fullUrl = urlToFullUrl(url);

				Log.w(TAG, "Perma cache: " + fullUrl);
				if (!isPermaCacheUrl(fullUrl)) {
					permaCache.add(url);					
				}
			}
		});
	}

	public void start() {
		// After 5 s, and then every 2 s, loads one missing perma page at the bottom of the stack.
		// Does nothing while no view is on top.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// The activity is gone: end this task, which would keep it and its views alive
				if (touchMix.isDestroyed()) {
					cancel();
					return;
				}
				touchMix.runOnUiThread(new Runnable() {
					public void run() {
						if (!mainView.hasActiveView())
							return;
						
						for (int i = 0; i < permaCache.size(); ++i) {
							String str = permaCache.get(i);
							String fullUrl = urlToFullUrl(str);

							if (!isUrlInCache(fullUrl)) {
								Log.w(TAG, "Delayed cache: " + fullUrl);

								//so we add it to the bottom of the stack, but make sure it loads off-screen
								CacheItem itm = getCacheForUrl(fullUrl, true);
								mainView.toBottomOfStack(itm.webView);
								itm.webView.loadUrl(fullUrl); //fire and forget loading of the page
								break; //load at most one page per tick
							}
						}
					}
				});
			}
		}, 5000, 2000);
	}

	@Override
	protected boolean isActiveView(WebView view) {
		return view == getActiveView();
	}

	@Override
	protected WebView getActiveView() {
		// Null when the cache is empty.
		return webCache.size() > 0 ? webCache.get(0).webView : null;
	}
	
	@Override
	protected void baseUrlChanged() {
		// Views leave the holder before the list is cleared, so no page survives a base URL
		// change.
		for (int i = 0; i < webCache.size(); ++i) {
			CacheItem itm = webCache.get(i);
			if (itm.webView != null) {
				mainView.removeFromStack(itm.webView);
			}
		}
		webCache.clear();
	}

	protected boolean isPermaCacheUrl(String url) {
		// Entries are stored as given and expanded to full URLs on each comparison.
		for (int i = 0; i < permaCache.size(); ++i) {
			if (url.equals(urlToFullUrl(permaCache.get(i))))
				return true;
		}
		return false;
	}
}
