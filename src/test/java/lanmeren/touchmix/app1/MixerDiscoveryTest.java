package lanmeren.touchmix.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.class)
public class MixerDiscoveryTest
{
    private static JmDNS advertise(String host, int port) throws Exception
    {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("model", host);
        properties.put("version", "1");
        JmDNS jmdns = JmDNS.create(InetAddress.getLoopbackAddress(), host);
        jmdns.registerService(ServiceInfo.create("_mixer._tcp.local.", host, port, 0, 0, properties));
        return jmdns;
    }

    private static boolean pageGets(ActivityController<? extends TouchMix> app, Predicate<String> script) throws Exception
    {
        return PageHost.runUntil(() -> PageHost.of(app.get().cache.getActiveView()).scripts.stream().anyMatch(script), 15000);
    }

    private static boolean pageGets(ActivityController<? extends TouchMix> app, String script) throws Exception
    {
        return pageGets(app, s -> s.startsWith(script));
    }

    @Test
    public void jmdnsFindsMixersLosesOneAndStopsWithTheActivity() throws Exception
    {
        ActivityController<? extends TouchMix> app = PageHost.start(null, null);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        JmDNS one = advertise("mixer-one", 5001), two = advertise("mixer-two", 5002);
        try {
            // Each TXT entry behind its length, and the address the mixer was found on
            assertTrue(pageGets(app, s -> s.startsWith("GuiLink.serviceFound('mixer-one.local.','5001','") && s.contains("\\u000fmodel=mixer-one")
                    && s.contains("\\u0009version=1") && s.endsWith("','127.0.0.1');")));
            assertTrue(pageGets(app, "GuiLink.serviceFound('mixer-two.local.','5002','"));
            List<String> scripts = PageHost.of(app.get().cache.getActiveView()).scripts;

            one.unregisterAllServices();
            assertTrue(pageGets(app, "GuiLink.serviceLost('mixer-one.local.')"));
            assertFalse(scripts.contains("GuiLink.serviceLost('mixer-two.local.');"));

            app.pause().stop();
            PageHost.run(500);
            scripts.clear();
            app.restart().start().resume();
            assertTrue(pageGets(app, "GuiLink.serviceFound('mixer-two.local.'"));
        } finally {
            one.close();
            two.close();
        }
        app.pause().stop().destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void nsdFindsAndLosesMixerAndFollowsTheActivity() throws Exception
    {
        ActivityController<? extends TouchMix> app = PageHost.start(null, "NSD");
        ShadowNsdManager nsd = shadowOf((NsdManager) app.get().getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo mixer = new NsdServiceInfo();
        mixer.setServiceName("Mixer One");
        mixer.setServiceType("_mixer._tcp");
        nsd.getDiscoveryListeners("_mixer._tcp").get(0).onServiceFound(mixer);
        mixer.setHost(InetAddress.getLoopbackAddress());
        mixer.setPort(5000);
        nsd.getResolveListeners(mixer).get(0).onServiceResolved(mixer);
        assertTrue(pageGets(app, "GuiLink.serviceFound('Mixer One.local.','5000','','127.0.0.1');"));

        // Found while another resolves: resolved once that one has ended
        NsdServiceInfo other = new NsdServiceInfo();
        other.setServiceName("Mixer Two");
        other.setServiceType("_mixer._tcp");
        nsd.getDiscoveryListeners("_mixer._tcp").get(0).onServiceFound(other);
        nsd.getResolveListeners(other).get(0).onResolveFailed(other, NsdManager.FAILURE_ALREADY_ACTIVE);
        other.setHost(InetAddress.getLoopbackAddress());
        other.setPort(5001);
        assertTrue(PageHost.runUntil(() -> nsd.getResolveListeners(other).size() == 2, 1000));
        nsd.getResolveListeners(other).get(1).onServiceResolved(other);
        assertTrue(pageGets(app, "GuiLink.serviceFound('Mixer Two.local.','5001','','127.0.0.1');"));

        nsd.getDiscoveryListeners("_mixer._tcp").get(0).onServiceLost(mixer);
        assertTrue(pageGets(app, "GuiLink.serviceLost('Mixer One.local.');"));

        app.pause().stop();
        assertNull(nsd.getDiscoveryListeners("_mixer._tcp"));
        app.restart().start().resume();
        assertEquals(1, nsd.getDiscoveryListeners("_mixer._tcp").size());
        app.pause().stop().destroy();
    }
}
