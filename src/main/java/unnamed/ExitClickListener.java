/*
 * Handles the exit dialog's buttons. Exit (kind 0) disconnects the same way the disconnect
 * broadcast does, stops InjectorService and closes the screen. Minimize (any other kind) only
 * shows the home screen, so the tunnel keeps running.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.eltatia.tunnel.activities.OpenVPNClient;
import com.eltatia.tunnel.service.InjectorService;

import config.ConfigUtil;

/** 0 Exit: the tunnel and its services stop and the screen closes; 1 Minimize: home screen. */
public class ExitClickListener implements DialogInterface.OnClickListener {
    private final OpenVPNClient client;
    private final int kind;

    public ExitClickListener(OpenVPNClient client, AlertDialog.Builder builder, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            // UDP mode is stopped through stopUdp, any other mode through onDisconnected, and only
            // then is the service stopped.
            if (ConfigUtil.getInstance(client).isUDP()) client.stopUdp();
            else client.onDisconnected();
            client.stopService(new Intent(client, InjectorService.class));
            client.finish();
        } else {
            // FLAG_ACTIVITY_NEW_TASK lets the launcher come up in its own task.
            client.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
