/*
 * Robolectric tests of config-update and account jobs against local HTTP servers. withServers
 * starts a server with a given config and points the app at it through a system property, then
 * launches the screen. settle lets background work post its results, and @After clears the
 * property and stops the server. The file also has pure checks of version comparison and days-left
 * text, and tests of the network and server pickers.
 */
package com.eltatia.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.eltatia.tunnel.activities.OpenVPNClient;
import com.eltatia.tunnel.json.JsonManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import servers.LocalServers;

@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {
    private LocalServers servers;

    private OpenVPNClient withServers(String config) throws Exception {
        servers = new LocalServers(config);
        System.setProperty("tunnel.api.base", servers.base());
        return MainScreenTest.launch();
    }

    /**
     * Gives about two seconds, 20 steps of 100 ms, for background threads to finish. After each
     * step it drains the main looper so their posted UI work runs.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Clears the property so a later test in the same JVM does not reach a server that has already
     * stopped.
     */
    @After
    public void stop() {
        System.clearProperty("tunnel.api.base");
        if (servers != null) servers.stop();
    }

    @Test
    public void newerConfigShowsTheUpdateDialogAndIsSaved() throws Exception {
        // Version 2.0 is newer than the bundled 1.0, so the dialog shows the Notes text,
        // Servers.js is written, and the network list comes from the new config.
        OpenVPNClient a = withServers("{\"Version\":\"2.0\",\"Notes\":\"New servers\",\"Networks\":[{\"Name\":\"Fresh\",\"Info\":\"i\",\"TunnelType\":0}]}");
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("New servers", ((TextView) d.findViewById(R.id.confimsg)).getText().toString());
        assertTrue(new File(a.getFilesDir(), "Servers.js").exists());
        assertEquals("Fresh", a.getNetworksArray().getJSONObject(0).getString("Name"));
    }

    @Test
    public void sameVersionByHandSaysNoUpdate() throws Exception {
        // The same version means no dialog at launch. A manual check through n_update then reports
        // this with a toast.
        OpenVPNClient a = withServers("{\"Version\":\"1.0\"}");
        settle();
        a.findViewById(R.id.n_update).performClick();
        settle();
        assertEquals("No Update Available!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountServerRefusalToastsAndDisconnects() throws Exception {
        // The server refuses the login sent by Connect, so the status falls back to Disconnected
        // and the refusal appears as a toast.
        OpenVPNClient a = withServers("{\"Version\":\"1.0\"}");
        a.myusername.setText("alice");
        a.mypassword.setText("secret");
        a.configUtil.setNetworkSelectedName("HTTP Proxy");
        a.findViewById(R.id.connect).performClick();
        settle();
        assertEquals("Disconnected", a.statusView.getText().toString());
        assertTrue(ShadowToast.showedToast("Account refused"));
    }

    @Test
    public void versionComparisonAndDaysLeft() {
        // Versions compare per numeric component, so 1.10 beats 1.9. Equal versions are not newer,
        // and 1.0 is not newer than 1.0.1.
        assertTrue(JsonManager.ServerUpdate.isNewer("1.10", "1.9"));
        assertFalse(JsonManager.ServerUpdate.isNewer("1.0", "1.0"));
        assertFalse(JsonManager.ServerUpdate.isNewer("1.0", "1.0.1"));
        // The target is 10 days and one minute ahead. The minute-precision format drops seconds,
        // so the count can come out as 9 or 10 depending on how formatDaysLeft rounds.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 10);
        c.add(Calendar.MINUTE, 1);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(c.getTime());
        assertTrue(OpenVPNClient.formatDaysLeft(date).matches("(9|10) Days Left"));
    }

    /**
     * Clicks the view to open its list dialog, then clicks the item at position, as a user tapping
     * it would.
     */
    static void pick(OpenVPNClient a, int view, int position) {
        a.findViewById(view).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, position, position);
    }

    @Test
    public void networkAndServerPickersChangeTheMainScreen() {
        OpenVPNClient a = MainScreenTest.launch();
        assertEquals("Direct", a.networkList.get(0).optString("Name"));
        pick(a, R.id.select_network, 3);
        assertEquals("Hysteria", ((TextView) a.findViewById(R.id.tweak_name)).getText().toString());
        assertEquals("UDP HYSTERIA", ((TextView) a.findViewById(R.id.tunnel_type)).getText().toString());
        assertEquals("Local Hysteria", a.listProfiles.get(1));
        pick(a, R.id.select_server, 1);
        assertEquals("Local Hysteria", ((TextView) a.findViewById(R.id.select_server_name)).getText().toString());
        assertEquals("Premium", ((TextView) a.findViewById(R.id.tvNetworkInfo)).getText().toString());
    }
}
