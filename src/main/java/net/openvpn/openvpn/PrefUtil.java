/*
 * Wraps SharedPreferences with string and boolean getters and setters. The by-profile variants
 * only build a combined key and then call the plain ones, so a per-profile value is an ordinary
 * preference under a longer key. Setters use apply, so values are visible in memory at once and
 * reach disk later.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

/** Preferences, global or per profile ("name.profile" keys). */
public class PrefUtil {
    private final SharedPreferences sp;

    public PrefUtil(SharedPreferences sp) { this.sp = sp; }

    /**
     * The parameters are profile then key, but the result puts the key first: profile "home" and
     * key "autostart" give "autostart.home".
     */
    private static String key(String profile, String key) { return key + "." + profile; }

    /**
     * Returns null when the key was never set.
     */
    public String get_string(String key) { return sp.getString(key, null); }

    public void set_string(String key, String value) { sp.edit().putString(key, value).apply(); }

    /**
     * The given default is returned when the key is absent.
     */
    public boolean get_boolean(String key, boolean def) { return sp.getBoolean(key, def); }

    public void set_boolean(String key, boolean value) { sp.edit().putBoolean(key, value).apply(); }

    public String get_string_by_profile(String profile, String key) { return get_string(key(profile, key)); }

    public void set_string_by_profile(String profile, String key, String value) { set_string(key(profile, key), value); }

    public boolean get_boolean_by_profile(String profile, String key, boolean def) { return get_boolean(key(profile, key), def); }

    public void set_boolean_by_profile(String profile, String key, boolean value) { set_boolean(key(profile, key), value); }
}
