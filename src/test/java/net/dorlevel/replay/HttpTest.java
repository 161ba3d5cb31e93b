/*
 * Runs Http against its readiness rules, against a local clips service that checks the bearer
 * token, and against a port with nothing listening. Every failing case must come back as null,
 * never as an exception.
 */
package net.dorlevel.replay;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import standin.ClipsService;
import standin.Host;

class HttpTest {

    @Test
    void notReadyWithPlaceholderTokenOrBlankUrl() {
        assertFalse(new Http("http://127.0.0.1:1", "PASTE_YOUR_SHARE_TOKEN").ready());
        assertFalse(new Http("", "tok").ready());
        // The token is trimmed in the constructor, so whitespace alone counts as no token.
        assertFalse(new Http("http://127.0.0.1:1", " ").ready());
        assertNull(new Http("", "tok").post("/mc/replay/clip", "{}"));
    }

    @Test
    void postReachesServiceWithToken() throws Exception {
        HttpServer s = ClipsService.start(0, "s3cret");
        try {
            String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
            String body = "{\"title\":\"Big hit\",\"reason\":\"damage\",\"seconds\":30,\"saved_at\":1}";
            assertEquals("{\"ok\":true}", new Http(url, "s3cret").post("/mc/replay/clip", body));
            assertTrue(Host.printed().contains("[clips] clip " + body));
            // A refusing service gives null, not a throw.
            assertNull(new Http(url, "wrong").post("/mc/replay/clip", body));
        } finally {
            s.stop(0);
        }
    }

    @Test
    void unreachableServiceGivesNull() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that was just free, so the
        // connection is refused instead of hanging.
        try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
        assertNull(new Http("http://127.0.0.1:" + port, "tok").post("/mc/replay/clip", "{}"));
    }
}
