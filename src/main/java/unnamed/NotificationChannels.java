/*
 * Builds the tunnel service's three notification channels with minimum, low and high importance
 * and puts each in the "tunnel" group. The create methods only build channel objects; registering
 * them happens elsewhere through NotificationManager, and createNotificationGroup registers the
 * group the channels point at. These channel APIs need Android 8.0 (API 26) or later.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import com.eltatia.tunnel.service.TunnelService;

/** The service's three notification channels and their group. */
public class NotificationChannels {
    public static final String GROUP_ID = "tunnel";

    public static NotificationChannel createBackgroundChannel(String name) {
        // IMPORTANCE_MIN keeps background notices silent and out of the status bar.
        return new NotificationChannel(TunnelService.NOTIFICATION_CHANNEL_BG_ID, name, NotificationManager.IMPORTANCE_MIN);
    }

    public static NotificationChannel createStatusChannel(String name) {
        return new NotificationChannel(TunnelService.NOTIFICATION_CHANNEL_NEWSTATUS_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * IMPORTANCE_HIGH lets user-request notices make a sound and pop up over the screen.
     */
    public static NotificationChannel createUserRequestChannel(String name) {
        return new NotificationChannel(TunnelService.NOTIFICATION_CHANNEL_USERREQ_ID, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureBackgroundChannel(NotificationChannel c) {
        c.enableLights(false);
        c.setGroup(GROUP_ID);
    }

    public static void configureStatusChannel(NotificationChannel c) {
        c.enableLights(false);
        c.setGroup(GROUP_ID);
    }

    public static void configureUserRequestChannel(NotificationChannel c) {
        // Only the user-request channel turns vibration on; the other two turn lights off.
        c.enableVibration(true);
        c.setGroup(GROUP_ID);
    }

    public static void setLockscreenVisibility(NotificationChannel c) {
        // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its content.
        c.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
    }

    public static void createNotificationGroup(Context context) {
        // The group id matches the one the configure methods set, so the registered channels show
        // under one "Tunnel" heading.
        context.getSystemService(NotificationManager.class)
                .createNotificationChannelGroup(new NotificationChannelGroup(GROUP_ID, "Tunnel"));
    }
}
