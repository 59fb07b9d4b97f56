// Stand-in for the recording card's cloud licence server (getAccessToken, refreshToken, checkDev), on loopback:
// `!server check-dev <port>` starts it at http://127.0.0.1:<port>, which the run gives the plugin's initialize as
// apiBaseUrl. It licenses nothing: every request is answered with a refusal naming the API it reached, so the
// SDK's device check never passes.
package standin;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class CheckDevServer {
    /** Requests answered so far, e.g. "/api/auth/getAccessToken". */
    public static final java.util.List<String> REQUESTS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The console directive: `!server check-dev <port>`. */
    public static void start(Context context, String[] words) throws IOException {
        System.out.println("check-dev server at " + start(Integer.parseInt(words[0])));
    }

    /** Starts a server on 127.0.0.1 (port 0: any free one) and returns its base URL. */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getRequestBody().readAllBytes();
            REQUESTS.add(path);
            System.out.println("check-dev server refused " + path);
            String api = path.substring(path.lastIndexOf('/') + 1);
            String body = api.equals("checkDev")
                    ? "{\"code\":0,\"msg\":\"checkDev refused: device not licensed\",\"data\":{\"check\":false}}"
                    : "{\"code\":0,\"msg\":\"" + api + " refused: app not licensed\",\"data\":null}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
