package com.eltatia.tunnel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltatia.tunnel.activities.OpenVPNClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;

import servers.LocalServers;

/** The start command (README): stand-in servers up, the app launched from the manifest, the screen's texts printed. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        LocalServers servers = new LocalServers(new String(Files.readAllBytes(Paths.get("src/main/res/raw/servers.json"))));
        System.setProperty("tunnel.api.base", servers.base());
        OpenVPNClient a = MainScreenTest.launch();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        System.out.println("=== main screen ===");
        print(a.findViewById(android.R.id.content));
        servers.stop();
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
