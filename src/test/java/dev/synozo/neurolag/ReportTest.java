/*
 * Covers what a CRITICAL episode produces: per-world lag report files, Discord webhook calls and
 * HTML audit reports. Each scenario drives TPS with simulate, using 10 to enter CRITICAL and 20 to
 * recover, and then inspects the files or request bodies. oneWorld ignores the nether and end
 * worlds, so the counts reflect the single world "world". A new folder per harness keeps each
 * scenario's output separate.
 */
package dev.synozo.neurolag;

import static dev.synozo.neurolag.OptimizationTest.simulate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportTest {
    @TempDir File dir;

    static Harness oneWorld(File dir) {
        // Ignoring these two worlds leaves only "world" tracked.
        return new Harness(dir).fast().set("config.yml", "ignored-worlds", List.of("world_nether", "world_the_end"));
    }

    /**
     * Returns the contents of the only file in folder. It fails if the folder is missing, since
     * listFiles then gives null, or if the folder holds any number of files other than one.
     */
    static String only(File folder) throws Exception {
        File[] files = folder.listFiles();
        assertNotNull(files, folder + " was not written");
        assertEquals(1, files.length);
        return Files.readString(files[0].toPath());
    }

    @Test
    void aLongEnoughCriticalCycleWritesALagReportPerWorld() throws Exception {
        // Only the end world is ignored, so both "world" and "world_nether" report; a minimum
        // duration of 0 lets this short episode count.
        try (Harness h = new Harness(dir).fast().set("config.yml", "ignored-worlds", List.of("world_the_end"))
                .set("monitors.yml", "lag-reports.min-duration-seconds", 0).start()) {
            // 10 enters CRITICAL and becomes the lowest value, 12 keeps the TPS low, and 20
            // recovers, which closes the episode and writes the reports.
            simulate(h, 10);
            simulate(h, 12);
            simulate(h, 20);
            File[] files = h.data("lag-reports").listFiles();
            assertNotNull(files);
            assertEquals(2, files.length, "both worlds recovered in the same check");
            for (String world : List.of("world", "world_nether")) {
                // The trailing "-2" stops the "report-world" prefix from also matching the
                // "report-world_nether-" files.
                File file = Arrays.stream(files).filter(f -> f.getName().startsWith("report-" + world + "-2"))
                        .findFirst().orElseThrow();
                String report = Files.readString(file.toPath());
                // Ending the match with the line separator stops "world" from being satisfied by a
                // longer name such as world_nether.
                assertTrue(report.contains("World          : " + world + System.lineSeparator()), report);
                assertTrue(report.contains("Lowest TPS     : 10.00"), report);
                assertTrue(report.contains("Recovery TPS   : 20.00"), report);
            }
        }
        try (Harness h = oneWorld(new File(dir, "short")).start()) {
            simulate(h, 10);
            simulate(h, 20);
            // With the default minimum duration this episode is too short, so the folder is never
            // created and listFiles returns null.
            assertNull(h.data("lag-reports").listFiles(), "shorter than min-duration-seconds");
        }
    }

    @Test
    void discordWebhookIsCalledOnCriticalAndRecoveryAndRetried() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        AtomicInteger calls = new AtomicInteger();
        // Port 0 takes a free loopback port; the handler keeps each body and answers 500 to the
        // first call and 204 afterwards, forcing one retry.
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(calls.incrementAndGet() == 1 ? 500 : 204, -1);
            ex.close();
        });
        hook.start();
        try (Harness h = oneWorld(dir).set("monitors.yml", "discord.enabled", true)
                .set("monitors.yml", "discord.webhook-url", "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook")
                .start()) {
            simulate(h, 10);
            // The CRITICAL message arrives twice, once for the 500 and once on retry, and the
            // second body must carry the embeds payload.
            assertEquals(2, bodies.size(), "a failed call is retried");
            assertTrue(bodies.get(1).contains("CRITICAL LAG") && bodies.get(1).contains("\"embeds\""), bodies.get(1));
            simulate(h, 20);
            // Recovery adds a single body, because only the first call fails.
            assertEquals(3, bodies.size());
            assertTrue(bodies.get(2).contains("Recovered"), bodies.get(2));
        } finally {
            // Stops the listener even when an assertion fails, which frees the port.
            hook.stop(0);
        }
    }

    @Test
    void auditReportsByCommandAndOnCritical() throws Exception {
        try (Harness h = oneWorld(dir).start()) {
            List<String> out = h.console("nlag audit");
            assertTrue(out.get(0).contains("audit-reports/audit-"), out.toString());
            // The reply names the report path, but a tick and an await are needed before the file
            // can be read.
            h.server.tick();
            h.await();
            String html = only(h.data("audit-reports"));
            assertTrue(html.contains("NeuroLag Audit Report") && html.contains("Manual (CONSOLE)"), html);
        }
        // generate-on-critical makes entering CRITICAL write the audit by itself, with no command.
        try (Harness h = oneWorld(new File(dir, "critical")).set("monitors.yml", "audit-reports.generate-on-critical", true).start()) {
            simulate(h, 10);
            assertTrue(only(h.data("audit-reports")).contains("CRITICAL event in world (TPS=10.0)"));
        }
        try (Harness h = oneWorld(new File(dir, "off")).set("monitors.yml", "audit-reports.enabled", false).start()) {
            assertTrue(h.console("nlag audit").get(0).contains("Audit reports are disabled"));
        }
    }
}
