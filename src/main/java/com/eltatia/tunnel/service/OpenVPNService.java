package com.eltatia.tunnel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.eltatia.tunnel.R;

import net.openvpn.openvpn.ClientAPI_ConnectionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Holds the .ovpn profiles in the files dir and runs connections, reporting them as EventMsg. */
public class OpenVPNService extends Service {
    public interface EventReceiver {
        void event(EventMsg msg);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() { return OpenVPNService.this; }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    public EventReceiver receiver;
    public EventMsg lastEvent;
    public Profile currentProfile;
    public volatile boolean active;
    public final ConnectionStats stats = new ConnectionStats();
    private Socket socket;

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    public ProfileList getProfiles() {
        ProfileList list = new ProfileList();
        File[] files = getFilesDir().listFiles((d, n) -> n.endsWith(".ovpn"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                try {
                    list.add(new Profile(f, new String(Files.readAllBytes(f.toPath()))));
                } catch (IOException ignored) {
                }
            }
        }
        return list;
    }

    public void addProfile(String name, String config) throws IOException {
        String file = name.endsWith(".ovpn") ? name : name + ".ovpn";
        try (FileOutputStream os = new FileOutputStream(new File(getFilesDir(), file))) {
            os.write(config.getBytes());
        }
    }

    public boolean deleteProfile(String name) { return new File(getFilesDir(), name + ".ovpn").delete(); }

    public boolean renameProfile(String name, String newName) {
        return new File(getFilesDir(), name + ".ovpn").renameTo(new File(getFilesDir(), newName + ".ovpn"));
    }

    private void post(EventMsg msg) {
        lastEvent = msg;
        main.post(() -> { if (receiver != null) receiver.event(msg); });
    }

    /** Opens the profile's connection: to its http-proxy when it names one, else to its remote. */
    public void connect(String profileName, String username) {
        Profile profile = getProfiles().get_profile_by_name(profileName);
        if (profile == null) {
            post(EventMsg.make(R.string.disconnected, "profile not found"));
            return;
        }
        currentProfile = profile;
        post(EventMsg.make(R.string.connecting, ""));
        new Thread(() -> {
            String[] target = profile.directive("http-proxy");
            if (target == null) target = profile.directive("remote");
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(target[1], Integer.parseInt(target[2])), 5000);
                socket = s;
                active = true;
                ClientAPI_ConnectionInfo ci = new ClientAPI_ConnectionInfo();
                ci.user = username == null ? "" : username;
                String[] remote = profile.directive("remote");
                ci.serverHost = remote == null ? "" : remote[1];
                ci.serverPort = remote == null ? "" : remote[2];
                ci.serverIp = s.getInetAddress().getHostAddress();
                ci.serverProto = "TCP";
                EventMsg msg = EventMsg.make(R.string.connected, "");
                msg.conn_info = ci;
                post(msg);
            } catch (Exception e) {
                active = false;
                post(EventMsg.make(R.string.disconnected, String.valueOf(e.getMessage())));
            }
        }).start();
    }

    public void disconnect() {
        active = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        post(EventMsg.disconnected());
    }

    public static class ProfileList extends ArrayList<Profile> {
        public Profile get_profile_by_name(String name) {
            for (Profile p : this) if (p.get_name().equals(name)) return p;
            return null;
        }
    }

    public static class ServerList {
        public final String[] names;

        public ServerList(String[] names) { this.names = names; }

        public String[] display_names() { return names; }
    }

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

        public String[] directive(String name) {
            for (String line : config.split("\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].equals(name)) return parts;
            }
            return null;
        }

        public String get_name() { return file.getName().replaceAll("\\.ovpn$", ""); }

        public void reset_dynamic_challenge() { }

        public boolean server_list_defined() { return false; }

        public ServerList get_server_list() { return new ServerList(new String[0]); }

        public boolean userlocked_username_defined() { return directive("setenv") != null && "USERNAME".equals(directive("setenv")[1]); }

        public String get_userlocked_username() { return directive("setenv")[2]; }

        public boolean get_autologin() { return directive("auth-user-pass") == null; }

        public boolean get_private_key_password_required() { return config.contains("ENCRYPTED PRIVATE KEY"); }

        public boolean is_dynamic_challenge() { return false; }

        public long get_dynamic_challenge_expire_delay() { return 0; }

        public boolean get_allow_password_save() { return directive("auth-nocache") == null; }

        public boolean challenge_defined() { return directive("static-challenge") != null; }

        public Challenge get_challenge() {
            String line = config.substring(config.indexOf("static-challenge") + 16).split("\n")[0].trim();
            int q = line.lastIndexOf('"');
            return new Challenge(line.substring(1, q), line.substring(q + 1).trim().equals("1"));
        }

        public void forget_cert() { }

        public boolean is_deleteable() { return true; }

        public boolean is_renameable() { return true; }
    }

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
        public int last_packet_received = -1;
        public long bytes_in;
        public long bytes_out;
    }
}
