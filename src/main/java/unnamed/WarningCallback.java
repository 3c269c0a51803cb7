/*
 * Dismiss handler for a warning dialog. It resets the client's warnFlag and may run a deferred
 * action.
 */
package unnamed;

import android.content.DialogInterface;

import com.eltatia.tunnel.activities.OpenVPNClient;

/** When the warning closes: a connect that came meanwhile finishes the screen as it would have. */
public class WarningCallback implements DialogInterface.OnDismissListener {
    private final OpenVPNClient client;

    public WarningCallback(OpenVPNClient client) { this.client = client; }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The flag is read before it is reset to 1. Any value other than 4 at dismiss time makes
        // ActionRunnable run with code 5 on this same thread.
        boolean connectedMeanwhile = client.warnFlag != 4;
        client.warnFlag = 1;
        if (connectedMeanwhile) new ActionRunnable(client, 5).run();
    }
}
