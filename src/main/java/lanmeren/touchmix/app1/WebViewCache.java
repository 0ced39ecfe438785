/*
 * Base for building the app's WebViews and feeding them JavaScript sent from Java. callJs puts
 * each script on a high- or low-priority queue. runJsQueue, also driven every 3 ms by a shared
 * timer, drains those queues on the UI thread into whatever getActiveView returns. The hooks
 * isActiveView, getActiveView, pageFinished and baseUrlChanged do nothing here, so no view is
 * active and no script runs until a subclass supplies them. Page events and the JAVABRIDGE script
 * object forward to TouchMix, and setBaseUrl with urlToFullUrl maps page names to files under the
 * app's assets.
 */
package lanmeren.touchmix.app1;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lanmeren.touchmix.app4.R;

public class WebViewCache
{
    protected static final String TAG = "TouchMixJava";
    protected static final String TAG_JS = "TouchMixJS";

    protected TouchMix touchMix;
    /**
     * Static, so every instance shares one timer thread; each constructor adds one more task to
     * it.
     */
    private static final Timer timer = new Timer("JsTimer");

    public WebViewCache(TouchMix touchMix)
    {
        this.touchMix=touchMix;
        // Starts after 3 ms and repeats every 3 ms; each tick only posts a call to runJsQueue,
        // which throttles itself to once per 5 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
                       public void run() {
                           // The activity is gone: end this task, which would keep it alive
                           if (touchMix.isDestroyed()) {
                               cancel();
                               return;
                           }
                           touchMix.runOnUiThread(new Runnable() {
                                     public void run() {
                                         runJsQueue();
                                     }
                           });
                       }
                   }, 3, 3);
    }

    public void start()
    {

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private int nextWebviewId = 1000;

    // Hook that is run when each page finishes loading
    public void onPageFinishedPostHook(final WebView webView, String url)
    {

    }

    public WebView createWebView(boolean useAcceleratedRendering)
    {
        final WebView webView = new TouchMixWebView(touchMix);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onLoadResource(WebView view, String url)
            {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Events from views other than the active one are not passed to TouchMix.
                if (isActiveView(view)) touchMix.pageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Sent for every view that finishes loading, active or not, before the subclass
                // hook and the TouchMix page callback.
                touchMix.javascriptCallback("cache:0");
                pageFinished(view, url);
                if (isActiveView(view)) touchMix.pageFinished(url);
                onPageFinishedPostHook(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false lets the WebView load every URL itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                if (isActiveView(view)) Log.e(TAG_JS, description + " " + failingUrl);
            }

            public void onScaleChanged(WebView view, float oldScale, float newScale)
            {

            }
        });

        // Ids run 1000, 1001 and up in creation order, counted per WebViewCache instance.
        webView.setId(nextWebviewId++);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // If we're not using hardware rendering, then make sure we use correct sw layer type
        if (!useAcceleratedRendering) webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebSettings webSettings = webView.getSettings();

        // Disabling both caches makes every load read the files afresh.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        // The default agent string is kept, with a space and the app's suffix string resource
        // appended.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + touchMix.getString(R.string.user_agent_suffix));

        // Pages loaded from file URLs may read other files and send requests to any origin.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Bridge that page scripts call as JAVABRIDGE
        webView.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void jsCallback(String js)
            {
                // Only the active view's script callbacks reach TouchMix; the pageStarted and
                // pageFinished calls below are forwarded from any view.
                if (isActiveView(webView)) touchMix.javascriptCallback(js);
            }
            @JavascriptInterface
            public void pageStarted  (String url)
            {
                touchMix.pageStarted(url);
            }
            @JavascriptInterface
            public void pageFinished  (String url)
            {
                touchMix.pageFinished(url);
            }

        }, "JAVABRIDGE");

        // Forward console messages of the active view to the log
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                if (isActiveView(webView)) Log.i(TAG_JS, "Console " + cm.message());
                // Returning true marks the message handled, so the WebView does not log it again.
                return true;
            }
        });

        return webView;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Javascript queue

    private Map<String,Integer> functionCounter = new Hashtable<String, Integer>();
    private boolean printFunctionCalls = false;
    private boolean printFunctionUsage = false;
    private boolean discardMeters = false;
    private long startup = System.currentTimeMillis();
    private long lastFunctionCount = System.currentTimeMillis();

    private ArrayList<String> jsQueue1 = new ArrayList<String>(); // High priority queue
    private ArrayList<String> jsQueue2 = new ArrayList<String>(); // Low priority queue

    private long lastQueueRun= 0;
    private final Object sync = new Object();

    /**
     * Text before the first "(": "GuiLink.rxm(3,4)" gives "GuiLink.rxm", and a string with no
     * parenthesis is returned whole.
     */
    String jsFuncName(String js)
    {
        return js.contains("(") ? js.substring(0, js.indexOf("(")) : js;
    }

    long junkCounter=0;
    void callJs(String js, boolean lowPriority)
    {
        final long now = System.currentTimeMillis();
        final String func = jsFuncName(js);
        // With discardMeters on, meter scripts are dropped before they are counted or queued.
        if (discardMeters && js.contains("GuiLink.rxm")) return;
        if (printFunctionCalls) Log.w(TAG, js + String.format(" %.3f", (double)(now-startup)/1000));
        if (printFunctionUsage) {
            // Calls are counted per function name; once more than a second has passed since the
            // last dump, all counts are logged and reset.
            if (functionCounter.containsKey(func)) functionCounter.put(func, functionCounter.get(func) + 1);
            else functionCounter.put(func, 1);
            if ((now - lastFunctionCount) > 1000) {
                for (Map.Entry<String, Integer> entry : functionCounter.entrySet())
                    Log.w(TAG, func + String.format("%s: %d", entry.getKey(), entry.getValue()));
                functionCounter.clear();
                lastFunctionCount = now;
            }
        }
        // sync guards both queues, junkCounter and lastQueueRun, since callers and the UI thread
        // reach them from different threads.
        synchronized (sync) {
            // The low-priority queue keeps only the newest call per function: [f(1), g(2)] plus
            // f(3) becomes [g(2), f(3)]. The removal loop runs backwards so removing an entry does
            // not shift the ones still to be checked.
            if (lowPriority) {
                // Delete previous entry for this function, if any
                for (int i=jsQueue2.size()-1; i>=0; i--)
                     if (jsFuncName(jsQueue2.get(i)).equals(jsFuncName(js))) jsQueue2.remove(i);
                jsQueue2.add(js);
            }
            else jsQueue1.add(js);
            // Periodically force a garbage collection while meter updates arrive
            if (js.contains("GuiLink.rxm")) {
                // The counter reaches 11 on the eleventh meter script, which triggers the
                // collection and resets it, so it fires on every 11th one.
                junkCounter++;
                if (junkCounter > 10) {
                    System.gc();
                    junkCounter = 0;
                }
            }
        }
        // Tries to run the queue at once; if it ran within the last 5 ms, the timer picks the
        // script up later.
        runJsQueue();
    }

    /**
     * Defaults for a cache with no views: with isActiveView false and getActiveView null,
     * callbacks are not forwarded and queued scripts stay queued.
     */
    protected boolean isActiveView(WebView view) { return false; }
    protected WebView getActiveView()            { return null; }
    protected void pageFinished(WebView view, String url) { }
    protected void baseUrlChanged() { }
    public void setPermaCache(String html) { }
    public void clearCachedData() { }

    // Run queued javascript on the UI thread, at most once every 5 ms
    private void runJsQueue()
    {
        synchronized (sync) {
            long now = System.currentTimeMillis();
            // Example: after a run at t=100, calls at 102 return early and one at 105 proceeds;
            // skipped calls leave their scripts queued.
            if ((now - lastQueueRun) < 5) return;
            lastQueueRun = now;
        }
        touchMix.runOnUiThread(new Runnable()
        {
            public void run()
            {
                WebView webView = getActiveView();
                // With no active view the queues are left intact for a later run.
                if (webView != null) {
                    // Only one queue is drained per run, and the low-priority one only when the
                    // high-priority one is empty when checked; scripts added during the drain are
                    // run in the same loop.
                    if (jsCount1() > 0) {
                        // The goal is to empty queue 1 before looking at any from queue 2
                        while (runQueue(jsQueue1));
                    } else if (jsCount2() > 0) {
                        // Otherwise empty the low priority queue
                        while (runQueue(jsQueue2));
                    }
                }
            }
            private int jsCount1()
            {
                synchronized (sync) {
                    return jsQueue1.size();
                }
            }
            private int jsCount2()
            {
                synchronized (sync) {
                    return jsQueue2.size();
                }
            }
            private boolean runQueue(ArrayList<String> jsQueue)
            {
                String js = "";
                synchronized (sync) {
                    // Removal happens under the lock, but loadUrl runs outside it so callJs is not
                    // held up by the WebView.
                    if (jsQueue.size() > 0) js = jsQueue.remove(0);
                }
                // An empty script is removed without running and ends the current drain.
                if (!js.isEmpty()) {
                    WebView webView = getActiveView();
                    // Each script is run by loading it as a javascript: URL with a trailing
                    // semicolon.
                    webView.loadUrl("javascript:" + js + ";");
                    return true;
                }
                else return false;
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    private String baseUrl;

    void setBaseUrl(final String baseUrl)
    {
        // The field and the hook are both updated on the UI thread, so baseUrlChanged sees the new
        // value.
        touchMix.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.w(TAG, "Setting base url: " + baseUrl);
                WebViewCache.this.baseUrl = baseUrl;
                baseUrlChanged();
            }
        });
    }

    String urlToFullUrl(String url)
    {
        String fullUrl = "file:///android_asset/"; // Yes, android_asset has single _
        if (!baseUrl.isEmpty()) fullUrl += baseUrl + "/";
        if (!url.isEmpty())     fullUrl += url;
        if (!fullUrl.endsWith(".html")) fullUrl += ".html";
        return fullUrl;
    }

    /**
     * Does nothing here.
     */
    public void browseTo(String url) { }
}
