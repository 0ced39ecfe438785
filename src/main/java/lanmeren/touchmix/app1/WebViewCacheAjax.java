/*
 * Single-WebView variant: one hardware-rendered view becomes the activity's content and is always
 * the active view. browseTo does not load a new page itself; it asks the already loaded page's
 * GuiLink.loadUrl script to fetch the target. Changing the base URL reloads the template page
 * under the new base.
 */
package lanmeren.touchmix.app1;

import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewCacheAjax extends WebViewCache
{
    private WebView webView;

    public WebViewCacheAjax(TouchMix touchMix)
    {
        super(touchMix);
        webView = createWebView(true);
        touchMix.setContentView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        clearCachedData();
    }

    @Override
    public void browseTo(final String url)
    {
        touchMix.runOnUiThread(new Runnable()
        {
            public void run()
            {
                String fullUrl = urlToFullUrl(url);
                // The full file URL is handed to the page script inside single quotes.
                webView.loadUrl("javascript:GuiLink.loadUrl('" + fullUrl + "');");
            }
        });
    }

    @Override
    protected boolean isActiveView(WebView view)
    {
        // Identity comparison: only this class's own view counts as active.
        return view == getActiveView();
    }

    @Override
    protected WebView getActiveView()
    {
        return webView;
    }

    protected void baseUrlChanged()
    {
        Log.i(TAG, "WebViewCacheAjax.baseUrlChanged: reloading template");
        webView.loadUrl(urlToFullUrl("1000-Template.html"));
    }

    @Override
    public void setPermaCache(String html)
    {
    }
}
