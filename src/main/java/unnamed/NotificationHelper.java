/*
 * Puts a notification builder on the service's status channel, whose id TunnelService defines.
 */
package unnamed;

import android.app.Notification;

import com.eltatia.tunnel.service.TunnelService;

public class NotificationHelper {
    public static void setStatusChannel(Notification.Builder builder) {
        builder.setChannelId(TunnelService.NOTIFICATION_CHANNEL_NEWSTATUS_ID);
    }
}
