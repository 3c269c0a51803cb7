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

    @Override
    public void run() {
        new StreamGobbler(HysteriaClient.start(config.getUDPConfig()), new MultiCallbackAdapter(6, this)).run();
    }
}
