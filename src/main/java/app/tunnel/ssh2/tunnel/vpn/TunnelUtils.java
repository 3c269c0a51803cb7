/*
 * Finds a local IPv4 address by walking every network interface and its addresses in the order the
 * system lists them, returning the first one that is not loopback.
 */
package app.tunnel.ssh2.tunnel.vpn;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class TunnelUtils {
    /** The first non-loopback IPv4 address of this device, or null. */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(intf.getInetAddresses()))
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a.getHostAddress();
        } catch (Exception ignored) {
        }
        // Reached when no interface has a non-loopback IPv4 address, or when the enumeration
        // throws, since every exception is swallowed.
        return null;
    }
}
