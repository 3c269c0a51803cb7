/*
 * Typed accessors over the app's default SharedPreferences, with one key per setting and a default
 * when it is unset. getInstance shares one instance and rebuilds it when a different application
 * context is passed. Writes use apply, so later reads see them at once while the disk write
 * happens in the background. Strings default to empty except the server name, connection type and
 * server type, and booleans default to false except ovpn.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The connection settings the main screen computes and the tunnel parts read, kept in the default preferences. */
public class ConfigUtil {
    private static ConfigUtil instance;
    private final SharedPreferences sp;
    private final Context app;

    public ConfigUtil(Context context) {
        // Only the application context is kept, so the shared static instance never holds an
        // Activity.
        app = context.getApplicationContext();
        sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized ConfigUtil getInstance(Context context) {
        // Every caller with the same application context shares one instance.
        if (instance == null || instance.app != context.getApplicationContext()) instance = new ConfigUtil(context);
        return instance;
    }

    private String str(String k, String d) { return sp.getString(k, d); }
    /**
     * Each call opens its own editor and applies a single key.
     */
    private void put(String k, String v) { sp.edit().putString(k, v).apply(); }
    private boolean bool(String k) { return sp.getBoolean(k, false); }
    private void put(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }

    public String getUsername() { return str("VPN_USERNAME", ""); }
    public String getPassword() { return str("VPN_PASSWORD", ""); }
    /**
     * "Auto Server" until a server is chosen.
     */
    public String getServerSelectedName() { return str("server_name", "Auto Server"); }
    public void setServerSelectedName(String v) { put("server_name", v); }
    public void setServerSelectedPosition(int v) { sp.edit().putInt("server_position", v).apply(); }
    public String getNetworkSelectedName() { return str("network_name", ""); }
    public void setNetworkSelectedName(String v) { put("network_name", v); }
    /**
     * OPEN_VPN until set.
     */
    public String getConnectionType() { return str("connection_type", "OPEN_VPN"); }
    public void setConnectionType(String v) { put("connection_type", v); }
    public String getSSHHost() { return str("ssh_host", ""); }
    public void setSSHHost(String v) { put("ssh_host", v); }
    public String getSSHPort() { return str("ssh_port", ""); }
    public void setSSHPort(String v) { put("ssh_port", v); }
    public String getSSLPort() { return str("ssl_port", ""); }
    public void setSSLPort(String v) { put("ssl_port", v); }
    public void setCategory(String v) { put("category", v); }
    public void setTCPSSH(String v) { put("ssh_tcp", v); }
    public void setSSLSSH(String v) { put("ssh_ssl", v); }
    public void setSSHProxyPort(String v) { put("ssh_proxy_port", v); }
    /**
     * TunnelManagerHelper starts a client thread only for 6 and 9; the default is 0.
     */
    public int getTunnelType() { return sp.getInt("tunnel_type", 0); }
    public void setTunnelType(int v) { sp.edit().putInt("tunnel_type", v).apply(); }
    public boolean isUDP() { return bool("udp"); }
    public void setUdp(boolean v) { put("udp", v); }
    public void setCustomPayload(boolean v) { put("custom_payload", v); }
    public void setIsQueryMode(boolean v) { put("query_mode", v); }
    public boolean isQueryMode() { return bool("query_mode"); }
    public String getFrontQuery() { return str("front_query", ""); }
    public void setFrontQuery(String v) { put("front_query", v); }
    public String getBackQuery() { return str("back_query", ""); }
    public void setBackQuery(String v) { put("back_query", v); }
    public String getProxy() { return str("proxy", ""); }
    public void setProxy(String v) { put("proxy", v); }
    public String getProxyPort() { return str("proxy_port", ""); }
    public void setProxyPort(String v) { put("proxy_port", v); }
    public boolean isCustomSSLPortEnable() { return bool("custom_ssl_port"); }
    public void setCustomSSLPortEnable(boolean v) { put("custom_ssl_port", v); }
    public String getSni() { return str("sni", ""); }
    public void setSni(String v) { put("sni", v); }
    public String getHTTPayload() { return str("payload", ""); }
    public void setHTTPayload(String v) { put("payload", v); }
    /**
     * These three values are what DNSTunnelThread hands to the DNSTT client.
     */
    public String getDNSpublicKey() { return str("dns_key", ""); }
    public void setDNSpublicKey(String v) { put("dns_key", v); }
    public String getDNSserverName() { return str("dns_name", ""); }
    public void setDNSserverName(String v) { put("dns_name", v); }
    public String getDNSaddress() { return str("dns_address", ""); }
    public void setDNSaddress(String v) { put("dns_address", v); }
    /**
     * "OpenVPN" until set.
     */
    public String getServerType() { return str("server_type", "OpenVPN"); }
    public void setServerType(String v) { put("server_type", v); }
    public boolean getEnableFreeServer() { return bool("free_server"); }
    public void setEnableFreeServer(boolean v) { put("free_server", v); }
    public String getFreeServerUsername() { return str("free_user", ""); }
    public void setFreeServerUsername(String v) { put("free_user", v); }
    public String getFreeServerPassword() { return str("free_pass", ""); }
    public void setFreeServerPassword(String v) { put("free_pass", v); }
    /**
     * Read-only here: this class has no setter for it.
     */
    public String getCustomServer() { return str("custom_server", ""); }
    public String getimg1() { return str("img1", ""); }
    public void setimg1(String v) { put("img1", v); }
    public String getimg2() { return str("img2", ""); }
    public void setimg2(String v) { put("img2", v); }
    public String getimg3() { return str("img3", ""); }
    public void setimg3(String v) { put("img3", v); }
    /**
     * The text UDPTunnelThread gives to HysteriaClient; empty when unset.
     */
    public String getUDPConfig() { return str("udp_config", ""); }
    public void setUDPConfig(String v) { put("udp_config", v); }
    /**
     * The one boolean that defaults to true.
     */
    public boolean getOVPN() { return sp.getBoolean("ovpn", true); }
    /**
     * Stored under hotspot; this class has no getter for it.
     */
    public void setEnableHotspot(boolean v) { put("hotspot", v); }
}
