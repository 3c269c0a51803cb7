/*
 * Base for the main screen that binds to OpenVPNService and InjectorService, reads the server
 * config JSON and forwards profile actions to the bound service. Binding sets mService and
 * registers this activity as the service's event receiver before calling the subclass's post_bind,
 * so most methods check mService for null and do nothing until then. The config readers rebuild
 * the JSON from disk on every call, preferring a downloaded Servers.js over the packaged raw
 * resource. Connect, disconnect, delete and rename all go through mService, and a successful
 * profile change raises a synthetic event so the subclass redraws.
 */
package com.eltatia.tunnel.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.eltatia.tunnel.R;
import com.eltatia.tunnel.service.InjectorService;
import com.eltatia.tunnel.service.OpenVPNService;
import com.eltatia.tunnel.utils.ServerType;

import net.openvpn.openvpn.PrefUtil;
import net.openvpn.openvpn.ProxyList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The main screen's service side: the config JSON, the bound OpenVPNService and InjectorService. */
public abstract class OpenVPNClientBase extends AppCompatActivity implements OpenVPNService.EventReceiver {
    /**
     * Callback that resolveExternalPkiAlias invokes to carry on a connect with the chosen alias.
     */
    public interface EpkiPost {
        void post_dispatch(String alias);
    }

    /**
     * Indexed by getServersArray's serverType: 0 OpenVPN, 1 SSH, 2 DNSTT, 3 V2Ray and 4 Hysteria.
     * Any other index throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] SERVER_KEYS = {"OpenVPNServers", "SSHServers", "DNSTTServers", "V2RayServers", "HysteriaServers"};

    /**
     * Null until injectorConnection connects, and null again after the service disconnects.
     */
    public InjectorService mInjector;
    /**
     * Null before post_bind runs and again after the service disconnects.
     */
    public OpenVPNService mService;
    private ProxyList proxyList;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only the service's in-process LocalBinder is accepted; any other binder leaves
            // mService null and post_bind is never called.
            if (binder instanceof OpenVPNService.LocalBinder) {
                mService = ((OpenVPNService.LocalBinder) binder).getService();
                // The receiver is registered before post_bind, so events the subclass triggers
                // there already reach this activity.
                mService.receiver = OpenVPNClientBase.this;
                post_bind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { mService = null; }
    };

    private final ServiceConnection injectorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof InjectorService.LocalBinder) mInjector = ((InjectorService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { mInjector = null; }
    };

    /** The config: Servers.js in the files dir when present, else the one shipped with the app. */
    public JSONObject getJSONObject() {
        try {
            File saved = new File(getFilesDir(), "Servers.js");
            // A saved file wins even when it fails to parse; the parse error then lands in the
            // catch and yields an empty object, not the bundled config.
            if (saved.exists()) return new JSONObject(new String(Files.readAllBytes(saved.toPath())));
            try (InputStream in = getResources().openRawResource(R.raw.servers)) {
                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                return new JSONObject(new String(buffer));
            }
        } catch (Exception e) {
            // Any read or parse failure returns an empty object, so the array getters below fall
            // back to empty arrays.
            return new JSONObject();
        }
    }

    public JSONArray getServersArray(int serverType) {
        // Each call rereads and reparses the whole config, so a caller that loops should keep the
        // result. A key that is missing or holds no array gives an empty array.
        JSONArray a = getJSONObject().optJSONArray(SERVER_KEYS[serverType]);
        return a != null ? a : new JSONArray();
    }

    public JSONArray getNetworksArray() {
        JSONArray a = getJSONObject().optJSONArray("Networks");
        return a != null ? a : new JSONArray();
    }

    public JSONArray getSSLNetworks() {
        JSONArray a = getJSONObject().optJSONArray("SSLNetworks");
        return a != null ? a : new JSONArray();
    }

    public void showToast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    public void startOpenVPN() { }

    public void addStatus(String status) { }

    public abstract void post_bind();

    public abstract PendingIntent get_configure_intent(int request);

    public String resString(int resId) { return getString(resId); }

    /**
     * False while unbound, so callers can test it before touching the service.
     */
    public boolean is_active() { return mService != null && mService.active; }

    /**
     * Needs a bound service, because mService is read here without a null check.
     */
    public OpenVPNService.ConnectionStats get_connection_stats() { return mService.stats; }

    public OpenVPNService.ProfileList profile_list() { return mService != null ? mService.getProfiles() : null; }

    public OpenVPNService.Profile current_profile() { return mService != null ? mService.currentProfile : null; }

    public OpenVPNService.EventMsg get_last_event() { return mService != null ? mService.lastEvent : null; }

    public OpenVPNService.EventMsg get_last_event_prof_manage() { return null; }

    public OpenVPNService getOpenVPNService() { return mService; }

    public ProxyList get_proxy_list() {
        // Created on first use from the default shared preferences and reused after that.
        if (proxyList == null) proxyList = new ProxyList(PreferenceManager.getDefaultSharedPreferences(this));
        return proxyList;
    }

    /** No external PKI here: the connect goes on with an empty alias. */
    public void resolveExternalPkiAlias(OpenVPNService.Profile profile, EpkiPost next) { next.post_dispatch(""); }

    public void submitConnectIntent(String profileName, String server, String vpnProto, String ipv6, String connTimeout,
                                    String username, String password, boolean cacheCreds, String pkPassword, String response,
                                    String epkiAlias, String compressionMode, String proxyName, String proxyUsername,
                                    String proxyPassword, boolean proxyAllowCreds, String guiVersion) {
        // Passes only the profile name and username on to the service, and does nothing while
        // unbound.
        if (mService != null) mService.connect(profileName, username);
    }

    public void submitDisconnectIntent(boolean stopService) {
        // A disconnect is sent only while the service is bound and reports an active connection.
        if (mService != null && mService.active) mService.disconnect();
    }

    public void submitDisconnectIntent() { submitDisconnectIntent(false); }

    public void submitDeleteProfileIntentWithConfirm(String profileName) {
        new AlertDialog.Builder(this).setTitle(R.string.profile_context_menu_delete).setMessage(profileName)
                .setPositiveButton(R.string.profile_context_menu_delete, (d, w) -> {
                    // Redraws only when the service reports that the profile was deleted; a cancel
                    // or a failed delete changes nothing.
                    if (mService != null && mService.deleteProfile(profileName)) gen_ui_reset_event(false);
                })
                .setNegativeButton(R.string.profile_context_cancel, null).show();
    }

    public void renameProfile(String profileName, String newName) {
        // As with delete, only a successful rename triggers the redraw.
        if (mService != null && mService.renameProfile(profileName, newName)) gen_ui_reset_event(false);
    }

    /** Re-renders the profile part of the screen, as after a profile change. */
    public void gen_ui_reset_event(boolean reflected) {
        // Builds a disconnected event with flags 8 and priority 0 and feeds it to this activity's
        // own event handler, so the subclass refreshes as if the service had sent it. When
        // reflected is true, nothing is sent.
        OpenVPNService.EventMsg msg = OpenVPNService.EventMsg.disconnected();
        msg.flags = 8;
        msg.priority = 0;
        if (!reflected) event(msg);
    }

    public void init_default_preferences(PrefUtil prefs) {
        // Fills only the keys that are still missing, so values the user already chose are kept.
        if (prefs.get_string("vpn_proto") == null) prefs.set_string("vpn_proto", "adaptive");
        if (prefs.get_string("ipv6") == null) prefs.set_string("ipv6", "default");
        if (prefs.get_string("conn_timeout") == null) prefs.set_string("conn_timeout", "60");
        if (prefs.get_string("compression_mode") == null) prefs.set_string("compression_mode", "yes");
    }

    /**
     * BIND_AUTO_CREATE starts the service if it isn't running, and serviceConnection sets mService
     * later on the main thread.
     */
    public void doBindService() { bindService(new Intent(this, OpenVPNService.class), serviceConnection, Context.BIND_AUTO_CREATE); }

    /**
     * Pairs with doBindService; unbinding a connection that was never bound throws
     * IllegalArgumentException.
     */
    public void doUnbindService() { unbindService(serviceConnection); }

    /**
     * Binds InjectorService in the same way; mInjector is set in injectorConnection's callback.
     */
    public void dobindInjector() { bindService(new Intent(this, InjectorService.class), injectorConnection, Context.BIND_AUTO_CREATE); }

    public void unbindInjector() { unbindService(injectorConnection); }

    public void import_pkcs12(String path) {
        // Hands the file, as a file URI built from the path, to whatever app views PKCS#12 data.
        startActivity(new Intent("android.intent.action.VIEW").setDataAndType(android.net.Uri.fromFile(new File(path)), "application/x-pkcs12"));
    }

    public void ok_dialog(String title, String message) { ok_dialog(title, message, null); }

    /**
     * The OK button only dismisses the dialog; onDismiss, when not null, runs after any dismissal.
     */
    public void ok_dialog(String title, String message, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismiss).show();
    }

    public void raise_file_selection_dialog(int requestCode, int titleRes) {
        // FileSelectActivity answers under requestCode with the chosen path in RESULT_PATH.
        startActivityForResult(new Intent(this, FileSelectActivity.class).putExtra("TITLE", getString(titleRes)), requestCode);
    }

    public void setStatusBarColor(int color) { getWindow().setStatusBarColor(color); }

    public void setNavBarColor(int color) { getWindow().setNavigationBarColor(color); }

    public String get_gui_version(String packageName) {
        try {
            // Appends the given text to this app's own version name; if the package lookup fails,
            // only the given text is returned.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " " + packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
