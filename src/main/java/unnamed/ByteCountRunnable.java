/*
 * Shows already formatted in and out byte counts in the main screen's two text views; it touches
 * views, so it has to run on their UI thread.
 */
package unnamed;

import com.eltatia.tunnel.activities.OpenVPNClient;

public class ByteCountRunnable implements Runnable {
    private final OpenVPNClient client;
    private final String in, out;

    public ByteCountRunnable(OpenVPNClient client, String in, String out) {
        this.client = client;
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        client.bytesIn.setText(in);
        client.bytesOut.setText(out);
    }
}
