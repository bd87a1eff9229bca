package dev.synozo.neurolag;

import static dev.synozo.neurolag.OptimizationTest.simulate;
import static dev.synozo.neurolag.OptimizationTest.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    @TempDir File dir;

    static String joined(List<String> lines) { return String.join("\n", lines); }

    @Test
    void helpStatusGraphSimulateToggleAndCompletion() throws Exception {
        try (Harness h = new Harness(dir).fast()) {
            Mob far = h.mob(EntityType.ZOMBIE, 3000, 3000);
            h.start();
            assertEquals(14, h.console("nlag").size(), "a title and a line per subcommand");

            simulate(h, 16);
            simulate(h, 10);
            String status = joined(h.console("nlag status"));
            for (String part : List.of("TPS: 20.0 (simulated: 10.0)", "world: CRITICAL", "CRITICAL 3 | MEDIUM 3",
                    "Last check: 1 mobs", "Profile: none | Automatic optimization: ON", "Protected zones: 0"))
                assertTrue(status.contains(part), part + " in\n" + status);
            List<String> graph = h.console("nlag graph");
            assertEquals(List.of("||||||||||||||||.... 16.0", "||||||||||.......... 10.0"), graph.subList(1, 3));

            assertTrue(h.console("nlag toggle").get(0).contains("paused"));
            assertTrue(far.hasAI(), "every mob is restored");
            int checks = h.plugin.getEngine().tpsCount;
            h.check(2);
            assertEquals(checks, h.plugin.getEngine().tpsCount, "no check while paused");
            assertTrue(h.console("nlag toggle").get(0).contains("resumed"));
            h.check(1);
            assertFalse(far.hasAI());

            assertEquals(List.of("status", "simulate", "stress", "sync"), h.server.tabComplete(h.server.getConsoleSender(), "nlag s"));
            assertEquals(List.of("relaxed"), h.server.tabComplete(h.server.getConsoleSender(), "nlag profile r"));
            assertEquals(List.of("list", "restore"), h.server.tabComplete(h.server.getConsoleSender(), "nlag backup "));
        }
    }

    @Test
    void mistakesGetAnAnswerAndOnlyAdminsMayUseTheCommand() throws Exception {
        try (Harness h = new Harness(dir).fast().start()) {
            assertTrue(h.console("nlag simulate abc").get(0).contains("Usage: /nlag simulate"));
            assertTrue(h.console("nlag simulate").get(0).contains("Usage: /nlag simulate"));
            assertTrue(h.console("nlag profile nosuch").get(0).contains("No profile named 'nosuch'"));
            assertTrue(h.console("nlag stress x").get(0).contains("Usage: /nlag stress"));
            assertTrue(h.console("nlag backup nonsense").get(0).contains("Usage: /nlag backup"));
            assertTrue(h.console("nlag sync").get(0).contains("sync is off"));
            Player guest = h.server.join("Guest", false);
            assertTrue(h.cmd(guest, "nlag status").get(0).contains("do not have permission"));
        }
    }

    @Test
    void reloadAppliesNewThresholdsAndRestartsOnlyChangedServices() throws Exception {
        try (Harness h = new Harness(dir).fast().start()) {
            Player op = h.server.join("Alex", true);
            h.set("config.yml", "tiers.medium.tps-trigger", 17.0);
            assertTrue(h.console("nlag reload").get(0).contains("Configuration reloaded."));
            simulate(h, 17.5);
            assertEquals("NORMAL", state(h, "world"), "the reloaded medium threshold is used");
            assertEquals(1, h.logs.stream().filter(r -> r.getMessage().contains("Hourly pattern tracking enabled")).count());

            h.set("monitors.yml", "dashboard.enabled", false);
            h.set("systems.yml", "predictive-prevention.enabled", false);
            h.console("nlag reload");
            assertFalse(op.activeBossBars().iterator().hasNext(), "the dashboard is stopped");
            h.set("systems.yml", "predictive-prevention.enabled", true);
            h.console("nlag reload");
            assertEquals(2, h.logs.stream().filter(r -> r.getMessage().contains("Hourly pattern tracking enabled")).count());
        }
    }
}
