/*
 * Toast that shows a custom TextView with white text on a background colour chosen by type, with
 * padding.
 */
package com.eltatia.tunnel.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/** A toast whose colour shows its type: 0 info, 1 success, 2 warning, 3 error. */
public class MDToast extends Toast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    private static final int[] COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFEF6C00, 0xFFC62828};

    public MDToast(Context context) { super(context); }

    /**
     * type indexes COLORS, so it must be 0 to 3; any other value throws
     * ArrayIndexOutOfBoundsException. The caller still has to call show.
     */
    public static MDToast makeText(Context context, String text, int duration, int type) {
        MDToast t = new MDToast(context);
        TextView v = new TextView(context);
        v.setText(text);
        v.setTextColor(Color.WHITE);
        v.setBackgroundColor(COLORS[type]);
        v.setPadding(24, 16, 24, 16);
        t.setView(v);
        t.setDuration(duration);
        return t;
    }
}
