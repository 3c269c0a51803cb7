/*
 * Holds the user's proxy names and the selected one, loaded from SharedPreferences when the object
 * is built. Names and the selection change only in memory until save() writes both back;
 * credentials are stored separately under "proxy_creds." plus the name and are removed at once.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** The HTTP proxies the user set up; "None" stands for no proxy and is always first. */
public class ProxyList {
    public static final String NONE = "None";
    private final SharedPreferences sp;
    private final Set<String> names;
    private String enabled;

    public ProxyList(SharedPreferences sp) {
        this.sp = sp;
        // The stored set is copied into a LinkedHashSet, so later edits to names leave the set
        // that SharedPreferences returned untouched.
        names = new LinkedHashSet<>(sp.getStringSet("proxy_names", new LinkedHashSet<>()));
        enabled = sp.getString("proxy_enabled", null);
    }

    public int size() { return names.size(); }

    /**
     * With withNone, "None" comes first, followed by the saved names in set order.
     */
    public String[] get_name_list(boolean withNone) {
        ArrayList<String> list = new ArrayList<>();
        if (withNone) list.add(NONE);
        list.addAll(names);
        return list.toArray(new String[0]);
    }

    /**
     * A selection that is no longer among the names, for example after remove, counts as unset and
     * gives "None" or null.
     */
    public String get_enabled(boolean withNone) {
        if (enabled != null && names.contains(enabled)) return enabled;
        return withNone ? NONE : null;
    }

    /**
     * Kept in memory only; save() must be called for it to last, and get_enabled ignores it unless
     * the name is in the list.
     */
    public void set_enabled(String name) { enabled = name; }

    public boolean is_none(String name) { return name == null || NONE.equals(name); }

    public boolean has_saved_creds(String name) { return sp.contains("proxy_creds." + name); }

    public void forget_creds(String name) { sp.edit().remove("proxy_creds." + name).apply(); }

    /**
     * The credentials are deleted right away, but the name stays stored until save().
     */
    public void remove(String name) {
        names.remove(name);
        forget_creds(name);
    }

    /**
     * Both values are written in one apply; a null selection is stored as a removed key by
     * putString.
     */
    public void save() { sp.edit().putStringSet("proxy_names", new LinkedHashSet<>(names)).putString("proxy_enabled", enabled).apply(); }
}
