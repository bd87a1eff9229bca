/*
 * Drives the stress-test command, which spawns mobs and later removes them, and checks
 * confirmation, density capping, cooldown and stopping. stress builds a harness with the feature
 * on and auto backups off. Mob counts are taken right after each command, so spawning and removal
 * are expected to finish within the command call. Each extra harness uses its own subfolder for a
 * fresh data directory.
 */
package dev.synozo.neurolag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StressTestTest {
    @TempDir File dir;

    /**
     * Counts only Mob instances, not every entity in the world.
     */
    static long mobs(Harness h) { return h.world().getEntities().stream().filter(e -> e instanceof Mob).count(); }

    static Harness stress(File dir) {
        return new Harness(dir).fast().set("systems.yml", "stress-test.enabled", true)
                .set("systems.yml", "auto-backup.enabled", false);
    }

    @Test
    void spawnsForItsDurationThenCleansUpAndWritesAnAudit() throws Exception {
        try (Harness h = stress(dir).set("systems.yml", "stress-test.entity-types", List.of("ZOMBIE", "SKELETON", "ARMOR_STAND")).start()) {
            // 20 mobs are requested; the 1200-tick run below, one minute, outlasts the test so
            // that it ends.
            assertTrue(h.console("nlag stress 20 1").get(0).contains("Stress test started"));
            assertEquals(20, mobs(h));
            assertTrue(h.console("nlag status").stream().anyMatch(l -> l.contains("Stress test: running")));
            // Running past the test's duration is what triggers the cleanup checked next.
            h.server.tick(1200);
            h.await();
            assertEquals(0, h.world().getEntities().size(), "the spawned mobs are removed when the test ends, and no other entity is left");
            // One more tick and await is needed before the audit file appears.
            h.server.tick();
            h.await();
            assertTrue(h.data("audit-reports").list()[0].startsWith("audit-"));
            // An immediate second run hits the default cooldown, which the next test sets to 0.
            assertTrue(h.console("nlag stress 20 1").get(0).contains("on cooldown"));
        }
    }

    @Test
    void largeTestsNeedConfirmationDensityIsCappedAndRunningAgainStops() throws Exception {
        try (Harness h = stress(dir).set("systems.yml", "stress-test.cooldown-seconds", 0).start()) {
            // 1000 mobs needs the same command repeated within 30 seconds, so the first call
            // spawns nothing.
            assertTrue(h.console("nlag stress 1000 1").get(0).contains("Run the command again within 30s to confirm"));
            assertEquals(0, mobs(h));
            assertTrue(h.console("nlag stress 1000 1").get(0).contains("Stress test started"));
            assertEquals(1000, mobs(h));
            // The command with no arguments while a test runs stops it and removes its mobs at
            // once.
            assertTrue(h.console("nlag stress").get(0).contains("Stress test stopped"));
            assertEquals(0, mobs(h));
        }
        try (Harness h = stress(new File(dir, "cap")).set("systems.yml", "stress-test.cooldown-seconds", 0)
                .set("systems.yml", "stress-test.max-mobs-per-chunk", 1).start()) {
            h.console("nlag stress 100 1");
            // A cap of 1 per chunk over 7x7 chunks allows 49, so the request for 100 is cut down
            // and logged.
            assertEquals(49, mobs(h), "one mob a chunk over the 7x7 chunks around spawn");
            assertTrue(h.logged(Level.WARNING, "[Stress] Mob count reduced from 100 to 49"));
            h.console("nlag stress");
            // 49 zombies in one chunk already exceed the cap of 1, so the next start is refused.
            for (int i = 0; i < 49; i++) h.mob(EntityType.ZOMBIE, 0, 0);
            assertTrue(h.console("nlag stress 10 1").get(0).contains("per-chunk mob density cap"));
        }
        // Nothing enables stress-test here, so the command reports it as disabled.
        try (Harness h = new Harness(new File(dir, "off")).fast().start()) {
            assertTrue(h.console("nlag stress 10 1").get(0).contains("disabled in config"));
        }
    }
}
