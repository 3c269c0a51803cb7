/*
 * Takes the service out of the foreground, removing its notification, and then stops it.
 */
package unnamed;

import com.eltatia.tunnel.service.TunnelService;

public class StopServiceRunnable implements Runnable {
    private final TunnelService service;

    public StopServiceRunnable(TunnelService service) { this.service = service; }

    @Override
    public void run() {
        service.stopForeground(true);
        service.stopSelf();
    }
}
