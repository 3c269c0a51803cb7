/*
 * Runnable, posted to the screen, that sets the client's status text from a string it captured.
 * The field kind picks how that string is read.
 */
package unnamed;

import de.blinkt.openvpn.core.TkLogStatus;

import com.eltatia.tunnel.activities.OpenVPNClient;

/** 0 shows a status text; 1 shows a state by its localized name. */
public class StatusRunnable implements Runnable {
    private final OpenVPNClient client;
    private final String status;
    private final int kind;

    public StatusRunnable(OpenVPNClient client, String status, int kind) {
        this.client = client;
        this.status = status;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 0 treats status as a state key: getLocalizedState maps it to a
        // string resource, which getString resolves.
        if (kind == 0) client.setStatusText(status);
        else client.setStatusText(client.getString(TkLogStatus.getLocalizedState(status)));
    }
}
