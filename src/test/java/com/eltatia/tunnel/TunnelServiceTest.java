package com.eltatia.tunnel;

import static org.junit.Assert.assertEquals;

import com.eltatia.tunnel.service.TunnelService;

import de.blinkt.openvpn.core.TkLogStatus;

import org.junit.Test;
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
    public void networkStateIsLoggedOnceUnlessForced() {
        TunnelService s = Robolectric.buildService(TunnelService.class).create().get();
        TkLogStatus.clearLog();
        s.networkStateChange(s, false);
        s.networkStateChange(s, false);
        assertEquals(1, TkLogStatus.getLog().size());
        s.networkStateChange(s, true);
        assertEquals(2, TkLogStatus.getLog().size());
    }
}
