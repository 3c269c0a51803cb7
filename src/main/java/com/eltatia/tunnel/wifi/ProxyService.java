/*
 * Started service that runs a plain HTTP proxy. onStartCommand opens a server socket on the port
 * in the h_port extra and starts an accept thread, and each client is handled on its own thread.
 * CONNECT requests get a raw tunnel to host:port; other requests are rewritten to origin form and
 * sent on with their headers, minus the Proxy- ones. After that, bytes are copied both ways with
 * InjectorService.pipe. onDestroy closes the server socket, which ends the accept loop.
 */
package com.eltatia.tunnel.wifi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.eltatia.tunnel.service.InjectorService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/** An HTTP proxy on h_port for the devices sharing this one's connection: CONNECT tunnels and plain requests. */
public class ProxyService extends Service {
    private ServerSocket server;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start opens a socket; later starts while it is running are ignored.
        if (server == null && intent != null) {
            try {
                server = new ServerSocket(Integer.parseInt(intent.getStringExtra("h_port")));
                new Thread(this::acceptLoop, "ProxyService").start();
            } catch (IOException e) {
                // When the port can't be opened, for example because it is already in use, the
                // service stops itself.
                stopSelf();
            }
        }
        // The system won't restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void acceptLoop() {
        // onDestroy nulls server and closes it, which makes accept throw and ends this thread.
        while (server != null) {
            try {
                Socket c = server.accept();
                new Thread(() -> handle(c)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void handle(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            // ISO-8859-1 maps each byte to one char, so the header bytes come out unchanged when
            // re-encoded the same way.
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String[] request = r.readLine().split(" ");
            StringBuilder headers = new StringBuilder();
            // Reads headers up to the blank line, drops Proxy- headers case-insensitively, and
            // keeps the others with CRLF endings.
            for (String h; (h = r.readLine()) != null && !h.isEmpty(); )
                if (!h.toLowerCase().startsWith("proxy-")) headers.append(h).append("\r\n");
            Socket up;
            if (request[0].equals("CONNECT")) {
                // A CONNECT target is host:port, e.g. host1:443.
                String[] hp = request[1].split(":");
                up = new Socket(hp[0], Integer.parseInt(hp[1]));
                // Sent only after the upstream connect succeeds; a failure throws and closes the
                // client without any reply.
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            } else {
                URL u = new URL(request[1]);
                // A URL with no port uses 80.
                up = new Socket(u.getHost(), u.getPort() < 0 ? 80 : u.getPort());
                String path = u.getFile().isEmpty() ? "/" : u.getFile();
                up.getOutputStream().write((request[0] + " " + path + " " + request[2] + "\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
            }
            try (Socket u = up) {
                // A second thread copies from client to upstream while this one copies from
                // upstream to client; join waits for both before the sockets close.
                Thread t = new Thread(() -> InjectorService.pipe(c, u));
                t.start();
                InjectorService.pipe(u, c);
                t.join();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Closing makes the blocked accept throw, so the accept loop returns.
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        server = null;
        super.onDestroy();
    }
}
