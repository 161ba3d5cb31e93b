// Stand-in for the clips service that saved clips are posted to: a small HTTP server on 127.0.0.1 that checks the share token and prints each clip.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ClipsService {
    private ClipsService() {}

    /** Starts the service on 127.0.0.1:port (0 picks a free port); clips need "Authorization: Bearer TOKEN". */
    public static HttpServer start(int port, String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mc/replay/clip", ex -> handle(ex, token));
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, String token) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        String reply;
        if (!"POST".equals(ex.getRequestMethod())) {
            code = 405;
            reply = "{\"error\":\"method\"}";
        } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            reply = "{\"error\":\"bad token\"}";
            Host.print("[clips] refused a post with a wrong token");
        } else {
            code = 200;
            reply = "{\"ok\":true}";
            Host.print("[clips] clip " + body);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** {@code ClipsService PORT TOKEN}: runs until killed. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ClipsService PORT TOKEN");
            System.exit(2);
        }
        HttpServer s = start(Integer.parseInt(args[0]), args[1]);
        Host.print("[clips] listening on http://127.0.0.1:" + s.getAddress().getPort());
    }
}
