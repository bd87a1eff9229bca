/*
 * Tests the embedded web dashboard over real HTTP on a free loopback port. web picks the port and
 * stores it in the field that send reads, so web must run before any send. It also points the
 * dashboard at that port and gives each harness its own subfolder. The token is read back from the
 * saved monitors.yml after start, because the placeholder is replaced and written there. The tests
 * cover the page, bearer auth, the CORS preflight, the command endpoint's allow list and status
 * codes, query-string tokens, the IP allow list and the per-minute rate limit.
 */
package dev.synozo.neurolag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebDashboardTest {
    @TempDir File dir;
    private final HttpClient http = HttpClient.newHttpClient();
    private int port;

    private Harness web(String folder) throws Exception {
        // Binding port 0 and closing the socket at once yields a free port number for the
        // dashboard.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        return new Harness(new File(dir, folder)).fast().set("monitors.yml", "web-dashboard.enabled", true)
                .set("monitors.yml", "web-dashboard.port", port);
    }

    private HttpResponse<String> send(String method, String path, String token, String body) throws Exception {
        // A publisher is always passed, an empty one for a null body, because method needs one
        // even for GET and OPTIONS.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A null token sends no Authorization header, which is how the unauthenticated requests
        // are made.
        if (token != null) b.header("Authorization", "Bearer " + token);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String token(Harness h) {
        // Read from the file on disk, so the value is the one the plugin saved.
        return YamlConfiguration.loadConfiguration(h.data("monitors.yml")).getString("web-dashboard.auth.token");
    }

    @Test
    void pageStatusAndCommandsWithAGeneratedToken() throws Exception {
        try (Harness h = web("a").start()) {
            String token = token(h);
            assertNotEquals("change-this-token-now", token, "the placeholder is replaced and saved");
            // The root page is served without a token.
            assertTrue(send("GET", "/", null, null).body().contains("NeuroLag v1.7.0"));

            h.console("nlag simulate 10");
            // One check after simulating 10 records the CRITICAL state and the 10.0 reading that
            // the status checks below expect.
            h.check(1);
            assertEquals(401, send("GET", "/api/status", null, null).statusCode());
            HttpResponse<String> status = send("GET", "/api/status", token, null);
            assertEquals(200, status.statusCode());
            JsonObject json = JsonParser.parseString(status.body()).getAsJsonObject();
            assertEquals("CRITICAL", json.getAsJsonObject("world_states").get("world").getAsString());
            assertEquals(10.0, json.getAsJsonArray("tps_history").get(0).getAsDouble());

            // The preflight needs no token and answers 204 with the allowed methods.
            HttpResponse<String> pre = send("OPTIONS", "/api/status", null, null);
            assertEquals(204, pre.statusCode());
            assertEquals("GET, POST, OPTIONS", pre.headers().firstValue("Access-Control-Allow-Methods").orElse(""));

            // "simulate off" is refused with 403 even with a valid token, while "status" is
            // accepted.
            assertEquals(403, send("POST", "/api/cmd", token, "simulate off").statusCode(), "not a web command");
            assertEquals(200, send("POST", "/api/cmd", token, "status").statusCode());
            List<String> console = h.server.getConsoleSender().getReceived();
            int before = console.size();
            // The output is looked for only after a tick, and only among the lines added since
            // before.
            h.server.tick();
            assertTrue(console.subList(before, console.size()).stream().anyMatch(l -> l.contains("world: CRITICAL")));
            // A blank command is a bad request, and GET is not allowed on the command endpoint.
            assertEquals(400, send("POST", "/api/cmd", token, " ").statusCode());
            assertEquals(405, send("GET", "/api/cmd", token, null).statusCode());
        }
    }

    @Test
    void queryTokenAllowListAndRateLimit() throws Exception {
        // With a limit of 3 a minute, the rejected query-token call and the two good calls make
        // three, so the fourth request gets 429.
        try (Harness h = web("a").set("monitors.yml", "web-dashboard.rate-limit.max-requests-per-minute", 3).start()) {
            String token = token(h);
            // Query tokens are off by default, so a correct token in the URL still gets 401.
            assertEquals(401, send("GET", "/api/status?token=" + token, null, null).statusCode(), "query token off");
            assertEquals(200, send("GET", "/api/status", token, null).statusCode());
            assertEquals(200, send("GET", "/api/status", token, null).statusCode());
            assertEquals(429, send("GET", "/api/status", token, null).statusCode());
        }
        try (Harness h = web("b").set("monitors.yml", "web-dashboard.auth.allow-query-token", true)
                .set("monitors.yml", "web-dashboard.ip-whitelist.enabled", true)
                .set("monitors.yml", "web-dashboard.ip-whitelist.allowed", List.of("127.0.0.1")).start()) {
            assertEquals(200, send("GET", "/api/status?token=" + token(h), null, null).statusCode());
        }
        try (Harness h = web("c").set("monitors.yml", "web-dashboard.ip-whitelist.enabled", true)
                .set("monitors.yml", "web-dashboard.ip-whitelist.allowed", List.of("192.0.2.7")).start()) {
            assertEquals(403, send("GET", "/api/status", token(h), null).statusCode());
        }
    }
}
