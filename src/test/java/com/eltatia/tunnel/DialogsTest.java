/*
 * Robolectric tests of the main screen's dialogs, drawer items and options. They cover the notes
 * dialog and adding tweaks through ConfirmClickListener with kind 0. They also cover exit and
 * minimize through ExitClickListener, theme colour, clearing data, and the options screen whose
 * saved payload and SNI Connect picks up. Each test launches a fresh screen through
 * MainScreenTest.launch.
 */
package com.eltatia.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltatia.tunnel.activities.OpenVPNClient;
import com.eltatia.tunnel.activities.SshActivity;
import com.eltatia.tunnel.wifi.MainActivityWifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.ConfirmClickListener;
import unnamed.ExitClickListener;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @Test
    public void notesDialogShowsTheConfigNotes() {
        OpenVPNClient a = MainScreenTest.launch();
        StartApp.nav(a, R.id.item_notification);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Welcome. Pick a network and a server, then connect.", ((TextView) d.findViewById(R.id.notice)).getText().toString());
        d.findViewById(R.id.notif_dismiss_btn).performClick();
        assertTrue(!d.isShowing());
    }

    /**
     * ConfirmClickListener with kind 0, answered with the positive button, opens the add-tweak
     * dialog, which is then the latest dialog.
     */
    private static Dialog tweakDialog(OpenVPNClient a) {
        new ConfirmClickListener(a, 0).onClick(null, DialogInterface.BUTTON_POSITIVE);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void addedTweaksAreListedSelectedAndReadBackByConnect() {
        OpenVPNClient a = MainScreenTest.launch();
        Dialog d = tweakDialog(a);
        ((EditText) d.findViewById(R.id.tweak_name_edit)).setText("My Tweak");
        ((EditText) d.findViewById(R.id.tweak_payload)).setText("GET / HTTP/1.1[crlf][crlf]");
        ((EditText) d.findViewById(R.id.tweak_proxy)).setText("127.0.0.1");
        ((EditText) d.findViewById(R.id.tweak_port)).setText("3128");
        d.findViewById(R.id.tweak_save).performClick();
        assertTrue(new File(a.getFilesDir(), "Servers.js").exists());
        assertEquals("My Tweak", MainScreenTest.text(a, R.id.tweak_name));
        a.startVpnConnection();
        assertEquals("127.0.0.1", a.configUtil.getProxy());
        assertEquals("3128", a.configUtil.getProxyPort());
        assertEquals("GET / HTTP/1.1[crlf][crlf]", a.configUtil.getHTTPayload());
        d = tweakDialog(a);
        ((EditText) d.findViewById(R.id.tweak_name_edit)).setText("My SNI");
        ((Spinner) d.findViewById(R.id.tweak_type)).setSelection(1);
        ((EditText) d.findViewById(R.id.tweak_sni)).setText("sni.example");
        d.findViewById(R.id.tweak_save).performClick();
        assertEquals("My SNI", MainScreenTest.text(a, R.id.tweak_name));
        assertEquals(9, a.networkList.size());
    }

    @Test
    public void tweakWithoutNameIsRefused() {
        OpenVPNClient a = MainScreenTest.launch();
        Dialog d = tweakDialog(a);
        ((Spinner) d.findViewById(R.id.tweak_type)).setSelection(1);
        d.findViewById(R.id.tweak_save).performClick();
        assertEquals("Tweak Name is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitFinishesAndMinimizeGoesHome() {
        OpenVPNClient a = MainScreenTest.launch();
        new ExitClickListener(a, null, 1).onClick(null, 0);
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory("android.intent.category.HOME"));
        new ExitClickListener(a, null, 0).onClick(null, 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void appliedThemeColourIsKept() {
        OpenVPNClient a = MainScreenTest.launch();
        a.onColorSelection(Color.RED);
        a.onFragmentDone("Apply");
        assertEquals(Color.RED, PreferenceManager.getDefaultSharedPreferences(a).getInt("_APP_COLORS", 0));
    }

    @Test
    public void clearDataRemovesSavedConfigAndLogin() throws Exception {
        OpenVPNClient a = MainScreenTest.launch();
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("VPN_USERNAME", "alice").commit();
        new File(a.getFilesDir(), "Servers.js").createNewFile();
        new ConfirmClickListener(a, 1).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(!new File(a.getFilesDir(), "Servers.js").exists());
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(a).contains("VPN_USERNAME"));
    }

    @Test
    public void drawerOpensOptionsAndWifiScreens() {
        OpenVPNClient a = MainScreenTest.launch();
        StartApp.nav(a, R.id.options);
        assertEquals(SshActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        StartApp.nav(a, R.id.item_tethering);
        assertEquals(MainActivityWifi.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedOptionsReplaceThePayloadAndSni() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        prefs.edit().putString("VPN_USERNAME", "alice").putString("VPN_PASSWORD", "secret").commit();
        SshActivity options = org.robolectric.Robolectric.buildActivity(SshActivity.class).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) options.findViewById(android.R.id.content)).getChildAt(0);
        ((android.widget.CheckBox) root.getChildAt(0)).setChecked(true);
        ((EditText) root.getChildAt(2)).setText("GET /custom HTTP/1.1[crlf][crlf]");
        ((EditText) root.getChildAt(3)).setText("custom.sni");
        OpenVPNClient a = MainScreenTest.launch();
        a.findViewById(R.id.connect).performClick();
        assertEquals("GET /custom HTTP/1.1[crlf][crlf]", a.configUtil.getHTTPayload());
        assertEquals("custom.sni", a.configUtil.getSni());
    }

    @Test
    public void restartRelaunchesAndRateOpensTheMarket() {
        OpenVPNClient a = MainScreenTest.launch();
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.item_restart));
        assertEquals(OpenVPNClient.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.openMarketPage();
        android.content.Intent market = shadowOf(a).getNextStartedActivity();
        assertTrue(market.getData().toString().startsWith("market://details?id=com.eltatia.tunnel"));
    }
}
