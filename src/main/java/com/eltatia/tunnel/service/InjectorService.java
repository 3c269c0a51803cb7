/*
 * Runs a local TCP relay. START binds the listener once, an accept loop hands each client to its
 * own thread, and that thread reads the client's request header, opens the upstream chosen by the
 * current ConfigUtil settings, then copies bytes both ways. isRunning and the static server socket
 * are shared by every thread and every instance of the service. stopInjector clears the flag and
 * closes the socket, which unblocks accept and ends the loop.
 */
package com.eltatia.tunnel.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import config.ConfigUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The local listener on 127.0.0.1:8989 that the profiles use as http-proxy: each client's CONNECT is
 * answered once it is joined to the server the settings name, directly, through the HTTP proxy after
 * the payload, or over TLS with the SNI. Once listening, an OpenVPN-mode start asks the screen to
 * go on ("CONTINUE"); a listener that can't start ends the connection ("DISCONNECT").
 */
public class InjectorService extends Service {
    /**
     * Static so it outlives any one service object and stops a second START from binding the port
     * again; volatile because the accept thread reads it.
     */
    public static volatile boolean isRunning;
    public static final int LOCAL_PORT = 8989;

    public class LocalBinder extends Binder {
        public InjectorService getService() { return InjectorService.this; }
    }

    /**
     * Static, so stopInjector on any instance can close it and end acceptLoop.
     */
    private static ServerSocket server;

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, any other action, or a listener that is already running leaves everything
        // as it is.
        if (intent != null && "START".equals(intent.getAction()) && !isRunning) {
            try {
                server = new ServerSocket();
                // Reuse lets a restart bind the port again while connections from the previous run
                // still linger in TIME_WAIT.
                server.setReuseAddress(true);
                // Bound to loopback only, so only apps on this device can reach it.
                server.bind(new InetSocketAddress("127.0.0.1", LOCAL_PORT));
                // Set after the bind succeeds and before the accept thread starts, because the
                // loop exits at once when the flag is false.
                isRunning = true;
                new Thread(this::acceptLoop, "Injector").start();
                // Only the OPEN_VPN connection type gets the go-ahead broadcast; setting the
                // package keeps both broadcasts inside this app.
                if (ConfigUtil.getInstance(this).getConnectionType().equals("OPEN_VPN"))
                    sendBroadcast(new Intent("CONTINUE").setPackage(getPackageName()));
            } catch (IOException e) {
                isRunning = false;
                sendBroadcast(new Intent("DISCONNECT").setPackage(getPackageName()));
            }
        }
        // Not sticky, so if the process is killed the system doesn't restart the listener.
        return START_NOT_STICKY;
    }

    private void acceptLoop() {
        while (isRunning) {
            try {
                // Blocks until a client connects; closing server makes it throw, which ends the
                // loop.
                Socket client = server.accept();
                new Thread(() -> handle(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Opens the upstream connection for the current settings; the server's answer to a payload is read past. */
    public Socket openUpstream(ConfigUtil c) throws IOException {
        // The tunnel type picks the route: types 2 and 5 dial the HTTP proxy, type 3 dials the
        // host's SSL port, and all others dial the SSH port. Types 3 and 5 then wrap the socket in
        // TLS.
        int type = c.getTunnelType();
        String host = c.getSSHHost();
        // Turns the bracketed tokens into real line endings; for example, "GET /
        // HTTP/1.1[crlf][crlf]" ends with a blank line.
        String payload = c.getHTTPayload().replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n");
        Socket s;
        if (type == 2 || type == 5) {
            s = new Socket(c.getProxy(), Integer.parseInt(c.getProxyPort()));
        } else {
            s = new Socket(host, Integer.parseInt(type == 3 ? c.getSSLPort() : c.getSSHPort()));
        }
        if (type == 3 || type == 5) {
            // The name given here is the one the TLS client sends as SNI.
            String sni = c.getSni().isEmpty() ? host : c.getSni();
            // TLS is layered over the already connected socket, which it closes along with itself
            // (autoClose true); for type 5 that socket is the proxy connection.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, sni, s.getPort(), true);
            ssl.startHandshake();
            s = ssl;
        }
        if (!payload.isEmpty()) {
            s.getOutputStream().write(payload.getBytes());
            s.getOutputStream().flush();
            // One reply header, up to its blank line, is consumed so the relay starts at the first
            // tunnelled byte; the reply's status is not checked.
            readHeader(s.getInputStream());
        }
        return s;
    }

    private void handle(Socket client) {
        try (Socket c = client) {
            // Only the method on the first line matters here. The rest of the header is consumed
            // and never forwarded upstream, and a client that closes early gives an empty header,
            // which is not a CONNECT.
            boolean connect = readHeader(c.getInputStream()).startsWith("CONNECT ");
            try (Socket up = openUpstream(ConfigUtil.getInstance(this))) {
                // A CONNECT client waits for this line before sending its own data; other requests
                // get no reply from the relay itself.
                if (connect) c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                // Client-to-upstream copying runs on a new thread while this thread copies
                // upstream-to-client; join waits for both directions before the try blocks close
                // the sockets.
                Thread t = new Thread(() -> pipe(c, up));
                t.start();
                pipe(up, c);
                t.join();
            }
        } catch (Exception ignored) {
        }
    }

    /** Reads an HTTP header up to its blank line. */
    public static String readHeader(InputStream in) throws IOException {
        StringBuilder header = new StringBuilder();
        // Reads one byte at a time so nothing past the blank line is taken from the stream, and
        // stops early at end of stream. Each byte becomes one char.
        for (int c; !header.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) header.append((char) c);
        return header.toString();
    }

    /** Copies from one socket to the other until the end, then closes the other's output. */
    public static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            // Copying ends at end of stream or on a read error.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // Half-closes so the far side sees end of stream while the other direction keeps
            // running; an UnsupportedOperationException from a socket that can't half-close is
            // swallowed too.
            to.shutdownOutput();
        } catch (IOException | UnsupportedOperationException ignored) {
        }
    }

    public void stopInjector() {
        // Clearing the flag lets a later START bind again, and closing the socket wakes the
        // blocked accept so the loop ends. Client threads that are already relaying are not
        // stopped.
        isRunning = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Makes sure the listener closes together with the service.
        stopInjector();
        super.onDestroy();
    }
}
