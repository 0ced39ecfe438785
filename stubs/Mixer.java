// A stand-in for the mixer, which is a device: it advertises the mixer's service, _mixer._tcp, over
// mDNS on this machine's loopback address until stopped, and withdraws it when stopped. It speaks
// no mixer protocol. Run: java -cp <JmDNS class path> stubs/Mixer.java <host> <port> [key=value ...]
import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Mixer
{
    public static void main(String[] args) throws Exception
    {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            String[] property = args[i].split("=", 2);
            properties.put(property[0], property.length > 1 ? property[1] : "");
        }
        JmDNS jmdns = JmDNS.create(InetAddress.getLoopbackAddress(), args[0]);
        jmdns.registerService(ServiceInfo.create("_mixer._tcp.local.", args[0], Integer.parseInt(args[1]), 0, 0, properties));
        System.out.println("Advertising " + args[0] + " at " + jmdns.getHostName() + ":" + args[1] + " " + properties + " until stopped");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println("Withdrawn");
        }));
        Thread.currentThread().join();
    }
}
