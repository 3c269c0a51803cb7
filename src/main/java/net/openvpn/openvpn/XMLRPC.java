/*
 * Keeps one static application Context; initialize must run before anything reads context, which
 * stays null until then.
 */
package net.openvpn.openvpn;

import android.content.Context;

/** Remembers the application context for the profile machinery. */
public class XMLRPC {
    public static Context context;

    /**
     * The application context is kept instead of the passed one, so a stored activity is not held
     * after it is destroyed.
     */
    public static void initialize(Context ctx) { context = ctx.getApplicationContext(); }
}
