/*
 * Static start and stop for the socks side. The client thread from the last start is kept in a
 * static field so that stop can interrupt it.
 */
package com.eltatia.tunnel.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eltatia.tunnel.thread.DNSTunnelThread;
import com.eltatia.tunnel.thread.UDPTunnelThread;

import config.ConfigUtil;

/** Starts and stops the socks side: TunnelService and the UDP (type 6) or DNSTT (type 9) client thread. */
public class TunnelManagerHelper {
    private static Thread clientThread;

    public static void startSocksHttp(Context context) {
        context.startService(new Intent(context, TunnelService.class).setAction(TunnelService.START_SERVICE));
        ConfigUtil config = ConfigUtil.getInstance(context);
        int type = config.getTunnelType();
        // Any other type starts only TunnelService and creates no client thread.
        if (type == 6) clientThread = new UDPTunnelThread(context, config);
        else if (type == 9) clientThread = new DNSTunnelThread(context, config);
        else return;
        clientThread.start();
    }

    public static void stopSocksHttp(Context context) {
        // Both client threads stop their client in a finally block once interrupted.
        if (clientThread != null) clientThread.interrupt();
        clientThread = null;
        SocksDNSService.stopmanager();
        // TunnelService is told to stop through a local broadcast rather than by stopService.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(TunnelService.TUNNEL_SSH_STOP_SERVICE));
    }
}
