package dev.synozo.neurolag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir File dir;

    @Test
    void enablingWritesDefaultsAndStartsServicesDisablingRestoresAi() throws Exception {
        Harness h = new Harness(dir);
        Mob far = h.mob(EntityType.ZOMBIE, 3000, 3000);
        try (h) {
            h.start();
            for (String f : List.of("config.yml", "features.yml", "monitors.yml", "systems.yml", "en.yml"))
                assertTrue(h.data(f).isFile(), f);
            assertFalse(h.logs.stream().anyMatch(r -> r.getLevel() == Level.WARNING), "a fresh start warns of nothing");
            assertTrue(h.logged(Level.INFO, "all features active"));
            assertTrue(h.logged(Level.INFO, "[Backup] Auto-backup enabled"));

            h.console("nlag simulate 5");
            h.server.tick(200);
            h.await();
            assertEquals(1, h.plugin.getEngine().tpsCount, "the monitor checks every check-interval");
            assertFalse(far.hasAI());
            assertEquals(1, h.data("backups").list((d, n) -> n.endsWith(".zip")).length, "a first backup at start");
        }
        assertTrue(far.hasAI(), "disabling restores every mob's AI");
        assertFalse(h.plugin.isEnabled());
    }
}
