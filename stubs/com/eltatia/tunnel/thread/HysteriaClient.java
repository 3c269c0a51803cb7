// Stand-in for the Hysteria client binary (it can't run here): reads the server and auth from the
// UDP config, sends the auth to the server over UDP and reports the lines the real client prints.
package com.eltatia.tunnel.thread;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class HysteriaClient {
    public static InputStream start(String udpConfig) {
        StringBuilder out = new StringBuilder();
        try (DatagramSocket s = new DatagramSocket()) {
            JSONObject c = new JSONObject(udpConfig);
            String[] server = c.getString("server").split(":");
            byte[] auth = c.optString("auth_str").getBytes();
            s.setSoTimeout(3000);
            s.send(new DatagramPacket(auth, auth.length, new InetSocketAddress(server[0], Integer.parseInt(server[1]))));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            s.receive(reply);
            String answer = new String(reply.getData(), 0, reply.getLength()).trim();
            out.append(answer.equals("OK") ? "[INFO] Connected to " + server[0] : "[FATA] auth error: " + answer).append('\n');
        } catch (Exception e) {
            out.append("[ERRO] ").append(e.getMessage()).append('\n');
        }
        return new ByteArrayInputStream(out.toString().getBytes());
    }
}
