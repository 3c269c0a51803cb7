/*
 * A timer tick shows the current time on the main screen in the default locale's time format.
 */
package unnamed;

import android.widget.TextView;

import com.eltatia.tunnel.R;
import com.eltatia.tunnel.activities.OpenVPNClient;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimerTask;

/** Each tick shows the time on the main screen. */
public class ClockTask extends TimerTask {
    private final OpenVPNClient client;

    public ClockTask(OpenVPNClient client) { this.client = client; }

    @Override
    public void run() {
        // TimerTask runs on the timer's own thread, so the view update is posted to the UI thread.
        client.runOnUiThread(() -> {
            TextView time = client.findViewById(R.id.textViewTImeValue);
            // The view may be absent from the current layout, in which case the tick does nothing.
            if (time != null) time.setText(DateFormat.getTimeInstance().format(new Date()));
        });
    }
}
