/*
 * Robolectric tests of the Connect path. They cover login checks, the settings each network writes
 * into ConfigUtil, and the services that get started. Some tests run a full tunnel against a local
 * TunnelServer and call startVpnConnection directly. Others feed log lines straight into tunnel
 * threads through MultiCallbackAdapter. The tunnel field is shared with @After, which stops the
 * server and the injector after every test.
 */
package com.eltatia.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.eltatia.tunnel.activities.OpenVPNClient;
import com.eltatia.tunnel.service.InjectorService;

import config.ConfigUtil;

import com.eltatia.tunnel.service.SocksDNSService;
import com.eltatia.tunnel.thread.DNSTunnelThread;
import com.eltatia.tunnel.thread.UDPTunnelThread;

import de.blinkt.openvpn.core.TkLogStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import javax.net.ssl.SSLContext;

import servers.TunnelServer;

import unnamed.MultiCallbackAdapter;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private static OpenVPNClient withLogin(String user, String pass, String network) {
        // The network is chosen in the ConfigUtil singleton before launch, so the screen opens
        // with it selected.
        ConfigUtil.getInstance(RuntimeEnvironment.getApplication()).setNetworkSelectedName(network);
        OpenVPNClient a = MainScreenTest.launch();
        a.myusername.setText(user);
        a.mypassword.setText(pass);
        return a;
    }

    @Test
    public void emptyPasswordIsRefusedWithAToast() {
        // An empty password stops Connect before anything starts. Only a toast results.
        OpenVPNClient a = withLogin("alice", "", "Direct");
        a.findViewById(R.id.connect).performClick();
        assertEquals("Put Username/Password !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpProxyTweakSendsThePayloadThroughTheProxyAndStartsTheInjector() {
        // After Connect, this network leaves tunnel type 2, a local proxy on 8080, and a CONNECT
        // payload that keeps its [crlf] markers.
        OpenVPNClient a = withLogin("alice", "secret", "HTTP Proxy");
        a.findViewById(R.id.connect).performClick();
        ConfigUtil c = ConfigUtil.getInstance(a);
        assertEquals(2, c.getTunnelType());
        assertEquals("127.0.0.1", c.getProxy());
        assertEquals("8080", c.getProxyPort());
        assertEquals("CONNECT 127.0.0.1:443 HTTP/1.1[crlf]Host: 127.0.0.1[crlf][crlf]", c.getHTTPayload());
        // Earlier test or launch services may sit in the started-service queue. The loop skips
        // ahead to the first one with action START, which must be InjectorService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !"START".equals(started.getAction()))
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InjectorService.class.getName(), started.getComponent().getClassName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.disconnect).getVisibility());
    }

    private TunnelServer tunnel;

    /**
     * stopInjector runs on a new instance, so the injector a test started through the app is also
     * stopped.
     */
    @After
    public void stopTunnelServer() {
        if (tunnel != null) tunnel.stop();
        new InjectorService().stopInjector();
    }

    /** Begins behind the account check (its stand-in refuses), with what Connect runs once it has passed. */
    private OpenVPNClient tunnelUp(String hysteriaAuth, String network) throws Exception {
        // Port 8080 is the proxy port the HTTP Proxy network writes. Port 5300 is the resolver
        // port seen in the dnstt log line below. The last argument is the Hysteria auth the server
        // accepts.
        tunnel = new TunnelServer(8080, 8443, 5666, 5300, hysteriaAuth);
        // Makes the test server's TLS context the JVM default, so TLS connections the app opens
        // through the default context use it.
        SSLContext.setDefault(tunnel.clientTls);
        // Services are bound before the screen exists, so the connection started next can reach
        // them.
        StartApp.bindServices();
        OpenVPNClient a = withLogin("alice", "secret", network);
        // Called directly, which skips the account check that Connect runs first.
        a.startVpnConnection();
        StartApp.run(a, 2500);
        return a;
    }

    @Test
    public void sniTweakConnectsThroughTheInjectorAndOpenVPN() throws Exception {
        // The server records the SNI the injector sent. A nonzero duration and received byte count
        // show traffic flowed. Disconnect then stops the injector.
        OpenVPNClient a = tunnelUp("alice:secret", "SSL SNI");
        assertEquals("[SNI sni.example]", tunnel.received.toString());
        assertEquals("Connected", a.statusView.getText().toString());
        assertTrue(a.duration.getText().toString().matches("00:00:0[1-9]"));
        assertTrue(a.bytesIn.getText().toString().matches("[1-9]\\d* B"));
        a.findViewById(R.id.disconnect).performClick();
        StartApp.run(a, 300);
        assertEquals("Disconnected", a.statusView.getText().toString());
        assertEquals(false, InjectorService.isRunning);
    }

    @Test
    public void dnsttTweakCarriesOpenVPNOverTheResolver() throws Exception {
        // Asserts the exact first message the server recorded and the count of sent bytes. After
        // disconnect, the socks DNS service has stopped.
        OpenVPNClient a = tunnelUp("alice:secret", "DNSTT");
        assertEquals("dnstt t.local 0000000000000000000000000000000000000000000000000000000000000000", tunnel.received.get(0));
        assertEquals("Connected", a.statusView.getText().toString());
        assertTrue(a.bytesOut.getText().toString().matches("[1-9]\\d* B"));
        a.findViewById(R.id.disconnect).performClick();
        StartApp.run(a, 300);
        assertEquals(false, SocksDNSService.isRunning);
    }

    @Test
    public void hysteriaServerRefusingTheAuthStopsTheTunnel() throws Exception {
        // The server expects bob:other but receives alice:secret, so it refuses. The tunnel stops,
        // the state reads Authentication failed, and the Connect button returns.
        OpenVPNClient a = tunnelUp("bob:other", "Hysteria");
        assertEquals("[alice:secret]", tunnel.received.toString());
        assertEquals("Authentication failed", TkLogStatus.getLastState());
        assertEquals(false, SocksDNSService.isRunning);
        assertEquals(View.VISIBLE, a.findViewById(R.id.connect).getVisibility());
    }

    /** What startVpnConnection writes for the network, with the server the Auto choice takes. */
    private static String settings(OpenVPNClient a, String network) {
        // updateNetworkUi(false) reloads the chosen network into the screen, so startVpnConnection
        // writes its settings. The result is host | proxy:port | sni | payload.
        a.configUtil.setNetworkSelectedName(network);
        a.updateNetworkUi(false);
        a.startVpnConnection();
        ConfigUtil c = a.configUtil;
        return c.getSSHHost() + " | " + c.getProxy() + ":" + c.getProxyPort() + " | " + c.getSni() + " | " + c.getHTTPayload();
    }

    @Test
    public void hostProxySniAndPayloadFollowServerHostDns() throws Exception {
        // Servers.js is written before launch, so the screen loads this config. Auto Server
        // resolves to server S, the only other entry.
        java.nio.file.Files.write(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "Servers.js").toPath(),
                "{\"Version\":\"1\",\"Networks\":[{\"Name\":\"WS\",\"Info\":\"\",\"TunnelType\":2,\"ServerHostDNS\":\"ws\",\"ProxySettings\":{\"Squid\":\"RGVmYXVsdA==\",\"Port\":\"ODA=\"},\"Payload\":\"R0VUIC8gSFRUUC8xLjFbY3JsZl1Ib3N0OiBbaG9zdF1bY3JsZl1bY3JsZl0=\",\"SNIHost\":\"\"},{\"Name\":\"HTTP\",\"Info\":\"\",\"TunnelType\":3,\"ServerHostDNS\":\"http\",\"SNIHost\":\"W2hvc3Rd\",\"Payload\":\"\"},{\"Name\":\"Squid\",\"Info\":\"\",\"TunnelType\":2,\"ServerHostDNS\":\"cf\",\"ProxySettings\":{\"Squid\":\"c3F1aWQuZXhhbXBsZQ==\",\"Port\":\"MzEyOA==\"},\"Payload\":\"W2hvc3Rd\",\"SNIHost\":\"\"}],\"OpenVPNServers\":[{\"Name\":\"Auto Server\",\"Category\":\"Auto\"},{\"Name\":\"S\",\"Category\":\"P\",\"ServerIPHost\":\"10.0.0.1\",\"ServerCloudFrontHost\":\"cf.example\",\"ServerHTTPHost\":\"http.example\",\"OpenVPNTCPPort\":\"1194\",\"OpenVPNSSLPort\":\"443\"}]}".getBytes());
        OpenVPNClient a = MainScreenTest.launch();
        // ServerHostDNS "ws" takes S's ServerCloudFrontHost, cf.example, as the SSH host, the
        // proxy host and the host in the payload, with SNI empty.
        assertEquals("cf.example | cf.example:80 |  | GET / HTTP/1.1[crlf]Host: cf.example[crlf][crlf]", settings(a, "WS"));
        // "http" takes ServerHTTPHost as both host and SNI. The proxy still shows the
        // cf.example:80 left by the previous call.
        assertEquals("http.example | cf.example:80 | http.example | ", settings(a, "HTTP"));
        // "cf" takes ServerIPHost 10.0.0.1. The network's own proxy settings are used, and the
        // payload becomes the host.
        assertEquals("10.0.0.1 | squid.example:3128 |  | 10.0.0.1", settings(a, "Squid"));
    }

    @Test
    public void declinedVpnPermissionStartsNoTunnel() {
        OpenVPNClient a = withLogin("alice", "secret", "DNSTT");
        a.startVpnConnection();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(65, asked.requestCode);
        shadowOf(a).receiveResult(asked.intent, android.app.Activity.RESULT_CANCELED, null);
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; )
            assertTrue(!i.getComponent().getClassName().endsWith("TunnelService"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.connect).getVisibility());
    }

    @Test
    public void disconnectBringsTheConnectButtonBack() {
        OpenVPNClient a = withLogin("alice", "secret", "HTTP Proxy");
        a.findViewById(R.id.connect).performClick();
        a.findViewById(R.id.disconnect).performClick();
        assertEquals("Disconnected", a.statusView.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.connect).getVisibility());
        assertEquals(false, InjectorService.isRunning);
    }

    @Test
    public void udpClientLinesStartOrStopTheSocksSide() {
        List<String> calls = new ArrayList<>();
        UDPTunnelThread.setSocksListener(new UDPTunnelThread.SocksListener() {
            public void startSocksOpenVPN() { calls.add("start"); }

            public void stopSocksOpenVPN() { calls.add("stop"); }
        });
        ConfigUtil config = ConfigUtil.getInstance(RuntimeEnvironment.getApplication());
        config.setSSHHost("127.0.0.1");
        MultiCallbackAdapter lines = new MultiCallbackAdapter(6, new UDPTunnelThread(RuntimeEnvironment.getApplication(), config));
        lines.onLine("[INFO] Connected to 127.0.0.1");
        assertEquals(true, SocksDNSService.isRunning);
        lines.onLine("[FATA] auth error: bad");
        assertEquals("Authentication failed", TkLogStatus.getLastState());
        assertEquals(false, SocksDNSService.isRunning);
        lines.onLine("exiting");
        assertEquals(java.util.Arrays.asList("start", "stop", "stop"), calls);
    }

    @Test
    public void dnsttResolverLineWithoutAKeyLogsAConnectionErrorWhileActive() {
        ConfigUtil config = ConfigUtil.getInstance(RuntimeEnvironment.getApplication());
        config.setDNSpublicKey("");
        MultiCallbackAdapter lines = new MultiCallbackAdapter(11, new DNSTunnelThread(RuntimeEnvironment.getApplication(), config));
        TkLogStatus.updateStateString("Disconnected", "");
        TkLogStatus.clearLog();
        lines.onLine("address of UDP DNS resolver 127.0.0.1:5300");
        assertEquals(1, TkLogStatus.getLog().size());
        TkLogStatus.updateStateString("Connecting", "");
        lines.onLine("address of UDP DNS resolver 127.0.0.1:5300");
        assertEquals("<b>DNS Tunnel: </b> Connection error!", TkLogStatus.getLog().get(TkLogStatus.getLog().size() - 1));
    }
}
