/*
 * Handles the positive button of three dialogs, picked by kind. The first constructor serves the
 * name dialogs: kind 1 asks the launcher to pin a shortcut that reopens the app with the profile
 * name as an autostart extra, and kind 0 renames the profile to the text typed. The second
 * constructor sets kind 2 with a ProxyList, for deleting a proxy.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.eltatia.tunnel.R;
import com.eltatia.tunnel.activities.OpenVPNClient;

import net.openvpn.openvpn.ProxyList;

/** Positive button of: 1 create shortcut, 0 rename profile, the proxy delete confirm. */
public class DialogClickListener implements DialogInterface.OnClickListener {
    private final OpenVPNClient client;
    private final String name;
    private final EditText edit;
    private final int kind;
    private final ProxyList proxyList;

    public DialogClickListener(OpenVPNClient client, String name, EditText edit, int kind) {
        this.client = client;
        this.name = name;
        this.edit = edit;
        this.kind = kind;
        // With this constructor the proxy branch never runs, so a kind other than 0 or 1 does
        // nothing.
        this.proxyList = null;
    }

    public DialogClickListener(OpenVPNClient client, ProxyList proxyList, String proxyName) {
        this.client = client;
        this.name = proxyName;
        this.edit = null;
        this.kind = 2;
        this.proxyList = proxyList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button, such as negative or neutral, leaves everything as it is.
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        if (kind == 1) {
            Intent intent = new Intent(client, OpenVPNClient.class).setAction(Intent.ACTION_VIEW)
                    .putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", name);
            String label = edit.getText().toString();
            // The shortcut id is "profile:" followed by the profile name, so pinning the same
            // profile again reuses the id; the label comes from the edit field and the profile
            // from the stored name.
            ShortcutManagerCompat.requestPinShortcut(client, new ShortcutInfoCompat.Builder(client, "profile:" + name)
                    .setShortLabel(label).setIcon(IconCompat.createWithResource(client, R.drawable.ic_launcher))
                    .setIntent(intent).build(), null);
        } else if (kind == 0) {
            client.renameProfile(name, edit.getText().toString());
        } else if (proxyList != null) {
            // The name and its saved credentials are removed, the list is written back, and then
            // the screen is rebuilt so the spinner no longer shows the proxy.
            proxyList.remove(name);
            proxyList.save();
            client.gen_ui_reset_event(true);
        }
    }
}
