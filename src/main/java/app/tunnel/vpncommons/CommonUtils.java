/*
 * Reads the device's ANDROID_ID from secure settings through the given context's content resolver.
 */
package app.tunnel.vpncommons;

import android.content.Context;
import android.provider.Settings;

public class CommonUtils {
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
