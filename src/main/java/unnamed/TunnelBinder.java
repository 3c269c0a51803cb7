/*
 * Binder handed to clients when they bind, through which they reach the TunnelService it was built
 * with.
 */
package unnamed;

import android.os.Binder;

import com.eltatia.tunnel.service.TunnelService;

public class TunnelBinder extends Binder {
    private final TunnelService service;

    public TunnelBinder(TunnelService service) { this.service = service; }

    public TunnelService getService() { return service; }
}
