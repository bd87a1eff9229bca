/*
 * Upgrades the plugin's YAML config files in place by walking a fixed chain of versions, from the
 * one recorded in config.yml up to 1.6.0. checkAndMigrate reads config-version and copies
 * config.yml into a timestamped file under backups. applyMigrations then follows getNextVersion
 * one step at a time and runs the step registered in the migrations map for each target version.
 * Every step gets the in-memory config.yml, while the steps that touch monitors.yml, systems.yml
 * or features.yml load and save those files themselves. config.yml is written only after every
 * step succeeds, and any false return or exception stops the chain.
 */
package dev.synozo.neurolag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles automatic config migration between versions.
 * Ensures users can upgrade without losing data or breaking their config.
 */
public class ConfigMigrationManager {

    /**
     * Supplies the data folder where every file read or written here lives, and the logger used
     * for each progress and error message.
     */
    private final JavaPlugin plugin;
    /**
     * Target of the chain: applyMigrations stops when it reaches this value, and checkAndMigrate
     * writes it into config.yml on success. It must match the last version returned by
     * getNextVersion, or the walk would reach null and fail.
     */
    private final String CURRENT_VERSION = "1.6.0";
    /**
     * Keyed by the version a step migrates to, not from, because applyMigrations looks up the
     * target it got from getNextVersion.
     */
    private final Map<String, ConfigMigration> migrations = new HashMap<>();

    public ConfigMigrationManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // The map is filled here so it is ready before any call to checkAndMigrate.
        registerMigrations();
    }

    /**
     * Register all migrations, keyed by the version they migrate to.
     * Each migration is applied in sequence.
     */
    private void registerMigrations() {
        // v1.0.0 -> v1.5.0: Add predictive mode config
        migrations.put("1.5.0", this::migrateTo150);
        
        // v1.5.0 -> v1.5.1: Add web dashboard, alert and stress test config
        migrations.put("1.5.1", this::migrateTo151);
        
        // v1.5.1 -> v1.5.2: Add max-mobs-per-chunk
        migrations.put("1.5.2", this::migrateTo152);
        
        // v1.5.2 -> v1.6.0: Add particle config and config-version fields
        migrations.put("1.6.0", this::migrateTo160);
    }

    /**
     * Check if migration is needed and apply it.
     * @return true if migration was performed
     */
    public boolean checkAndMigrate() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // With no config.yml there is nothing to upgrade, so no backup is made and false is
        // returned.
        if (!configFile.exists()) {
            plugin.getLogger().info("[Migration] Config file doesn't exist, no migration needed");
            return false;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // A config without config-version counts as 1.0.0, the start of the chain, so it passes
        // through all four steps.
        String configVersion = config.getString("config-version", "1.0.0");

        // Only an exact string match counts as current; any other value, including one newer than
        // 1.6.0, goes on to the backup and the chain.
        if (configVersion.equals(CURRENT_VERSION)) {
            plugin.getLogger().info("[Migration] Config is up-to-date (v" + CURRENT_VERSION + ")");
            return false;
        }

        plugin.getLogger().info("[Migration] Config version " + configVersion + " detected, current is " + CURRENT_VERSION);
        plugin.getLogger().info("[Migration] Starting migration process...");

        // Backup old config
        if (!backupConfig(configFile)) {
            // The backup comes before any change, so when it fails no file has been touched.
            plugin.getLogger().severe("[Migration] Failed to backup config, aborting migration");
            return false;
        }

        // Apply migrations in sequence
        boolean success = applyMigrations(configVersion, config);

        // A failed chain skips this save, so config.yml on disk keeps its old content and version,
        // while files saved by earlier steps keep their changes.
        if (success) {
            // Update config version
            config.set("config-version", CURRENT_VERSION);
            // The version goes into the in-memory config only after all steps have run; this save
            // writes both it and the step changes made to the same object.
            try {
                config.save(configFile);
                plugin.getLogger().info("[Migration] Migration completed successfully. Config updated to v" + CURRENT_VERSION);
            } catch (IOException e) {
                // Other files saved by the steps stay changed here, but config.yml keeps its old
                // version, so false is returned.
                plugin.getLogger().log(Level.SEVERE, "[Migration] Failed to save updated config version", e);
                return false;
            }
        }

        return success;
    }

    /**
     * Apply all necessary migrations in sequence.
     */
    private boolean applyMigrations(String fromVersion, FileConfiguration config) {
        // Walks one step at a time. Example: from 1.5.1 the loop runs the 1.5.2 step, then the
        // 1.6.0 step, and stops when currentVersion equals 1.6.0.
        String currentVersion = fromVersion;

        while (!currentVersion.equals(CURRENT_VERSION)) {
            String nextVersion = getNextVersion(currentVersion);
            // A version outside the known chain, such as one newer than the target, has no
            // successor and ends the walk with false.
            if (nextVersion == null) {
                plugin.getLogger().warning("[Migration] No migration path from " + currentVersion + " to " + CURRENT_VERSION);
                return false;
            }

            ConfigMigration migration = migrations.get(nextVersion);
            if (migration != null) {
                plugin.getLogger().info("[Migration] Applying migration: " + currentVersion + " -> " + nextVersion);
                try {
                    // A step signals failure either by returning false or by throwing; both stop
                    // the walk at once, and the later steps do not run.
                    if (!migration.migrate(config)) {
                        plugin.getLogger().severe("[Migration] Migration " + currentVersion + " -> " + nextVersion + " failed");
                        return false;
                    }
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "[Migration] Migration " + currentVersion + " -> " + nextVersion + " threw exception", e);
                    return false;
                }
            } else {
                // Reached only when getNextVersion names a version with no registered step; with
                // the current tables every step has one.
                plugin.getLogger().info("[Migration] No migration needed for " + nextVersion);
            }

            // Advances even when no step was registered, so a gap in the map does not stop the
            // walk.
            currentVersion = nextVersion;
        }

        return true;
    }

    /**
     * Get the next version in the migration path.
     */
    private String getNextVersion(String current) {
        // Define version sequence
        if (current.equals("1.0.0")) return "1.5.0";
        if (current.equals("1.5.0")) return "1.5.1";
        if (current.equals("1.5.1")) return "1.5.2";
        if (current.equals("1.5.2")) return "1.6.0";
        // Any version not in this chain, including 1.6.0 itself, has no successor.
        return null;
    }

    /**
     * Backup config file before migration.
     */
    private boolean backupConfig(File configFile) {
        // The timestamp has seconds resolution; with REPLACE_EXISTING, two backups made in the
        // same second share a name and the later one overwrites the earlier.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        File backupDir = new File(plugin.getDataFolder(), "backups");
        if (!backupDir.exists()) {
            // Its result is not checked; if the directory cannot be created, the copy below throws
            // and the method returns false.
            backupDir.mkdirs();
        }

        File backupFile = new File(backupDir, "config.yml.pre-migration-" + timestamp);
        try {
            Files.copy(configFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("[Migration] Config backed up to: " + backupFile.getName());
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "[Migration] Failed to backup config", e);
            return false;
        }
    }

    // ==================== Migration Functions ====================

    /**
     * Migration to v1.5.0: Add predictive mode config.
     */
    private boolean migrateTo150(FileConfiguration config) {
        // Add config-version if missing
        if (!config.contains("config-version")) {
            // Only a missing key is set here; on success checkAndMigrate overwrites it with the
            // final version.
            config.set("config-version", "1.5.0");
        }

        // Add predictive mode defaults if missing
        if (!config.contains("predictive-mode")) {
            // Defaults are written only when the whole predictive-mode section is absent, so a
            // partial section keeps its values and is not filled in.
            config.set("predictive-mode.enabled", true);
            config.set("predictive-mode.check-trend-count", 3);
            config.set("predictive-mode.early-trigger-offset", 0.5);
        }

        plugin.getLogger().info("[Migration] v1.5.0 migration applied");
        // Always true, since nothing in this step can fail.
        return true;
    }

    /**
     * Migration to v1.5.1: Add web dashboard rate limit, IP whitelist, ActionBar warning and stress test config.
     */
    private boolean migrateTo151(FileConfiguration config) {
        // Load monitors.yml
        File monitorsFile = new File(plugin.getDataFolder(), "monitors.yml");
        // A missing monitors.yml is skipped rather than created, and the step still succeeds.
        if (monitorsFile.exists()) {
            FileConfiguration monitors = YamlConfiguration.loadConfiguration(monitorsFile);

            // Add rate limit config
            if (!monitors.contains("web-dashboard.rate-limit")) {
                // Each block checks the parent path, so settings a user already has are never
                // replaced.
                monitors.set("web-dashboard.rate-limit.enabled", true);
                monitors.set("web-dashboard.rate-limit.max-requests-per-minute", 60);
            }

            // Add IP whitelist config
            if (!monitors.contains("web-dashboard.ip-whitelist")) {
                monitors.set("web-dashboard.ip-whitelist.enabled", false);
                // An empty list leaves the whitelist with no allowed addresses.
                monitors.set("web-dashboard.ip-whitelist.allowed", new ArrayList<>());
            }

            // Add ActionBar warnings
            if (!monitors.contains("alerts.enable-actionbar-warnings")) {
                monitors.set("alerts.enable-actionbar-warnings", false);
            }

            // monitors.yml is committed before systems.yml is touched, so a later failure in this
            // step leaves monitors.yml already updated.
            try {
                monitors.save(monitorsFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "[Migration] Failed to save monitors.yml", e);
                return false;
            }
        }

        // Load systems.yml
        File systemsFile = new File(plugin.getDataFolder(), "systems.yml");
        if (systemsFile.exists()) {
            FileConfiguration systems = YamlConfiguration.loadConfiguration(systemsFile);

            // Add stress test max mobs config
            if (!systems.contains("stress-test.max-mob-count")) {
                // Each stress-test default is added only when its own key is missing, so existing
                // values are kept one by one.
                systems.set("stress-test.max-mob-count", 2000);
            }

            // Add stress test cooldown
            if (!systems.contains("stress-test.cooldown-seconds")) {
                systems.set("stress-test.cooldown-seconds", 300);
            }

            // Add stress test entity types
            if (!systems.contains("stress-test.entity-types")) {
                // Entity types are stored as plain strings; nothing here checks them.
                systems.set("stress-test.entity-types", List.of("ZOMBIE", "SKELETON", "CREEPER"));
            }

            try {
                systems.save(systemsFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "[Migration] Failed to save systems.yml", e);
                return false;
            }
        }

        plugin.getLogger().info("[Migration] v1.5.1 migration applied");
        return true;
    }

    /**
     * Migration to v1.5.2: Add max-mobs-per-chunk config.
     */
    private boolean migrateTo152(FileConfiguration config) {
        // Load systems.yml to add max-mobs-per-chunk
        File systemsFile = new File(plugin.getDataFolder(), "systems.yml");
        // This step changes only systems.yml; when that file is missing the step just logs and
        // succeeds.
        if (systemsFile.exists()) {
            FileConfiguration systems = YamlConfiguration.loadConfiguration(systemsFile);

            if (!systems.contains("stress-test.max-mobs-per-chunk")) {
                systems.set("stress-test.max-mobs-per-chunk", 80);
                plugin.getLogger().info("[Migration] Added stress-test.max-mobs-per-chunk");
            }

            // The file is saved even when the key already existed.
            try {
                systems.save(systemsFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "[Migration] Failed to save systems.yml", e);
                return false;
            }
        }

        plugin.getLogger().info("[Migration] v1.5.2 migration applied");
        return true;
    }

    /**
     * Migration to v1.6.0: Add particle configuration and config-version fields.
     */
    private boolean migrateTo160(FileConfiguration config) {
        // Update main config version
        config.set("config-version", "1.6.0");

        // Load monitors.yml
        File monitorsFile = new File(plugin.getDataFolder(), "monitors.yml");
        // Besides adding particles, the step stamps config-version into monitors.yml, features.yml
        // and systems.yml. Each is saved right after editing, and a failed save returns false,
        // leaving files saved earlier in this step changed.
        if (monitorsFile.exists()) {
            FileConfiguration monitors = YamlConfiguration.loadConfiguration(monitorsFile);
            
            // Add particle configuration
            if (!monitors.contains("alerts.alert-particles")) {
                // Particle names are written as plain strings, and 20 is the default count.
                monitors.set("alerts.alert-particles.critical", "FLAME");
                monitors.set("alerts.alert-particles.recovery", "HAPPY_VILLAGER");
                monitors.set("alerts.alert-particles.count", 20);
                plugin.getLogger().info("[Migration] Added configurable alert particles");
            }
            
            // Update config version
            monitors.set("config-version", "1.6.0");
            
            try {
                monitors.save(monitorsFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "[Migration] Failed to save monitors.yml", e);
                return false;
            }
        }

        // Load features.yml and add config-version
        File featuresFile = new File(plugin.getDataFolder(), "features.yml");
        if (featuresFile.exists()) {
            FileConfiguration features = YamlConfiguration.loadConfiguration(featuresFile);
            // Only the version key is written to features.yml; its other keys are saved back as
            // loaded.
            features.set("config-version", "1.6.0");
            try {
                features.save(featuresFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "[Migration] Failed to save features.yml", e);
                return false;
            }
        }
        
        // Load systems.yml and add config-version
        File systemsFile = new File(plugin.getDataFolder(), "systems.yml");
        if (systemsFile.exists()) {
            FileConfiguration systems = YamlConfiguration.loadConfiguration(systemsFile);
            systems.set("config-version", "1.6.0");
            try {
                systems.save(systemsFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "[Migration] Failed to save systems.yml", e);
                return false;
            }
        }

        // Missing files are skipped, so the step succeeds even when none of the three exist.
        plugin.getLogger().info("[Migration] v1.6.0 migration applied");
        return true;
    }

    /**
     * Each step gets the in-memory config.yml, which checkAndMigrate saves; a false return or any
     * thrown exception is treated by applyMigrations as failure.
     */
    @FunctionalInterface
    private interface ConfigMigration {
        boolean migrate(FileConfiguration config) throws Exception;
    }
}
