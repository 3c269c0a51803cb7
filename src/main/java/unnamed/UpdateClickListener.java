/*
 * Click handler for the config-update dialog. It closes the dialog and refreshes the screen from
 * the stored config.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.eltatia.tunnel.activities.OpenVPNClient;

/** The update dialog's button: the new config (already saved) is loaded into the screen. */
public class UpdateClickListener implements View.OnClickListener {
    private final OpenVPNClient client;
    private final Dialog dialog;

    public UpdateClickListener(OpenVPNClient client, String url, Dialog dialog) {
        this.client = client;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, so the dialog is gone before loadNetworks reloads the network list and
        // updateNetworkUi(true) redraws it.
        dialog.dismiss();
        client.loadNetworks();
        client.updateNetworkUi(true);
    }
}
