/*
 * Turns the app-wide restart action into a local broadcast that TunnelService listens for, so the
 * request stays inside the process from here on; any other action is ignored.
 */
package com.eltatia.tunnel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eltatia.tunnel.service.TunnelService;

/** The notification's reconnect action: asks TunnelService to restart the tunnel. */
public class MainReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("sshTunnelServiceRestsrt".equals(intent.getAction()))
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(TunnelService.TUNNEL_SSH_RESTART_SERVICE));
    }
}
