package com.eltatia.tunnel;

import static org.junit.Assert.assertEquals;

import com.eltatia.tunnel.service.TunnelService;

import de.blinkt.openvpn.core.TkLogStatus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eltatia.tunnel.core.MainReceiver;

import de.blinkt.openvpn.core.ConnectionStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    @Test
    public void getTimeWrapsHoursAndResetsAfterStop() {
        TunnelService.startTime = new Date().getTime() - (25 * 3600_000L + 62_000L);
        assertEquals("01:01:02", TunnelService.getTime());
        TunnelService s = Robolectric.buildService(TunnelService.class).create().get();
        s.stopTunnel();
        assertEquals("00:00:00", TunnelService.getTime());
    }

    @Test
    public void sameNetworkStateIsLoggedOnlyWhenForced() {
        TunnelService s = Robolectric.buildService(TunnelService.class).create().get();
        TkLogStatus.clearLog();
        s.networkStateChange(s, true);
        s.networkStateChange(s, false);
        assertEquals(1, TkLogStatus.getLog().size());
        s.networkStateChange(s, true);
        assertEquals(2, TkLogStatus.getLog().size());
    }

    @Test
    public void startPostsTheForegroundNotificationAndRunsTheTunnel() throws Exception {
        TunnelService s = Robolectric.buildService(TunnelService.class).create().get();
        s.onStartCommand(new Intent(s, TunnelService.class), 0, 1);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(s.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(s.getString(R.string.reconnect), n.actions[0].title.toString());
        Thread.sleep(500);
        assertTrue(TkLogStatus.getLog().stream().anyMatch(l -> l.startsWith("Local IP: ")));
        ShadowLooper.idleMainLooper();
        assertTrue(!shadowOf(s).isStoppedBySelf());
        Intent v2ray = shadowOf(s).getNextStartedService();
        assertEquals("app.tunnel.v2ray.service.V2RayVpnService", v2ray.getComponent().getClassName());
    }

    @Test
    public void connectedStateShowsTheConnectedIcon() {
        TunnelService s = Robolectric.buildService(TunnelService.class).create().get();
        s.showNotification("Connected", "Connected", ConnectionStatus.CONNECTED);
        assertEquals(R.drawable.ic_connected, shadowOf(s.getSystemService(android.app.NotificationManager.class))
                .getNotification(1623130911).getSmallIcon().getResId());
    }

    /** Tunnel starts that one reconnect gives. */
    private static long reconnect(TunnelService s) throws Exception {
        TkLogStatus.clearLog();
        new MainReceiver().onReceive(s, new Intent("sshTunnelServiceRestsrt"));
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        return TkLogStatus.getLog().stream().filter(l -> l.startsWith("Getting Started")).count();
    }

    @Test
    public void stopBroadcastEndsTheServiceAndReconnectRestartsTheTunnelOnce() throws Exception {
        TunnelService s = Robolectric.buildService(TunnelService.class).create().get();
        s.onStartCommand(new Intent(TunnelService.START_SERVICE), 0, 1);
        long starts = reconnect(s);
        assertTrue(starts > 0);
        s.onStartCommand(new Intent(TunnelService.START_SERVICE), 0, 2);
        assertEquals(starts, reconnect(s));
        LocalBroadcastManager.getInstance(s).sendBroadcast(new Intent(TunnelService.TUNNEL_SSH_STOP_SERVICE));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
