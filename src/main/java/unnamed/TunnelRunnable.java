/*
 * Starts the tunnel on whatever thread runs it; StateReceiver runs it on a new thread.
 */
package unnamed;

import com.eltatia.tunnel.service.TunnelService;

public class TunnelRunnable implements Runnable {
    private final TunnelService service;

    public TunnelRunnable(TunnelService service) { this.service = service; }

    @Override
    public void run() { service.startTunnel(); }
}
