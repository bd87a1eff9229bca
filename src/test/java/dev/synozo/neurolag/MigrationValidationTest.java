package dev.synozo.neurolag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationValidationTest {
    @TempDir File dir;

    @Test
    void anOldConfigIsCopiedThenMigratedTo160() throws Exception {
        try (Harness h = new Harness(dir).fast().set("config.yml", "config-version", "1.0.0")
                .set("monitors.yml", "web-dashboard.rate-limit", null)
                .set("monitors.yml", "alerts.alert-particles", null)
                .set("systems.yml", "stress-test.max-mobs-per-chunk", null).start()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(h.data("config.yml"));
            assertEquals("1.6.0", config.getString("config-version"));
            assertTrue(config.getBoolean("predictive-mode.enabled"));
            assertEquals(60, YamlConfiguration.loadConfiguration(h.data("monitors.yml")).getInt("web-dashboard.rate-limit.max-requests-per-minute"));
            assertEquals("FLAME", YamlConfiguration.loadConfiguration(h.data("monitors.yml")).getString("alerts.alert-particles.critical"));
            assertEquals(80, YamlConfiguration.loadConfiguration(h.data("systems.yml")).getInt("stress-test.max-mobs-per-chunk"));
            String[] copies = h.data("backups").list((d, n) -> n.startsWith("config.yml.pre-migration-"));
            assertEquals(1, copies.length);
            assertEquals("1.0.0", YamlConfiguration.loadConfiguration(new File(h.data("backups"), copies[0])).getString("config-version"));
        }
    }

    @Test
    void migrationStartsFromTheFoundVersion() throws Exception {
        try (Harness h = new Harness(dir).fast().set("config.yml", "config-version", "1.5.1").start()) {
            assertTrue(h.logged(Level.INFO, "Applying migration: 1.5.1 -> 1.5.2"));
            assertTrue(h.logged(Level.INFO, "Applying migration: 1.5.2 -> 1.6.0"));
            assertFalse(h.logged(Level.INFO, "Applying migration: 1.5.0 -> 1.5.1"));
        }
        try (Harness h = new Harness(new File(dir, "unknown")).fast().set("config.yml", "config-version", "0.9").start()) {
            assertTrue(h.logged(Level.WARNING, "No migration path from 0.9 to 1.6.0"));
        }
        try (Harness h = new Harness(new File(dir, "current")).fast().start()) {
            assertTrue(h.logged(Level.INFO, "[Migration] Config is up-to-date (v1.6.0)"));
            assertFalse(h.data("backups").exists() && h.data("backups").list((d, n) -> n.contains("pre-migration")).length > 0);
        }
    }

    @Test
    void validationAtStartupAndByCommand() throws Exception {
        try (Harness h = new Harness(dir).fast().start()) {
            List<String> out = h.console("nlag validate");
            assertTrue(out.get(0).contains("0 error(s), 1 warning(s)"), out.toString());
            assertTrue(out.get(1).contains("settings.check-interval < 5"));
        }
        try (Harness h = new Harness(new File(dir, "bad")).fast()
                .set("config.yml", "tiers.critical.tps-trigger", 19.0)
                .set("features.yml", "region-optimization.regions-size", 2)
                .set("monitors.yml", "discord.enabled", true)
                .set("systems.yml", "predictive-prevention.peak-hours", "18-22")
                .set("systems.yml", "auto-backup.enabled", false).start()) {
            assertTrue(h.logged(Level.SEVERE, "[Validator] ERROR: tiers.critical.tps-trigger (19.0) must be < tiers.medium.tps-trigger (18.0)"));
            assertTrue(h.logged(Level.WARNING, "found configuration errors at startup"));
            List<String> out = h.console("nlag validate");
            assertTrue(out.get(0).contains("4 error(s)"), out.toString());
            assertTrue(out.contains("✖ region-optimization.regions-size must be 4..64 (got 2)"), out.toString());
            assertTrue(out.contains("✖ discord.enabled=true but discord.webhook-url is empty"));
            assertTrue(out.contains("✖ predictive-prevention.peak-hours contains invalid range: 18-22"));
        }
    }
}
