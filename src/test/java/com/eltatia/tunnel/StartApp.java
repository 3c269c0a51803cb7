package com.eltatia.tunnel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.Spinner;

import com.eltatia.tunnel.activities.SshActivity;
import com.eltatia.tunnel.wifi.MainActivityWifi;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.TkLogStatus;

import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltatia.tunnel.activities.OpenVPNClient;
import com.eltatia.tunnel.service.InjectorService;
import com.eltatia.tunnel.service.OpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import com.denzcoskun.imageslider.ImageSlider;

import servers.LocalServers;
import servers.TunnelServer;

/**
 * The start command (README): stand-in servers up, the app launched from the manifest with its services
 * bound, the screen's texts printed; then a user's session on the six default tweaks. The account check stays in
 * force (its stand-in refuses), so each tunnel try begins behind it, with what Connect runs once the
 * check has passed; a last Connect shows the check refusing, and one with an empty password.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();

    @Test
    public void start() throws Exception {
        LocalServers servers = new LocalServers(new String(Files.readAllBytes(Paths.get("src/main/res/raw/servers.json"))));
        TunnelServer tunnel = new TunnelServer(8080, 8443, 5666, 5300, "alice:secret", 1194, 10086);
        SSLContext.setDefault(tunnel.clientTls);
        System.setProperty("tunnel.api.base", servers.base());
        bindServices();
        OpenVPNClient a = MainScreenTest.launch();
        run(a, 1500);
        System.out.println("=== main screen ===");
        print(a.findViewById(android.R.id.content));
        slide(a);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        slide(a);
        a.myusername.setText("alice");
        a.mypassword.setText("secret");
        for (int network = 0; network < 6; network++) {
            ConfigJobsTest.pick(a, R.id.select_network, network);
            System.out.println("\n=== " + MainScreenTest.text(a, R.id.tweak_name) + " (" + MainScreenTest.text(a, R.id.tunnel_type) + ") ===");
            tunnel.received.clear();
            a.startVpnConnection();
            for (int i = 0; i < 4; i++) {
                run(a, 1000);
                System.out.println("status: " + a.statusView.getText() + " | duration: " + a.duration.getText()
                        + " | in: " + a.bytesIn.getText() + " | out: " + a.bytesOut.getText());
            }
            System.out.println("tunnel server received: " + tunnel.received.toString().replace("\r\n", "[crlf]").replace("\n", "[lf]"));
            a.findViewById(R.id.disconnect).performClick();
            run(a, 500);
            System.out.println("Disconnect -> status: " + a.statusView.getText() + " | connect button shown: "
                    + (a.findViewById(R.id.connect).getVisibility() == View.VISIBLE) + " | injector running: " + InjectorService.isRunning);
        }
        a.findViewById(R.id.connect).performClick();
        run(a, 1000);
        System.out.println("\n=== Connect: account check -> toast: " + ShadowToast.getTextOfLatestToast() + " | status: " + a.statusView.getText());
        a.mypassword.setText("");
        a.findViewById(R.id.connect).performClick();
        System.out.println("=== Connect with an empty password -> toast: " + ShadowToast.getTextOfLatestToast());
        tunnel.stop();
        servers.stop();
    }

    private static void slide(OpenVPNClient a) {
        ImageSlider slider = a.findViewById(R.id.image_slider);
        android.graphics.drawable.Drawable picture = ((ImageView) slider.getChildAt(0)).getDrawable();
        System.out.println("image_slider: slide " + (slider.getCurrentSlide() + 1) + " shows "
                + (picture == null ? "no picture" : "a " + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight() + " picture"));
    }

    static void nav(OpenVPNClient a, int item) {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The drawer's and bottom bar's small screens, each used as a user would, with what they show. */
    @Test
    public void screens() throws Exception {
        OpenVPNClient a = MainScreenTest.launch();
        System.out.println("\n=== Import config -> Yes -> tweak dialog ===");
        String[][] tweaks = {{"My Proxy", "0", "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]", "127.0.0.1", "3128", ""},
                {"My SNI", "1", "", "", "", "sni.example"}, {"", "1", "", "", "", "sni.example"}};
        for (String[] t : tweaks) {
            nav(a, R.id.item_import_config);
            press(DialogInterface.BUTTON_POSITIVE);
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.tweak_name_edit)).setText(t[0]);
            ((Spinner) d.findViewById(R.id.tweak_type)).setSelection(Integer.parseInt(t[1]));
            ((EditText) d.findViewById(R.id.tweak_payload)).setText(t[2]);
            ((EditText) d.findViewById(R.id.tweak_proxy)).setText(t[3]);
            ((EditText) d.findViewById(R.id.tweak_port)).setText(t[4]);
            ((EditText) d.findViewById(R.id.tweak_sni)).setText(t[5]);
            d.findViewById(R.id.tweak_save).performClick();
            System.out.println("'" + t[0] + "' -> toast: " + toast() + " | shown tweak: " + MainScreenTest.text(a, R.id.tweak_name)
                    + " (" + MainScreenTest.text(a, R.id.tunnel_type) + ") | networks listed: " + a.networkList.size());
        }
        a.configUtil.setNetworkSelectedName("My Proxy");
        a.startVpnConnection();
        System.out.println("Connect on 'My Proxy' sends: proxy " + a.configUtil.getProxy() + ":" + a.configUtil.getProxyPort()
                + " payload " + a.configUtil.getHTTPayload());
        a.onDisconnected();

        System.out.println("\n=== Options (drawer) ===");
        nav(a, R.id.options);
        SshActivity options = Robolectric.buildActivity(SshActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) options.findViewById(android.R.id.content)).getChildAt(0);
        ((CheckBox) form.getChildAt(0)).setChecked(true);
        ((EditText) form.getChildAt(2)).setText("GET /custom HTTP/1.1[crlf][crlf]");
        ((EditText) form.getChildAt(3)).setText("custom.sni");
        options.finish();
        a.startVpnConnection();
        System.out.println("custom payload on -> Connect sends payload " + a.configUtil.getHTTPayload() + " | SNI " + a.configUtil.getSni());
        a.onDisconnected();
        ((CheckBox) form.getChildAt(0)).setChecked(false);

        System.out.println("\n=== Theme (bottom bar) -> second colour -> Apply -> restart ===");
        a.findViewById(R.id.x_themes).performClick();
        ShadowLooper.idleMainLooper();
        grid(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getChildAt(1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        System.out.printf("status bar colour now #%08X%n", a.getWindow().getStatusBarColor());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.item_restart));
        Intent relaunch = shadowOf(a).getNextStartedActivity();
        System.out.println("Restart (menu) starts: " + relaunch.getComponent().getShortClassName());
        OpenVPNClient restarted = Robolectric.buildActivity(OpenVPNClient.class, relaunch).setup().get();
        System.out.printf("after restart, status bar colour #%08X%n", restarted.getWindow().getStatusBarColor());

        System.out.println("\n=== Wi-Fi sharing (drawer) ===");
        nav(a, R.id.item_tethering);
        MainActivityWifi wifi = Robolectric.buildActivity(MainActivityWifi.class, shadowOf(a).getNextStartedActivity()).setup().get();
        try (ServerSocket free = new ServerSocket(0)) { wifi.port = String.valueOf(free.getLocalPort()); }
        wifi.proxySwitch.performClick();
        System.out.println("switch on -> " + wifi.statusText.getText() + " | " + wifi.addressText.getText() + " | " + wifi.portText.getText());
        run(wifi, 300);
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> { byte[] b = "a local page".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        page.start();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + page.getAddress().getPort() + "/")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.parseInt(wifi.port))));
        try (InputStream in = c.getInputStream()) {
            System.out.println("request through the proxy -> " + c.getResponseCode() + " " + new String(in.readAllBytes()));
        }
        page.stop(0);
        wifi.proxySwitch.performClick();
        run(wifi, 300);
        System.out.println("switch off -> " + wifi.statusText.getText() + " | proxy port open: " + open(Integer.parseInt(wifi.port)));

        System.out.println("\n=== Rate app (drawer) ===");
        nav(a, R.id.item_app);
        Intent market = shadowOf(a).getNextStartedActivity();
        System.out.println("opens: " + (market != null ? market.getData() : toast()));

        System.out.println("\n=== Clear app data (drawer) -> Yes ===");
        a.prefsEditor.putString(OpenVPNClient.USERNAME, "alice").commit();
        nav(a, R.id.item_clear);
        press(DialogInterface.BUTTON_POSITIVE);
        System.out.println("Servers.js left: " + new File(a.getFilesDir(), "Servers.js").exists()
                + " | saved username: " + PreferenceManager.getDefaultSharedPreferences(a).getString(OpenVPNClient.USERNAME, "(none)"));

        System.out.println("\n=== Exit (bottom bar) -> Minimize, then Exit ===");
        a.findViewById(R.id.b_exit).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        System.out.println("Minimize goes home: " + shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        a.findViewById(R.id.b_exit).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        System.out.println("Exit finishes the screen: " + a.isFinishing());
    }

    private static GridLayout grid(View v) {
        if (v instanceof GridLayout) return (GridLayout) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridLayout g = grid(((ViewGroup) v).getChildAt(i));
            if (g != null) return g;
        }
        return null;
    }

    private static boolean open(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The profile machinery: context menu, rename, forget creds, shortcut autostart, delete, import. */
    @Test
    public void profiles() throws Exception {
        bindServices();
        OpenVPNClient a = MainScreenTest.launch();
        run(a, 300);
        System.out.println("\n=== profiles: " + names(a));
        ContextMenu menu = contextMenu(a, R.id.profile_edit);
        System.out.print("long-press on the profile -> menu '" + menu.getClass().getMethod("getHeaderTitle").invoke(menu) + "':");
        for (int i = 0; i < menu.size(); i++) System.out.print(" [" + menu.getItem(i).getTitle() + "]");
        System.out.println();

        a.passwordUtil.set("auth", "Local OpenVPN", "secret");
        a.onContextItemSelected(item(menu, R.string.profile_context_forget_creds));
        System.out.println("Forget saved credentials -> saved password: " + a.passwordUtil.get("auth", "Local OpenVPN"));

        a.onContextItemSelected(item(menu, R.string.profile_context_menu_create_shortcut));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.shortcut_name)).setText("Work VPN");
        press(DialogInterface.BUTTON_POSITIVE);
        ShortcutInfo shortcut = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        System.out.println("Create shortcut -> pinned '" + shortcut.getShortLabel() + "' opening " + shortcut.getIntent().getComponent().getShortClassName()
                + " with AUTOSTART_PROFILE_NAME=" + shortcut.getIntent().getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME"));
        // The autostart goes on only when no field needs input: the profile's login as saved earlier.
        a.prefUtil.set_string_by_profile("Local OpenVPN", "username", "alice");
        a.prefUtil.set_boolean_by_profile("Local OpenVPN", "auth_password_save", true);
        a.passwordUtil.set("auth", "Local OpenVPN", "secret");
        TkLogStatus.clearLog();
        OpenVPNClient opened = Robolectric.buildActivity(OpenVPNClient.class, shortcut.getIntent()).setup().get();
        run(opened, 500);
        System.out.println("shortcut opened later -> " + TkLogStatus.getLog() + " | status: " + opened.statusView.getText());
        opened.onDisconnected();

        a.onContextItemSelected(item(menu, R.string.profile_context_menu_delete));
        press(DialogInterface.BUTTON_POSITIVE);
        System.out.println("Delete -> Yes -> profiles: " + names(a));
        a.loadServers();
        System.out.println("the server list writes its profile again -> profiles: " + names(a));
        a.onContextItemSelected(item(menu, R.string.profile_context_menu_rename));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rename_profile_name)).setText("Renamed");
        press(DialogInterface.BUTTON_POSITIVE);
        System.out.println("Rename to 'Renamed' -> profiles: " + names(a));

        System.out.println("\n=== import a profile (storage permission granted -> file chooser) ===");
        File mine = new File(a.getCacheDir(), "mine.ovpn");
        Files.write(mine.toPath(), "client\nremote vpn.example.net 1194\nproto tcp\n".getBytes());
        File notes = new File(a.getCacheDir(), "notes.ovpn");
        Files.write(notes.toPath(), "just some notes\n".getBytes());
        for (File f : new File[]{mine, notes}) {
            a.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
            shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", f.getPath()));
            OpenVPNService.Profile p = a.profile_list().get_profile_by_name(f.getName().replace(".ovpn", ""));
            System.out.println(chooser.intent.getComponent().getShortClassName() + " -> " + f.getName() + " -> toast: " + toast()
                    + (p != null ? " | profile remote: " + String.join(" ", p.directive("remote")) : ""));
        }
    }

    private static String names(OpenVPNClient a) {
        List<String> names = new ArrayList<>();
        for (OpenVPNService.Profile p : a.profile_list()) names.add(p.get_name());
        return names.toString();
    }

    /** The context menu the screen fills for a long-press on the view (the framework's own menu class). */
    static ContextMenu contextMenu(OpenVPNClient a, int view) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context.class).newInstance(a);
        a.onCreateContextMenu(menu, a.findViewById(view), null);
        return menu;
    }

    private static MenuItem item(ContextMenu menu, int id) { return menu.findItem(id); }

    /** The screen's bindService calls get the services, as on a device. */
    static void bindServices() {
        for (Class<? extends Service> service : java.util.Arrays.asList(OpenVPNService.class, InjectorService.class)) {
            IBinder binder = Robolectric.buildService(service).create().get().onBind(null);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(RuntimeEnvironment.getApplication(), service), new ComponentName(RuntimeEnvironment.getApplication(), service), binder);
        }
    }

    /**
     * Lets time pass as the device would: the main looper runs, each service the app starts is run and
     * each one it stops is destroyed, and the user allows the VPN when the system asks (requests 1 and 65).
     */
    @SuppressWarnings("unchecked")
    static void run(Activity a, int ms) throws Exception {
        for (int t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
                if (r.requestCode == 1 || r.requestCode == 65) shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Class<? extends Service> service = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                running.add(Robolectric.buildService(service, i).create().startCommand(0, 1));
            }
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; )
                for (ServiceController<? extends Service> c : new ArrayList<>(running))
                    if (c.get().getClass().getName().equals(i.getComponent().getClassName())) stop(c);
            for (ServiceController<? extends Service> c : new ArrayList<>(running))
                if (shadowOf(c.get()).isStoppedBySelf()) stop(c);
        }
    }

    private static void stop(ServiceController<? extends Service> c) {
        running.remove(c);
        c.destroy();
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
            System.out.println(name + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
