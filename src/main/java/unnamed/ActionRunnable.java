/*
 * Runs one step on OpenVPNClient, reading and writing its fields directly, so it has to run on the
 * thread that owns those views. Steps 0, 1, 2 and 6 keep isConnecting, the buttons and the status
 * widgets in line with the connection; step 3 keeps itself going by asking the client to schedule
 * another refresh. A kind outside 0 to 7 does nothing.
 */
package unnamed;

import com.eltatia.tunnel.R;
import com.eltatia.tunnel.activities.OpenVPNClient;

/** The main screen's posted steps; kind picks the step. */
public class ActionRunnable implements Runnable {
    private final OpenVPNClient client;
    private final int kind;

    public ActionRunnable(OpenVPNClient client, int kind) {
        this.client = client;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: // connected
                client.isConnecting = false;
                // Buttons stay disabled while connected and while connecting; only the
                // disconnected and stopped steps enable them again.
                client.setButtonsEnabled(false);
                client.progressBar.setColor(client.getResources().getColor(R.color.connect_color));
                client.progressBar.setProgress(100);
                client.updateStatusColor();
                break;
            case 1: // connecting
                client.isConnecting = true;
                client.setButtonsEnabled(false);
                break;
            case 2: // disconnected
                client.isConnecting = false;
                client.setButtonsEnabled(true);
                client.progressBar.setProgress(0);
                break;
            case 3: // periodic refresh while a connection is up
                // The refresh loop ends on the first run after the client becomes inactive,
                // because nothing schedules the next run.
                if (client.is_active()) {
                    client.updateConnectionStats();
                    client.scheduleUiRefresh();
                }
                break;
            case 4: // the dynamic challenge expired
                client.updateProfileUi(0x10000, null, client.is_active());
                break;
            case 5: // finish on connect
                client.finish();
                break;
            case 6: // the socks side stopped
                // Clears the shared static flag as well as this screen's state, so other code
                // reading forceConnected sees the stop.
                OpenVPNClient.forceConnected = false;
                client.isConnecting = false;
                client.setStatusText(client.getString(R.string.disconnected));
                client.setButtonsEnabled(true);
                break;
            case 7: // first sync once the screen is up
                client.setStarterButton();
                client.updateStatusColor();
                break;
        }
    }
}
