/*
 * Robolectric tests of the main screen at launch. launchController starts OpenVPNClient through
 * the package's launch intent and runs it through setup. The other test files reuse launch and
 * text from here. One test checks the fields filled at start, and the other checks that pause and
 * resume cycles leave the number of timer threads unchanged.
 */
package com.eltatia.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.eltatia.tunnel.activities.OpenVPNClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The launch intent makes the activity start as it would from the launcher. setup drives it
     * through create, start and resume.
     */
    static ActivityController<OpenVPNClient> launchController() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.eltatia.tunnel");
        return Robolectric.buildActivity(OpenVPNClient.class, launcher).setup();
    }

    static OpenVPNClient launch() { return launchController().get(); }

    static String text(OpenVPNClient a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void mainScreenShowsNetworkServerDateAndSavedLogin() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("VPN_USERNAME", "alice").putString("VPN_PASSWORD", "secret").commit();
        OpenVPNClient a = launch();
        assertEquals("Direct", text(a, R.id.tweak_name));
        assertEquals("OpenVPN direct", text(a, R.id.tvNetworkgInfo));
        assertEquals("TCPv4 NORMAL", text(a, R.id.tunnel_type));
        assertEquals("Auto Server", text(a, R.id.select_server_name));
        assertEquals("Auto", text(a, R.id.tvNetworkInfo));
        assertEquals(DateFormat.getDateInstance().format(new Date()), text(a, R.id.textViewDateValue));
        assertFalse(text(a, R.id.textViewTImeValue).isEmpty());
        assertEquals("alice", text(a, R.id.myusername));
        assertEquals("secret", text(a, R.id.mypassword));
        assertEquals("1.0", text(a, R.id.config_version));
        assertNotNull(((ImageView) ((ViewGroup) a.findViewById(R.id.image_slider)).getChildAt(0)).getDrawable());
        assertTrue(a.findViewById(R.id.connect).getVisibility() == View.VISIBLE);
    }

    /**
     * java.util.Timer names its threads "Timer-" followed by a number, so this counts live timers.
     */
    private static long clockThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void resumingAgainKeepsOneClock() throws Exception {
        ActivityController<OpenVPNClient> c = launchController();
        long clocks = clockThreads();
        c.pause().resume().pause().resume();
        Thread.sleep(200);
        assertEquals(clocks, clockThreads());
    }
}
