/*
 * Handles broadcast actions for the main screen by calling methods on the OpenVPNClient it was
 * built with. Any other action is ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltatia.tunnel.activities.OpenVPNClient;

import config.ConfigUtil;

/** "DISCONNECT" ends the connection; "CONTINUE" goes on with the VPN permission step. */
public class ActionReceiver extends BroadcastReceiver {
    private final OpenVPNClient client;

    public ActionReceiver(OpenVPNClient client) { this.client = client; }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("DISCONNECT".equals(intent.getAction())) {
            // The transport setting decides how to disconnect: UDP mode stops the UDP side,
            // anything else goes through onDisconnected.
            if (ConfigUtil.getInstance(context).isUDP()) client.stopUdp();
            else client.onDisconnected();
        } else if ("CONTINUE".equals(intent.getAction())) {
            client.requestVpnPermission();
        }
    }
}
