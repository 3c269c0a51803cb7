/*
 * Fetches JSON from the app's servers on background threads and reports back on the main thread.
 * Both request threads load their URL through fetch, which applies the optional tunnel.api.base
 * override and reads the whole reply as UTF-8. ServerUpdate compares the remote Version with the
 * current config and saves a newer reply as Servers.js, which OpenVPNClientBase.getJSONObject then
 * prefers. ExpiryUpdate sorts the account reply by its status. setURL and the listener setter must
 * be called before start, because run reads both.
 */
package com.eltatia.tunnel.json;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The two requests to the app's servers; their listeners are called on the main thread. */
public class JsonManager {
    /** The system property tunnel.api.base (e.g. http://127.0.0.1:8080) replaces the scheme and host of both URLs. */
    public static String resolve(String url) {
        String base = System.getProperty("tunnel.api.base");
        return base == null ? url : url.replaceFirst("^https?://[^/]+", base);
    }

    static String fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(resolve(url)).openConnection();
        // Ten-second limits on connecting and reading; a timeout reaches the caller's catch as an
        // IOException.
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        // getInputStream throws on HTTP error statuses such as 404, so error bodies never reach
        // the JSON parser.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop ends when read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            // Runs even when reading fails, so the connection is always released.
            c.disconnect();
        }
    }

    /** Fetches the config; a newer Version is saved as Servers.js and shown as an update. */
    public static class ServerUpdate extends Thread {
        public interface OnUpdateListener {
            void onShowUpdate(String url, String notes);

            void onNoUpdateAvailable(String currentVersion);

            void onUpdateError(String error);
        }

        private final Context context;
        private final Handler main = new Handler(Looper.getMainLooper());
        private String url;
        private OnUpdateListener listener;

        public ServerUpdate(Context context) { this.context = context; }

        public void setURL(String url) { this.url = url; }

        public void setUpdateListener(OnUpdateListener listener) { this.listener = listener; }

        /**
         * Compares dot-separated numbers field by field, treating missing fields as 0. So 1.10
         * against 1.9 gives 10 > 9 and counts as newer, while 2.0 against 2 is equal and not
         * newer. A non-numeric field throws NumberFormatException.
         */
        public static boolean isNewer(String remote, String current) {
            String[] a = remote.split("\\."), b = current.split("\\.");
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0, y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
                if (x != y) return x > y;
            }
            return false;
        }

        @Override
        public void run() {
            try {
                String body = fetch(url);
                JSONObject remote = new JSONObject(body);
                // The context must be an OpenVPNClientBase; any other context fails this cast and
                // is reported as an update error. A config without Version counts as "0".
                String current = ((com.eltatia.tunnel.activities.OpenVPNClientBase) context).getJSONObject().optString("Version", "0");
                // getString throws when the reply has no Version, which ends in onUpdateError.
                String version = remote.getString("Version");
                if (isNewer(version, current)) {
                    // The reply body is saved exactly as received, so the next getJSONObject reads
                    // what the server sent.
                    try (FileOutputStream os = new FileOutputStream(new File(context.getFilesDir(), "Servers.js"))) {
                        os.write(body.getBytes("UTF-8"));
                    }
                    // Posted to the main looper so the listener may touch views; the listener must
                    // be set before start, or this throws on the main thread.
                    main.post(() -> listener.onShowUpdate(url, remote.optString("Notes")));
                } else {
                    main.post(() -> listener.onNoUpdateAvailable(current));
                }
            } catch (Exception e) {
                // getMessage may be null, in which case valueOf passes the text "null" instead of
                // a null reference.
                main.post(() -> listener.onUpdateError(String.valueOf(e.getMessage())));
            }
        }
    }

    /**
     * Asks the account server for the account's expiry. Reply: {"status":"ok","expiry":"YYYY-MM-DD"},
     * {"status":"auth_failed","message":..} or {"status":"device_mismatch","message":..}.
     */
    public static class ExpiryUpdate extends Thread {
        public interface ExpireDateListener {
            void onExpireDate(String date);

            void onAuthFailed(String reason);

            void onDeviceNotMatch(String message);

            void onError(String error);
        }

        private final Handler main = new Handler(Looper.getMainLooper());
        private String url;
        private ExpireDateListener listener;

        public ExpiryUpdate(Context context) { }

        public void setURL(String url) { this.url = url; }

        public void setExpireDateListener(ExpireDateListener listener) { this.listener = listener; }

        @Override
        public void run() {
            try {
                JSONObject reply = new JSONObject(fetch(url));
                String status = reply.getString("status");
                // Falls back to the status itself when the reply has no message.
                String message = reply.optString("message", status);
                // Only "ok" carries the expiry, which is empty if absent. "device_mismatch" has
                // its own callback, and any other status, auth_failed included, goes to
                // onAuthFailed. A reply without a status throws and ends in onError.
                if (status.equals("ok")) main.post(() -> listener.onExpireDate(reply.optString("expiry")));
                else if (status.equals("device_mismatch")) main.post(() -> listener.onDeviceNotMatch(message));
                else main.post(() -> listener.onAuthFailed(message));
            } catch (Exception e) {
                main.post(() -> listener.onError(String.valueOf(e.getMessage())));
            }
        }
    }
}
