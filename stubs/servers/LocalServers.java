// Stand-in for the app's two servers (not reachable here), on 127.0.0.1: the config server
// (paths under /uploads/) serves the given config JSON; the account server (paths under /api/) is
// a licence check and always refuses.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LocalServers {
    public final HttpServer server;

    public LocalServers(String configJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/uploads/", ex -> reply(ex, configJson));
        server.createContext("/api/", ex -> reply(ex, "{\"status\":\"auth_failed\",\"message\":\"Account refused\"}"));
        server.start();
    }

    /** The base URL to put in the tunnel.api.base setting. */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
