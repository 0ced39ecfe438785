package lanmeren.touchmix.app1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Starts TouchMix on Robolectric's host, which stands in for the device, and prints what its
 * WebViews are given: each page and each script call. Not run by the test command; README tells
 * how: -Dcache and -Ddetector choose as the launch intent's extras do, -Dseconds how long it runs.
 * With -Ddetector=NSD it plays the network's part for Robolectric's NsdManager: what JmDNS finds on
 * the loopback address goes to the discovery and resolve listeners that the NsdManager holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.class)
public class Launcher
{
    private static final String TYPE = "_mixer._tcp";

    @Test
    public void run() throws Exception
    {
        PageHost.listener = (view, load) -> System.out.println("[view " + view.getId() + (view.isShown() ? "" : ", hidden") + "] " + load);
        ActivityController<? extends TouchMix> touchMix = PageHost.start(System.getProperty("cache"), System.getProperty("detector"));
        JmDNS network = "NSD".equals(System.getProperty("detector")) ? playNsd() : null;
        PageHost.run(1000L * Integer.getInteger("seconds", 30));
        touchMix.pause().stop().destroy();
        if (network != null) network.close();
        System.out.println("Stopped");
    }

    private JmDNS playNsd() throws Exception
    {
        final ShadowNsdManager nsd = shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        final Handler main = new Handler(Looper.getMainLooper());
        final JmDNS jmdns = JmDNS.create(InetAddress.getLoopbackAddress());
        jmdns.addServiceListener(TYPE + ".local.", new ServiceListener()
        {
            public void serviceAdded(ServiceEvent event)
            {
                jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
            }

            public void serviceRemoved(final ServiceEvent event)
            {
                main.post(() -> {
                    for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(TYPE))
                        listener.onServiceLost(service(event));
                });
            }

            public void serviceResolved(final ServiceEvent event)
            {
                main.post(() -> {
                    for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(TYPE))
                        listener.onServiceFound(service(event));
                    NsdServiceInfo resolved = service(event);
                    resolved.setHost(event.getInfo().getInet4Addresses()[0]);
                    resolved.setPort(event.getInfo().getPort());
                    for (NsdManager.ResolveListener listener : nsd.getResolveListeners(resolved))
                        listener.onServiceResolved(resolved);
                });
            }
        });
        return jmdns;
    }

    private static NsdServiceInfo service(ServiceEvent event)
    {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(event.getName());
        service.setServiceType(TYPE);
        return service;
    }
}
