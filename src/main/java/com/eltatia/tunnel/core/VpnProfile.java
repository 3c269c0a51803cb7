/*
 * Holds a parsed OpenVPN profile and writes it back as config text. The general options come first
 * in their original order, then a remote line and a proto line for each connection, followed by
 * that connection's custom config when it is enabled and not empty.
 */
package com.eltatia.tunnel.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** An OpenVPN profile: its connections and the other directives, written back as .ovpn text. */
public class VpnProfile {
    public static class Connection {
        public String mServerName = "";
        /**
         * Kept as text, as it appears in the config; 1194 is the standard OpenVPN port, used when
         * the remote line gives none.
         */
        public String mServerPort = "1194";
        public boolean mUseUdp;
        public boolean mUseCustomConfig;
        public String mCustomConfiguration = "";
    }

    public String mName = "";
    public Connection[] mConnections = {new Connection()};
    public final List<String> mOptions = new ArrayList<>();

    public String getConfigFile(Context context, boolean forExport) {
        StringBuilder sb = new StringBuilder();
        for (String o : mOptions) sb.append(o).append('\n');
        for (Connection c : mConnections) {
            sb.append("remote ").append(c.mServerName).append(' ').append(c.mServerPort).append('\n');
            sb.append("proto ").append(c.mUseUdp ? "udp" : "tcp").append('\n');
            // Custom lines, such as the http-proxy ones ConfigParser collected, follow their
            // connection's remote and proto.
            if (c.mUseCustomConfig && !c.mCustomConfiguration.isEmpty()) sb.append(c.mCustomConfiguration).append('\n');
        }
        return sb.toString();
    }
}
