/*
 * Activity that builds its layout in code: a LabeledSwitch, then status, address and port text
 * views. The port comes from the h_port preference with non-digits removed. The switch's toggles
 * go to MultiCallbackAdapter, which is given the activity itself. getIPAddress finds the device's
 * own address for display.
 */
package com.eltatia.tunnel.wifi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.angads25.toggle.widget.LabeledSwitch;

import config.ConfigUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import unnamed.MultiCallbackAdapter;

/** Wi-Fi sharing: a switch that runs ProxyService on the saved port, with the address and port to use. */
public class MainActivityWifi extends Activity {
    public LabeledSwitch proxySwitch;
    public String port;
    public SharedPreferences preferences;
    public TextView portText, addressText, statusText;
    public ConfigUtil mConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mConfig = ConfigUtil.getInstance(this);
        // Keeps only digits, so a saved "8080 " becomes 8080; the default is 8282, and a value
        // with no digits becomes empty.
        port = preferences.getString("h_port", "8282").replaceAll("\\D", "");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        proxySwitch = new LabeledSwitch(this);
        // Toggle handling lives in MultiCallbackAdapter, which is handed this activity.
        proxySwitch.setOnToggledListener(new MultiCallbackAdapter(0, this));
        statusText = new TextView(this);
        addressText = new TextView(this);
        portText = new TextView(this);
        portText.setText(port);
        root.addView(proxySwitch);
        root.addView(statusText);
        root.addView(addressText);
        root.addView(portText);
        setContentView(root);
    }

    /** The device's first non-loopback IPv4 address (or IPv6 when useIPv4 is false). */
    public String getIPAddress(boolean useIPv4) {
        // Walks the interfaces and their addresses in the order the system returns them and takes
        // the first match; an error and no match both give an empty string.
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // Comparing instanceof Inet4Address with useIPv4 picks the family in one test:
                    // true wants IPv4, and false accepts any address that isn't IPv4.
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) return addr.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
