/*
 * Parses OpenVPN config text in two steps: parseConfig keeps the trimmed, non-comment lines and
 * requires a remote line, then convertProfile turns them into a VpnProfile. The lines list lives
 * between the two calls and parseConfig only appends to it, so one parser serves one config.
 * convertProfile is meaningful only after a successful parse.
 */
package com.eltatia.tunnel.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** Reads .ovpn directives: remote and proto make the connection, http-proxy lines its custom config, the rest stays. */
public class ConfigParser {
    private final List<String> lines = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader r = new BufferedReader(reader);
        for (String line; (line = r.readLine()) != null; ) {
            line = line.trim();
            // Both # and ; start comment lines in OpenVPN configs, and blank lines are dropped as
            // well.
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) lines.add(line);
        }
        boolean hasRemote = false;
        // Any kept line that starts with "remote " counts, wherever it appears.
        for (String l : lines) hasRemote |= l.startsWith("remote ");
        if (!hasRemote) throw new ConfigParseError("no remote in config");
    }

    public VpnProfile convertProfile() {
        VpnProfile p = new VpnProfile();
        // Only the first connection is filled, so several remote lines overwrite each other and
        // the last one wins.
        VpnProfile.Connection c = p.mConnections[0];
        StringBuilder custom = new StringBuilder();
        for (String l : lines) {
            String[] a = l.split("\\s+");
            if (a[0].equals("remote")) {
                c.mServerName = a[1];
                // For example, "remote host1 443 udp" sets host host1, port 443 and UDP; without a
                // port, the default 1194 stays.
                if (a.length > 2) c.mServerPort = a[2];
                if (a.length > 3) c.mUseUdp = a[3].startsWith("udp");
            } else if (a[0].equals("proto")) {
                // Both proto and remote's fourth field set UDP, so whichever line comes later
                // decides; a bare proto means TCP.
                c.mUseUdp = a.length > 1 && a[1].startsWith("udp");
            } else if (a[0].startsWith("http-proxy")) {
                // http-proxy and http-proxy-option lines are collected, separated by newlines, as
                // the connection's custom config instead of as general options.
                custom.append(custom.length() > 0 ? "\n" : "").append(l);
            } else {
                // Every other line, repeated directives included, is kept verbatim and in order.
                p.mOptions.add(l);
            }
        }
        c.mUseCustomConfig = custom.length() > 0;
        c.mCustomConfiguration = custom.toString();
        return p;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) { super(message); }
    }
}
