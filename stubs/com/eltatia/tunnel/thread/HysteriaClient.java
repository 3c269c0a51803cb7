// Stand-in for the Hysteria client binary (it can't run here): reads the server and auth from the
// UDP config, sends the auth to the server over UDP, prints the lines the real client prints, then
// keeps the session alive with a datagram a second and counts the bytes both ways until stopped.
package com.eltatia.tunnel.thread;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class HysteriaClient {
    public volatile long rx, tx;
    public final InputStream output = new PipedInputStream();
    private final PipedOutputStream out;
    private final Thread thread;
    private volatile DatagramSocket socket;

    public HysteriaClient(String udpConfig) throws IOException {
        out = new PipedOutputStream((PipedInputStream) output);
        thread = new Thread(() -> run(udpConfig), "Hysteria");
        thread.start();
    }

    private void print(String line) {
        try {
            out.write((line + "\n").getBytes());
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private void run(String udpConfig) {
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            JSONObject c = new JSONObject(udpConfig);
            String[] server = c.getString("server").split(":");
            s.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])));
            s.setSoTimeout(3000);
            // Here the auth is a bare datagram answered with OK, while the Hysteria client
            // authenticates over a QUIC connection.
            String answer = exchange(s, c.optString("auth_str").getBytes());
            if (!answer.equals("OK")) {
                print("[FATA] auth error: " + answer);
                return;
            }
            print("[INFO] Connected to " + server[0]);
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(1000);
                exchange(s, "keepalive".getBytes());
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            if (!thread.isInterrupted()) print("[ERRO] " + e.getMessage());
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private String exchange(DatagramSocket s, byte[] data) throws IOException {
        s.send(new DatagramPacket(data, data.length));
        tx += data.length;
        DatagramPacket reply = new DatagramPacket(new byte[512], 512);
        s.receive(reply);
        rx += reply.getLength();
        return new String(reply.getData(), 0, reply.getLength()).trim();
    }

    public void stop() {
        thread.interrupt();
        if (socket != null) socket.close();
    }
}
