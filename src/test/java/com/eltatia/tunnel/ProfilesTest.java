package com.eltatia.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.eltatia.tunnel.activities.OpenVPNClient;
import com.eltatia.tunnel.core.ConfigParser;
import com.eltatia.tunnel.core.VpnProfile;
import com.eltatia.tunnel.service.OpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import unnamed.DialogClickListener;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private static OpenVPNClient boundClient() {
        StartApp.bindServices();
        OpenVPNClient a = MainScreenTest.launch();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void parserReadsRemoteProtoAndProxyLines() throws Exception {
        ConfigParser p = new ConfigParser();
        p.parseConfig(new StringReader("client\nremote vpn.example 443\nproto udp\nhttp-proxy 127.0.0.1 8989\n"));
        VpnProfile v = p.convertProfile();
        assertEquals("vpn.example", v.mConnections[0].mServerName);
        assertEquals("443", v.mConnections[0].mServerPort);
        assertTrue(v.mConnections[0].mUseUdp);
        assertTrue(v.mConnections[0].mUseCustomConfig);
        assertTrue(v.getConfigFile(null, false).contains("http-proxy 127.0.0.1 8989"));
    }

    @Test
    public void importedOvpnBecomesAProfileAndOtherFilesAreRefused() throws Exception {
        OpenVPNClient a = boundClient();
        File f = new File(a.getCacheDir(), "mine.ovpn");
        try (FileWriter w = new FileWriter(f)) { w.write("client\nremote 10.0.0.5 1194\n"); }
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", f.getPath()));
        assertEquals("Import Success!", ShadowToast.getTextOfLatestToast());
        OpenVPNService.Profile p = a.profile_list().get_profile_by_name("mine");
        assertEquals("10.0.0.5", p.directive("remote")[1]);
        File bad = new File(a.getCacheDir(), "notes.ovpn");
        try (FileWriter w = new FileWriter(bad)) { w.write("hello\n"); }
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", bad.getPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import Profile Error: "));
    }

    @Test
    public void profileContextMenuListsItsItemsUnderTheProfileName() throws Exception {
        OpenVPNClient a = boundClient();
        android.view.ContextMenu menu = StartApp.contextMenu(a, R.id.profile_edit);
        assertEquals("Local OpenVPN", menu.getClass().getMethod("getHeaderTitle").invoke(menu).toString());
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) items.append(menu.getItem(i).getTitle()).append(menu.getItem(i).isEnabled() ? ";" : " (off);");
        assertEquals("Change profile;Create shortcut;Delete;Rename;Forget saved credentials;Cancel;", items.toString());
    }

    private static void show(OpenVPNClient a, String profile) {
        a.configUtil.setServerSelectedName(profile);
        a.updateProfileUi(0x10000, null, false);
    }

    @Test
    public void profileGroupsFollowAutologinUserLockedNameAndChallenge() throws Exception {
        OpenVPNClient a = boundClient();
        a.getOpenVPNService().addProfile("auto", "client\nremote 10.0.0.1 1194\n");
        a.getOpenVPNService().addProfile("locked", "client\nremote 10.0.0.1 1194\nauth-user-pass\nsetenv USERNAME bob\n");
        a.getOpenVPNService().addProfile("pin", "client\nremote 10.0.0.1 1194\nauth-user-pass\nstatic-challenge \"Your PIN\" 1\n");
        show(a, "auto");
        assertEquals(android.view.View.GONE, a.usernameGroup.getVisibility());
        assertEquals(android.view.View.GONE, a.passwordGroup.getVisibility());
        show(a, "locked");
        assertEquals(android.view.View.VISIBLE, a.passwordGroup.getVisibility());
        assertEquals("bob", a.usernameField.getText().toString());
        assertTrue(!a.usernameField.isEnabled());
        show(a, "pin");
        assertEquals(android.view.View.VISIBLE, a.challengeGroup.getVisibility());
        assertEquals("Your PIN", a.challengeView.getText().toString());
    }

    @Test
    public void typedPrivateKeyPasswordIsSavedOnConnect() throws Exception {
        OpenVPNClient a = boundClient();
        a.getOpenVPNService().addProfile("pk", "client\nremote 10.0.0.1 1194\n-----BEGIN ENCRYPTED PRIVATE KEY-----\n");
        show(a, "pk");
        assertEquals(android.view.View.VISIBLE, a.pkPasswordGroup.getVisibility());
        a.pkPasswordField.setText("pkpw");
        a.pkPasswordSaveBox.setChecked(true);
        a.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("pkpw", a.passwordUtil.get("pk", "pk"));
    }

    @Test
    public void renameChangesTheProfileList() {
        OpenVPNClient a = boundClient();
        assertNotNull(a.profile_list().get_profile_by_name("Local OpenVPN"));
        EditText name = new EditText(a);
        name.setText("Renamed");
        new DialogClickListener(a, "Local OpenVPN", name, 0).onClick(null, DialogInterface.BUTTON_POSITIVE);
        assertNull(a.profile_list().get_profile_by_name("Local OpenVPN"));
        assertNotNull(a.profile_list().get_profile_by_name("Renamed"));
    }

    @Test
    public void forgetCredsRemovesTheSavedPassword() {
        OpenVPNClient a = boundClient();
        a.passwordUtil.set("auth", "Local OpenVPN", "pw");
        android.view.MenuItem item = new org.robolectric.fakes.RoboMenuItem(R.string.profile_context_forget_creds);
        item.setIntent(new Intent().putExtra("net.openvpn.openvpn.MENU_KEY", "Local OpenVPN"));
        a.onContextItemSelected(item);
        assertNull(a.passwordUtil.get("auth", "Local OpenVPN"));
    }

    @Test
    public void deleteAfterConfirmRemovesTheProfileAndItsFile() {
        OpenVPNClient a = boundClient();
        a.submitDeleteProfileIntentWithConfirm("Local OpenVPN");
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(a.profile_list().get_profile_by_name("Local OpenVPN"));
        assertTrue(!new File(a.getFilesDir(), "Local+OpenVPN.ovpn").exists());
    }

    @Test
    public void createdShortcutAutostartsItsProfileOnceBound() {
        OpenVPNClient a = boundClient();
        EditText label = new EditText(a);
        label.setText("Work VPN");
        new DialogClickListener(a, "Local OpenVPN", label, 1).onClick(null, DialogInterface.BUTTON_POSITIVE);
        android.content.pm.ShortcutInfo shortcut = a.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Work VPN", shortcut.getShortLabel().toString());
        // Autostart goes on only when no field needs input: the profile's login saved earlier.
        a.prefUtil.set_string_by_profile("Local OpenVPN", "username", "alice");
        a.prefUtil.set_boolean_by_profile("Local OpenVPN", "auth_password_save", true);
        a.passwordUtil.set("auth", "Local OpenVPN", "secret");
        OpenVPNClient opened = Robolectric.buildActivity(OpenVPNClient.class, shortcut.getIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(opened).getNextStartedActivityForResult().requestCode);
        assertNull(opened.getIntent().getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME"));
    }
}
