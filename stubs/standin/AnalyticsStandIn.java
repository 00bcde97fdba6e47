// Stand-in for the Teltevik analytics API, which can't be had here: an HTTP server on 127.0.0.1 that checks the
// bearer key and, when it has a secret, the HMAC-SHA256 signature, and prints each accepted body on a line.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AnalyticsStandIn {
    private AnalyticsStandIn() {}

    /** Usage: PORT API-KEY [SIGNING-SECRET] */
    public static void main(String[] arguments) throws Exception {
        start(Integer.parseInt(arguments[0]), arguments[1], arguments.length > 2 ? arguments[2] : "", System.out);
        System.out.println("Analytics stand-in listening on http://127.0.0.1:" + arguments[0]);
    }

    public static HttpServer start(int port, String apiKey, String secret, PrintStream out) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Mac mac = Mac.getInstance("HmacSHA256");
        if (!secret.isEmpty()) mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The server's one thread runs each exchange in turn, so they can share the Mac.
        server.createContext("/v1/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean accepted = ("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                    && (secret.isEmpty() || HexFormat.of().formatHex(mac.doFinal(body)).equals(exchange.getRequestHeaders().getFirst("X-Teltevik-Signature")));
            if (accepted) out.println((exchange.getRequestURI().getPath().endsWith("/heartbeat") ? "heartbeat " : "events ") + new String(body, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(accepted ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
