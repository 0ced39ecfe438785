/*
 * Checks a default launch: once the first page's load has been reported, the shown view has loaded
 * Mixers only once, is visible, and its user agent ends with the app's suffix string. After the
 * activity is destroyed, the main looper stays idle.
 */
package lanmeren.touchmix.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.Arrays;

import lanmeren.touchmix.app4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.class)
public class TouchMixTest
{
    @Test
    public void launcherStartShowsFirstPage() throws Exception
    {
        ActivityController<? extends TouchMix> app = PageHost.start(null, "NSD");
        PageHost.run(300);
        WebView shown = app.get().cache.getActiveView();
        assertEquals(Arrays.asList("file:///android_asset/pages/1001-Mixers.html"), PageHost.of(shown).pages);
        assertTrue(shown.isShown());
        assertTrue(shown.getSettings().getUserAgentString().endsWith(" " + app.get().getString(R.string.user_agent_suffix)));
        app.pause().stop().destroy();
        // Nothing runs for the activity once it is gone
        PageHost.run(50);
        // A real sleep gives other threads time to post late work before idleness is checked.
        Thread.sleep(50);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
