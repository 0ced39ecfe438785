/*
 * Drives each page strategy through the activity in Robolectric, where PageHost records each
 * view's page loads and script calls and turns every load into posted started and finished
 * reports. A test starts TouchMix with one strategy, browses by page name, lets PageHost.run
 * advance the main looper so that those reports reach the activity, and then compares the recorded
 * lists, the holder's children or TouchMix's log. The multi-view tests cover misses, hits,
 * least-recently-used reuse and perma preloads. The other tests cover single-view reloads,
 * archives, bundles, the Ajax template, the script queue, the page bridge and swipes.
 */
package lanmeren.touchmix.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.class)
public class PagesTest
{
    /**
     * A page name resolves under this prefix with .html added, so browseTo("p1") loads PAGES +
     * "p1.html".
     */
    private static final String PAGES = "file:///android_asset/pages/";
    private static final String MIXERS = PAGES + "1001-Mixers.html", ABOUT = PAGES + "1002-About.html";

    /**
     * Set by start(), which every test calls first, because stop() after each test tears it down.
     */
    private ActivityController<? extends TouchMix> app;

    // TouchMix as the launcher starts it, its first page loaded; NSD, so that no network is used
    private WebViewCache start(String cache) throws Exception
    {
        // run(500) lets the posted reports of the first page's load reach TouchMix before the test
        // browses.
        app = PageHost.start(cache, "NSD");
        PageHost.run(500);
        return app.get().cache;
    }

    @After
    public void stop()
    {
        app.pause().stop().destroy();
    }

    private WebViewHolder holder()
    {
        // Only the multi-view tests ask for it; the holder is the first child of the content view.
        return (WebViewHolder) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void call(Object bridge, String method, String argument) throws Exception
    {
        // The bridge is reached by name through reflection, just as a page's script calls it, with
        // a single String argument.
        bridge.getClass().getMethod(method, String.class).invoke(bridge, argument);
    }

    private static List<String> pages(WebView view)
    {
        return PageHost.of(view).pages;
    }

    private static boolean logged(String message)
    {
        // The message must match exactly; tests clear the log first, so an earlier load's message
        // does not count.
        return ShadowLog.getLogsForTag("TouchMixJava").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void multiViewLoadsMissesHiddenAndShowsHitsAtOnce() throws Exception
    {
        WebViewCache cache = start(null);
        WebViewHolder holder = holder();
        WebView mixers = cache.getActiveView();
        // About is a miss: it loads into a new view that is kept INVISIBLE while Mixers stays
        // active, and only after its reports arrive (run(600)) does the holder show it.
        cache.browseTo("1002-About");
        WebView about = cache.getActiveView();
        assertNotSame(mixers, about);
        assertEquals(View.INVISIBLE, about.getVisibility());
        assertTrue(holder.isActiveView(mixers));
        PageHost.run(600);
        assertTrue(holder.isActiveView(about) && about.getVisibility() == View.VISIBLE);

        ShadowLog.clear();
        // The call goes to the shown About view and is stored; the hit on Mixers sends
        // GuiLink.pageLoaded() instead of a reload, and its logged finish replays the stored call,
        // so Mixers ends with those two scripts and still only one page load.
        app.get().serviceFound("mixer.local.", "5000", "", "127.0.0.1");
        PageHost.run(100);
        cache.browseTo("1001-Mixers");
        PageHost.run(100);
        assertSame(mixers, cache.getActiveView());
        assertTrue(holder.isActiveView(mixers));
        assertEquals(Arrays.asList(MIXERS), pages(mixers));
        List<String> scripts = PageHost.of(mixers).scripts;
        assertEquals(Arrays.asList("GuiLink.pageLoaded();", "GuiLink.serviceFound('mixer.local.','5000','','127.0.0.1');"), scripts);
        assertTrue(logged("Callback: cache:1") && logged("Page finished: " + MIXERS));

        ShadowLog.clear();
        // Browsing to the page already shown sends nothing and reports no finish.
        cache.browseTo("1001-Mixers");
        PageHost.run(100);
        assertEquals(2, scripts.size());
        assertFalse(logged("Page finished: " + MIXERS));
    }

    @Test
    public void multiViewReusesLeastRecentlyUsedPageButNoPermaPage() throws Exception
    {
        WebViewCache cache = start(null);
        WebView mixers = cache.getActiveView();
        cache.browseTo("1002-About");
        WebView about = cache.getActiveView();
        // Mixers, About and p1 to p18 fill 20 views; browsing the two perma pages again leaves p1
        // as the oldest non-perma view.
        cache.browseTo("p1");
        WebView first = cache.getActiveView();
        for (int page = 2; page <= 18; page++) cache.browseTo("p" + page);
        cache.browseTo("1001-Mixers");
        cache.browseTo("1002-About");
        // 20 pages are cached: the next reuses the least recently used page that is not perma
        cache.browseTo("p19");
        // p19 reloads into p1's view, and the perma views keep their single load.
        assertSame(first, cache.getActiveView());
        assertEquals(Arrays.asList(PAGES + "p1.html", PAGES + "p19.html"), pages(first));
        assertEquals(Arrays.asList(MIXERS), pages(mixers));
        assertEquals(Arrays.asList(ABOUT), pages(about));
    }

    @Test
    public void multiViewPreloadsPermaPages() throws Exception
    {
        WebViewCache cache = start(null);
        WebViewHolder holder = holder();
        // About, never asked for, is preloaded into a second view within 9 seconds; browsing to it
        // afterwards uses that view with no second load.
        assertTrue(PageHost.runUntil(() -> holder.getChildCount() == 2, 9000));
        WebView preloaded = (WebView) (holder.getChildAt(0) == cache.getActiveView() ? holder.getChildAt(1) : holder.getChildAt(0));
        assertEquals(Arrays.asList(ABOUT), pages(preloaded));
        cache.browseTo("1002-About");
        PageHost.run(100);
        assertSame(preloaded, cache.getActiveView());
        assertEquals(Arrays.asList(ABOUT), pages(preloaded));
    }

    @Test
    public void multiViewPreloadsAPermaPageIntoAFullCacheUnderItsOwnUrl() throws Exception
    {
        WebViewCache cache = start(null);
        cache.browseTo("p1");
        WebView first = cache.getActiveView();
        for (int page = 2; page <= 19; page++) cache.browseTo("p" + page);
        // Mixers plus p1 to p19 fill the cache with About still unloaded, so its preload takes the
        // least recently used view, p1's, as that view's second load.
        assertTrue(PageHost.runUntil(() -> pages(first).size() == 2, 9000));
        assertEquals(ABOUT, pages(first).get(1));
        // p1 is no longer held by that view under its old URL, so browsing to it loads p1.html
        // again instead of showing About.
        cache.browseTo("p1");
        List<String> shown = pages(cache.getActiveView());
        assertEquals(PAGES + "p1.html", shown.get(shown.size() - 1));
    }

    @Test
    public void multiViewShowsTheLastPageAskedForWhileAnotherLoads() throws Exception
    {
        WebViewCache cache = start(null);
        WebViewHolder holder = holder();
        WebView mixers = cache.getActiveView();
        // About is a miss and Mixers a hit asked for right after, so Mixers ends up shown even
        // though About's load finishes later.
        cache.browseTo("1002-About");
        cache.browseTo("1001-Mixers");
        PageHost.run(600);
        assertTrue(holder.isActiveView(mixers) && mixers.isShown());

        holder.removeInactiveViews = true;
        cache.browseTo("p1");
        WebView p1 = cache.getActiveView();
        // The same holds for a page still loading: p1, then Mixers, then p1 again leaves p1 shown.
        cache.browseTo("1001-Mixers");
        cache.browseTo("p1");
        PageHost.run(600);
        assertTrue(holder.isActiveView(p1) && p1.isShown());
    }

    @Test
    public void singleViewReloadsEveryTime() throws Exception
    {
        // One view, reloaded on every browse: the launch load of Mixers, then About twice.
        WebViewCache cache = start("SingleView");
        cache.browseTo("1002-About");
        cache.browseTo("1002-About");
        assertEquals(Arrays.asList(MIXERS, ABOUT, ABOUT), pages(cache.getActiveView()));
    }

    @Test
    public void singleViewArchiveLoadsPagesLeftFromTheirArchive() throws Exception
    {
        WebViewCache cache = start("SingleViewArchive");
        // Leaving a page saves it under the cache dir, named by its URL's hashCode plus .mht;
        // PageHost writes the URL into the file.
        File archive = new File(app.get().getCacheDir(), MIXERS.hashCode() + ".mht");
        cache.browseTo("1002-About");
        assertTrue(archive.exists());
        PageHost.run(100);
        ShadowLog.clear();
        cache.browseTo("1001-Mixers");
        assertTrue(logged("Page finished: " + MIXERS));
        cache.browseTo("1001-Mixers");
        // The second browse to Mixers adds no load, so the archive is loaded only once.
        assertEquals(Arrays.asList(MIXERS, ABOUT, "file://" + archive.getAbsolutePath()), pages(cache.getActiveView()));
    }

    @Test
    public void singleViewBundleRestoresPagesWithoutLoading() throws Exception
    {
        WebViewCache cache = start("SingleViewBundle");
        cache.browseTo("1002-About");
        PageHost.run(100);
        ShadowLog.clear();
        // Returning restores the saved state rather than loading, so pages gains no entry, getUrl
        // is Mixers again, and the restore is reported as a finished load.
        cache.browseTo("1001-Mixers");
        PageHost.run(100);
        WebView view = cache.getActiveView();
        assertEquals(Arrays.asList(MIXERS, ABOUT), pages(view));
        assertEquals(MIXERS, view.getUrl());
        assertTrue(logged("Page finished: " + MIXERS));
    }

    @Test
    public void ajaxBrowsesInsideTheTemplate() throws Exception
    {
        WebViewCache cache = start("Ajax");
        // Only the template is ever loaded as a page; each page, the first Mixers included, goes
        // in through a GuiLink.loadUrl script, About last.
        cache.browseTo("1002-About");
        WebView view = cache.getActiveView();
        assertEquals(Arrays.asList(PAGES + "1000-Template.html"), pages(view));
        List<String> scripts = PageHost.of(view).scripts;
        assertTrue(scripts.contains("GuiLink.loadUrl('" + MIXERS + "');"));
        assertEquals("GuiLink.loadUrl('" + ABOUT + "');", scripts.get(scripts.size() - 1));
    }

    @Test
    public void scriptQueueRunsHighPriorityFirstAndNewestLowPriorityCallOnTheShownView() throws Exception
    {
        final WebViewCache cache = start(null);
        List<String> scripts = PageHost.of(cache.getActiveView()).scripts;
        // The calls come from a thread other than the main one, so they are queued until the
        // looper runs.
        Thread caller = new Thread(() -> {
            cache.callJs("GuiLink.rxm(1)", true);
            cache.callJs("GuiLink.rxm(2)", true);
            cache.callJs("GuiLink.serviceLost('a')", false);
        });
        caller.start();
        caller.join();
        PageHost.run(100);
        // After the run, the call made with false comes first and only the newest true call
        // follows; rxm(1) is dropped, and each call gets a trailing ";".
        assertEquals(Arrays.asList("GuiLink.serviceLost('a');", "GuiLink.rxm(2);"), scripts);
    }

    @Test
    public void pageBridgeBrowsesFromTheShownViewOnlyAndReportsLoads() throws Exception
    {
        WebViewCache cache = start(null);
        WebView mixers = cache.getActiveView();
        // The bridge that Mixers' view registers as JAVABRIDGE moves to About; once Mixers is
        // hidden, the same bridge's browse to p3 is ignored.
        Object bridge = PageHost.of(mixers).getJavascriptInterface("JAVABRIDGE");
        call(bridge, "jsCallback", "browse:1002-About");
        WebView about = cache.getActiveView();
        assertNotSame(mixers, about);
        call(bridge, "jsCallback", "browse:p3");
        assertSame(about, cache.getActiveView());

        ShadowLog.clear();
        // Page reports through the bridge reach TouchMix's logging just as the WebViewClient's do.
        call(bridge, "pageStarted", ABOUT);
        call(bridge, "pageFinished", ABOUT);
        assertTrue(logged("Page started: " + ABOUT) && logged("Page finished: " + ABOUT));
    }

    private static void fling(WebView view, float dx, float dy)
    {
        // Down, half way and up, 10 ms apart, from (300, 300): a 200 px move takes 20 ms.
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    @Test
    public void swipeMovesToTheNeighbouringPage() throws Exception
    {
        WebViewCache cache = start(null);
        WebView mixers = cache.getActiveView();
        // Flings that are right at the first page, mostly vertical (100 against 200) or 40 px long
        // all leave Mixers shown.
        fling(mixers, 200, 0);   // right, at the first page
        fling(mixers, -200, 100); // mostly vertical
        fling(mixers, -40, 0);   // short
        assertSame(mixers, cache.getActiveView());
        fling(mixers, -200, 0);  // left: next page
        WebView about = cache.getActiveView();
        assertNotSame(mixers, about);
        // Lets About finish so that pageShown becomes 1; without it, the right fling at 740 would
        // step from 0 to -1 and be ignored.
        PageHost.run(600);
        fling(about, -200, 0);   // left, at the last page
        assertSame(about, cache.getActiveView());
        // From pageShown 1, right gives 0, a cache hit on the Mixers view.
        fling(about, 200, 0);    // right: previous page
        assertSame(mixers, cache.getActiveView());
    }
}
