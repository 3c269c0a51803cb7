/*
 * Keeps one Bundle in a static field so any component in the process can read what another stored;
 * the last setBundle wins, and getBundle returns null until one is set.
 */
package app.tunnel.vpncommons.utils;

import android.os.Bundle;

/** Hands a bundle (the auth URL) from the main screen to the tunnel parts. */
public class DataHolder {
    private static Bundle bundle;

    public static void setBundle(Bundle b) { bundle = b; }

    public static Bundle getBundle() { return bundle; }
}
