/*
 * Finds services with Android's NsdManager and reports them to TouchMix through serviceFound and
 * serviceLost. Each discovery run gets a fresh DiscoveryListener. Each found service is resolved
 * with a fresh ResolveListener, and a resolve refused because another is active is retried on the
 * main thread. Names are passed through hostName so found and lost reports use the same string.
 * TouchMix is called directly from the callbacks, and no TXT data is forwarded.
 */
package lanmeren.touchmix.app1;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

public class ServiceDetectorNSD implements ServiceDetector
{
    private TouchMix touchMix;
    private NsdManager nsdManager;
    private String serviceToLocate;
    private NsdManager.DiscoveryListener discoveryListener;


    public ServiceDetectorNSD(TouchMix touchMix)
    {
        this.touchMix = touchMix;
        // Fetched once here, so setup and shutdown have nothing to do.
        nsdManager = (NsdManager) touchMix.getSystemService(Context.NSD_SERVICE);
    }

    public void setup()
    {

    }

    public void shutdown()
    {
    }

    private NsdManager.DiscoveryListener createDiscoveryListener()
    {
        // A listener already registered with NsdManager cannot be passed to discoverServices
        // again, so each run builds a new one.
        return new NsdManager.DiscoveryListener() {

            // A ResolveListener is used for one request only, which is why the retry also makes a
            // new one.
            private NsdManager.ResolveListener createResolveListener() {
                return new NsdManager.ResolveListener() {

                    @Override
                    public void onResolveFailed(final NsdServiceInfo serviceInfo, int errorCode) {
                        // One resolve runs at a time: try this one again once the other has had time to end
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                // Retried after 100 ms; any other error code drops the service
                                // without reporting it.
                                nsdManager.resolveService(serviceInfo, createResolveListener());
                            }
                        }, 100);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        // The service instance name is reported as the host, not the resolved host
                        // name.
                        final String host = serviceInfo.getServiceName();
                        final String ip = serviceInfo.getHost().getHostAddress();
                        final String port = Integer.toString(serviceInfo.getPort());
                        // No TXT properties are read here, so TouchMix always gets empty service
                        // text.
                        final String serviceText = "";
                        touchMix.serviceFound(hostName(host), port, serviceText, ip);
                    }
                };
            }

            //  Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType)
            {

            }

            @Override
            public void onServiceFound(NsdServiceInfo service)
            {
                // A service was found; resolve it to get host, address and port.
                nsdManager.resolveService(service, createResolveListener());
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo)
            {
                final String host = serviceInfo.getServiceName();
                // Uses the same hostName mapping as onServiceResolved so the lost name matches the
                // found one.
                touchMix.serviceLost(hostName(host));
            }

            @Override
            public void onDiscoveryStopped(String serviceType)
            {

            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode)
            {
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode)
            {
            }

        };
    }

    // Append .local. to bare service names, so a mixer is lost under the name it was found by
    private static String hostName(String host)
    {
        // For example "Mixer" becomes "Mixer.local.", while "Mixer.local." stays unchanged.
        return host.contains(".") ? host : host + ".local.";
    }

    public void beginLocating(String servicetype)
    {
        serviceToLocate = servicetype;
        // A null type starts nothing and leaves no listener registered.
        if (serviceToLocate != null) {
            discoveryListener = createDiscoveryListener();
            nsdManager.discoverServices(servicetype, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    public void stopLocating()
    {
        // The null check and reset make a second stop a no-op.
        if (discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
    }

    public void restartLocating()
    {
        // Same as stopLocating followed by beginLocating with the stored type.
        if (discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
        if (serviceToLocate != null) {
            discoveryListener = createDiscoveryListener();
            nsdManager.discoverServices(serviceToLocate, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }
}
