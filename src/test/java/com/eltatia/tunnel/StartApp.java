package com.eltatia.tunnel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import servers.LocalServers;
import servers.TunnelServer;

/**
 * The start command (README): stand-in servers up, the app launched from the manifest with its services
 * bound, the screen's texts printed; then a user's session on four tweaks. The account check stays in
 * force (its stand-in refuses), so each tunnel try begins behind it, with what Connect runs once the
 * check has passed; a last Connect shows the check refusing, and one with an empty password.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();

    @Test
    public void start() throws Exception {
        LocalServers servers = new LocalServers(new String(Files.readAllBytes(Paths.get("src/main/res/raw/servers.json"))));
        TunnelServer tunnel = new TunnelServer(8080, 8443, 5666, 5300, "alice:secret");
        SSLContext.setDefault(tunnel.clientTls);
        System.setProperty("tunnel.api.base", servers.base());
        bindServices();
        OpenVPNClient a = MainScreenTest.launch();
        run(a, 1500);
        System.out.println("=== main screen ===");
        print(a.findViewById(android.R.id.content));
        a.myusername.setText("alice");
        a.mypassword.setText("secret");
        for (int network : new int[]{1, 2, 3, 5}) {
            a.findViewById(R.id.select_network).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, network, network);
            System.out.println("\n=== " + MainScreenTest.text(a, R.id.tweak_name) + " (" + MainScreenTest.text(a, R.id.tunnel_type) + ") ===");
            tunnel.received.clear();
            a.startVpnConnection();
            for (int i = 0; i < 4; i++) {
                run(a, 1000);
                System.out.println("status: " + a.statusView.getText() + " | duration: " + a.duration.getText()
                        + " | in: " + a.bytesIn.getText() + " | out: " + a.bytesOut.getText());
            }
            System.out.println("tunnel server received: " + tunnel.received.toString().replace("\r\n", "[crlf]"));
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
    void run(OpenVPNClient a, int ms) throws Exception {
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

    private void stop(ServiceController<? extends Service> c) {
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
