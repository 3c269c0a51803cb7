/*
 * Stores and reads saved passwords in SharedPreferences under one key per password type and
 * profile. Writes use apply, so they land in memory at once and reach disk later.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

/** Saved passwords, by type ("auth", "pk") and profile. */
public class PasswordUtil {
    private final SharedPreferences sp;

    public PasswordUtil(SharedPreferences sp) { this.sp = sp; }

    /**
     * For example, type "auth" and profile "home" give the key "pw.auth.home".
     */
    private static String key(String type, String profile) { return "pw." + type + "." + profile; }

    /**
     * Returns null when nothing is saved for that type and profile.
     */
    public String get(String type, String profile) { return sp.getString(key(type, profile), null); }

    public void set(String type, String profile, String password) { sp.edit().putString(key(type, profile), password).apply(); }

    public void remove(String type, String profile) { sp.edit().remove(key(type, profile)).apply(); }
}
