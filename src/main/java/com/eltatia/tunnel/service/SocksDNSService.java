/*
 * Holds a process-wide flag telling whether the socks side is up. startmanager sets it and reports
 * the connected state, and stopmanager clears it, as does destroying the service.
 */
package com.eltatia.tunnel.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.core.TkLogStatus;

/** The socks side of the UDP and DNSTT tunnels: running once the client reports its connection. */
public class SocksDNSService extends Service {
    public static volatile boolean isRunning;

    public static void startmanager() {
        isRunning = true;
        TkLogStatus.updateStateString("Connected", "socks");
    }

    public static void stopmanager() { isRunning = false; }

    /**
     * Not bindable: a null binder refuses binds.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        stopmanager();
        super.onDestroy();
    }
}
