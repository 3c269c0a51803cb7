/*
 * Reacts to two TunnelService actions; any other action is ignored. Both actions first stop the
 * tunnel.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltatia.tunnel.service.TunnelService;

/** Stop: the tunnel stops and the service ends. Restart: the tunnel stops and starts again. */
public class StateReceiver extends BroadcastReceiver {
    private final TunnelService service;

    public StateReceiver(TunnelService service) { this.service = service; }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TunnelService.TUNNEL_SSH_STOP_SERVICE.equals(intent.getAction())) {
            service.stopTunnel();
            service.endTunnelService();
        } else if (TunnelService.TUNNEL_SSH_RESTART_SERVICE.equals(intent.getAction())) {
            service.stopTunnel();
            // startTunnel runs on a new thread, so onReceive returns without waiting for the
            // tunnel to come up.
            new Thread(new TunnelRunnable(service)).start();
        }
    }
}
