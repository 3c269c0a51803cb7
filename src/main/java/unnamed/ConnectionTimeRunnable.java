/*
 * Shows a connection's length in seconds as hours, minutes and seconds on the main screen.
 */
package unnamed;

import com.eltatia.tunnel.activities.OpenVPNClient;

/** Shows the connection's duration (seconds) as HH:MM:SS. */
public class ConnectionTimeRunnable implements Runnable {
    private final long seconds;
    private final OpenVPNClient client;

    public ConnectionTimeRunnable(long seconds, OpenVPNClient client) {
        this.seconds = seconds;
        this.client = client;
    }

    @Override
    public void run() {
        // For example, 3725 seconds shows as 01:02:05; hours are not wrapped, so 90000 seconds
        // shows as 25:00:00.
        client.duration.setText(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }
}
