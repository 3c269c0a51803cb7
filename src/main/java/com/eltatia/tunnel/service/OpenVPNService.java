/*
 * Keeps connection profiles as .ovpn files in the app's files dir and runs one connection at a
 * time on a background thread. A client binds through LocalBinder, sets receiver and then calls
 * connect. Every state change goes through post, which records it in lastEvent and delivers it on
 * the main thread. The worker thread and disconnect share socket and active: disconnect clears
 * both and closes the socket, so the worker's blocking read fails and its loop ends. Profile
 * parses directives from its stored text on every call.
 */
package com.eltatia.tunnel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.eltatia.tunnel.R;

import de.blinkt.openvpn.core.TkLogStatus;

import net.openvpn.openvpn.ClientAPI_ConnectionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the .ovpn profiles in the files dir and runs connections, reporting them as EventMsg. Its connect
 * stands in for the OpenVPN 3 core, which can't run here (see connect).
 */
public class OpenVPNService extends Service {
    /**
     * Called on the main thread with each posted event, once the bound client has set itself as
     * receiver.
     */
    public interface EventReceiver {
        void event(EventMsg msg);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() { return OpenVPNService.this; }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    public EventReceiver receiver;
    /**
     * Set before delivery is queued, so a client that binds later can still read the current
     * state.
     */
    public EventMsg lastEvent;
    public Profile currentProfile;
    /**
     * Written by both the worker thread and disconnect, hence volatile; the worker keeps looping
     * only while it stays true.
     */
    public volatile boolean active;
    public ConnectionStats stats = new ConnectionStats();
    /**
     * The worker's open socket, or null when there is none; the worker's catch block uses null to
     * tell a disconnect apart from a failure.
     */
    private Socket socket;

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    public ProfileList getProfiles() {
        ProfileList list = new ProfileList();
        // Only names ending in .ovpn count; listFiles returns null when the dir can't be listed,
        // which leaves the list empty.
        File[] files = getFilesDir().listFiles((d, n) -> n.endsWith(".ovpn"));
        if (files != null) {
            // Sorted by path, so the order is stable between calls.
            Arrays.sort(files);
            for (File f : files) {
                try {
                    // A file that can't be read is skipped rather than failing the whole list; the
                    // bytes are decoded with the platform's default charset.
                    list.add(new Profile(f, new String(Files.readAllBytes(f.toPath()))));
                } catch (IOException ignored) {
                }
            }
        }
        return list;
    }

    public void addProfile(String name, String config) throws IOException {
        // A trailing .ovpn is dropped first because profileFile appends it, so "home.ovpn" and
        // "home" both become home.ovpn; an existing file of that name is overwritten.
        try (FileOutputStream os = new FileOutputStream(profileFile(name.replaceAll("\\.ovpn$", "")))) {
            os.write(config.getBytes());
        }
    }

    /**
     * URL-encodes the name so any profile name is a single file name, e.g. "my vpn" becomes
     * my+vpn.ovpn; Profile.get_name decodes it back.
     */
    private File profileFile(String name) {
        try {
            return new File(getFilesDir(), URLEncoder.encode(name, "UTF-8") + ".ovpn");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so the raw name is only there because the checked
            // exception must be handled.
            return new File(getFilesDir(), name + ".ovpn");
        }
    }

    /**
     * Returns false when no file has that name.
     */
    public boolean deleteProfile(String name) { return profileFile(name).delete(); }

    /**
     * Both names are mapped through profileFile; returns false when the rename fails, for instance
     * when the source is missing.
     */
    public boolean renameProfile(String name, String newName) { return profileFile(name).renameTo(profileFile(newName)); }

    /**
     * Records the event at once on the caller's thread and delivers it later on the main looper;
     * receiver is read at delivery time, so a receiver cleared in between gets nothing.
     */
    private void post(EventMsg msg) {
        lastEvent = msg;
        main.post(() -> { if (receiver != null) receiver.event(msg); });
    }

    /**
     * Stands in for the OpenVPN 3 core (it can't run here): opens the profile's connection, through its
     * http-proxy with a CONNECT when it names one, then sends a keepalive a second and reports the state,
     * byte counts and connection time until it is disconnected or the connection ends.
     */
    public void connect(String profileName, String username) {
        // Rereads every profile file and matches on the decoded name.
        Profile profile = getProfiles().get_profile_by_name(profileName);
        // An unknown name is reported as disconnected at once, and no thread is started.
        if (profile == null) {
            post(EventMsg.make(R.string.disconnected, "profile not found"));
            return;
        }
        currentProfile = profile;
        // Fresh counters for each connection, so counts from an earlier run don't carry over.
        stats = new ConnectionStats();
        TkLogStatus.updateStateString("Connecting", profileName);
        post(EventMsg.make(R.string.connecting, ""));
        // Network work runs off the caller's thread; connect returns as soon as the thread starts.
        new Thread(() -> {
            // directive returns the whole line split on whitespace, so index 1 is the host and
            // index 2 the port: "remote host1 1194" gives host host1 and port 1194.
            String[] proxy = profile.directive("http-proxy");
            String[] remote = profile.directive("remote");
            // With an http-proxy line the socket goes to the proxy and the remote is reached
            // through it; otherwise it goes straight to the remote.
            String[] target = proxy != null ? proxy : remote;
            try (Socket s = new Socket()) {
                // Published so that disconnect can close it from another thread.
                socket = s;
                // Five-second connect timeout; a port that isn't a number throws
                // NumberFormatException, which ends in the catch block like any other failure.
                s.connect(new InetSocketAddress(target[1], Integer.parseInt(target[2])), 5000);
                if (proxy != null) {
                    // Asks the proxy to open a tunnel to the remote host and port; after a 200
                    // reply, every byte goes through to the remote.
                    s.getOutputStream().write(String.format("CONNECT %s:%s HTTP/1.0\r\n\r\n", remote[1], remote[2]).getBytes());
                    String reply = InjectorService.readHeader(s.getInputStream());
                    // Accepts any HTTP/1.x status line with code 200, and (?s) lets .* span the
                    // rest of the header; any other reply ends the attempt, with the reply text as
                    // the reason.
                    if (!reply.matches("HTTP/1\\.\\d 200(?s).*")) throw new IOException("proxy: " + reply.trim());
                }
                // A read that waits more than ten seconds throws and ends the connection.
                s.setSoTimeout(10000);
                active = true;
                ClientAPI_ConnectionInfo ci = new ClientAPI_ConnectionInfo();
                ci.user = username == null ? "" : username;
                ci.serverHost = remote[1];
                ci.serverPort = remote[2];
                // The address the socket actually reached, which is the proxy's address when a
                // proxy is used.
                ci.serverIp = s.getInetAddress().getHostAddress();
                ci.serverProto = "TCP";
                TkLogStatus.updateStateString("Connected", profileName);
                EventMsg msg = EventMsg.make(R.string.connected, "");
                msg.conn_info = ci;
                post(msg);
                long start = System.currentTimeMillis();
                byte[] ping = "ping\n".getBytes();
                byte[] buf = new byte[1024];
                // Each round sends a ping, waits for any reply up to the timeout, counts both
                // directions and sleeps a second; clearing active ends the loop after the current
                // round.
                while (active) {
                    s.getOutputStream().write(ping);
                    stats.bytes_out += ping.length;
                    int n = s.getInputStream().read(buf);
                    // End of stream is treated as a failure, so it is reported as a disconnect
                    // with this reason.
                    if (n < 0) throw new IOException("connection closed");
                    stats.bytes_in += n;
                    // Zero marks that data arrived; a new ConnectionStats holds -1 until the first
                    // reply.
                    stats.last_packet_received = 0;
                    TkLogStatus.updateByteCount(stats.bytes_in, stats.bytes_out);
                    // Whole seconds since the connection was made, e.g. 4500 ms elapsed reports 4.
                    TkLogStatus.updateConnectionTime((System.currentTimeMillis() - start) / 1000);
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // disconnect nulls socket before closing it, so the exception caused by that close
                // is not reported a second time; any other failure reports its message, and a null
                // message shows as the text null.
                if (socket != null) {
                    active = false;
                    socket = null;
                    TkLogStatus.updateStateString("Disconnected", String.valueOf(e.getMessage()));
                    post(EventMsg.make(R.string.disconnected, String.valueOf(e.getMessage())));
                }
            }
        }).start();
    }

    /**
     * Reports disconnected even when there is no connection; active and socket are cleared before
     * the close, so the worker treats the exception that follows as expected.
     */
    public void disconnect() {
        active = false;
        Socket s = socket;
        socket = null;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
        TkLogStatus.updateStateString("Disconnected", "");
        post(EventMsg.disconnected());
    }

    public static class ProfileList extends ArrayList<Profile> {
        /**
         * Linear search on the decoded name; the first match wins, and null means there is none.
         */
        public Profile get_profile_by_name(String name) {
            for (Profile p : this) if (p.get_name().equals(name)) return p;
            return null;
        }
    }

    public static class ServerList {
        public final String[] names;

        public ServerList(String[] names) { this.names = names; }

        /**
         * Returns the same array that was passed in, not a copy.
         */
        public String[] display_names() { return names; }
    }

    /**
     * A static challenge prompt plus whether the answer may be shown while it is typed; a response
     * is always required.
     */
    public static class Challenge {
        private final String text;
        private final boolean echo;

        public Challenge(String text, boolean echo) { this.text = text; this.echo = echo; }

        public String get_challenge() { return text; }

        public boolean get_response_required() { return true; }

        public boolean get_echo() { return echo; }
    }

    /** A profile read from its .ovpn text. */
    public static class Profile {
        public final File file;
        public final String config;

        public Profile(File file, String config) { this.file = file; this.config = config; }

        /**
         * Returns the first line whose first token equals name exactly (case-sensitive, leading
         * spaces trimmed), split into tokens, or null: "remote host1 1194 tcp" gives [remote,
         * host1, 1194, tcp].
         */
        public String[] directive(String name) {
            for (String line : config.split("\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].equals(name)) return parts;
            }
            return null;
        }

        /** The name the file was written under (loadServers URL-encodes the server's name). */
        public String get_name() {
            try {
                // Strips the extension and decodes, so my+vpn.ovpn gives "my vpn".
                return URLDecoder.decode(file.getName().replaceAll("\\.ovpn$", ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return file.getName();
            }
        }

        public void reset_dynamic_challenge() { }

        public boolean server_list_defined() { return false; }

        public ServerList get_server_list() { return new ServerList(new String[0]); }

        /**
         * Only the first setenv line is checked, and its first argument must be USERNAME.
         */
        public boolean userlocked_username_defined() { return directive("setenv") != null && "USERNAME".equals(directive("setenv")[1]); }

        /**
         * Third token of that same first setenv line; call it only when
         * userlocked_username_defined is true.
         */
        public String get_userlocked_username() { return directive("setenv")[2]; }

        /**
         * Autologin means the profile has no auth-user-pass line, so it asks for no username and
         * password.
         */
        public boolean get_autologin() { return directive("auth-user-pass") == null; }

        /**
         * Detects a passphrase-protected key by its PEM header text appearing anywhere in the
         * config.
         */
        public boolean get_private_key_password_required() { return config.contains("ENCRYPTED PRIVATE KEY"); }

        public boolean is_dynamic_challenge() { return false; }

        public long get_dynamic_challenge_expire_delay() { return 0; }

        /**
         * Saving the password is allowed unless the profile has auth-nocache.
         */
        public boolean get_allow_password_save() { return directive("auth-nocache") == null; }

        public boolean challenge_defined() { return directive("static-challenge") != null; }

        public Challenge get_challenge() {
            // Takes the text after the first "static-challenge" (16 characters) up to the line
            // end; for static-challenge "Enter PIN" 1 the trimmed line is "Enter PIN" 1, so the
            // prompt is Enter PIN (between the first character and the last quote) and the
            // trailing 1 turns echo on. Needs challenge_defined to be true.
            String line = config.substring(config.indexOf("static-challenge") + 16).split("\n")[0].trim();
            int q = line.lastIndexOf('"');
            return new Challenge(line.substring(1, q), line.substring(q + 1).trim().equals("1"));
        }

        public void forget_cert() { }

        public boolean is_deleteable() { return true; }

        public boolean is_renameable() { return true; }
    }

    /**
     * res_id is a string resource naming the state and info an optional detail; conn_info is set
     * only on the connected event.
     */
    public static class EventMsg {
        public int flags;
        public String profile_override;
        public int res_id;
        public String info = "";
        public int priority = 1;
        public int icon_res_id = -1;
        public ClientAPI_ConnectionInfo conn_info;

        public static EventMsg make(int resId, String info) {
            EventMsg m = new EventMsg();
            m.res_id = resId;
            m.info = info;
            return m;
        }

        public static EventMsg disconnected() { return make(R.string.disconnected, ""); }

        public boolean is_reflected(Context context) { return false; }
    }

    public static class ConnectionStats {
        /**
         * -1 until the first reply arrives, then 0.
         */
        public int last_packet_received = -1;
        public long bytes_in;
        public long bytes_out;
    }
}
