// A plain stand-in for the ad server behind tracking links, which can't be had here: not the real server.
// It prints each request it gets and answers 200 with JSON: a click (ad_type=server_to_server_click)
// gets {"deeplink": DEEPLINK, "fallback": FALLBACK}, any other request {}; started with a null deeplink, clicks get {} too.
// Start it with: java stubs/AdServer.java PORT DEEPLINK FALLBACK
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    // Each request as printed: path with query | Authorization | User-Agent
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final String deeplink;
    private final String fallback;

    public AdServer(int port, String deeplink, String fallback) throws IOException {
        this.deeplink = deeplink;
        this.fallback = fallback;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI() + " | " + exchange.getRequestHeaders().getFirst("Authorization")
                + " | " + exchange.getRequestHeaders().getFirst("User-Agent");
        System.out.println(request);
        requests.add(request);

        String query = exchange.getRequestURI().getRawQuery();
        boolean click = query != null && Arrays.asList(query.split("&")).contains("ad_type=server_to_server_click");
        String body = click && deeplink != null ? "{\"deeplink\": " + quote(deeplink) + ", \"fallback\": " + quote(fallback) + "}" : "{}";

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = new AdServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Stand-in ad server on http://localhost:" + adServer.port());
    }
}
