/*
 * Thread that starts a Hysteria client from the stored UDP config and forwards its output lines.
 * While those lines keep coming, it publishes the client's received and sent byte counts once a
 * second. SocksListener is a static hook for starting and stopping socks OpenVPN that is set from
 * outside; this class only stores it.
 */
package com.eltatia.tunnel.thread;

import android.content.Context;

import config.ConfigUtil;

import de.blinkt.openvpn.core.TkLogStatus;

import unnamed.MultiCallbackAdapter;

/** Runs the Hysteria client on the UDP config and hands its output lines to MultiCallbackAdapter. */
public class UDPTunnelThread extends Thread {
    public interface SocksListener {
        void startSocksOpenVPN();

        void stopSocksOpenVPN();
    }

    /**
     * Static, so a single listener is shared by every instance and kept between runs.
     */
    public static SocksListener socksListener;
    public final Context context;
    public final ConfigUtil config;

    public UDPTunnelThread(Context context, ConfigUtil config) {
        this.context = context;
        this.config = config;
    }

    public static void setSocksListener(SocksListener listener) { socksListener = listener; }

    public static SocksListener getSocksListener() { return socksListener; }

    public Context getContext() { return context; }

    public ConfigUtil getConfig() { return config; }

    public void logs(String line) { TkLogStatus.logInfo(line); }

    /** Hands the client's lines on and reports its byte counts each second until the client ends or this is interrupted. */
    @Override
    public void run() {
        HysteriaClient client;
        try {
            client = new HysteriaClient(config.getUDPConfig());
        } catch (java.io.IOException e) {
            logs(e.toString());
            return;
        }
        StreamGobbler lines = new StreamGobbler(client.output, new MultiCallbackAdapter(6, this));
        lines.start();
        try {
            // Runs until the reader thread ends, meaning the client's output has closed; each pass
            // publishes the current rx and tx totals.
            while (lines.isAlive()) {
                TkLogStatus.updateByteCount(client.rx, client.tx);
                Thread.sleep(1000);
            }
        } catch (InterruptedException ignored) {
        } finally {
            // Runs both on interrupt and on a normal end.
            client.stop();
        }
    }
}
