/*
 * Sets the static forceConnected flag on OpenVPNClient, shared by every screen instance.
 */
package unnamed;

import com.eltatia.tunnel.activities.OpenVPNClient;

/** The socks side came up: the screen counts as connected. */
public class ThreadRunnable implements Runnable {
    @Override
    public void run() { OpenVPNClient.forceConnected = true; }
}
