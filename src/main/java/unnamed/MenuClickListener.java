/*
 * Handles clicks on the main screen's menu items by calling OpenVPNClient, picked by kind. Kinds 3
 * and 4 show a list dialog over the client's adapter and store the picked row in configUtil before
 * refreshing that part of the screen.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.eltatia.tunnel.R;
import com.eltatia.tunnel.activities.OpenVPNClient;

import org.json.JSONObject;

/** 0 theme colours, 1 update check by hand, 2 exit dialog, 3 server picker, 4 network picker. */
public class MenuClickListener implements View.OnClickListener {
    private final OpenVPNClient client;
    private final int kind;

    public MenuClickListener(OpenVPNClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                client.showColorChooser();
                break;
            case 1:
                // The flag is set before checkUpdates runs, so that call already sees the check as
                // one the user asked for.
                client.isUpdateCheckManual = true;
                client.checkUpdates();
                break;
            case 2:
                client.showExitDialog();
                break;
            case 3:
                new AlertDialog.Builder(client, R.style.AlertDialogTheme).setTitle("Servers")
                        .setAdapter(client.server_adapter, (d, which) -> {
                            // The row index serves as both the stored position and the index into
                            // listProfiles, so the adapter's rows have to line up with that list.
                            client.configUtil.setServerSelectedPosition(which);
                            client.configUtil.setServerSelectedName(client.listProfiles.get(which));
                            client.updateServerUi();
                        }).show();
                break;
            case 4:
                new AlertDialog.Builder(client, R.style.AlertDialogTheme).setTitle("Networks")
                        .setAdapter(client.networkAdapter, (d, which) -> {
                            JSONObject network = client.networkList.get(which);
                            // optString gives an empty name when a network has no "Name" entry.
                            client.configUtil.setNetworkSelectedName(network.optString("Name"));
                            client.updateNetworkUi(true);
                        }).show();
                break;
        }
    }
}
