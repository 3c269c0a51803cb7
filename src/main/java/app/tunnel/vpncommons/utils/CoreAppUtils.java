/*
 * Formats a byte count as text with one decimal place and a decimal or binary unit prefix.
 */
package app.tunnel.vpncommons.utils;

import android.content.res.Resources;

import java.util.Locale;

public class CoreAppUtils {
    /** Bytes with a unit: powers of 1000 when si, else 1024 ("1.5 KB" / "1.5 KiB"). */
    public static String humanReadableByteCount(long bytes, boolean si, Resources res) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the power of unit the count reaches. For example, 1536 with 1024 gives log 1536 /
        // log 1024 ≈ 1.06, so exp is 1, the prefix is K and the result prints 1.5 KiB.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "KMGTPE".charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
