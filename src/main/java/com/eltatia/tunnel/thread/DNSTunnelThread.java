package com.eltatia.tunnel.thread;

import android.content.Context;

import config.ConfigUtil;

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

    @Override
    public void run() {
        new StreamGobbler(DnsttClient.start(config.getDNSaddress(), config.getDNSpublicKey(), config.getDNSserverName()),
                new MultiCallbackAdapter(11, this)).run();
    }
}
