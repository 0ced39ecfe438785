/*
 * Shows the app's pages and passes mixer discovery to them. onCreate picks a WebViewCache and a
 * ServiceDetector from the launch extras, hands the cache the pages folder and both pages, shows
 * the first page and starts locating _mixer._tcp. Each mixer the detector reports becomes a
 * GuiLink script call on the shown page and is kept in mixers, so every page that finishes loading
 * later gets the same calls again. The page callbacks keep track of which entry of PAGES is shown,
 * which is what swipe steps from, and the lifecycle methods stop, restart and shut down the
 * detector.
 */
package lanmeren.touchmix.app1;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's one activity: shows the pages through the page strategy chosen by the launch intent's
 * extra "cache", and tells them of the mixers that the detector chosen by "detector" finds.
 */
public class TouchMix extends Activity
{
    private static final String TAG = "TouchMixJava";
    private static final String SERVICE_TYPE = "_mixer._tcp";
    private static final String PAGE_FOLDER = "pages";
    private static final String TEMPLATE = "1000-Template.html";
    private static final String[] PAGES = { "1001-Mixers", "1002-About" };

    WebViewCache cache;
    private ServiceDetector detector;
    /**
     * Kept in insertion order, so a replay gives a page the mixers in the order they were first
     * found; a host found again keeps its place but holds its newest call.
     */
    private final Map<String, String> mixers = new LinkedHashMap<String, String>(); // host -> its GuiLink.serviceFound call
    /**
     * Index into PAGES of the page that last finished loading, not the one last asked for; it
     * starts at 0 to match the first browseTo.
     */
    private int pageShown = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String strategy = getIntent().getStringExtra("cache");
        // The constant's equals is used, so a missing extra (null) throws nothing and, like any
        // unknown value, falls through to the multi-view cache.
        if ("Ajax".equals(strategy)) cache = new WebViewCacheAjax(this);
        else if ("SingleView".equals(strategy)) cache = new WebViewCacheSingleView(this);
        else if ("SingleViewArchive".equals(strategy)) cache = new WebViewCacheSingleViewArchive(this);
        else if ("SingleViewBundle".equals(strategy)) cache = new WebViewCacheSingleViewBundle(this);
        else cache = new WebViewCacheMultiView(this);
        // Anything but "NSD", an absent extra included, gives the JmDNS detector.
        if ("NSD".equals(getIntent().getStringExtra("detector"))) detector = new ServiceDetectorNSD(this);
        else detector = new ServiceDetectorJmDNS(this);

        cache.setBaseUrl(PAGE_FOLDER);
        for (String page : PAGES) cache.setPermaCache(page);
        cache.browseTo(PAGES[0]);
        cache.start();
        detector.setup();
        detector.beginLocating(SERVICE_TYPE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Locating pauses while the activity is stopped; only onDestroy calls shutdown.
        detector.stopLocating();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        detector.restartLocating();
    }

    @Override
    protected void onDestroy()
    {
        detector.shutdown();
        super.onDestroy();
    }

    public synchronized void serviceFound(String host, String port, String serviceText, String ip)
    {
        String js = "GuiLink.serviceFound(" + jsString(host) + "," + jsString(port) + "," + jsString(serviceText) + "," + jsString(ip) + ")";
        mixers.put(host, js);
        cache.callJs(js, false);
    }

    public synchronized void serviceLost(String host)
    {
        // Removing an unknown host changes nothing, but the page is still told it is lost.
        mixers.remove(host);
        cache.callJs("GuiLink.serviceLost(" + jsString(host) + ")", false);
    }

    public void pageStarted(String url)
    {
        Log.i(TAG, "Page started: " + url);
    }

    public synchronized void pageFinished(String url)
    {
        Log.i(TAG, "Page finished: " + url);
        // The empty template has just loaded: bring the page into it
        if (url.endsWith(TEMPLATE)) {
            cache.browseTo(PAGES[pageShown]);
            return;
        }
        // A URL that ends in none of the page names leaves pageShown as it was;
        // .../pages/1002-About.html sets it to 1.
        for (int i = 0; i < PAGES.length; i++)
            if (url.endsWith("/" + PAGES[i] + ".html")) pageShown = i;
        // A page just loaded knows no mixers, one kept hidden an old list
        for (String js : mixers.values()) cache.callJs(js, false);
    }

    public void swipe(int direction)
    {
        // With pageShown 0, a direction of -1 gives -1 and is ignored, while +1 browses to
        // 1002-About.
        int page = pageShown + direction;
        if (page >= 0 && page < PAGES.length) cache.browseTo(PAGES[page]);
    }

    public void javascriptCallback(String js)
    {
        // The rest of the string is passed as a page name, so "browse:1002-About" browses to
        // 1002-About.
        if (js.startsWith("browse:")) cache.browseTo(js.substring("browse:".length()));
        else Log.i(TAG, "Callback: " + js);
    }

    // A JavaScript string literal that is safe in a javascript: URL
    static String jsString(String text)
    {
        StringBuilder literal = new StringBuilder("'");
        for (char c : text.toCharArray()) {
            if (c < 0x20 || c > 0x7e || "'\\%#".indexOf(c) >= 0) literal.append(String.format("\\u%04x", (int) c));
            else literal.append(c);
        }
        return literal.append("'").toString();
    }
}
