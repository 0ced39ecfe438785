/*
 * Finds services of the requested type with JmDNS bound to the device's Wi-Fi IPv4 address, and
 * reports each one to TouchMix on the activity's UI thread. beginLocating, stopLocating and
 * restartLocating each hand their work to a new thread. startBonjour and stopBonjour are
 * synchronized, so those threads take turns on the shared jmdns and listener fields. setup
 * acquires a multicast lock so Wi-Fi multicast packets reach the app, and shutdown releases it.
 * Resolved services are remembered by name in hosts, so a later removal is reported under the same
 * server name.
 */
package lanmeren.touchmix.app1;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ServiceDetectorJmDNS implements ServiceDetector
{
    private final static String TAG = "jmDNS";
    private TouchMix touchMix;
    /**
     * Service type without the domain; startBonjour and stopBonjour both append ".local." to it.
     */
    private String serviceToLocate;
    private JmDNS jmdns;
    private WifiManager.MulticastLock lock;
    private ServiceListener listener;
    private Map<String, String> hosts = new Hashtable<String, String>(); // service name -> host it was found on

    public ServiceDetectorJmDNS(TouchMix touchMix)
    {
        this.touchMix = touchMix;
    }

    /**
     * The type is stored first so restartLocating can reuse it; discovery then starts on a
     * separate thread because JmDNS.create does blocking network setup.
     */
    public void beginLocating(String servicetype)
    {
        serviceToLocate = servicetype;
        new Thread(new Runnable()
        {
            public void run()
            {
                startBonjour();
            }
        }).start();
    }

    public void stopLocating()
    {
        Log.w(TAG, "Stop Locating");
        new Thread(new Runnable()
        {
            public void run()
            {
               stopBonjour();
            }
        }).start();
    }
    /**
     * Does nothing until beginLocating has supplied a type. Stop and start run in one thread, so
     * the new instance is created only after the old one is closed.
     */
    public void restartLocating()
    {
        Log.w(TAG, "Restart Locating");
        if (serviceToLocate != null) {
            new Thread(new Runnable()
            {
                public void run()
                {
                    stopBonjour();
                    startBonjour();
                }
            }).start();
        }
    }

    public void setup()
    {
        WifiManager wifi = (WifiManager) touchMix.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        lock = wifi.createMulticastLock("TouchMix");
        // With reference counting, each acquire needs its own release, so calling setup twice
        // requires calling shutdown twice.
        lock.setReferenceCounted(true);
        lock.acquire();
    }

    public void shutdown()
    {
       if (lock != null) lock.release();
    }

    private synchronized void startBonjour()
    {
        try {
            // Create a JmDNS instance to communicate with the system's current network.
            WifiManager wifi = (WifiManager) touchMix.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WifiInfo gives the address as an int; formatIpAddress turns it into dotted text that
            // getByName can parse without a DNS lookup.
            String ip = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
            InetAddress bindingAddress = InetAddress.getByName(ip);
            // Binding to the Wi-Fi address makes JmDNS send and listen on that interface.
            jmdns = JmDNS.create(bindingAddress);

            // The listener is assigned to the field inline so that stopBonjour can remove this
            // same object; for example, type "_x._tcp" is queried as "_x._tcp.local.".
            jmdns.addServiceListener(serviceToLocate+".local.", listener = new ServiceListener()
            {
                public void serviceAdded(ServiceEvent event)
                {
                    // An added event carries no address or port; this asks JmDNS to resolve the
                    // service with a 1 ms wait, and the answer later arrives in serviceResolved.
                    event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
                }

                public void serviceRemoved(ServiceEvent ev)
                {
                    ServiceInfo si = ev.getInfo();
                    // A removal's info names no server: the service is lost under the host it was found on
                    final String host = hosts.containsKey(ev.getName()) ? hosts.remove(ev.getName()) : si.getServer();
                    // JmDNS calls listeners on its own threads, so TouchMix is called through the
                    // UI thread.
                    touchMix.runOnUiThread(new Runnable() {
                        public void run() {
                            touchMix.serviceLost(host);
                        }
                    });
                }
                public void serviceResolved(ServiceEvent ev)
                {
                    ServiceInfo si = ev.getInfo();
                    final String host = si.getServer();
                    final String port = Integer.toString(si.getPort());
                    // A service with no IPv4 address is never reported as found.
                    Inet4Address[] addr = si.getInet4Addresses();
                    if (addr.length > 0) {
                        final String ip = addr[0].getHostAddress();
                        String servicetext = "";
                        if (si.hasData()) {
                            Enumeration<String> names = si.getPropertyNames();
                            while (names.hasMoreElements()) {
                                String name = names.nextElement();
                                String text = name + "=" + si.getPropertyString(name);
                                // Each property becomes one length-prefixed "name=value" entry:
                                // "a=1" is stored as the character with code 3 followed by "a=1".
                                servicetext += Character.toString((char)text.length()) + text;
                            }
                        }
                        final String serviceText = servicetext;
                        // Recorded so serviceRemoved can report the loss under this server name.
                        hosts.put(ev.getName(), host);

                        Log.w(TAG, "Service found: " + host + ":" + port + " [" + ip + "][" + serviceText + "]");
                        touchMix.runOnUiThread(new Runnable() {
                            public void run() {
                                touchMix.serviceFound(host, port, serviceText, ip);
                            }
                        });

                    }
                }
            });

        } catch (IOException e) {
            Log.e(TAG, e.toString());
       }
    }

    /**
     * Returns without action when no instance is open, so a stop with nothing running is a no-op.
     */
    private synchronized void stopBonjour()
    {
        if (jmdns != null) {
            jmdns.removeServiceListener(serviceToLocate+".local.", listener);
            try {
                jmdns.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            // Cleared so a repeated stop skips the close and the next startBonjour creates a new
            // instance.
            jmdns = null;
        }
    }
}
