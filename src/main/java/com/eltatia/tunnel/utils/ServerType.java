/*
 * Plain int constants from 0 to 4 rather than an enum, so they can be used directly as array
 * indexes.
 */
package com.eltatia.tunnel.utils;

/** Server list kinds: the config's server arrays, indexed as getServersArray takes them. */
public class ServerType {
    public static final int OPENVPN = 0;
    public static final int SSH = 1;
    public static final int DNSTT = 2;
    public static final int V2RAY = 3;
    public static final int HYSTERIA_UDP = 4;
}
