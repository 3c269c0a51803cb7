/*
 * Listens for changes to the default network. Both a network becoming available and a network
 * being lost call networkStateChange with the same arguments, so the service cannot tell the two
 * apart.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import com.eltatia.tunnel.service.TunnelService;

/** Default network changes are logged by the service. */
public class TunnelNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final TunnelService service;

    public TunnelNetworkCallback(TunnelService service) { this.service = service; }

    @Override
    public void onAvailable(Network network) { service.networkStateChange(service, false); }

    @Override
    public void onLost(Network network) { service.networkStateChange(service, false); }
}
