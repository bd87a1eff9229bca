/*
 * Exercises config profiles and configuration backups through console commands. The profile tests
 * switch profiles and restart the harness to see whether the choice was stored in
 * active-profile.dat. They then read the world state at a simulated 18.5 TPS, which is below the
 * performance profile's medium-tps of 19 but leaves the default thresholds NORMAL. The backup
 * tests seed or build zip files under the backups folder, then list, purge and restore them. They
 * check retention, newest-first order, sha256 sidecar files, the checksum refusal and entries
 * whose paths climb out of the data folder.
 */
package dev.synozo.neurolag;

import static dev.synozo.neurolag.OptimizationTest.simulate;
import static dev.synozo.neurolag.OptimizationTest.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileBackupTest {
    @TempDir File dir;

    @Test
    void profilesSwitchClearAndSurviveARestart() throws Exception {
        try (Harness h = new Harness(dir).fast().start()) {
            assertTrue(h.console("nlag profile list").get(0).contains("relaxed, performance"));
            assertTrue(h.console("nlag profile performance").get(0).contains("Switched to profile performance"));
            // 18.5 is under performance's medium-tps of 19, so the world moves to MEDIUM; with the
            // default thresholds the same value stays NORMAL, as the end of this test shows.
            simulate(h, 18.5);
            assertEquals("MEDIUM", state(h, "world"), "performance: medium-tps 19");

            // A restart shows the profile choice was stored on disk, not only held in memory.
            h.restart();
            assertTrue(h.logged(Level.INFO, "[Profile] Auto-restored profile from last session: performance"));
            simulate(h, 18.5);
            assertEquals("MEDIUM", state(h, "world"));

            // Clearing must also drop the stored choice; otherwise the next restart would restore
            // performance again.
            h.console("nlag profile clear");
            h.restart();
            simulate(h, 18.5);
            assertEquals("NORMAL", state(h, "world"));
        }
    }

    @Test
    void invalidProfilesAreRefused() throws Exception {
        // "upside" puts critical-tps (19) above medium-tps (17) and "empty" sets max-entities to
        // 0, so both must be refused when switched to.
        try (Harness h = new Harness(dir).fast()
                .set("systems.yml", "config-profiles.profiles.upside.critical-tps", 19.0)
                .set("systems.yml", "config-profiles.profiles.upside.medium-tps", 17.0)
                .set("systems.yml", "config-profiles.profiles.empty.max-entities", 0).start()) {
            assertTrue(h.console("nlag profile upside").get(0).contains("critical-tps (19.0) must be less than medium-tps (17.0)"));
            assertTrue(h.console("nlag profile empty").get(0).contains("max-entities must be >= 1 (got 0)"));
            simulate(h, 18.5);
            // Neither refused profile may change the thresholds, so 18.5 stays NORMAL.
            assertEquals("NORMAL", state(h, "world"), "nothing was applied");
            // Writing a refused profile name into the stored file checks that the same validation
            // runs on restore, and that the file is then deleted.
            Files.writeString(h.data("active-profile.dat").toPath(), "upside");
            h.restart();
            assertTrue(h.logged(Level.WARNING, "Could not restore persisted profile 'upside'"));
            assertFalse(h.data("active-profile.dat").exists());
        }
        // A separate folder gives a fresh data directory, here with profiles switched off.
        try (Harness h = new Harness(new File(dir, "off")).fast().set("systems.yml", "config-profiles.enabled", false).start()) {
            assertTrue(h.console("nlag profile performance").get(0).contains("Profiles are disabled"));
        }
    }

    @Test
    void backupsAreTakenListedPurgedAndRestored() throws Exception {
        // Keeps 2 backups at a one-minute interval; the harness is not started yet, so an old zip
        // can be put in place first.
        try (Harness h = new Harness(dir).fast().set("systems.yml", "auto-backup.keep-backups", 2)
                .set("systems.yml", "auto-backup.backup-interval-minutes", 1)) {
            File backups = h.data("backups");
            backups.mkdirs();
            // An old timestamp in the name makes this the oldest archive, and so the one to purge.
            Files.writeString(new File(backups, "config-bundle-2020-01-01_00-00-00.zip").toPath(), "old");
            h.start();
            // One minute of ticks is expected to produce the interval backup, giving two zips
            // together with the seeded one.
            h.server.tick(1200);
            h.await();
            assertEquals(2, backups.list((d, n) -> n.endsWith(".zip")).length, "a backup every backup-interval-minutes");
            // Waits more than a second so the next backup, stamped to the second like the seeded
            // name's pattern, cannot get the same name.
            Thread.sleep(1100);
            // This third backup goes over keep-backups of 2, so the seeded 2020 archive must be
            // removed.
            h.console("nlag backup");
            h.server.tick();
            h.await();
            List<String> listed = h.console("nlag backup list");
            assertTrue(listed.get(0).contains("2 backup(s)"), listed.toString());
            // The names follow the header line, and the first must compare greater as a string;
            // with a year-month-day-time stamp that means newer.
            assertTrue(listed.get(1).compareTo(listed.get(2)) > 0, "newest first");
            assertFalse(new File(backups, "config-bundle-2020-01-01_00-00-00.zip").exists(), "the oldest is purged");
            // Each backup taken gets a .sha256 sidecar next to it; the listed name is trimmed
            // because the line is padded.
            assertTrue(new File(backups, listed.get(2).trim() + ".sha256").isFile());

            // Changes check-interval to 7 after the backups were taken, so the restore can be seen
            // to bring back the saved value of 1.
            h.set("config.yml", "settings.check-interval", 7);
            List<String> out = h.console("nlag backup restore " + listed.get(2).trim());
            assertTrue(out.get(0).contains("Backup restored"), out.toString());
            assertEquals(1, YamlConfiguration.loadConfiguration(h.data("config.yml")).getInt("settings.check-interval"));
        }
    }

    @Test
    void restoreRefusesABadChecksumAndEntriesOutsideTheFolder() throws Exception {
        // Auto backups are off, so the backups folder holds only the archive built here.
        try (Harness h = new Harness(dir).fast().set("systems.yml", "auto-backup.enabled", false).start()) {
            File backups = h.data("backups");
            backups.mkdirs();
            File zip = new File(backups, "config-evil.zip");
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
                // This entry's path climbs two levels above the target; the restore must skip it
                // and still write the ordinary features.yml entry.
                z.putNextEntry(new ZipEntry("../../escaped.yml"));
                z.write("x: 1".getBytes(StandardCharsets.UTF_8));
                z.putNextEntry(new ZipEntry("features.yml"));
                z.write("culling:\n  max-entities-per-world: 42\n".getBytes(StandardCharsets.UTF_8));
            }
            // A sidecar that the restore must reject as a mismatch, so the restore fails and
            // nothing is applied.
            Files.writeString(new File(backups, "config-evil.zip.sha256").toPath(), "0".repeat(64));
            assertTrue(h.console("nlag backup restore config-evil.zip").get(0).contains("Restore failed"));
            assertTrue(h.logged(Level.SEVERE, "Checksum mismatch for config-evil.zip"));

            // With no sidecar the restore goes ahead, so a missing .sha256 file does not block it.
            new File(backups, "config-evil.zip.sha256").delete();
            assertTrue(h.console("nlag backup restore config-evil.zip").get(0).contains("Backup restored"));
            assertFalse(new File(dir, "escaped.yml").exists(), "an entry may not leave the data folder");
            assertEquals(42, YamlConfiguration.loadConfiguration(h.data("features.yml")).getInt("culling.max-entities-per-world"));
            // A backup name that climbs out of the backups folder is refused.
            assertTrue(h.console("nlag backup restore ../../config.yml").get(0).contains("Restore failed"));
        }
    }
}
