// Stand-in for the DNSTT client binary (it can't run here): listens on the local TCP port and
// carries each connection's bytes as UDP datagrams to the resolver, after a first query that names
// the tunnel domain and public key; prints the lines the real client prints. The session settings
// are read when a connection arrives.
package com.eltatia.tunnel.thread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Supplier;

public class DnsttClient {
    public final InputStream output = new PipedInputStream();
    private final PipedOutputStream out;
    private final ServerSocket listener;

    /** settings gives the resolver (host:port), the public key and the tunnel domain. */
    public DnsttClient(int localPort, Supplier<String[]> settings) throws IOException {
        out = new PipedOutputStream((PipedInputStream) output);
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress("127.0.0.1", localPort));
        print("listening on 127.0.0.1:" + localPort);
        new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    new Thread(() -> session(s, settings.get())).start();
                } catch (IOException e) {
                    break;
                }
            }
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }, "DNSTT").start();
    }

    private synchronized void print(String line) {
        try {
            out.write((line + "\n").getBytes());
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private void session(Socket tcp, String[] settings) {
        print("address of UDP DNS resolver " + settings[0]);
        try (Socket t = tcp; DatagramSocket udp = new DatagramSocket()) {
            String[] r = settings[0].split(":");
            udp.connect(new InetSocketAddress(r[0], Integer.parseInt(r[1])));
            udp.setSoTimeout(3000);
            byte[] q = ("dnstt " + settings[2] + " " + settings[1]).getBytes();
            udp.send(new DatagramPacket(q, q.length));
            DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
            udp.receive(reply);
            print("begin session " + new String(reply.getData(), 0, reply.getLength()).trim());
            udp.setSoTimeout(0);
            new Thread(() -> {
                try {
                    OutputStream o = t.getOutputStream();
                    for (DatagramPacket p = new DatagramPacket(new byte[4096], 4096); !udp.isClosed(); ) {
                        udp.receive(p);
                        o.write(p.getData(), 0, p.getLength());
                    }
                } catch (IOException ignored) {
                }
            }).start();
            byte[] buf = new byte[1024];
            InputStream in = t.getInputStream();
            // Each read goes out as one raw datagram, while dnstt-client encodes the stream into
            // DNS queries under the tunnel domain.
            for (int n; (n = in.read(buf)) > 0; ) udp.send(new DatagramPacket(buf, n));
            print("end session");
        } catch (IOException e) {
            print("session error: " + e.getMessage());
        }
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
    }
}
