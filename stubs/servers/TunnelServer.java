// Stand-in for the tunnel servers (not reachable here), on 127.0.0.1: an HTTP proxy port that answers
// the payload with 200, a TLS port that reads the SNI from the ClientHello, a Hysteria UDP port that checks the
// auth, a DNSTT resolver UDP port that answers the session query, and plain TCP ports (the config's
// OpenVPNTCPPort of a server reached directly). After that first step each one echoes what it gets, as
// the far end of the tunnel. What each received first is kept in `received`.
package servers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class TunnelServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Trusts this server's certificate; the run makes it the default, as a device trusts a server's CA. */
    public final SSLContext clientTls;
    private final List<AutoCloseable> sockets = new CopyOnWriteArrayList<>();
    private final SSLContext serverTls;

    private enum Kind { PROXY, TLS, PLAIN }

    public TunnelServer(int proxyPort, int tlsPort, int hysteriaPort, int dnsPort, String hysteriaAuth, int... plainPorts) throws Exception {
        File store = File.createTempFile("tunnel-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        serverTls = SSLContext.getInstance("TLS");
        serverTls.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, tmf.getTrustManagers(), null);

        listen(proxyPort, Kind.PROXY);
        listen(tlsPort, Kind.TLS);
        for (int port : plainPorts) listen(port, Kind.PLAIN);
        // Unlike a Hysteria server, which runs over QUIC, this port takes plain UDP text: a first
        // datagram equal to the auth string gets "OK", anything else gets "wrong auth", and there
        // is no QUIC handshake.
        datagrams(hysteriaPort, first -> first.equals(hysteriaAuth) ? "OK" : "wrong auth");
        // A DNSTT resolver exchanges DNS messages; here the first datagram is plain text starting
        // with "dnstt ", and the reply is "session" plus its second word, with no DNS encoding.
        datagrams(dnsPort, first -> first.startsWith("dnstt ") ? "session " + first.split(" ")[1] : null);
    }

    public void stop() {
        for (AutoCloseable s : sockets) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void listen(int port, Kind kind) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        sockets.add(server);
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    new Thread(() -> serve(s, kind)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    private void serve(Socket plain, Kind kind) {
        try (Socket s = kind == Kind.TLS ? tlsAfterHello(plain) : plain) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buf = new byte[4096];
            if (kind == Kind.TLS) {
                SSLSocket ssl = (SSLSocket) s;
                ssl.setUseClientMode(false);
                ssl.startHandshake();
            } else if (kind == Kind.PROXY) {
                StringBuilder header = new StringBuilder();
                for (int c; !header.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) header.append((char) c);
                received.add(header.toString());
                // A real HTTP proxy opens a connection to the host the request names; this one
                // answers 200 to any header without contacting anyone and then echoes the client's
                // bytes back.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            } else {
                int n = in.read(buf);
                if (n <= 0) return;
                received.add(new String(buf, 0, n));
                out.write(buf, 0, n);
            }
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the client's first TLS record (its ClientHello), keeps the SNI it names, and hands the
     * connection, that record replayed first, to the TLS server side.
     */
    private Socket tlsAfterHello(Socket plain) throws IOException {
        DataInputStream in = new DataInputStream(plain.getInputStream());
        byte[] header = new byte[5];
        in.readFully(header);
        byte[] hello = new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)];
        in.readFully(hello);
        ByteBuffer b = ByteBuffer.wrap(hello);
        b.position(4 + 2 + 32);
        b.position(b.position() + 1 + (b.get(b.position()) & 0xff));
        b.position(b.position() + 2 + (b.getShort(b.position()) & 0xffff));
        b.position(b.position() + 1 + (b.get(b.position()) & 0xff));
        String sni = "";
        for (int end = b.getShort() + b.position(); b.position() < end; ) {
            int type = b.getShort(), length = b.getShort() & 0xffff;
            if (type == 0) sni = new String(hello, b.position() + 5, b.getShort(b.position() + 3));
            b.position(b.position() + length);
        }
        received.add("SNI " + sni);
        InputStream replay = new SequenceInputStream(new ByteArrayInputStream(header), new SequenceInputStream(new ByteArrayInputStream(hello), in));
        Socket replaying = new Socket() {
            @Override public InputStream getInputStream() { return replay; }
            @Override public OutputStream getOutputStream() throws IOException { return plain.getOutputStream(); }
            @Override public boolean isConnected() { return true; }
            @Override public InetAddress getInetAddress() { return plain.getInetAddress(); }
            @Override public int getPort() { return plain.getPort(); }
            @Override public synchronized void close() throws IOException { plain.close(); }
        };
        return serverTls.getSocketFactory().createSocket(replaying, "127.0.0.1", plain.getPort(), true);
    }

    /** The first datagram from an address gets answer(first), or none when that is null; later ones are echoed. */
    private void datagrams(int port, java.util.function.Function<String, String> answer) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        sockets.add(socket);
        List<String> sessions = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    InetAddress from = p.getAddress();
                    String peer = from + ":" + p.getPort();
                    byte[] reply = java.util.Arrays.copyOf(p.getData(), p.getLength());
                    if (!sessions.contains(peer)) {
                        String first = new String(reply);
                        received.add(first);
                        String a = answer.apply(first);
                        if (a == null) continue;
                        if (a.equals("OK") || a.startsWith("session")) sessions.add(peer);
                        reply = a.getBytes();
                    }
                    socket.send(new DatagramPacket(reply, reply.length, from, p.getPort()));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }
}
