package com.eltatia.tunnel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.eltatia.tunnel.wifi.MainActivityWifi;
import com.eltatia.tunnel.wifi.ProxyService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class WifiSharingTest {
    /** The device's address is this test's to set. */
    public static class WithAddress extends MainActivityWifi {
        /**
         * Static because Robolectric constructs the activity itself; each test sets it before
         * building, and the value carries over from test to test.
         */
        static String address;

        @Override
        public String getIPAddress(boolean useIPv4) { return address; }
    }

    @Test
    public void switchWithoutAHotspotAddressOpensTetherSettingsAndStartsNoProxy() {
        WithAddress.address = "10.0.0.5";
        MainActivityWifi w = Robolectric.buildActivity(WithAddress.class).setup().get();
        w.proxySwitch.performClick();
        assertEquals("com.android.settings.TetherSettings", shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(w).getNextStartedService());
        assertEquals(false, w.proxySwitch.isOn());
    }

    @Test
    public void switchStartsTheProxyWhichRelaysARequest() throws Exception {
        WithAddress.address = "192.168.43.1";
        MainActivityWifi w = Robolectric.buildActivity(WithAddress.class).setup().get();
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // proxy can bind that same port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        w.port = String.valueOf(port);
        w.proxySwitch.performClick();
        // Robolectric records started services in order. The loop skips any that aren't
        // ProxyService, so start ends as that intent, or null if none was started.
        Intent start = shadowOf(w).getNextStartedService();
        while (start != null && !ProxyService.class.getName().equals(start.getComponent().getClassName()))
            start = shadowOf(w).getNextStartedService();
        assertEquals("Port: " + port, w.portText.getText().toString());

        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> { byte[] b = "hello".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        page.start();
        // Robolectric records a started service but doesn't run it, so the intent is delivered by
        // hand; flags are 0 and the start id is 1.
        ProxyService proxy = Robolectric.buildService(ProxyService.class, start).create().startCommand(0, 1).get();
        // The connection goes through the proxy's port, so reading hello proves the proxy relayed
        // both the request and the reply.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + page.getAddress().getPort() + "/")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        try (InputStream in = c.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        proxy.onDestroy();
        page.stop(0);
        w.proxySwitch.performClick();
        assertEquals(w.getString(R.string.proxy_stopped), w.statusText.getText().toString());
    }
}
