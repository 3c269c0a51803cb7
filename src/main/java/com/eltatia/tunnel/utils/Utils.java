/*
 * Small app-wide helpers; restart_app starts OpenVPNClient in a new task that replaces the current
 * one.
 */
package com.eltatia.tunnel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.eltatia.tunnel.activities.OpenVPNClient;

public class Utils {
    /** Relaunches the main screen in a fresh task. */
    public static void restart_app(Context context) {
        Intent intent = new Intent(context, OpenVPNClient.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // Only an Activity can be finished; from any other context the cleared task is enough.
        if (context instanceof Activity) ((Activity) context).finish();
    }
}
