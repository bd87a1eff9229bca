/*
 * Keeps timestamped zip archives of the plugin's YAML configuration and restores them on request.
 * start runs a first backup when none exists and then a repeating async timer that calls doBackup.
 * Each doBackup zips the top-level and lang/ YAML files, writes a SHA-256 sidecar file and prunes
 * old archives. restoreBackup checks a chosen name against the backup folder and its sidecar
 * before unpacking it over the data folder. listBackups caches the folder listing in
 * cachedBackupList; doBackup and purgeOld, which add or remove archives, set that cache to null so
 * the next call rereads the folder.
 */
package dev.synozo.neurolag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class BackupManager {

    /**
     * Restore limits: one entry may expand to at most 10 MB and a whole archive to at most 50 MB,
     * counted in decompressed bytes.
     */
    private static final long MAX_ENTRY_SIZE_BYTES    = 10 * 1024 * 1024L;
    private static final long MAX_RESTORE_TOTAL_BYTES = 50 * 1024 * 1024L;

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
            .withZone(ZoneId.systemDefault());

    private final JavaPlugin plugin;
    private final ConfigManager cfg;
    private final Path backupDir;

    /**
     * Repeating backup timer; null until scheduleTask runs and null again after stop.
     */
    private BukkitTask task;

    /**
     * Newest-first list of backup names, or null when it must be rebuilt; volatile because async
     * backup runs clear it while other threads may read it.
     */
    private volatile List<String> cachedBackupList = null;

    public BackupManager(JavaPlugin plugin, ConfigManager cfg) {
        this.plugin    = plugin;
        this.cfg       = cfg;
        this.backupDir = plugin.getDataFolder().toPath().resolve("backups");
    }

    public void start() {
        if (!cfg.autoBackupEnabled) return;

        try {
            Files.createDirectories(backupDir);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not create backup dir", e);
            return;
        }

        // An empty backup folder gets one backup right away instead of waiting a whole interval
        // for the first timer run.
        if (listBackups().isEmpty()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::doBackup);
        }

        scheduleTask();
        plugin.getLogger().info("[Backup] Auto-backup enabled — every "
                + cfg.backupIntervalMinutes + " min, keeping " + cfg.keepBackups + " copies.");
    }

    public void stop() {
        if (task != null) { task.cancel(); task = null; }
    }

    private void scheduleTask() {
        // Cancels any previous timer first, so calling this twice never leaves two timers writing
        // backups.
        if (task != null) task.cancel();
        // Converts minutes to server ticks at 20 per second: 30 minutes gives 30 * 60 * 20 =
        // 36,000 ticks, used as both the first delay and the period.
        long ticks = cfg.backupIntervalMinutes * 60L * 20L;
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::doBackup, ticks, ticks);
    }

    /**
     * Public so it can also run on demand; it creates the folder itself rather than relying on
     * start having run. If no YAML files are found, no archive is written.
     */
    public void doBackup() {
        try {
            Files.createDirectories(backupDir);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[Backup] Could not create backup dir", e);
            return;
        }

        List<BackupEntry> sources = collectConfigFiles();
        if (sources.isEmpty()) return;

        // The fixed-width timestamp makes names sort by time, which restoreLatest and purgeOld
        // both depend on.
        String name = "config-bundle-" + FMT.format(Instant.now()) + ".zip";
        Path dest   = backupDir.resolve(name);

        try (OutputStream raw = Files.newOutputStream(dest);
             ZipOutputStream zip = new ZipOutputStream(raw)) {
            for (BackupEntry entry : sources) {
                // Entry names are paths relative to the data folder, with a lang/ prefix for
                // language files, so restoreZip can resolve them straight back to the same places.
                zip.putNextEntry(new ZipEntry(entry.entryName()));
                Files.copy(entry.path(), zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            dest.toFile().delete(); // a partial archive must not stand as the newest backup
            plugin.getLogger().log(Level.WARNING, "[Backup] Failed to write backup", e);
            return;
        }

        try {
            // The checksum of the finished archive goes into a sidecar named after it plus
            // .sha256; if this step fails the archive is kept, and a later restore finds no
            // sidecar and skips verification.
            String checksum = sha256hex(dest);
            Files.writeString(Path.of(dest + ".sha256"), checksum);
        } catch (Exception e) {
            plugin.getLogger().warning("[Backup] Could not write checksum for "
                    + name + ": " + e.getMessage());
        }

        // Cleared before purging, so the new archive shows up even if purgeOld throws before it
        // resets the cache itself.
        cachedBackupList = null;

        try { purgeOld(); } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[Backup] Purge failed", e);
        }

        plugin.getLogger().info("[Backup] Created: " + name + " (" + sources.size() + " files)");
    }

    /**
     * Index 0 is the newest backup because listBackups sorts names in reverse order.
     */
    public boolean restoreLatest() {
        List<String> backups = listBackups();
        if (backups.isEmpty()) return false;
        return restoreBackup(backups.get(0));
    }

    public boolean restoreBackup(String backupName) {
        if (backupName == null || backupName.isBlank()) return false;

        // Normalizing collapses .. segments, so a name such as ../config.yml resolves outside the
        // backup folder and is refused by the check below.
        Path src = backupDir.resolve(backupName).normalize();
        // Only files inside the backup directory may be restored
        if (!src.startsWith(backupDir.normalize())) return false;
        if (!Files.exists(src)) return false;

        Path checksumFile = Path.of(src + ".sha256");
        // With no sidecar the file is restored unverified; with one, a hash mismatch aborts the
        // restore, while an error reading either file only logs a warning and continues.
        if (Files.exists(checksumFile)) {
            try {
                String expected = Files.readString(checksumFile).strip();
                String actual   = sha256hex(src);
                if (!expected.equalsIgnoreCase(actual)) {
                    plugin.getLogger().severe("[Backup] Checksum mismatch for "
                            + backupName + " — restore aborted. Expected: "
                            + expected + "  Got: " + actual);
                    return false;
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[Backup] Could not verify checksum for "
                        + backupName + ": " + e.getMessage() + " — proceeding without verification.");
            }
        }

        try {
            Files.createDirectories(plugin.getDataFolder().toPath());
            // The lowercased extension picks the method: .zip is unpacked, a .yml backup replaces
            // config.yml whatever its own name is, and anything else returns false.
            String fname = src.getFileName().toString().toLowerCase();
            if (fname.endsWith(".zip")) {
                restoreZip(src);
            } else if (fname.endsWith(".yml")) {
                Files.copy(src, plugin.getDataFolder().toPath().resolve("config.yml"),
                        StandardCopyOption.REPLACE_EXISTING);
            } else {
                return false;
            }
            plugin.getLogger().info("[Backup] Restored from: " + src.getFileName());
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[Backup] Restore failed", e);
            return false;
        }
    }

    public List<String> listBackups() {
        // Returns the cached list object itself, which is kept until doBackup or purgeOld clears
        // the field.
        if (cachedBackupList != null) return cachedBackupList;
        try {
            // A missing folder is cached as an empty list, but an I/O error returns an empty list
            // without caching it, so the next call tries again.
            if (!Files.exists(backupDir)) { cachedBackupList = List.of(); return cachedBackupList; }
            try (Stream<Path> stream = Files.list(backupDir)) {
                cachedBackupList = stream
                        .filter(Files::isRegularFile)
                        .map(p -> p.getFileName().toString())
                        .filter(n -> n.endsWith(".zip") || n.endsWith(".yml"))
                        .sorted(Comparator.reverseOrder())
                        .collect(Collectors.toList());
            }
            return cachedBackupList;
        } catch (IOException e) {
            return List.of();
        }
    }

    private record BackupEntry(Path path, String entryName) {}

    /**
     * Takes only regular .yml files directly in the data folder and in lang/; other subfolders,
     * including backups, are not searched. Each folder is sorted by name so archives list entries
     * in a stable order, and a listing error logs a warning and keeps whatever was already
     * collected.
     */
    private List<BackupEntry> collectConfigFiles() {
        Path root = plugin.getDataFolder().toPath();
        List<BackupEntry> files = new ArrayList<>();
        if (!Files.exists(root)) return files;

        try (Stream<Path> stream = Files.list(root)) {
            stream.filter(Files::isRegularFile)
                  .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".yml"))
                  .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                  .forEach(p -> files.add(new BackupEntry(p, p.getFileName().toString())));
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[Backup] Failed to enumerate root config files", e);
        }

        Path langDir = root.resolve("lang");
        if (Files.isDirectory(langDir)) {
            try (Stream<Path> stream = Files.list(langDir)) {
                stream.filter(Files::isRegularFile)
                      .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".yml"))
                      .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                      .forEach(p -> files.add(new BackupEntry(p, "lang/" + p.getFileName())));
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "[Backup] Failed to enumerate lang/ files", e);
            }
        }

        return files;
    }

    private void restoreZip(Path zipPath) throws IOException {
        Path   root       = plugin.getDataFolder().toPath();
        long   totalBytes = 0;
        byte[] buffer     = new byte[8192];

        try (InputStream raw = Files.newInputStream(zipPath);
             ZipInputStream zip = new ZipInputStream(raw)) {

            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) { zip.closeEntry(); continue; }

                // Entries that are not YAML are skipped, so an archive can only ever restore .yml
                // files.
                if (!entry.getName().toLowerCase().endsWith(".yml")) { zip.closeEntry(); continue; }

                // Entries whose normalized path leaves the data folder are skipped instead of
                // written.
                Path dest = root.resolve(entry.getName()).normalize();
                if (!dest.startsWith(root)) {
                    zip.closeEntry();
                    continue;
                }

                Files.createDirectories(dest.getParent());
                long entryBytes = 0;
                // Opened with default options, which create or truncate, so a restored file fully
                // replaces the current one.
                try (OutputStream out = Files.newOutputStream(dest)) {
                    int len;
                    while ((len = zip.read(buffer)) > 0) {
                        entryBytes  += len;
                        totalBytes  += len;
                        // Both limits are checked after each read and before that chunk is
                        // written; the IOException ends the whole restore, and restoreBackup logs
                        // it and returns false.
                        if (entryBytes > MAX_ENTRY_SIZE_BYTES)
                            throw new IOException("[Backup] Zip entry too large (> 10 MB): " + entry.getName());
                        if (totalBytes > MAX_RESTORE_TOTAL_BYTES)
                            throw new IOException("[Backup] Total restore size exceeded 50 MB — aborting (possible zip bomb).");
                        out.write(buffer, 0, len);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Prunes only names starting with config-, sorted ascending so the oldest come first: with
     * keepBackups at 5 and seven archives, the first two are deleted together with their .sha256
     * sidecars.
     */
    private void purgeOld() throws IOException {
        if (!Files.exists(backupDir)) return;
        List<Path> files;
        try (Stream<Path> stream = Files.list(backupDir)) {
            files = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String n = p.getFileName().toString();
                        return n.startsWith("config-") && (n.endsWith(".zip") || n.endsWith(".yml"));
                    })
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .collect(Collectors.toList());
        }

        while (files.size() > cfg.keepBackups) {
            Path oldest = files.remove(0);
            Files.deleteIfExists(oldest);
            Files.deleteIfExists(Path.of(oldest + ".sha256"));
        }
        cachedBackupList = null;
    }

    /**
     * Streams the file in 8 KB chunks and returns the 32-byte digest as 64 lowercase hex
     * characters, two per byte via %02x.
     */
    private static String sha256hex(Path path) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(path)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) md.update(buf, 0, len);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

}
