package lanmeren.touchmix.app1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part that Robolectric leaves out, for the launcher and the tests. As a shadow it plays
 * the WebView, which in Robolectric loads nothing: a page loaded, or a state restored, is reported
 * to the view's WebViewClient as started and finished; a script call is kept (a javascript: load
 * runs no page script); a web archive is a file that holds the page's URL.
 */
@Implements(WebView.class)
public class PageHost extends ShadowWebView
{
    static BiConsumer<WebView, String> listener = (view, load) -> { };

    @RealObject private WebView view;
    final List<String> pages = new ArrayList<String>();
    final List<String> scripts = new ArrayList<String>();

    static PageHost of(WebView view)
    {
        return Shadow.extract(view);
    }

    @Implementation
    protected void loadUrl(String url)
    {
        super.loadUrl(url);
        listener.accept(view, url);
        if (url.startsWith("javascript:")) scripts.add(url.substring("javascript:".length()));
        else {
            pages.add(url);
            pushEntryToHistory(url);
            reportLoaded(url);
        }
    }

    @Implementation
    protected WebBackForwardList restoreState(Bundle state)
    {
        WebBackForwardList list = super.restoreState(state);
        reportLoaded(getUrl());
        return list;
    }

    @Implementation
    protected void saveWebArchive(String filename) throws IOException
    {
        Files.write(Paths.get(filename), getUrl().getBytes());
    }

    private void reportLoaded(final String url)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            getWebViewClient().onPageStarted(view, url, null);
            getWebViewClient().onPageFinished(view, url);
        });
    }

    // Starts TouchMix as the launcher does, with Wi-Fi on this machine's loopback address
    static ActivityController<? extends TouchMix> start(String cache, String detector) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("cache", cache).putExtra("detector", detector);
        Class<? extends TouchMix> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(TouchMix.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    // Runs the main looper in step with the clock, while other threads post to it
    static void run(long millis) throws InterruptedException
    {
        runUntil(() -> false, millis);
    }

    static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }
}
