/*
 * Thread that starts a DNSTT client on LOCAL_PORT with the DNS address, public key and server name
 * from the config. Once the client has started it marks the socks side running and forwards each
 * line of the client's output through a StreamGobbler. It blocks until that output ends or it is
 * interrupted, then stops the client.
 */
package com.eltatia.tunnel.thread;

import android.content.Context;

import config.ConfigUtil;

import com.eltatia.tunnel.service.SocksDNSService;

import de.blinkt.openvpn.core.TkLogStatus;

import unnamed.MultiCallbackAdapter;

/** Runs the DNSTT client on the DNS settings and hands its output lines to MultiCallbackAdapter. */
public class DNSTunnelThread extends Thread {
    public final Context context;
    public final ConfigUtil config;

    public DNSTunnelThread(Context context, ConfigUtil config) {
        this.context = context;
        this.config = config;
    }

    public ConfigUtil getConfig() { return config; }

    public void log(String line) { TkLogStatus.logInfo(line); }

    /** The local port startVpnConnection points the injector at for a DNSTT tunnel. */
    public static final int LOCAL_PORT = 2222;

    /** Runs the client with the socks side up until the client ends or this is interrupted. */
    @Override
    public void run() {
        DnsttClient client;
        try {
            // The settings are given as a supplier, so they are read whenever it is called, not
            // when the thread is built.
            client = new DnsttClient(LOCAL_PORT, () -> new String[]{config.getDNSaddress(), config.getDNSpublicKey(), config.getDNSserverName()});
        } catch (java.io.IOException e) {
            // When the client can't start, the error is logged and the socks side is never marked
            // running.
            log(e.toString());
            return;
        }
        SocksDNSService.startmanager();
        StreamGobbler lines = new StreamGobbler(client.output, new MultiCallbackAdapter(11, this));
        lines.start();
        try {
            // Waiting on the reader ties this thread's life to the client's output; an interrupt
            // ends the wait, and the finally block stops the client either way.
            lines.join();
        } catch (InterruptedException ignored) {
        } finally {
            client.stop();
        }
    }
}
