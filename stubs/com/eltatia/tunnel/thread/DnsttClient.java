// Stand-in for the DNSTT client binary (it can't run here): checks that the resolver answers a DNS
// query for the tunnel domain over UDP and reports the lines the real client prints.
package com.eltatia.tunnel.thread;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class DnsttClient {
    public static InputStream start(String resolver, String publicKey, String domain) {
        StringBuilder out = new StringBuilder("address of UDP DNS resolver " + resolver + "\n");
        try (DatagramSocket s = new DatagramSocket()) {
            String[] r = resolver.split(":");
            byte[] q = ("dnstt " + domain + " " + publicKey).getBytes();
            s.setSoTimeout(3000);
            s.send(new DatagramPacket(q, q.length, new InetSocketAddress(r[0], Integer.parseInt(r[1]))));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            s.receive(reply);
            out.append("begin session ").append(new String(reply.getData(), 0, reply.getLength()).trim()).append('\n');
        } catch (Exception e) {
            out.append("session error: ").append(e.getMessage()).append('\n');
        }
        return new ByteArrayInputStream(out.toString().getBytes());
    }
}
