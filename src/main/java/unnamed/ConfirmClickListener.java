/*
 * Handles two confirm dialogs. Kind 0 opens the tweak dialog and hands all its input views, and
 * the dialog itself, to InsertTweakClickListener, which saves the tweak. Any other kind wipes the
 * default preferences and the app's private files and then restarts the app.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.eltatia.tunnel.R;
import com.eltatia.tunnel.activities.OpenVPNClient;
import com.eltatia.tunnel.utils.Utils;

import java.io.File;

/** 0: the import warning's "Yes" opens the tweak dialog; 1: clears the app's preferences and files, then restarts. */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
    private final OpenVPNClient client;
    private final int kind;

    public ConfirmClickListener(OpenVPNClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            Dialog d = new Dialog(client);
            d.setContentView(R.layout.dialog_tweak);
            // The views are looked up only after setContentView, so they come from dialog_tweak;
            // passing the dialog lets the save handler close it.
            d.findViewById(R.id.tweak_save).setOnClickListener(new InsertTweakClickListener(client,
                    d.findViewById(R.id.tweak_name_edit), d.findViewById(R.id.tweak_type), d.findViewById(R.id.tweak_payload),
                    d.findViewById(R.id.tweak_proxy), d.findViewById(R.id.tweak_port), d.findViewById(R.id.tweak_proxy_switch), d,
                    d.findViewById(R.id.tweak_sni), d.findViewById(R.id.tweak_custom_port), d.findViewById(R.id.tweak_hysteria)));
            d.show();
        } else {
            // commit writes synchronously, so the cleared preferences are on disk before the
            // restart; apply would still be writing.
            PreferenceManager.getDefaultSharedPreferences(client).edit().clear().commit();
            File[] files = client.getFilesDir().listFiles();
            // listFiles returns null when the directory cannot be listed; only direct entries are
            // deleted, and File.delete does not remove a directory that still has contents.
            if (files != null) for (File f : files) f.delete();
            Utils.restart_app(client);
        }
    }
}
