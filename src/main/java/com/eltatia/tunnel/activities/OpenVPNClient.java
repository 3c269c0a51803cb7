/*
 * The main tunnel screen: the user picks a network entry and a server from JSON arrays, and the
 * code writes the chosen hosts, ports, SNI, payload and proxy into the shared ConfigUtil store
 * before starting InjectorService, the UDP path or the socks tunnel. onCreate loads the network
 * list, builds one .ovpn file per server and binds the services, and onClick on the connect button
 * checks the account, picks a server and calls startVpnConnection. Service events come in through
 * event and post_bind, pass into handle_event and then into updateProfileUi, which rebuilds the
 * form. TkLogStatus callbacks update the status text, byte counts and timer on the main thread.
 * The fields serverType, serverIndex, resultStage, autostartFlags and pendingProfile are shared
 * across these paths, so the order of calls decides which server, tunnel type and autostart step
 * applies.
 */
package com.eltatia.tunnel.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.tunnel.vpncommons.CommonUtils;
import app.tunnel.vpncommons.enums.VpnType;
import app.tunnel.vpncommons.utils.CoreAppUtils;
import app.tunnel.vpncommons.utils.DataHolder;

import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.eltatia.tunnel.R;
import com.eltatia.tunnel.adapter.Adapter;
import com.eltatia.tunnel.core.ConfigParser;
import com.eltatia.tunnel.core.VpnProfile;
import com.eltatia.tunnel.helper.GeneratorHelper;
import com.eltatia.tunnel.json.JsonManager;
import com.eltatia.tunnel.service.InjectorService;
import com.eltatia.tunnel.service.OpenVPNService;
import com.eltatia.tunnel.service.SocksDNSService;
import com.eltatia.tunnel.service.TunnelManagerHelper;
import com.eltatia.tunnel.thread.UDPTunnelThread;
import com.eltatia.tunnel.utils.ExceptionHandlerUtils;
import com.eltatia.tunnel.utils.Generator;
import com.eltatia.tunnel.utils.ServerType;
import com.eltatia.tunnel.utils.StatisticsGraphData;
import com.eltatia.tunnel.utils.Utils;
import com.eltatia.tunnel.utils.VPNUtil;
import com.eltatia.tunnel.utils.api;
import com.eltatia.tunnel.view.CircleProgressBar;
import com.eltatia.tunnel.view.MDToast;
import com.eltatia.tunnel.wifi.MainActivityWifi;

import config.ConfigUtil;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.TkLogStatus;

import io.michaelrocks.paranoid.Obfuscate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.Timer;

import net.openvpn.openvpn.ClientAPI_ConnectionInfo;
import net.openvpn.openvpn.PasswordUtil;
import net.openvpn.openvpn.PrefUtil;
import net.openvpn.openvpn.ProxyList;
import net.openvpn.openvpn.SpinUtil;
import net.openvpn.openvpn.XMLRPC;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.polaric.md_colorfragment.ColorChooserFragment;

import unnamed.ActionReceiver;
import unnamed.ActionRunnable;
import unnamed.CancelClickListener;
import unnamed.ClockTask;
import unnamed.ConfirmClickListener;
import unnamed.ConnectionTimeRunnable;
import unnamed.ByteCountRunnable;
import unnamed.DialogClickListener;
import unnamed.DismissListener;
import unnamed.ExitClickListener;
import unnamed.MenuClickListener;
import unnamed.MultiCallbackAdapter;
import unnamed.NetworkComparator;
import unnamed.ReceiverCompat;
import unnamed.ReviewCompleteListener;
import unnamed.StatusRunnable;
import unnamed.ThreadRunnable;
import unnamed.UpdateClickListener;
import unnamed.UpdateSuccessListener;
import unnamed.WarningCallback;

/**
 * Registers as listener for service updates, clicks, spinners, menus, the colour chooser, the UDP
 * socks thread and the three TkLogStatus feeds. The generator, radio-group, editor and cancel
 * callbacks at the end of the class are left empty.
 */
@Obfuscate
public class OpenVPNClient extends OpenVPNClientBase
        implements JsonManager.ServerUpdate.OnUpdateListener, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener,
        ColorChooserFragment.ColorFragmentCallback, JsonManager.ExpiryUpdate.ExpireDateListener,
        Generator.GeneratorListener, RadioGroup.OnCheckedChangeListener,
        NavigationView.OnNavigationItemSelectedListener, GeneratorHelper.GeneratorListener,
        UDPTunnelThread.SocksListener, TkLogStatus.ByteCountListener, TkLogStatus.StateListener, TkLogStatus.ConnectionTimeListener {

    /**
     * These two statics are SharedPreferences key names, not credentials. onClick stores the typed
     * username and password under them, and onCreate reads them back into myusername and
     * mypassword.
     */
    public static String PASSWORD = "VPN_PASSWORD";
    public static String USERNAME = "VPN_USERNAME";
    /**
     * Only updateStatusColor reads this flag. When it is true, the status text takes the connected
     * colour and an expiry fetch runs even though TkLogStatus reports no active tunnel.
     */
    public static boolean forceConnected;
    public EditText usernameField;
    public EditText passwordField;
    public EditText pkPasswordField;
    public EditText responseField;
    public CheckBox passwordSaveBox;
    public CheckBox pkPasswordSaveBox;
    public TextView statusView;
    public ImageView statusIcon;
    public TextView duration;
    public TextView lastPacketReceived;
    public TextView bytesIn;
    public TextView bytesOut;
    public Button connectButton, disconnectButton;
    public View proxyGroup;
    public Spinner proxySpinner;
    public View profileGroup;
    public ImageButton profileEditButton;
    public View serverGroup;
    public Spinner serverSpinner;
    public View usernameGroup;
    public View passwordGroup;
    public View pkPasswordGroup;
    public View challengeGroup;
    public TextView challengeView;
    public View selectNetworkView;
    public View selectServerView;
    public TextView iplocal;
    public Adapter.ServerAdapter server_adapter;
    public View infoGroup;
    public View statsExpansionGroup;
    public TextView detailsToggleView;
    public ConfigUtil configUtil;
    public ArrayList<String> listProfiles;
    public View navHeaderView;
    public PrefUtil prefUtil;
    public PasswordUtil passwordUtil;
    public View buttonGroup;
    /**
     * Name of a profile that should start once the service is idle. handleAutostart sets it.
     * updateProfileUi takes it and clears it when the profile is inactive, turning it into an
     * auto-start request. onClick and handleAutostart also clear it.
     */
    public String pendingProfile;
    public int selectedColor;
    public CircleProgressBar progressBar;

    /**
     * Reads back the key that addContextMenuItem attached to the item's intent. It returns null
     * for items added with a null key, such as the change-profile and cancel entries, so callers
     * must check for null before using the result as a profile or proxy name.
     */
    public static String getMenuKey(MenuItem item) {
        if (item != null) {
            Intent intent = item.getIntent();
            if (intent != null)
                return intent.getStringExtra("net.openvpn.openvpn.MENU_KEY");
        }
        return null;
    }

    /**
     * The id serves as both the item id and the title string resource. For this reason
     * onContextItemSelected compares getItemId() against R.string constants rather than R.id ones.
     */
    public static void addContextMenuItem(ContextMenu menu, int id, boolean enabled, String key) {
        MenuItem mi = menu.add(Menu.NONE, id, Menu.NONE, id).setEnabled(enabled);
        if (key != null)
            mi.setIntent(new Intent().putExtra("net.openvpn.openvpn.MENU_KEY", key));
    }

    /**
     * Picks the unit with decimal thresholds but divides by powers of 1024. For example, 1,500,000
     * bytes passes the 1.0E6 test and prints 1500000 / 1048576 = "1.43 MB", while 999 bytes prints
     * "999 B" with no decimals.
     */
    public static String formatBytes(long b) {
        if (b >= 1.0E12f)
            return String.format("%.2f TB", (float) b / (1024 * 1024 * 1024) / 1024);
        if (b >= 1.0E9f)
            return String.format("%.2f GB", (float) b / (1024 * 1024 * 1024));
        if (b >= 1.0E6f)
            return String.format("%.2f MB", (float) b / (1024 * 1024));
        if (b >= 1000f)
            return String.format("%.2f KB", (float) b / (1024));
        return String.format("%.0f B", (float) b);
    }

    /**
     * Expects a date in year-month-day order, optionally followed by a space and more text, which
     * is dropped. Calendar.set leaves the current time of day in place, so the difference is close
     * to whole days, and integer division truncates it. A target about 2.9 days ahead prints "2
     * Days Left", and a past date prints zero or a negative count. Fewer than three dash-separated
     * parts throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException. Neither is caught here.
     */
    public static String formatDaysLeft(String futureDate) {
        String dateStr = futureDate.contains(" ") ? futureDate.split(" ")[0] : futureDate;
        String[] parts = dateStr.split("-");
        Calendar calendar = Calendar.getInstance();
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]) - 1;
        int day = Integer.parseInt(parts[2]);
        calendar.set(year, month, day);
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        long futureTimeMillis = calendar.getTimeInMillis();
        long diff = futureTimeMillis - currentTimeMillis;
        long daysLeft = diff / (24 * 60 * 60 * 1000);
        return String.format("%s Days Left", daysLeft);
    }

    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences prefs;
    /**
     * Bit 1 is set in post_bind once the service is bound, and bit 2 is set in onStart.
     * handleAutostart acts only when both bits are present, which means (flags & 3) == 3.
     */
    public int autostartFlags = 0;
    public boolean isUpdateCheckManual;
    public DrawerLayout drawerLayout;
    public Handler mainHandler;
    public EditText myusername, mypassword;
    public TextView expireDate_info;
    public ArrayList<JSONObject> networkList;
    public Adapter.NetworkAdapter networkAdapter;
    /**
     * handle_event sets this to 4 while a warning dialog is up. When a connected event then
     * arrives during an autostart, the current resultStage is stored here and the activity is not
     * closed.
     */
    public int warnFlag = 1;
    /**
     * Stage 1 is a normal start. updateProfileUi sets 2 just before an automatic permission
     * request, and onStart turns 2 into 3. In onActivityResult request 1, a cancel finishes the
     * activity at stage 2 and asks again at stage 3.
     */
    public int resultStage = 1;
    public ScrollView mainScrollView;
    public View postImportHelpView;
    public View connDetailsGroup;
    /**
     * The active state seen by the previous updateProfileUi call. The form is rebuilt only when
     * the active state changes or when the 0x10000 reset flag is passed.
     */
    public boolean lastActive = false;
    /**
     * scheduleUiRefresh posts refreshRunnable on this handler one second ahead. onStop and
     * onDestroy remove it, and so does updateProfileUi when the profile is inactive.
     */
    public final Handler refreshHandler = new Handler();
    public final ActionRunnable refreshRunnable = new ActionRunnable(this, 3);
    /**
     * expireHandler carries the timer for the dynamic challenge. Every user action and every form
     * rebuild removes the pending expireRunnable first, so an old challenge timer cannot fire
     * after the form has changed.
     */
    public final Handler expireHandler = new Handler();
    public final ActionRunnable expireRunnable = new ActionRunnable(this, 4);
    public int serverType = ServerType.OPENVPN;
    public final ActionReceiver broadcastReceiver = new ActionReceiver(this);
    /**
     * Recreated in every onResume after the previous one is cancelled, so only one ClockTask runs
     * at a time. onDestroy cancels it.
     */
    public Timer m_timer;
    public boolean isConnecting = false;
    /**
     * Position in the servers array for automatic selection. Slot 0 is the automatic entry, which
     * loadServers lists by name only, so every reader maps 0 to 1.
     */
    public int serverIndex = 0;


    /**
     * The API URL is a format string filled in this order: username, password, Android ID and
     * device model. Nothing is sent when either stored credential is empty. The result comes back
     * through the ExpireDateListener callbacks, onExpireDate or onError.
     */
    public final void fetchExpiryDate() {
        api data = new api();
        String url = data.ex_api_url;
        String username = configUtil.getUsername();
        String password = configUtil.getPassword();
        if (!username.isEmpty() && !password.isEmpty()) {
            String deviceModel = Build.MODEL;
            String AndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            JsonManager.ExpiryUpdate expiryUpdate = new JsonManager.ExpiryUpdate(OpenVPNClient.this);
            expiryUpdate.setURL(String.format(url, username, password, AndroidId, deviceModel));
            expiryUpdate.setExpireDateListener(OpenVPNClient.this);
            expiryUpdate.start();
        }
    }

    /**
     * Each call is written as setInfoRow(...) || v, so setInfoRow always runs first and every row
     * gets updated. Writing v || setInfoRow(...) would short-circuit and skip the remaining rows
     * once one of them had a value. The info group is hidden when all eight values are empty.
     */
    public final void showConnectionInfo(ClientAPI_ConnectionInfo ci) {
        boolean v = false;
        v = setInfoRow(R.id.ipv4_addr, R.id.ipv4_addr_row, ci.getVpnIp4()) || v;
        v = setInfoRow(R.id.ipv6_addr, R.id.ipv6_addr_row, ci.getVpnIp6()) || v;
        v = setInfoRow(R.id.user, R.id.user_row, ci.getUser()) || v;
        v = setInfoRow(R.id.client_ip, R.id.client_ip_row, ci.getClientIp()) || v;
        v = setInfoRow(R.id.server_host, R.id.server_host_row, ci.getServerHost()) || v;
        v = setInfoRow(R.id.server_ip, R.id.server_ip_row, ci.getServerIp()) || v;
        v = setInfoRow(R.id.server_port, R.id.server_port_row, ci.getServerPort()) || v;
        v = setInfoRow(R.id.server_proto, R.id.server_proto_row, ci.getServerProto()) || v;
        infoGroup.setVisibility(v ? View.VISIBLE : View.GONE);
        updateDetailsVisibility();
    }

    /**
     * row_id names the TextView that receives the text, and item_id names the container that is
     * shown or hidden. The value must not be null because length() is called on it. An empty
     * string hides the row and returns false.
     */
    public final boolean setInfoRow(int row_id, int item_id, String value) {
        final boolean has_value = (value.length() > 0);
        TextView tv = findViewById(row_id);
        View item = findViewById(item_id);
        tv.setText(value);
        item.setVisibility(has_value ? View.VISIBLE : View.GONE);
        return has_value;
    }

    /**
     * Does nothing unless a profile is active. Seconds since the last packet map to a text. For
     * example, 150 is at least 120, so it shows the minutes message with 150 / 60 = 2. A value of
     * 3600 or more shows the over-one-hour text, and a negative value clears the field.
     */
    public final void updateConnectionStats() {
        if (is_active()) {
            final OpenVPNService.ConnectionStats stats = get_connection_stats();
            int last_packet_received = stats.last_packet_received;
            if (last_packet_received >= 3600)
                lastPacketReceived.setText(resString(R.string.lpr_gt_1_hour_ago));
            else if (last_packet_received >= 120)
                lastPacketReceived.setText(String.format(resString(R.string.lpr_gt_n_min_ago), last_packet_received / 60));
            else if (last_packet_received >= 2)
                lastPacketReceived.setText(String.format(resString(R.string.lpr_n_sec_ago), last_packet_received));
            else if (last_packet_received == 1)
                lastPacketReceived.setText(resString(R.string.lpr_1_sec_ago));
            else if (last_packet_received == 0)
                lastPacketReceived.setText(resString(R.string.lpr_lt_1_sec_ago));
            else
                lastPacketReceived.setText("");
            bytesIn.setText(formatBytes(stats.bytes_in));
            bytesOut.setText(formatBytes(stats.bytes_out));
        }
    }

    /**
     * Text containing the loopback address is never written, so states that report the local
     * endpoint leave the previous status in place. Auth failure replaces the text with the
     * invalid-account string and turns it red. Disconnected and all other states use the accent
     * colour, and only connected uses the connect colour.
     */
    public final void setStatusResource(int resid) {
        statusView.setVisibility(View.VISIBLE);
        if (!getString(resid).contains("127.0.0.1")) {
            statusView.setText(resid);
        }
        if (resid == R.string.auth_failed) {
            statusView.setTextColor(Color.RED);
            statusView.setText(R.string.invalid_account);
        } else if (resid == R.string.disconnected) {
            statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accent_color));
            statusView.setText(R.string.disconnected);
        } else if (resid == R.string.connected) {
            statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.connect_color));
        } else {
            statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accent_color));
        }
    }

    /**
     * Same rules as setStatusResource, but matching is done against localized strings. A caller
     * that passes literal English such as "Disconnected" only matches when the current locale's
     * string is identical; otherwise it falls through to the accent-colour branch with the literal
     * text.
     */
    public final void setStatusText(String status) {
        statusView.setVisibility(View.VISIBLE);
        if (!status.contains("127.0.0.1")) {
            statusView.setText(status);
        }
        if (status.equals(getString(R.string.auth_failed))) {
            statusView.setTextColor(Color.RED);
            statusView.setText(R.string.invalid_account);
        } else if (status.equals(getString(R.string.disconnected)) || (status.equals(getString(R.string.auth_failed)))) {
            statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accent_color));
            statusView.setText(R.string.disconnected);
        } else if (status.equals(getString(R.string.connected))) {
            statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.connect_color));
        } else {
            statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accent_color));
        }
    }

    // Tunnel types: 0-7 SSH/OpenVPN variants, 6 = UDP (Hysteria), 8 = V2Ray, 9 = DNSTT, 10 = OpenVPN over DNSTT
    public final void startVpnConnection() {
        // Marks the graph statistics as connected before any server or network checks.
        // onDisconnected calls stop() on the same object when the connection ends.
        StatisticsGraphData.getStatisticData().getDataTransferStats().startConnected();
        try {
            ConfigUtil configUtil = ConfigUtil.getInstance(OpenVPNClient.this);
            configUtil.setCustomPayload(false);
            JSONObject serverSelected;

            // In automatic mode, or when nothing is selected, the server at serverIndex is used,
            // with 0 moved to 1 so the automatic entry is skipped. onClick chooses serverIndex at
            // random just before this runs.
            if (configUtil.getServerSelectedName().contains("Auto") || configUtil.getServerSelectedName().isEmpty()) {
                serverSelected = getServersArray(serverType).getJSONObject(serverIndex == 0 ? 1 : serverIndex);
            } else {
                serverSelected = getSelectedServer();
            }
            if (serverSelected == null) {
                showToast("No Server Selected!");
                return;
            }
            // getSelectedNetwork falls back to the first network when no name matches. Missing
            // JSON keys below throw JSONException, and the outer catch shows it as a toast.
            JSONObject networkSelected = getSelectedNetwork();
            String ip = serverSelected.getString("ServerIPHost");
            String cf = serverSelected.getString("ServerCloudFrontHost");

            // These values are defaults. The branches for each tunnel type below may overwrite
            // SSHHost with a CloudFront or HTTP host and SSLPort with a custom port.
            configUtil.setSSHHost(ip);
            configUtil.setSSLPort(serverSelected.getString("OpenVPNSSLPort"));
            configUtil.setSSHPort(serverSelected.getString("OpenVPNTCPPort"));

            if (serverSelected.has("Category")) {
                configUtil.setCategory(serverSelected.getString("Category"));
            }
            if (serverSelected.has("SSH_tcp")) {
                configUtil.setTCPSSH(serverSelected.getString("SSH_tcp"));
            }
            if (serverSelected.has("SSH_ssl")) {
                configUtil.setSSLSSH(serverSelected.getString("SSH_ssl"));
            }
            if (serverSelected.has("SshPort")) {
                configUtil.setSSHProxyPort(serverSelected.getString("SshPort"));
            }

            // The tunnel type comes from the network entry, not the server. The custom switch
            // further down can still change the local copy.
            int tunnelType = networkSelected.getInt("TunnelType");

            // In SSH mode the system VPN permission is requested under code 65. A grant then
            // reaches onActivityResult, which starts the socks tunnel, while this method goes on
            // to build the configuration.
            if (configUtil.getConnectionType().equals("OPEN_SSH")) {
                Intent vpnIntent = VpnService.prepare(this);
                if (vpnIntent != null) {
                    TkLogStatus.updateStateString(
                            "USER_VPN_PERMISSION", "");
                    try {
                        startActivityForResult(vpnIntent, 65);
                    } catch (ActivityNotFoundException ane) {
                        TkLogStatus.logError(R.string.no_vpn_support_image);
                    }
                }
            }

            configUtil.setTunnelType(tunnelType);

            // Types 8 and 9 call prepareVpnService right away. When permission is already held, it
            // jumps straight to onActivityResult(65), which starts the socks path. Even so, the
            // rest of this method still runs and ends by starting InjectorService with the
            // remaining settings.
            if (tunnelType == 8) {
                configUtil.setConnectionType("OPEN_VPN");
                saveVpnType();
                prepareVpnService();
                setButtonsEnabled(false);
            }

            if (tunnelType == 9) {
                configUtil.setConnectionType("OPEN_VPN");
                configUtil.setUdp(false);
                prepareVpnService();
                setButtonsEnabled(false);
            }

            if (tunnelType == 0 ||
                    tunnelType == 1 ||
                    tunnelType == 2 ||
                    tunnelType == 3 ||
                    tunnelType == 4 ||
                    tunnelType == 5 ||
                    tunnelType == 6 ||
                    tunnelType == 7) {
                setButtonsEnabled(false);
            }

            // UDP type 6 returns before the injector is started. startUDP builds the UDP
            // configuration from the network payload and then calls prepareVpnService on its own.
            if (tunnelType == 6) {
                try {
                    configUtil.setConnectionType("OPEN_VPN");
                    configUtil.setUdp(true);
                    startUDP();
                    setButtonsEnabled(false);
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    showToast(e.getMessage());
                }
                return;
            }

            configUtil.setUdp(false);

            // The custom switch replaces the tunnel type used in the rest of this method: mode 0
            // becomes 2, mode 1 becomes 3 and mode 2 becomes 0. Any other mode keeps the network's
            // type. The value already saved with setTunnelType is left unchanged.
            if (prefs.getBoolean("isCustomSwitchOn", false)) {
                int selectedMode = prefs.getInt("selected_custom_mode", 0);
                if (selectedMode == 0) {
                    tunnelType = 2;
                }
                if (selectedMode == 1) {
                    tunnelType = 3;
                }
                if (selectedMode == 2) {
                    tunnelType = 0;
                }
            }

            configUtil.setNetworkSelectedName(networkSelected.getString("Name"));
            // Query mode turns on when either query is non-empty. If both are present, the front
            // query wins and the back query is cleared, so only one side is ever active.
            if (networkSelected.has("FrontQuery") && networkSelected.has("BackQuery")) {
                String frontQuery = networkSelected.getString("FrontQuery");
                String backQuery = networkSelected.getString("BackQuery");

                if (!frontQuery.isEmpty() || !backQuery.isEmpty()) {
                    if (!frontQuery.isEmpty()) {
                        configUtil.setIsQueryMode(true);
                        configUtil.setFrontQuery(frontQuery);
                        configUtil.setBackQuery("");
                    } else {
                        configUtil.setIsQueryMode(true);
                        configUtil.setBackQuery(backQuery);
                        configUtil.setFrontQuery("");
                    }
                } else {
                    configUtil.setIsQueryMode(false);
                }
            } else {
                configUtil.setIsQueryMode(false);
            }


            // ServerHostDNS picks the SSH host: "cf" gives the server IP and "ws" gives the
            // CloudFront host. "http" gives ServerHTTPHost, or the IP when that key is absent or
            // empty. Any other value keeps the IP written earlier. Types 3 and 4 below repeat the
            // same mapping.
            if (tunnelType == 2 || tunnelType == 5) {

                if (tunnelType == 2) {
                    if (networkSelected.has("ServerHostDNS")) {
                        if (networkSelected.getString("ServerHostDNS").equals("cf")) {
                            configUtil.setSSHHost(ip);
                        } else if (networkSelected.getString("ServerHostDNS").equals("ws")) {
                            configUtil.setSSHHost(cf);
                        } else if (networkSelected.getString("ServerHostDNS").equals("http")) {
                            if (serverSelected.has("ServerHTTPHost")) {
                                if (!serverSelected.getString("ServerHTTPHost").isEmpty()) {
                                    configUtil.setSSHHost(serverSelected.getString("ServerHTTPHost"));
                                } else {
                                    configUtil.setSSHHost(ip);
                                }
                            } else {
                                configUtil.setSSHHost(ip);
                            }

                        }
                    }

                }

                if (tunnelType == 5) {
                     if (networkSelected.has("ServerHostDNS")) {
                        if (networkSelected.getString("ServerHostDNS").equals("cf")) {
                            configUtil.setSSHHost(ip);
                        } else if (networkSelected.getString("ServerHostDNS").equals("ws")) {
                            configUtil.setSSHHost(cf);
                        } else if (networkSelected.getString("ServerHostDNS").equals("http")) {
                            if (serverSelected.has("ServerHTTPHost")) {
                                if (!serverSelected.getString("ServerHTTPHost").isEmpty()) {
                                    configUtil.setSSHHost(serverSelected.getString("ServerHTTPHost"));
                                } else {
                                    configUtil.setSSHHost(ip);
                                }
                            } else {
                                configUtil.setSSHHost(ip);
                            }

                        }
                    }
                }

                // Squid and Port are passed through VPNUtil.decrypt before use. An empty Squid, or
                // one containing "Default", means the proxy host follows the ServerHostDNS
                // mapping. Any other Squid value is used as the proxy host directly. Without
                // ProxySettings, the proxy becomes the server IP on port 8080.
                if (networkSelected.has("ProxySettings")) {
                    JSONObject proxySettings = networkSelected.getJSONObject("ProxySettings");
                    String squid = VPNUtil.decrypt(proxySettings.getString("Squid"));
                    configUtil.setProxyPort(VPNUtil.decrypt(proxySettings.getString("Port")));
                    if (squid.contains("Default") || squid.isEmpty()) {
                        if (networkSelected.has("ServerHostDNS")) {

                            if (networkSelected.getString("ServerHostDNS").equals("http")) {
                                if (serverSelected.has("ServerHTTPHost")) {
                                    if (!serverSelected.getString("ServerHTTPHost").isEmpty()) {
                                        configUtil.setProxy(serverSelected.getString("ServerHTTPHost"));
                                    } else {
                                        configUtil.setProxy(ip);
                                    }
                                } else {
                                    configUtil.setProxy(ip);
                                }
                            }

                            if (networkSelected.getString("ServerHostDNS").equals("ws")) {
                                if (serverSelected.has("ServerCloudFrontHost")) {
                                    if (!serverSelected.getString("ServerCloudFrontHost").isEmpty()) {
                                        configUtil.setProxy(cf);
                                    } else {
                                        configUtil.setProxy(ip);
                                    }
                                } else {
                                    configUtil.setProxy(ip);
                                }
                            }

                            if (networkSelected.getString("ServerHostDNS").equals("cf")) {
                                configUtil.setProxy(ip);
                            }
                        } else {
                            configUtil.setProxy(ip);
                        }

                    } else {
                        configUtil.setProxy(squid);
                    }
                } else {
                    configUtil.setProxy(serverSelected.getString("ServerIPHost"));
                    configUtil.setProxyPort("8080");
                }
            }

            // Type 3 only selects the SSH host, with the same ServerHostDNS mapping as the proxy
            // types. It keeps the SSL port read from OpenVPNSSLPort above.
            if (tunnelType == 3) {
                if (networkSelected.has("ServerHostDNS")) {
                    if (networkSelected.getString("ServerHostDNS").equals("cf")) {
                        configUtil.setSSHHost(ip);
                    } else if (networkSelected.getString("ServerHostDNS").equals("ws")) {
                        configUtil.setSSHHost(cf);
                    } else if (networkSelected.getString("ServerHostDNS").equals("http")) {
                        if (serverSelected.has("ServerHTTPHost")) {
                            if (!serverSelected.getString("ServerHTTPHost").isEmpty()) {
                                configUtil.setSSHHost(serverSelected.getString("ServerHTTPHost"));
                            } else {
                                configUtil.setSSHHost(ip);
                            }
                        } else {
                            configUtil.setSSHHost(ip);
                        }
                    }
                }
            }

            // Type 4 uses the same host mapping as type 3 and does not touch the proxy settings.
            if (tunnelType == 4) {
                if (networkSelected.has("ServerHostDNS")) {
                    if (networkSelected.getString("ServerHostDNS").equals("cf")) {
                        configUtil.setSSHHost(ip);
                    } else if (networkSelected.getString("ServerHostDNS").equals("ws")) {
                        configUtil.setSSHHost(cf);
                    } else if (networkSelected.getString("ServerHostDNS").equals("http")) {
                        if (serverSelected.has("ServerHTTPHost")) {
                            if (!serverSelected.getString("ServerHTTPHost").isEmpty()) {
                                configUtil.setSSHHost(serverSelected.getString("ServerHTTPHost"));
                            } else {
                                configUtil.setSSHHost(ip);
                            }
                        } else {
                            configUtil.setSSHHost(ip);
                        }
                    }
                }
            }

            // Only type 5 may replace the SSL port, and only with a non-empty CustomSSLPort from
            // the network. Every other type explicitly turns the custom-port flag off, so a value
            // left over from an earlier type-5 session is cleared.
            if (tunnelType == 5) {
                if (networkSelected.has("CustomSSLPort")) {
                    if (!networkSelected.getString("CustomSSLPort").isEmpty()) {
                        configUtil.setCustomSSLPortEnable(networkSelected.has("CustomSSLPort"));
                        configUtil.setSSLPort(networkSelected.getString("CustomSSLPort"));
                    } else {
                        configUtil.setCustomSSLPortEnable(false);
                        configUtil.setSSLPort(serverSelected.getString("OpenVPNSSLPort"));
                    }
                } else {
                    configUtil.setSSLPort(serverSelected.getString("OpenVPNSSLPort"));
                }
            } else {
                configUtil.setCustomSSLPortEnable(false);
            }

            // When the custom switch is on, the user's own inject text and SNI from preferences
            // replace everything the network entry defines. In that case the SNIHost and Payload
            // handling below is skipped.
            if (prefs.getBoolean("isCustomSwitchOn", false)) {
                String http = prefs.getString("custom_inject", "");
                String sni = prefs.getString("custom_ssl", "");
                configUtil.setSni(sni);
                configUtil.setHTTPayload(http);
            } else {
                // A non-empty SNIHost is decrypted, and its [host] marker is replaced with the
                // host chosen by ServerHostDNS, using the same fallbacks as above. An empty
                // SNIHost goes to the final else branch and sets the SNI to the empty string.
                if (networkSelected.has("SNIHost")) {
                    if (!networkSelected.getString("SNIHost").isEmpty()) {
                        if (networkSelected.has("ServerHostDNS")) {
                            if (networkSelected.getString("ServerHostDNS").equals("http")) {
                                if (serverSelected.has("ServerHTTPHost")) {
                                    if (!serverSelected.getString("ServerHTTPHost").isEmpty()) {
                                        String payload = VPNUtil.decrypt(networkSelected.getString("SNIHost"));
                                        configUtil.setSni(payload.replace("[host]", serverSelected.getString("ServerHTTPHost")));
                                    } else {
                                        String payload = VPNUtil.decrypt(networkSelected.getString("SNIHost"));
                                        configUtil.setSni(payload.replace("[host]", ip));
                                    }
                                } else {
                                    String payload = VPNUtil.decrypt(networkSelected.getString("SNIHost"));
                                    configUtil.setSni(payload.replace("[host]", ip));
                                }

                            }

                            if (networkSelected.getString("ServerHostDNS").equals("ws")) {
                                if (serverSelected.has("ServerCloudFrontHost")) {
                                    if (!serverSelected.getString("ServerCloudFrontHost").isEmpty()) {
                                        String payload = VPNUtil.decrypt(networkSelected.getString("SNIHost"));
                                        configUtil.setSni(payload.replace("[host]", cf));
                                    } else {
                                        String payload = VPNUtil.decrypt(networkSelected.getString("SNIHost"));
                                        configUtil.setSni(payload.replace("[host]", ip));
                                    }
                                } else {
                                    String payload = VPNUtil.decrypt(networkSelected.getString("SNIHost"));
                                    configUtil.setSni(payload.replace("[host]", ip));
                                }

                            }

                            if (networkSelected.getString("ServerHostDNS").equals("cf")) {
                                String payload = VPNUtil.decrypt(networkSelected.getString("SNIHost"));
                                configUtil.setSni(payload.replace("[host]", ip));
                            }
                        } else {
                            String payload = VPNUtil.decrypt(networkSelected.getString("SNIHost"));
                            configUtil.setSni(payload.replace("[host]", ip));
                        }

                    } else
                        configUtil.setSni(networkSelected.getString("SNIHost").replace("[host]", ip).replace("[cfdns]", cf));
                }
                // [cfdns] becomes the CloudFront host and [host] becomes configUtil.getSSHHost().
                // This block therefore has to run after the host selection above, or the payload
                // would name the wrong host.
                if (networkSelected.has("Payload")) {
                    if (networkSelected.getString("Payload").isEmpty()) {
                        configUtil.setHTTPayload(networkSelected.getString("Payload").replace("[cfdns]", cf).replace("[host]", configUtil.getSSHHost()));
                    } else {
                        configUtil.setHTTPayload(VPNUtil.decrypt(networkSelected.getString("Payload")).replace("[cfdns]", cf).replace("[host]", configUtil.getSSHHost()));
                    }
                }
            }

            // This bundle is attached to the InjectorService start intent as extras. For type 8,
            // only the host key that matches ServerHostDNS is added, along with the optional Fake
            // flag.
            Bundle data = new Bundle();
            if (tunnelType == 8) {
                if (serverSelected.has("Fake")) {
                    data.putBoolean("Fake", serverSelected.getBoolean("Fake"));
                }
                String dns = networkSelected.getString("ServerHostDNS");
                if (dns.equals("cf")) {
                    data.putString("ServerIPHost", serverSelected.getString("ServerIPHost"));
                } else if (dns.equals("ws")) {
                    data.putString("ServerCloudFrontHost", serverSelected.getString("ServerCloudFrontHost"));
                } else if (dns.equals("http")) {
                    data.putString("ServerHTTPHost", serverSelected.getString("ServerHTTPHost"));
                }

            }



            if(tunnelType == 9 ){
                String dnsttPublicKey = serverSelected.getString("ServerCloudFrontHost");
                String dnsttServerName = serverSelected.getString("ServerIPHost");
                String dnsttAddress = networkSelected.getString("Dnsttdns");
                configUtil.setDNSpublicKey(dnsttPublicKey);
                configUtil.setDNSserverName(dnsttServerName);
                configUtil.setDNSaddress(VPNUtil.decrypt(dnsttAddress));
                configUtil.setSSHHost("127.0.0.1");
                configUtil.setSSHPort("2222");
            }


            if(tunnelType == 10 ){
                data.putString("ServerCloudFrontHost", serverSelected.getString("ServerCloudFrontHost"));
                data.putString("ServerIPHost", serverSelected.getString("ServerIPHost"));
                data.putString("Dnsttdns", networkSelected.getString("Dnsttdns"));
                configUtil.setSSHHost("127.0.0.1");
                configUtil.setSSHPort("2222");

            }

            // Every type except UDP type 6 reaches this point, after exceptions and the
            // null-server return are ruled out. The action "START" and the bundle extras are what
            // the service receives.
            Intent intent = new Intent(this, InjectorService.class);
            startService(intent.putExtras(data).setAction("START"));
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            showToast(e.getMessage());

        }
    }

    /**
     * Cancels any pending challenge expiry first. Without permission, the system dialog opens
     * under request code 1, and onActivityResult case 1 later continues with the same
     * resolveExternalPkiAlias call. With permission, that call runs straight away. A missing
     * permission activity is reported in a dialog.
     */
    public final void requestVpnPermission() {
        expireHandler.removeCallbacks(expireRunnable);
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            try {
                startActivityForResult(vpnIntent, 1);
                return;
            } catch (ActivityNotFoundException ane) {
                ok_dialog(resString(R.string.vpn_permission_dialog_missing_title), resString(R.string.vpn_permission_dialog_missing_text));
                return;
            }
        }
        OpenVPNService.ProfileList pl = profile_list();
        OpenVPNService.Profile profile = pl != null ? pl.get_profile_by_name(getSelectedProfileName()) : null;
        resolveExternalPkiAlias(profile, new MultiCallbackAdapter(10, this));
    }

    /**
     * Tears down every tunnel path in one place: graph statistics, the bound injector when it is
     * running, the injector service, the UDP/socks path and finally the OpenVPN disconnect intent.
     * It also re-enables the connect button and the inputs.
     */
    public final void onDisconnected() {
        statusView.setTextColor(Color.RED);
        setStatusText("Disconnected");
        StatisticsGraphData.getStatisticData().getDataTransferStats().stop();
        if (mInjector != null && InjectorService.isRunning) {
            mInjector.stopInjector();
        }
        stopService(new Intent(OpenVPNClient.this, InjectorService.class));
        stopUdp();
        setButtonsEnabled(true);
        submitDisconnectIntent(true);
    }

    /**
     * Only the Yes button acts, through ConfirmClickListener mode 0. showClearDataDialog uses mode
     * 1 of the same listener.
     */
    public final void showImportDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage("This option is dangerous if you don't know how to use it, don't continue if you don't know how to use it .");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new ConfirmClickListener(OpenVPNClient.this, 0));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new CancelClickListener());

        alertDialog.show();
    }

    // flags: 0x10000 = profile reset, 0x20000 = reflected event, 0x20 = config has help blurb
    public final void updateProfileUi(int flags, String profileName, boolean isActive) {
        // Any pending challenge expiry is cancelled because the form is about to change. It is
        // posted again below when the profile still has a dynamic challenge.
        expireHandler.removeCallbacks(expireRunnable);

        int profileReset = flags & 0x10000;
        boolean startReq = false;

        // The full rebuild runs only on the reset flag or when the active state flips. Otherwise
        // only lastActive, the autostart request and the UDP status refresh at the end are
        // applied.
        if (profileReset != 0 || isActive != lastActive) {
            usernameField.setText("");
            pkPasswordField.setText("");
            passwordField.setText("");
            responseField.setText("");
            String password_text = null;
            View focus_req = null;
            boolean start_req_auth;
            // A pending profile is picked up only while inactive. It becomes the profile to show
            // and marks the rebuild as an auto-start request, which runs only if no field still
            // needs input.
            if (!isActive && pendingProfile != null) {
                profileName = pendingProfile;
                pendingProfile = null;
                start_req_auth = true;
            } else {
                start_req_auth = false;
            }
            OpenVPNService.ProfileList pl = profile_list();
            OpenVPNService.Profile profile;
            if (pl != null && pl.size() != 0) {
                int profile_src;

                // Active profile
                if (isActive) {
                    profile = current_profile();
                    profile_src = 2;
                } else {
                    profile_src = 1;
                    profile = null;
                }

                // Profile was active but not found, or inactive which is starting up now
                if (profile == null && profileName != null) {
                    profile = pl.get_profile_by_name(profileName);
                    profile_src = 3;
                    if (profile == null) {
                        start_req_auth = false;
                    }
                }

                JSONArray serversArray = getServersArray(serverType);
                try {
                    profile = pl.get_profile_by_name(serversArray.getJSONObject(serverIndex == 0 ? 1 : serverIndex).getString("Name"));
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                String selectedServerName = configUtil.getServerSelectedName();

                if (!selectedServerName.startsWith("Auto") && !selectedServerName.isEmpty()) {
                    profile = pl.get_profile_by_name(selectedServerName);
                }

                // Show the first profile in the list
                if (profile == null) {
                    profile = pl.get(0);
                    profile_src = 6;
                }

                // Remember the selected profile
                if (profile_src != 4 && (flags & 0x20000) == 0) {
                    prefUtil.set_string("profile", profile.get_name());
                    gen_ui_reset_event(true);
                }

                // Show the profile list
                profileGroup.setVisibility(View.VISIBLE);

                // Enable profile editing button if not active
                profileEditButton.setVisibility(isActive ? View.GONE : View.VISIBLE);
            } else {
                profileGroup.setVisibility(View.GONE);
                profile = null;
            }


            if (profile != null) {
                if (profileReset != 0)
                    profile.reset_dynamic_challenge();

                // Post-import help blurb
                if (!isActive && (flags & 0x20) != 0)
                    postImportHelpView.setVisibility(View.VISIBLE);
                else if (isActive)
                    postImportHelpView.setVisibility(View.GONE);

                // Setup proxy spinner
                ProxyList pl2 = get_proxy_list();
                // The proxy spinner appears only while inactive and only when at least one proxy
                // exists. The enabled proxy is preselected when there is one.
                if (!isActive && pl2.size() > 0) {
                    SpinUtil.show_spinner(this, proxySpinner, pl2.get_name_list(true));
                    final String enabled = pl2.get_enabled(true);
                    if (enabled != null)
                        SpinUtil.set_spinner_selected_item(proxySpinner, enabled);
                    proxyGroup.setVisibility(View.VISIBLE);
                } else {
                    proxyGroup.setVisibility(View.GONE);
                }

                // Setup server spinner
                if (!isActive && profile.server_list_defined()) {
                    SpinUtil.show_spinner(this, serverSpinner, profile.get_server_list().display_names());
                    final String server_default = prefUtil.get_string_by_profile(profile.get_name(), "server");
                    if (server_default != null)
                        SpinUtil.set_spinner_selected_item(serverSpinner, server_default);
                    serverGroup.setVisibility(View.VISIBLE);
                } else {
                    serverGroup.setVisibility(View.GONE);
                }

                if (isActive) {
                    usernameGroup.setVisibility(View.GONE);
                    pkPasswordGroup.setVisibility(View.GONE);
                    passwordGroup.setVisibility(View.GONE);
                } else {
                    // Setup username
                    final boolean userlocked_username_defined = profile.userlocked_username_defined();
                    final boolean autologin = profile.get_autologin();
                    final boolean private_key_password_required = profile.get_private_key_password_required();
                    final boolean profile_dynamic_challenge = profile.is_dynamic_challenge();
                    EditText focus_field;

                    // No username field is needed for autologin profiles without a locked name, or
                    // for dynamic challenges. A locked username is shown read-only. Otherwise the
                    // saved username is filled in, and an empty field receives focus.
                    if ((autologin && !userlocked_username_defined) || profile_dynamic_challenge) {
                        usernameGroup.setVisibility(View.GONE);
                        focus_field = null;
                    } else {
                        if (userlocked_username_defined) {
                            usernameField.setText(profile.get_userlocked_username());
                            usernameField.setEnabled(false);
                            usernameField.setFocusable(false);
                            usernameField.setFocusableInTouchMode(false);
                            focus_field = null;
                        } else {
                            usernameField.setEnabled(true);
                            usernameField.setFocusable(true);
                            usernameField.setFocusableInTouchMode(true);
                            final String username_default = prefUtil.get_string_by_profile(profile.get_name(), "username");
                            if (username_default == null) {
                                focus_field = usernameField;
                            } else {
                                usernameField.setText(username_default);
                                focus_field = null;
                            }
                        }
                        usernameGroup.setVisibility(View.VISIBLE);
                    }

                    // Setup private key password
                    if (private_key_password_required) {
                        final boolean pk_password_save = prefUtil.get_boolean_by_profile(profile.get_name(), "pk_password_save", false);
                        pkPasswordGroup.setVisibility(View.VISIBLE);
                        pkPasswordSaveBox.setChecked(pk_password_save);
                        final String pk_password_default = pk_password_save ? passwordUtil.get("pk", profile.get_name()) : null;
                        if (pk_password_default != null)
                            pkPasswordField.setText(pk_password_default);
                        else if (focus_field == null)
                            focus_field = pkPasswordField;
                    } else {
                        pkPasswordGroup.setVisibility(View.GONE);
                    }

                    // Setup password
                    if (!autologin && !profile_dynamic_challenge) {
                        boolean allow_password_save = profile.get_allow_password_save();
                        boolean save_password_checked = allow_password_save && prefUtil.get_boolean_by_profile(profile.get_name(), "auth_password_save", false);
                        passwordGroup.setVisibility(View.VISIBLE);
                        passwordSaveBox.setEnabled(allow_password_save);
                        passwordSaveBox.setChecked(save_password_checked);
                        if (save_password_checked)
                            password_text = passwordUtil.get("auth", profile.get_name());
                        if (password_text != null) {
                            passwordField.setText(password_text);
                            focus_req = focus_field;
                        } else if (focus_field == null) {
                            focus_req = passwordField;
                        } else {
                            focus_req = focus_field;
                        }
                    } else {
                        passwordGroup.setVisibility(View.GONE);
                        focus_req = focus_field;
                    }
                }

                // The response field is masked unless the challenge asks for echo, and it receives
                // focus only when nothing earlier needs input.
                if (!isActive && !profile.get_autologin() && profile.challenge_defined()) {
                    // Prompt for challenge/response
                    challengeGroup.setVisibility(View.VISIBLE);
                    final OpenVPNService.Challenge chal = profile.get_challenge();
                    challengeView.setText(chal.get_challenge());
                    challengeView.setVisibility(View.VISIBLE);
                    if (chal.get_response_required()) {
                        if (chal.get_echo())
                            responseField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                        else
                            responseField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        responseField.setVisibility(View.VISIBLE);
                        if (focus_req == null)
                            focus_req = responseField;
                    } else {
                        responseField.setVisibility(View.GONE);
                    }
                    // Is this a dynamic challenge?  If so, expire it after dynamic_challenge_expire_delay milliseconds.
                    if (profile.is_dynamic_challenge()) {
                        final long delay_milliseconds = profile.get_dynamic_challenge_expire_delay();
                        expireHandler.removeCallbacks(expireRunnable);
                        expireHandler.postDelayed(expireRunnable, delay_milliseconds);
                    }
                } else {
                    challengeGroup.setVisibility(View.GONE);
                }
                buttonGroup.setVisibility(View.VISIBLE);

                if (isActive) {
                    connDetailsGroup.setVisibility(View.VISIBLE);
                    connectButton.setVisibility(View.GONE);
                    disconnectButton.setVisibility(View.VISIBLE);
                } else {
                    connDetailsGroup.setVisibility(View.GONE);
                    connectButton.setVisibility(View.VISIBLE);
                    disconnectButton.setVisibility(View.GONE);
                }

                // Auto-start only when no field still needs input
                if (focus_req == null) {
                    startReq = start_req_auth;
                }
            } else {
                // Show info that there are no profiles loaded
                postImportHelpView.setVisibility(View.GONE);
                proxyGroup.setVisibility(View.GONE);
                serverGroup.setVisibility(View.GONE);
                usernameGroup.setVisibility(View.GONE);
                pkPasswordGroup.setVisibility(View.GONE);
                passwordGroup.setVisibility(View.GONE);
                challengeGroup.setVisibility(View.GONE);
                connDetailsGroup.setVisibility(View.GONE);
                buttonGroup.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.info);
                setStatusResource(R.string.no_profiles_loaded);
                startReq = start_req_auth;
            }

            // While active, stats refresh every second through refreshRunnable. When inactive, the
            // pending refresh is removed so it does not update stale rows.
            if (isActive) {
                scheduleUiRefresh();
            } else {
                refreshHandler.removeCallbacks(refreshRunnable);
            }
        }
        lastActive = isActive;
        // An auto-start requests permission with resultStage set to 2, so that cancelling the
        // system dialog in onActivityResult closes the activity instead of looping.
        if (startReq && !isActive) {
            resultStage = 2;
            requestVpnPermission();
        }

        // In UDP mode the status comes from TkLogStatus rather than from OpenVPN events, so
        // setStarterButton corrects the text and buttons after every rebuild.
        if (new ConfigUtil(this).isUDP()) {
            setStarterButton();
        }
    }

    @Override
    public void addStatus(String status) {
        // Status may arrive off the main thread, so it is posted through runOnUiThread with
        // StatusRunnable mode 0. updateState uses mode 1 of the same class.
        runOnUiThread(new StatusRunnable(this, status, 0));
    }

    /**
     * Starts a server-data update check. The result arrives through onShowUpdate,
     * onNoUpdateAvailable or onUpdateError. isUpdateCheckManual decides whether a "no update"
     * toast appears.
     */
    public void checkUpdates() {
        api data = new api();
        JsonManager.ServerUpdate serverUpdate = new JsonManager.ServerUpdate(OpenVPNClient.this);
        serverUpdate.setURL(data.data_url);
        serverUpdate.setUpdateListener(OpenVPNClient.this);
        serverUpdate.start();
    }

    @Override
    public void event(OpenVPNService.EventMsg msg) {
        // Live service events are handled as non-initial, so only core-thread state changes or
        // overrides rebuild the form.
        handle_event(msg, false, is_active(), false);
    }

    /**
     * Stores the display name of the current serverType. Types without a branch here leave the
     * stored name as it was.
     */
    public final void saveServerType() {
        if (serverType == ServerType.OPENVPN) {
            configUtil.setServerType("OpenVPN");
        } else if (serverType == ServerType.SSH) {
            configUtil.setServerType("OpenSSH");
        } else if (serverType == ServerType.DNSTT) {
            configUtil.setServerType("Dnstt");
        } else if (serverType == ServerType.V2RAY) {
            configUtil.setServerType("V2ray");
        } else if (serverType == ServerType.HYSTERIA_UDP) {
            configUtil.setServerType("Hysteria");
        }
    }

    /**
     * Always stores the V2Ray name, whatever the selected network. startVpnConnection calls it
     * only for tunnel type 8.
     */
    public final void saveVpnType() {
        prefsEditor.putString("vpnType", VpnType.V2Ray.name()).apply();
    }

    /**
     * While a tunnel is active, this also starts an expiry-date fetch, so every onResume with an
     * active tunnel sends one request.
     */
    public final void updateStatusColor() {
        if (!TkLogStatus.isTunnelActive() && !forceConnected) {
            statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disconnected));
        } else {
            statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.connect_color));
            fetchExpiryDate();
        }
    }

    @Override
    public JSONArray getNetworksArray() {
        return super.getNetworksArray();
    }

    @Override
    public JSONArray getSSLNetworks() {
        return super.getSSLNetworks();
    }

    @SuppressLint("WrongConstant")
    @Override
    public PendingIntent get_configure_intent(int request) {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Explicit mutability flag (required on API 31+)
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        return PendingIntent.getActivity(this, request, getIntent(), flags);
    }

    /**
     * true means idle: the graph is hidden, connect is shown, and the server, network and
     * credential controls are editable. false means a tunnel is starting or running and locks
     * those controls.
     */
    public final void setButtonsEnabled(boolean enabled) {

        if (enabled) {
            findViewById(R.id.graph_layout).setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.graph_layout).setVisibility(View.VISIBLE);
            disconnectButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
        }
        selectNetworkView.setEnabled(enabled);
        selectServerView.setEnabled(enabled);
        myusername.setEnabled(enabled);
        mypassword.setEnabled(enabled);
        duration.setEnabled(enabled);
    }


    /**
     * The dialog cannot be dismissed by tapping outside it or pressing back. ExitClickListener
     * mode 0 handles Exit and mode 1 handles Minimize.
     */
    public final void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Exit/Minimize");
        builder.setMessage("Do you want to minimize or exit?");

        builder.setPositiveButton("Exit", new ExitClickListener(OpenVPNClient.this, builder, 0));
        builder.setNegativeButton("Minimize", new ExitClickListener(OpenVPNClient.this, builder, 1));

        AlertDialog dialog = builder.show();
        dialog.setCancelable(false);
    }

    /**
     * Linear search by name against the stored network selection, falling back to the first entry.
     * With an empty networkList, get(0) throws IndexOutOfBoundsException rather than
     * JSONException.
     */
    public final JSONObject getSelectedNetwork() throws JSONException {
        for (int i = 0; i < networkList.size(); i++) {
            JSONObject network = networkList.get(i);
            if (network.getString("Name").equals(configUtil.getNetworkSelectedName())) {
                return networkList.get(i);
            }
        }
        return networkList.get(0);
    }

    /**
     * Same matching within the array for the current serverType, falling back to entry 0, the
     * automatic slot. An empty array throws JSONException from getJSONObject(0).
     */
    public final JSONObject getSelectedServer() throws JSONException {
        JSONArray serverslist = getServersArray(serverType);
        for (int i = 0; i < serverslist.length(); i++) {
            JSONObject server = serverslist.getJSONObject(i);
            if (server.getString("Name").equals(configUtil.getServerSelectedName())) {
                return serverslist.getJSONObject(i);
            }
        }
        return serverslist.getJSONObject(0);
    }


    /**
     * Clears first because onCreate calls it twice. Normal and SSL networks are merged and then
     * sorted with NetworkComparator, so list positions do not match indices in either source
     * array.
     */
    public void loadNetworks() {
        try {
            if (networkList.size() > 0) networkList.clear();

            JSONArray normal_array = getNetworksArray();
            for (int i = 0; i < normal_array.length(); i++)
                networkList.add(normal_array.getJSONObject(i));

            JSONArray sslArray = getSSLNetworks();
            for (int i = 0; i < sslArray.length(); i++)
                networkList.add(sslArray.getJSONObject(i));

            Collections.sort(networkList, new NetworkComparator());
        } catch (JSONException je) {
            Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the raw OpenVPN template once and then writes one .ovpn file per real server into
     * getFilesDir(). The server's host and TCP port are patched in, and its CustomCa, when
     * present, replaces the whole template. Slot 0 is only listed by name. A name such as "US 1"
     * is saved as "US+1.ovpn" after URL encoding. Any exception stops the loop, leaving
     * listProfiles with only the servers handled so far.
     */
    public void loadServers() {
        try {
            if (listProfiles.size() > 0) listProfiles.clear();

            String certificate = "";
            try {
                InputStream inputStream = getResources().openRawResource(R.raw.config);
                try {
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    certificate = new String(buffer);
                } finally {
                    inputStream.close();
                }
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }

            JSONArray serverslist = getServersArray(serverType);
            for (int i = 0; i < serverslist.length(); i++) {
                JSONObject server = serverslist.getJSONObject(i);
                String serverName = server.getString("Name");

                if (i == 0) {
                    listProfiles.add(serverName);
                } else {
                    String host = server.getString("ServerIPHost");
                    String portString = server.getString("OpenVPNTCPPort");
                    String customCA = server.optString("CustomCa", "");
                    String certificateToUse = customCA.isEmpty() ? certificate : customCA;

                    StringReader configReader = new StringReader(certificateToUse);
                    ConfigParser parser = new ConfigParser();
                    parser.parseConfig(configReader);
                    VpnProfile mProfile = parser.convertProfile();
                    mProfile.mConnections[0].mServerName = host;
                    mProfile.mConnections[0].mServerPort = portString;
                    mProfile.mConnections[0].mUseCustomConfig = true;
                    String fileName = String.format("%s.ovpn", URLEncoder.encode(serverName, "UTF-8"));
                    String configData = mProfile.getConfigFile(this, true);

                    File configFile = new File(getFilesDir(), fileName);
                    OutputStream os = new FileOutputStream(configFile);
                    os.write(configData.getBytes());
                    os.flush();
                    os.close();
                    listProfiles.add(server.getString("Name"));
                    server_adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            showToast("Server Error: " + e.getMessage());
        }
    }

    /**
     * Preselects the stored colour, defaulting to black. A pick arrives in onColorSelection as a
     * preview, and onFragmentDone either saves it or reverts to the saved colour.
     */
    public void showColorChooser() {
        ColorChooserFragment colorChooserFragment = new ColorChooserFragment()
                .preselect(prefs.getInt("_APP_COLORS", Color.parseColor("#000000")));
        colorChooserFragment.show(getSupportFragmentManager(), "ColorChooserFragment");


    }

    /**
     * Opens the store page for this package. Without a market app, only a long toast is shown.
     */
    public final void openMarketPage() {
        final Uri uri = Uri.parse("market://details?id=" + getPackageName());
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When permission is already granted, this calls onActivityResult(65, RESULT_OK) directly, so
     * both paths share the socks-start code. A refused dialog ends in onDisconnected.
     */
    public final void prepareVpnService() {
        Intent intent = VpnService.prepare(this);

        if (intent != null) {
            TkLogStatus.updateStateString("USER_VPN_PERMISSION", "");
            try {
                startActivityForResult(intent, 65);
            } catch (ActivityNotFoundException ane) {
                TkLogStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(65, RESULT_OK, null);
        }
    }

    // Request codes: 1 = VPN permission, 2 = import profile, 3 = import PKCS#12, 65 = start socks tunnel
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            // Request 65 starts the socks tunnel on success and tears everything down otherwise.
            case 65:
                if (result == RESULT_OK)
                    TunnelManagerHelper.startSocksHttp(OpenVPNClient.this);
                else
                    onDisconnected();
                break;
            // Only .ovpn files are imported. A custom configuration is replaced by proxy lines
            // aimed at local port 8989, and the text is prefixed with "imported" and a newline.
            // The file name, extension included, becomes the profile name. Import is skipped when
            // the service is not bound, but the success toast still appears.
            case 2:
                if (result == RESULT_OK) {
                    String path = data.getStringExtra("RESULT_PATH");
                    try {
                        File mFile = new File(path);
                        if (mFile.getPath().endsWith(".ovpn")) {

                            ConfigParser cp = new ConfigParser();
                            try (InputStreamReader isr = new InputStreamReader(new FileInputStream(path))) {
                                cp.parseConfig(isr);
                            }
                            VpnProfile vp = cp.convertProfile();
                            String profileName = vp.mName = mFile.getName();
                            if (vp.mConnections[0].mUseCustomConfig) {
                                vp.mConnections[0].mCustomConfiguration = "http-proxy-retry 1\nhttp-proxy 127.0.0.1 8989";
                            }
                            String configData = vp.getConfigFile(this, false);
                            configData = String.format("imported\n%s", configData);
                            if (getOpenVPNService() != null) {
                                getOpenVPNService().addProfile(profileName, configData);
                            }
                            showToast("Import Success!");
                        }
                    } catch (Exception e) {
                        showToast("Import Profile Error: " + e.getMessage());
                    }
                }
                break;
            case 3:
                if (result == RESULT_OK) {
                    String path = data.getStringExtra("RESULT_PATH");
                    import_pkcs12(path);
                }
                break;
            // A granted permission resumes the profile start. A cancel at stage 2 closes the
            // activity, and at stage 3 it resets to 2 and asks once more.
            case 1:
                if (result == RESULT_OK) {
                    OpenVPNService.ProfileList pl = profile_list();
                    OpenVPNService.Profile profile = pl != null ? pl.get_profile_by_name(getSelectedProfileName()) : null;
                    resolveExternalPkiAlias(profile, new MultiCallbackAdapter(10, this));
                } else if (result == RESULT_CANCELED) {
                    if (resultStage == 2)
                        finish();
                    else if (resultStage == 3) {
                        resultStage = 2;
                        requestVpnPermission();
                    }
                }
                break;
            default:
                super.onActivityResult(request, result, data);
                break;
        }
    }

    @Override
    public void onAuthFailed(final String reason) {
        // An authentication failure reported by the tunnel shows the reason and tears down every
        // tunnel path.
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        onDisconnected();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing, so service bindings and the
        // receiver stay in place.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @SuppressLint("Range")
    @Override
    public void onClick(View view) {
        // Every click cancels a challenge expiry, clears any pending autostart and resets
        // resultStage to 1. A manual connect therefore never closes the activity when it succeeds.
        expireHandler.removeCallbacks(expireRunnable);
        pendingProfile = null;
        resultStage = 1;
        final int id = view.getId();
        if (id == R.id.connect) {
            progressBar.setColor(getResources().getColor(R.color.colorError));
            progressBar.setProgressWithAnimation(65);
            String username = myusername.getText().toString();
            String password = mypassword.getText().toString();
            // The username "0" or the password "*" triggers an app restart and a full teardown.
            if (username.equals("0") || password.equals("*")) {
                Utils.restart_app(this);
                onDisconnected();
            }
            String deviceId = CommonUtils.getAndroidId(this);
            String deviceModel = Build.MODEL;
            api data = new api();
            // The account URL uses the same four-value format as fetchExpiryDate and is kept in
            // DataHolder for readers outside this class.
            String url = String.format(data.ex_api_url, username, password, deviceId, deviceModel);

            // Create a Bundle and put the authURL in it
            Bundle bundle = new Bundle();
            bundle.putString("AUTH_URL", url);

            // Store the Bundle in DataHolder
            DataHolder.setBundle(bundle);

            // Check network connectivity
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                Toast.makeText(OpenVPNClient.this, "No Connection", Toast.LENGTH_LONG).show();
            } else {
                try {
                    String selectedServerName = configUtil.getServerSelectedName();
                    JSONObject serverSelected;
                    // Automatic mode draws an index in [0, length). Index 0 is moved to 1, so the
                    // automatic entry is never used and slot 1 is twice as likely. For example,
                    // with 5 entries, nextInt returns 0–4, and 0 and 1 both select slot 1. An
                    // empty array makes nextInt throw, which the JSONException catch does not
                    // handle.
                    if (selectedServerName.contains("Auto")) {
                        final JSONArray serverslist = getServersArray(serverType);
                        final Random random = new Random();
                        final int index = random.nextInt(serverslist.length());

                        serverIndex = index;
                        if (index == 0) {
                            serverIndex = index + 1;
                        }
                        serverSelected = serverslist.getJSONObject(serverIndex);
                    } else if (selectedServerName.contains("Name")) {
                        String customServerString = configUtil.getCustomServer();
                        if (customServerString.isEmpty()) {
                            customServerString = "{\"ServerIPHost\":\"127.0.0.1\",\"Username\":\"examplenet\",\"Password\":\"examplenet\"}";
                        }
                        serverSelected = new JSONObject(customServerString);
                    } else {
                        serverSelected = getSelectedServer();
                    }

                    if (serverSelected == null) {
                        showToast("No Server Selected!");
                        return;
                    }


                    // Empty credentials trigger a restart request, but the rest of the connect
                    // path is not skipped here.
                    if (username.isEmpty() || password.isEmpty()) {
                        showToast("Put Username/Password !");
                        Utils.restart_app(this);
                    }

                    // If either key is present, both are read, and a missing partner throws into
                    // the catch below. The free-server login is enabled only when both values are
                    // non-empty. startUDP then uses them in place of the typed account.
                    if (serverSelected.has("ServerUser") || serverSelected.has("ServerPass")) {
                        String user = serverSelected.getString("ServerUser");
                        String pass = serverSelected.getString("ServerPass");
                        configUtil.setEnableFreeServer(!pass.isEmpty() && !user.isEmpty());
                        configUtil.setFreeServerUsername(user);
                        configUtil.setFreeServerPassword(pass);
                    } else {
                        configUtil.setEnableFreeServer(false);
                    }

                    // Credentials are saved before the tunnel starts, so onCreate can refill them.
                    // saveServerType runs last, recording the serverType that updateNetworkUi most
                    // recently derived.
                    prefsEditor.putString(USERNAME, username);
                    prefsEditor.putString(PASSWORD, password);
                    prefsEditor.apply();
                    fetchExpiryDate();
                    startVpnConnection();
                    saveServerType();
                } catch (JSONException e) {
                    ConfigUtil configUtil = new ConfigUtil(this);
                    if (configUtil.isUDP()) {
                        stopUdp();
                    } else {
                        onDisconnected();
                    }
                    showToast("Start VPN Error: " + e.getMessage());
                }

            }

        } else if (id == R.id.disconnect) {
            // Clearing the log before stopping means the states that follow the disconnect start
            // from an empty log.
            progressBar.setColor(getResources().getColor(R.color.colorError));
            progressBar.setProgressWithAnimation(0);
            MDToast.makeText(this, "Disconnect", MDToast.LENGTH_SHORT, 3).show();
            TkLogStatus.clearLog();
            ConfigUtil configUtil = new ConfigUtil(this);
            if (configUtil.isUDP()) {
                stopUdp();
            } else {
                onDisconnected();
            }
        }
    }

    @Override
    public void onColorSelection(int selectedColor) {
        // Only previews the colour. onFragmentDone saves it to preferences when the fragment
        // finishes with the "Apply" tag.
        this.selectedColor = selectedColor;
        applyColorTheme(selectedColor);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        if (item_id == R.string.profile_context_cancel) {
            return true;
        }
        if (item_id == R.string.proxy_context_cancel) {
            return true;
        }
        if (item_id == R.string.profile_context_forget_creds) {
            OpenVPNService.ProfileList profiles = profile_list();
            if (profiles == null) {
                return true;
            }
            OpenVPNService.Profile profile = profiles.get_profile_by_name(getMenuKey(item));
            if (profile == null) {
                return true;
            }
            String profName = profile.get_name();
            passwordUtil.remove("pk", profName);
            passwordUtil.remove("auth", profName);
            profile.forget_cert();
            // Forgetting stored passwords and the certificate forces a rebuild with the reset
            // flag, so the now-empty password fields and their focus are set up again.
            updateProfileUi(0x10000, null, is_active());
            return true;
        }
        if (item_id == R.string.profile_context_menu_change_profile) {
            return true;
        }
        if (item_id == R.string.profile_context_menu_create_shortcut) {
            String server_name = getMenuKey(item);
            if (server_name == null) {
                return true;
            }
            View input = getLayoutInflater().inflate(R.layout.create_shortcut_dialog, null);
            EditText nameEdit = input.findViewById(R.id.shortcut_name);
            nameEdit.setText(server_name);
            nameEdit.selectAll();
            DialogClickListener listener = new DialogClickListener(this, server_name, nameEdit, 1);
            new AlertDialog.Builder(this).setTitle(R.string.create_shortcut_title).setView(input).setPositiveButton(R.string.create_shortcut_yes, listener).setNegativeButton(R.string.create_shortcut_cancel, listener).show();
            return true;
        }
        if (item_id == R.string.profile_context_menu_delete) {
            String profName = getMenuKey(item);
            if (profName == null) {
                return true;
            }
            submitDeleteProfileIntentWithConfirm(profName);
            return true;
        }
        if (item_id == R.string.profile_context_menu_rename) {
            String server_name = getMenuKey(item);
            if (server_name == null) {
                return true;
            }
            View reName = getLayoutInflater().inflate(R.layout.rename_profile_dialog, null);
            EditText reNameEdit = reName.findViewById(R.id.rename_profile_name);
            reNameEdit.setText(server_name);
            reNameEdit.selectAll();
            DialogClickListener listener = new DialogClickListener(this, server_name, reNameEdit, 0);
            new AlertDialog.Builder(this).setTitle(R.string.rename_profile_title).setView(reName).setPositiveButton(R.string.rename_profile_yes, listener).setNegativeButton(R.string.rename_profile_cancel, listener).show();
            return true;
        }
        if (item_id == R.string.proxy_context_change_proxy) {
            proxySpinner.performClick();
            return true;
        }
        if (item_id == R.string.proxy_context_delete) {
            String proxyName = getMenuKey(item);
            ProxyList pl = get_proxy_list();
            // The proxy name may be null when the item carries no key. The confirmation dialog
            // shows it as the message, and the listener receives the list to delete from.
            DialogClickListener listener = new DialogClickListener(this, pl, proxyName);
            new AlertDialog.Builder(this).setTitle(R.string.proxy_delete_confirm_title).setMessage(proxyName).setPositiveButton(R.string.proxy_delete_confirm_yes, listener).setNegativeButton(R.string.proxy_delete_confirm_cancel, listener).show();
            return true;
        }
        if (item_id == R.string.proxy_context_forget_creds) {
            String proxyName = getMenuKey(item);
            ProxyList pl = get_proxy_list();
            if (pl == null) {
                return true;
            }
            // Saved proxy credentials are removed and the list is saved straight away. No form
            // rebuild is triggered.
            pl.forget_creds(proxyName);
            pl.save();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The uncaught-exception handler is installed before anything else, so failures during
        // setup go to ExceptionHandlerUtils.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerUtils(OpenVPNClient.this));
        setContentView(R.layout.form);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        progressBar = findViewById(R.id.progressBar);
        mainHandler = new Handler(Looper.getMainLooper());
        prefUtil = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(this));
        passwordUtil = new PasswordUtil(PreferenceManager.getDefaultSharedPreferences(this));
        // Default preferences must exist before any PrefUtil reads further down, such as
        // "expand_stats" and the per-profile keys.
        init_default_preferences(prefUtil);
        // permitAll removes StrictMode thread checks, so the file writes in loadServers and the
        // raw-resource read on this thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        ReviewManagerFactory.create(this).requestReviewFlow().addOnCompleteListener(new ReviewCompleteListener());
        mainScrollView = findViewById(R.id.main_scroll_view);
        postImportHelpView = findViewById(R.id.post_import_help_blurb);
        profileGroup = findViewById(R.id.profile_group);
        proxyGroup = findViewById(R.id.proxy_group);
        serverGroup = findViewById(R.id.server_group);
        usernameGroup = findViewById(R.id.username_group);
        passwordGroup = findViewById(R.id.password_group);
        pkPasswordGroup = findViewById(R.id.pk_password_group);
        challengeGroup = findViewById(R.id.cr_group);
        connDetailsGroup = findViewById(R.id.conn_details_group);
        statsExpansionGroup = findViewById(R.id.stats_expansion_group);
        infoGroup = findViewById(R.id.info_group);
        buttonGroup = findViewById(R.id.button_group);
        profileEditButton = findViewById(R.id.profile_edit);
        proxySpinner = findViewById(R.id.proxy);
        View proxyEditButton = findViewById(R.id.proxy_edit);
        serverSpinner = findViewById(R.id.server);
        challengeView = findViewById(R.id.challenge);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        pkPasswordField = findViewById(R.id.pk_password);
        responseField = findViewById(R.id.response);
        passwordSaveBox = findViewById(R.id.password_save);
        pkPasswordSaveBox = findViewById(R.id.pk_password_save);
        statusView = findViewById(R.id.status);
        statusIcon = findViewById(R.id.status_icon);
        connectButton = findViewById(R.id.connect);
        disconnectButton = findViewById(R.id.disconnect);
        detailsToggleView = findViewById(R.id.details_more_less);
        lastPacketReceived = findViewById(R.id.last_pkt_recv);
        duration = findViewById(R.id.duration);
        bytesIn = findViewById(R.id.bytes_in);
        bytesOut = findViewById(R.id.bytes_out);
        connectButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        proxySpinner.setOnItemSelectedListener(this);
        serverSpinner.setOnItemSelectedListener(this);
        registerForContextMenu(proxySpinner);
        findViewById(R.id.conn_details_boxed).setOnTouchListener(this);
        profileEditButton.setOnClickListener(this);
        registerForContextMenu(profileEditButton);
        proxyEditButton.setOnClickListener(this);
        registerForContextMenu(proxyEditButton);
        usernameField.setOnEditorActionListener(this);
        passwordField.setOnEditorActionListener(this);
        pkPasswordField.setOnEditorActionListener(this);
        responseField.setOnEditorActionListener(this);

        XMLRPC.initialize(this);
        isUpdateCheckManual = false;
        iplocal = findViewById(R.id.iplocal);
        configUtil = ConfigUtil.getInstance(OpenVPNClient.this);
        selectServerView = findViewById(R.id.select_server);
        selectNetworkView = findViewById(R.id.select_network);
        // The list and its adapter must exist before loadServers runs, because it appends to
        // listProfiles and notifies server_adapter.
        listProfiles = new ArrayList<>();

        server_adapter = new Adapter.ServerAdapter(OpenVPNClient.this, listProfiles);

        expireDate_info = findViewById(R.id.expireDate);
        networkList = new ArrayList<>();
        networkAdapter = new Adapter.NetworkAdapter(OpenVPNClient.this, networkList);
        drawerLayout = findViewById(R.id.drawer);
        TextView dateTextView = findViewById(R.id.textViewDateValue);
        TextView timeTextView = findViewById(R.id.textViewTImeValue);

        dateTextView.setText(DateFormat.getDateInstance().format(new Date()));
        timeTextView.setText(DateFormat.getTimeInstance().format(new Date()));
        myusername = findViewById(R.id.myusername);
        mypassword = findViewById(R.id.mypassword);
        myusername.setText(prefs.getString(USERNAME, ""));
        mypassword.setText(prefs.getString(PASSWORD, ""));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();
        selectServerView.setOnClickListener(new MenuClickListener(OpenVPNClient.this, 3));
        selectNetworkView.setOnClickListener(new MenuClickListener(OpenVPNClient.this, 4));
        navHeaderView = navigationView.inflateHeaderView(R.layout.nav_header);
        loadNetworks();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1234);
            }
        }
        // ActionRunnable mode 7 runs one second after creation on the main looper.
        mainHandler.postDelayed(new ActionRunnable(this, 7), 1000);
        ImageSlider imageSlider = findViewById(R.id.image_slider);

        ArrayList<SlideModel> slideModels = new ArrayList<>();
        JSONObject obj = getJSONObject();
        // The slider is left unset when the config has an empty image entry
        boolean hasEmptyImage = false;
        // All three image keys are read together. An empty value leaves the slider unset, and a
        // missing key throws into the ignored catch, in which case the images stored earlier in
        // ConfigUtil are shown.
        if (obj.has("img1") || obj.has("img2") || obj.has("img3")) {
            try {
                String img1 = obj.getString("img1");
                String img2 = obj.getString("img2");
                String img3 = obj.getString("img3");
                if (img1.isEmpty() || img2.isEmpty() || img3.isEmpty()) {
                    hasEmptyImage = true;
                } else {
                    configUtil.setimg1(img1);
                    configUtil.setimg2(img2);
                    configUtil.setimg3(img3);
                }
            } catch (JSONException ignored) {
            }
        }
        if (!hasEmptyImage) {
            slideModels.add(new SlideModel(configUtil.getimg1(), ScaleTypes.FIT));
            slideModels.add(new SlideModel(configUtil.getimg2(), ScaleTypes.FIT));
            slideModels.add(new SlideModel(configUtil.getimg3(), ScaleTypes.FIT));
            imageSlider.setImageList(slideModels);
            imageSlider.startSliding(3000);
        }
        // Binding both services here allows post_bind to run later and set autostart bit 1.
        doBindService();
        dobindInjector();
        // Servers and networks load before updateServerUi and updateNetworkUi, which look up the
        // selection in these lists.
        loadServers();
        loadNetworks();

        setBottomLayout();
        updateServerUi();
        updateNetworkUi(false);
        // The receiver listens for the CONTINUE and DISCONNECT actions. It is registered through
        // ReceiverCompat on API 33 and above, and onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CONTINUE");
        intentFilter.addAction("DISCONNECT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerReceiverCompat(OpenVPNClient.this, broadcastReceiver, intentFilter);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
        // Expiry and update checks run at creation and run again in every onResume.
        fetchExpiryDate();
        checkUpdates();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int id = v.getId();
        if (!is_active() && (id == R.id.profile || id == R.id.profile_edit)) {
            OpenVPNService.ProfileList pl = profile_list();
            OpenVPNService.Profile profile = pl != null ? pl.get_profile_by_name(getSelectedProfileName()) : null;
            if (profile != null) {
                String prof = profile.get_name();
                menu.setHeaderTitle(prof);
                addContextMenuItem(menu, R.string.profile_context_menu_change_profile, getServersArray(serverType).length() > 1, null);
                addContextMenuItem(menu, R.string.profile_context_menu_create_shortcut, true, prof);
                addContextMenuItem(menu, R.string.profile_context_menu_delete, profile.is_deleteable(), prof);
                addContextMenuItem(menu, R.string.profile_context_menu_rename, profile.is_renameable(), prof);
                addContextMenuItem(menu, R.string.profile_context_forget_creds, true, prof);
            } else {
                menu.setHeaderTitle(R.string.profile_context_none_selected);
            }

            addContextMenuItem(menu, R.string.profile_context_cancel, true, null);
        } else if (!is_active() && (id == R.id.proxy || id == R.id.proxy_edit)) {
            // Edit and delete are disabled when the selected proxy is the none entry.
            // Forget-credentials is enabled only when credentials are saved.
            final ProxyList pl = get_proxy_list();
            if (pl != null) {
                final String selected = pl.get_enabled(true);
                final boolean undef = pl.is_none(selected);
                menu.setHeaderTitle(selected);
                addContextMenuItem(menu, R.string.proxy_context_change_proxy, SpinUtil.get_spinner_count(proxySpinner) > 1, null);
                addContextMenuItem(menu, R.string.proxy_context_edit, !undef, selected);
                addContextMenuItem(menu, R.string.proxy_context_delete, !undef, selected);
                addContextMenuItem(menu, R.string.proxy_context_forget_creds, pl.has_saved_creds(selected), selected);
            } else {
                menu.setHeaderTitle(R.string.proxy_context_none_selected);
            }
            addContextMenuItem(menu, R.string.proxy_context_cancel, true, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.poupup_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Undoes what onCreate and onResume registered: the refresh timer, both service bindings,
        // the three TkLogStatus listeners, the receiver and the clock timer.
        refreshHandler.removeCallbacks(refreshRunnable);
        doUnbindService();
        unbindInjector();
        TkLogStatus.removeStateListener(this);
        TkLogStatus.removeByteCountListener(this);
        TkLogStatus.removeConnectionTimeListener(this);
        unregisterReceiver(broadcastReceiver);
        if (m_timer != null)
            m_timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onDeviceNotMatch(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        onDisconnected();
    }

    @Override
    public void onError(String error) {
        System.out.println(error);
    }

    @Override
    public void onExpireDate(String expireDate) {
        expireDate_info.setText(formatDaysLeft(expireDate));
        prefsEditor.putString("ExpireDate", formatDaysLeft(expireDate)).apply();
    }

    @Override
    public void onFragmentDone(String fragmentTag) {

        if (fragmentTag.equals("Apply")) {

            prefsEditor.putInt("_APP_COLORS", selectedColor).apply();
            applyColorTheme(selectedColor);
        } else {
            applyColorTheme(prefs.getInt("_APP_COLORS", Color.parseColor("#FF5403FB")));
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        expireHandler.removeCallbacks(expireRunnable);
        int spinner_id = parent.getId();
        if (spinner_id == R.id.profile) {
            updateProfileUi(0x50000, null, is_active());
            try {
                String serverName = listProfiles.get(position);
                configUtil.setServerSelectedName(serverName);
            } catch (Exception ignored) {
            }
        } else if (spinner_id == R.id.proxy) {
            ProxyList pl = get_proxy_list();
            if (pl != null) {
                pl.set_enabled(SpinUtil.get_spinner_list_item(proxySpinner, position));
                pl.save();
                gen_ui_reset_event(true);
            }
        } else if (spinner_id == R.id.server) {
            String server = SpinUtil.get_spinner_list_item(serverSpinner, position);
            prefUtil.set_string_by_profile(configUtil.getServerSelectedName(), "server", server);
            gen_ui_reset_event(true);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.item_notification) {
            try {
                AlertDialog alt = new AlertDialog.Builder(this, R.style.AlertDialogTheme).create();
                View view = getLayoutInflater().inflate(R.layout.notification_layout, null);
                TextView text = view.findViewById(R.id.notice);
                text.setText(getJSONObject().getString("Notes"));
                alt.setView(view);
                view.findViewById(R.id.notif_dismiss_btn).setOnClickListener(new DismissListener(alt));
                alt.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (itemId == R.id.item_tethering) {
            Intent i = new Intent(OpenVPNClient.this, MainActivityWifi.class);
            startActivity(i);
        } else if (itemId == R.id.item_app) {
            openMarketPage();
        } else if (itemId == R.id.item_exit) {
            showExitDialog();
        } else if (itemId == R.id.item_checkupdates) {
            isUpdateCheckManual = true;
            showToast("Checking Updates");
            checkUpdates();
        } else if (itemId == R.id.item_import_config) {
            if (!TkLogStatus.isTunnelActive()) {
                showImportDialog();
            } else {
                Toast.makeText(getApplicationContext(), "Please Disconnect first!!", Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (itemId == R.id.options) {
            Intent i = new Intent(OpenVPNClient.this, SshActivity.class);
            startActivity(i);
        } else if (itemId == R.id.item_clear) {
            showClearDataDialog();
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onNoUpdateAvailable(String currentVersion) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("No Update");
        adb.setMessage("Sorry there's no Update Available. Your current Server Version is " + currentVersion);
        adb.setPositiveButton("Ok", null);
        if (isUpdateCheckManual) {
            showToast("No Update Available!");
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_restart:
                if (!TkLogStatus.isTunnelActive()) {
                    Utils.restart_app(OpenVPNClient.this);
                } else {
                    Toast.makeText(getApplicationContext(), "Please Disconnect first!!", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.item_restore_default:
                if (!TkLogStatus.isTunnelActive()) {
                    showClearDataDialog();
                } else {
                    Toast.makeText(getApplicationContext(), "Please Disconnect first!!", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.item_import_config:
                if (!TkLogStatus.isTunnelActive()) {
                    showImportDialog();
                } else {
                    Toast.makeText(getApplicationContext(), "Please Disconnect first!!", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.item_checkupdates:
                isUpdateCheckManual = true;
                showToast("Checking Updates");
                checkUpdates();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 99: {
                for (int n : grantResults) {
                    if (n != PackageManager.PERMISSION_GRANTED) {
                        showToast("You need to Grant the permission to use Offline update");
                    }
                }
                break;
            }
            case 2:
            case 3: {
                for (int i = 0; i < grantResults.length; ++i) {
                    if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        switch (requestCode) {
                            case 2:
                                raise_file_selection_dialog(2, R.string.select_profile);
                                break;
                            case 3:
                                raise_file_selection_dialog(3, R.string.select_pkcs12);
                                break;
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onResume() {
        // Listeners are registered here and removed in onDestroy. Registering on every resume
        // relies on TkLogStatus handling repeated registration of the same listener.
        scheduleUiRefresh();
        TkLogStatus.addStateListener(this);
        TkLogStatus.addByteCountListener(this);
        TkLogStatus.addConnectionTimeListener(this);
        applyColorTheme(prefs.getInt("_APP_COLORS", Color.parseColor("#FF5403FB")));
        updateStatusColor();
        UDPTunnelThread.setSocksListener(this);
        fetchExpiryDate();
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(new UpdateSuccessListener(OpenVPNClient.this, appUpdateManager));
        checkUpdates();
        TextView config_version = findViewById(R.id.config_version);
        // Falls back to "1.0" when the config JSON has no Version key.
        String configVersion = "1.0";
        try {
            configVersion = getJSONObject().getString("Version");
        } catch (JSONException e) {
        }
        config_version.setText(configVersion);
        if (m_timer != null)
            m_timer.cancel();
        // The previous timer is cancelled first, so repeated resumes never leave two ClockTasks
        // ticking every second.
        m_timer = new Timer();
        m_timer.schedule(new ClockTask(this), 0, 1000);
        super.onResume();
    }

    @Override
    public void onShowUpdate(final String url, final String notes) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        WindowManager.LayoutParams wmlp = null;
        View dialogView = inflater.inflate(R.layout.dialog_update, null);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            wmlp = window.getAttributes();
        }
        if (wmlp != null) {
            wmlp.gravity = android.view.Gravity.CENTER;
        }
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog;
        dialog.show();
        TextView text = dialog.findViewById(R.id.confimsg);
        text.setText(notes);
        CardView updateButton = dialog.findViewById(R.id.update_button);
        updateButton.setOnClickListener(new UpdateClickListener(OpenVPNClient.this, url, dialog));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Activity started
        autostartFlags |= 2;
        if (resultStage == 2)
            resultStage = 3;
        boolean active = is_active();
        if (active)
            scheduleUiRefresh();
        if (handleAutostart(active))
            updateProfileUi(0x10000, null, active);
    }

    @Override
    public void onStop() {
        // Stats refreshes stop while the activity is not visible. onStart posts them again when a
        // profile is active.
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onStop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int id = v.getId();
        if (id == R.id.conn_details_boxed) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean expand_stats = !prefUtil.get_boolean("expand_stats", false);
                prefUtil.set_boolean("expand_stats", expand_stats);
                updateDetailsVisibility();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The colour is applied to the status bar, the navigation bar and the fixed set of icons. The
     * last five use SRC_IN so that only their shape is tinted.
     */
    public final void applyColorTheme(int colorPrimary) {
        setStatusBarColor(colorPrimary);
        setNavBarColor(colorPrimary);
        ImageView networkIcon = findViewById(R.id.network_icon);
        networkIcon.setColorFilter(colorPrimary);

        ImageView updateIcon = findViewById(R.id.ic_update);
        updateIcon.setColorFilter(colorPrimary);

        ImageView exitIcon = findViewById(R.id.ic_exit);
        exitIcon.setColorFilter(colorPrimary);

        ImageView serverIcon = findViewById(R.id.ic_server);
        serverIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

        ImageView selectNetworkIcon = findViewById(R.id.ic_network);
        selectNetworkIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

        ImageView usernameIcon = findViewById(R.id.ic_user);
        usernameIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

        ImageView passwordIcon = findViewById(R.id.ic_pass);
        passwordIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

        ImageView themesIcon = findViewById(R.id.themes);
        themesIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);

    }

    @Override
    public void post_bind() {
        // Service bound
        autostartFlags |= 1;
        handleAutostart(is_active());
        boolean active = is_active();
        OpenVPNService.EventMsg le = get_last_event();
        if (le != null)
            handle_event(le, true, active, true);
        else {
            OpenVPNService.ProfileList pl = profile_list();
            int pl_size = pl != null ? pl.size() : 0;
            if (pl_size > 0)
                handle_event(OpenVPNService.EventMsg.disconnected(), true, active, true);
            else {
                statusView.setVisibility(View.GONE);
                updateProfileUi(0x10000, null, active);
            }
        }
        le = get_last_event_prof_manage();
        if (le != null)
            handle_event(le, true, active, true);
    }

    /**
     * Runs once per launch intent, because the extra is removed. While inactive, a known profile
     * becomes pendingProfile and true is returned. While a different profile is active, the code
     * disconnects, and pendingProfile is picked up when the inactive event rebuilds the form.
     */
    public final boolean handleAutostart(boolean active) {
        // Proceed only once the service is bound and the activity has started
        if ((autostartFlags & 3) == 3) {
            Intent intent = getIntent();
            String autostart_profile_name = intent.getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
            if (autostart_profile_name != null) {
                pendingProfile = null;
                intent.removeExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
                if (!active) {
                    OpenVPNService.ProfileList pl = profile_list();
                    if (pl != null && pl.get_profile_by_name(autostart_profile_name) != null) {
                        pendingProfile = autostart_profile_name;
                        return true;
                    } else
                        ok_dialog(resString(R.string.profile_not_found), autostart_profile_name);
                } else {
                    OpenVPNService.Profile profile = current_profile();
                    if (!profile.get_name().equals(autostart_profile_name)) {
                        pendingProfile = autostart_profile_name;
                        submitDisconnectIntent(false);
                    }
                }
            }
        }
        return false;
    }

    /**
     * MenuClickListener modes 0–2 cover themes, update and exit. Modes 3 and 4, used in onCreate,
     * cover server and network selection.
     */
    public void setBottomLayout() {
        LinearLayoutCompat colors, update, exit;
        colors = findViewById(R.id.x_themes);
        update = findViewById(R.id.n_update);
        exit = findViewById(R.id.b_exit);
        colors.setOnClickListener(new MenuClickListener(OpenVPNClient.this, 0));
        update.setOnClickListener(new MenuClickListener(OpenVPNClient.this, 1));
        exit.setOnClickListener(new MenuClickListener(OpenVPNClient.this, 2));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public void setStarterButton() {
        String state = TkLogStatus.getLastState();
        boolean isRunning = TkLogStatus.isTunnelActive();
        TextView mStatus = findViewById(R.id.status);
        if ("Client configuration".equals(state)) {
            setStatusText("Connecting");
        } else if ("Connected".equals(state)) {
            setStatusText("Connected");
            fetchExpiryDate();
        } else if ("Connecting".equals(state)) {
            setStatusText("Connecting");
        }

        if (TkLogStatus.getLastState().equals("NO PROCESS")) {
            setStatusResource(TkLogStatus.getLocalizedState("DISCONNECTED"));
        } else {
            mStatus.setText(TkLogStatus.getLocalizedState(TkLogStatus.getLastState()));
        }

        setButtonsEnabled(!isRunning);
    }

    @Override
    public void showToast(String message) {
        super.showToast(message);
    }

    @Override
    public void startOpenVPN() {
        requestVpnPermission();
        super.startOpenVPN();
    }

    @Override
    public void startSocksOpenVPN() {
        runOnUiThread(new ThreadRunnable());
    }

    /**
     * The decrypted network payload has its "auth_xxx" marker replaced with user:pass. For
     * example, user "a" and password "b" give "a:b". The free-server login replaces the typed
     * account when enabled. Failures are shown as a long toast.
     */
    public void startUDP() {
        try {
            ConfigUtil configUtil = ConfigUtil.getInstance(OpenVPNClient.this);
            JSONObject networkSelected = getSelectedNetwork();
            if (configUtil.getEnableFreeServer()) {
                String payload = VPNUtil.decrypt(networkSelected.getString("Payload")).replace("auth_xxx", String.format("%s:%s", configUtil.getFreeServerUsername(), configUtil.getFreeServerPassword()));
                configUtil.setUDPConfig(payload);
                prepareVpnService();
            } else {
                String payload = VPNUtil.decrypt(networkSelected.getString("Payload")).replace("auth_xxx", String.format("%s:%s", myusername.getText(), mypassword.getText()));
                configUtil.setUDPConfig(payload);
                prepareVpnService();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void stopSocksOpenVPN() {
        runOnUiThread(new ActionRunnable(this, 6));
    }

    @SuppressLint("SetTextI18n")
    public void stopTunnelService() {
        submitDisconnectIntent();
    }

    /**
     * Records a disconnected state in TkLogStatus before stopping the socks path, so listeners see
     * the change.
     */
    public void stopUdp() {
        TkLogStatus.updateStateString("Disconnected", "Vpn Disconnect");
        TextView status = findViewById(R.id.status);
        status.setText(R.string.disconnected);
        TunnelManagerHelper.stopSocksHttp(OpenVPNClient.this);
    }

    /**
     * Reflected events gain the 0x20000 bit. Live events without bit 8 or an override rebuild the
     * form only for core-thread start and stop. Initial, flagged or overridden events always
     * rebuild with the reset bit.
     */
    public final void handle_event(OpenVPNService.EventMsg event, boolean initial, boolean active, boolean connected_initial) {
        int flags = event.flags;
        if (event.is_reflected(this))
            flags |= 0x20000;

        if (!initial && (flags & 8) == 0 && event.profile_override == null) {
            if (event.res_id == R.string.core_thread_active) {
                updateProfileUi(flags, null, true);
                setButtonsEnabled(false);
            } else if (event.res_id == R.string.core_thread_inactive) {
                updateProfileUi(flags, null, false);
                // For type 7 the buttons always unlock when the core thread stops. Other types
                // keep them locked while the injector still runs.
                if (configUtil.getTunnelType() != 7) {
                    setButtonsEnabled(!InjectorService.isRunning);
                } else {
                    setButtonsEnabled(true);
                }
            }
        } else {
            updateProfileUi(flags | 0x10000, event.profile_override, active);
        }

        switch (event.res_id) {
            case R.string.auth_failed:
                onDisconnected();
                statusView.setTextColor(Color.RED);
                statusView.setText("Wrong Account!");
                progressBar.setColor(getResources().getColor(R.color.colorError));
                progressBar.setProgressWithAnimation(0);
                break;
            case R.string.connected:
                mainScrollView.fullScroll(View.FOCUS_UP);
                progressBar.setColor(getResources().getColor(R.color.connect_color));
                progressBar.setProgress(100);
                break;
            case R.string.tun_iface_create:
                if (!connected_initial) {
                    ok_dialog(resString(R.string.tun_ko_title), resString(R.string.tun_ko_error));
                }
                break;
            case R.string.tap_not_supported:
                if (!connected_initial) {
                    ok_dialog(resString(R.string.tap_unsupported_title), resString(R.string.tap_unsupported_error));
                }
                break;
            case R.string.connecting:
                progressBar.setColor(getResources().getColor(R.color.connect_color));
                progressBar.setProgress(100);
                break;
            case R.string.warn_msg:
                warnFlag = 4;
                ok_dialog(resString(R.string.warning_title), event.info, new WarningCallback(this));
                break;
            case R.string.info_msg:
                // The 9-character "OPEN_URL:" prefix is removed, and the remainder opens only if
                // some activity can handle it.
                if (event.info.startsWith("OPEN_URL:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.info.substring(9)));
                    intent.putExtra("com.android.browser.application_id", getPackageName());
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                }
                break;
        }
        // Only events with priority 1 or higher change the icon and the status. A connected event
        // also shows the connection details and a toast.
        if (event.priority >= 1) {
            if (event.icon_res_id >= 0)
                statusIcon.setImageResource(event.icon_res_id);

            if (event.res_id == R.string.connected) {
                progressBar.setColor(getResources().getColor(R.color.connect_color));
                progressBar.setProgress(100);
                MDToast.makeText(OpenVPNClient.this, "Connected", MDToast.LENGTH_SHORT, 1).show();
                isUpdateCheckManual = false;
                setStatusResource(event.res_id);
                ClientAPI_ConnectionInfo ci = event.conn_info;
                if (ci != null)
                    showConnectionInfo(ci);
            } else if (event.info.length() > 0)
                setStatusText(String.format("%s : %s", resString(event.res_id), event.info));
            else
                setStatusResource(event.res_id);
        }
        updateConnectionStats();
        int tunnelType = configUtil.getTunnelType();
        // These blocks override the status from service flags rather than from the event. They run
        // in order, so for a type-8 network in SSH mode the last block decides. Of each setText
        // pair, the literal text shown last is the one that stays.
        if (tunnelType == 6 || tunnelType == 8 || tunnelType == 9) {
            setButtonsEnabled(!InjectorService.isRunning);
            if (SocksDNSService.isRunning) {
                statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.connect_color));
                statusView.setText(getResources().getString(R.string.connected));
                statusView.setText("Connected");
                setButtonsEnabled(false);
                if (isConnecting) {
                    statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accent_color));
                    statusView.setText(getResources().getString(R.string.connecting));
                    statusView.setText("Connecting");
                }
            } else {
                statusView.setTextColor(getResources().getColor(R.color.accent_color));
                statusView.setText(getResources().getString(R.string.disconnected));
                statusView.setText("Disconnected");
            }

        }

        if (tunnelType == 8) {
            setButtonsEnabled(!InjectorService.isRunning);
            if (InjectorService.isRunning) {
                statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.connect_color));
                statusView.setText(getResources().getString(R.string.connected));
                statusView.setText("Connected");
                setButtonsEnabled(false);
                if (isConnecting) {
                    statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accent_color));
                    statusView.setText(getResources().getString(R.string.connecting));
                    statusView.setText("Connecting");
                }
            } else {
                statusView.setTextColor(getResources().getColor(R.color.accent_color));
                statusView.setText(getResources().getString(R.string.disconnected));
                statusView.setText("Disconnected");
            }
        }

        if (configUtil.getConnectionType().equals("OPEN_SSH")) {
            setButtonsEnabled(!InjectorService.isRunning);
            if (InjectorService.isRunning) {
                statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.connect_color));
                statusView.setText(getResources().getString(R.string.connected));
                statusView.setText("Connected");
                setButtonsEnabled(false);
                if (isConnecting) {
                    statusView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.accent_color));
                    statusView.setText(getResources().getString(R.string.connecting));
                    statusView.setText("Connecting");
                }
            } else {
                statusView.setTextColor(getResources().getColor(R.color.accent_color));
                statusView.setText(getResources().getString(R.string.disconnected));
                statusView.setText("Disconnected");
            }
        }

        // After an autostart connect, if the setting is on, the activity closes one second later
        // through ActionRunnable mode 5. If a warning dialog is open, the stage is stored in
        // warnFlag instead.
        if (event.res_id == R.string.connected && resultStage != 1) {
            if (prefUtil.get_boolean("autostart_finish_on_connect", false)) {
                if (warnFlag == 4) {
                    warnFlag = resultStage;
                    return;
                }
                new Handler().postDelayed(new ActionRunnable(this, 5), 1000);
                return;
            }
            resultStage = 1;
        }
    }

    public void rateApp(View v) {
        openMarketPage();
    }

    /**
     * Removing before posting keeps at most one refresh pending, however often this is called.
     */
    public final void scheduleUiRefresh() {
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 1000);
    }

    @Override
    public void updateByteCount(long inBytes, long outBytes, long diffIn, long diffOut) {
        Resources res = getResources();
        String byteIn = CoreAppUtils.humanReadableByteCount(inBytes, false, res);
        String byteOut = CoreAppUtils.humanReadableByteCount(outBytes, false, res);
        runOnUiThread(new ByteCountRunnable(this, byteIn, byteOut));
    }

    @Override
    public void updateConnectionTime(long duration) {
        runOnUiThread(new ConnectionTimeRunnable(duration, this));
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, int version) {
        mainHandler.post(new StatusRunnable(this, state, 1));
        switch (state) {
            case "Connecting":
            case "Reconnecting":
                mainHandler.post(new ActionRunnable(this, 1));
                break;
            case "Connected":
                mainHandler.post(new ActionRunnable(this, 0));
                break;
            case "Disconnected":
                mainHandler.post(new ActionRunnable(this, 2));
                break;
        }
    }

    /**
     * Automatic or empty selection names the server at serverIndex (0 moved to 1). Otherwise a
     * single profile is used directly, several profiles use the stored name, and no list gives
     * "UNDEFINED_PROFILE".
     */
    public final String getSelectedProfileName() {
        OpenVPNService.ProfileList pl = profile_list();
        String actualSelectionCheck = configUtil.getServerSelectedName();
        if (actualSelectionCheck.contains("Auto") || actualSelectionCheck.isEmpty()) {
            try {
                return getServersArray(serverType).getJSONObject(serverIndex == 0 ? 1 : serverIndex).getString("Name");
            } catch (JSONException jsonException) {
            }
        }
        String name = pl != null && pl.size() > 0 ? (pl.size() == 1 ? pl.get(0).get_name() : configUtil.getServerSelectedName()) : null;
        return name != null ? name : "UNDEFINED_PROFILE";
    }

    /**
     * Resets serverType to OPENVPN and then derives it from the network's tunnel type and getOVPN.
     * Type 7 always ends as OPENVPN. A reset returns the selection to "Auto Server". The server
     * list and .ovpn files are then rebuilt for the new serverType.
     */
    public final void updateNetworkUi(boolean reset) {
        ImageView tweakIcon = findViewById(R.id.tweak_icon);
        TextView network_name = findViewById(R.id.tweak_name);
        TextView network_info = findViewById(R.id.tvNetworkgInfo);

        try {
            JSONObject obj = getSelectedNetwork();
            String tweakName = obj.getString("Name");
            String targetInfo = obj.getString("Info");
            network_name.setText(tweakName);
            network_info.setText(targetInfo);
            tweakIcon.setImageResource(networkAdapter.getIcon(tweakName.toLowerCase()));
            int tunnelType = getSelectedNetwork().getInt("TunnelType");
            serverType = ServerType.OPENVPN;
            if (tunnelType == 0) {
                if (configUtil.getOVPN()) {
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.tcpv4_normal);
                } else {
                    serverType = ServerType.SSH;
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.ssh_direct);
                }
            } else if (tunnelType == 1) {
                if (configUtil.getOVPN()) {
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.tcpv4_payload);
                } else {
                    serverType = ServerType.SSH;
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.ssh_payload);
                }
            } else if (tunnelType == 2) {
                if (configUtil.getOVPN()) {
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.tcpv4_proxy);
                } else {
                    serverType = ServerType.SSH;
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.ssh_proxy);
                }
            } else if (tunnelType == 3) {
                if (configUtil.getOVPN()) {
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.tcpv4_ssl_tls);
                } else {
                    serverType = ServerType.SSH;
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.ssh_tls);
                }
            } else if (tunnelType == 4) {
                if (configUtil.getOVPN()) {
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.tcpv_payload);
                } else {
                    serverType = ServerType.SSH;
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.ssh_payload);
                }
            } else if (tunnelType == 5) {
                if (configUtil.getOVPN()) {
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.tcpv4_ssl_proxy);
                } else {
                    serverType = ServerType.SSH;
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.ssh_ssl_proxy);
                }
            } else if (tunnelType == 6) {
                TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                tunnelTypeView.setText(R.string.tcpv4_hysteria);
                serverType = ServerType.HYSTERIA_UDP;
            } else if (tunnelType == 7) {
                if (configUtil.getOVPN()) {
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.udpv4_normal);
                } else {
                    serverType = ServerType.SSH;
                    TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                    tunnelTypeView.setText(R.string.ssh_dropbear);
                }
                serverType = ServerType.OPENVPN;


            } else if (tunnelType == 8) {
                updateServerUi();
                TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                tunnelTypeView.setText(R.string.v2ray);
                serverType = ServerType.V2RAY;
            } else if (tunnelType == 9) {
                updateServerUi();
                TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                tunnelTypeView.setText(R.string.ssh_dnstt);
                serverType = ServerType.DNSTT;

            } else if (tunnelType == 10) {
                TextView tunnelTypeView = findViewById(R.id.tunnel_type);
                tunnelTypeView.setText(R.string.ovpn_dnstt);
                serverType = ServerType.DNSTT;
            }
            if (reset) {
                configUtil.setServerSelectedPosition(0);
                configUtil.setServerSelectedName("Auto Server");
            }
            updateServerUi();
            loadServers();
        } catch (JSONException e) {

        }
    }

    /**
     * Shows the name and category of the selected server, with the adapter's flag or a generic
     * server icon. A missing Category key is caught and leaves the views as they were.
     */
    public final void updateServerUi() {
        ImageView flagImageView = findViewById(R.id.img_selected_country);
        TextView titleTextView = findViewById(R.id.select_server_name);
        TextView countryNameTextView = findViewById(R.id.tvNetworkInfo);

        try {
            JSONObject server = getSelectedServer();
            String selectedName = server.getString("Name");
            String category = server.getString("Category");

            countryNameTextView.setText(category);
            titleTextView.setText(selectedName);

            Drawable countryDrawable = server_adapter.getFlag(selectedName);
            if (countryDrawable != null) {
                flagImageView.setImageDrawable(countryDrawable);
            } else {
                flagImageView.setImageResource(R.drawable.ic_server);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * The expansion state lives in preferences, so it persists across launches. onTouch flips it.
     */
    public final void updateDetailsVisibility() {
        boolean expand_stats = prefUtil.get_boolean("expand_stats", false);
        statsExpansionGroup.setVisibility(expand_stats ? View.VISIBLE : View.GONE);
        detailsToggleView.setText(!expand_stats ? R.string.touch_more : R.string.touch_less);
    }

    /**
     * ConfirmClickListener mode 1 clears the data, and No only dismisses the dialog.
     */
    public final void showClearDataDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage("Are you sure you want to Clear App Data?");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new ConfirmClickListener(this, 1));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new CancelClickListener());

        alertDialog.show();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true for every editor action, consuming the IME action so the keyboard's action
        // key does nothing further.
        return true;
    }

    @Override
    public void onGenerate(String value) {
    }

    @Override
    public void onGeneratePayload(String payload) {
    }

    @Override
    public void onGeneratorClose() {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onUpdateError(String error) {
    }
}
