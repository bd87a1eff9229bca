package dev.synozo.neurolag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * ProfileManager — switches between pre-defined optimization profiles at runtime.
 *
 * Profiles are looked up in ConfigManager.profiles by lowercase name.
 *
 * Switching to a profile mutates ConfigManager's TPS/entity fields in place,
 * and the active profile name is persisted so it can be restored on the next start.
 */
public class ProfileManager {

    /** Persisted active profile name (survives restarts) */
    private static final String PERSIST_FILE = "active-profile.dat";

    private final JavaPlugin plugin;
    private final ConfigManager cfg;

    /** Thresholds applied by a named profile */
    public record Profile(
            String name,
            double criticalTps,
            double mediumTps,
            int    maxEntities
    ) {}

    // Base values captured at startup — restored by clearProfile()
    private double baseCriticalTps;
    private double baseMediumTps;
    private int    baseMaxEntities;

    public ProfileManager(JavaPlugin plugin, ConfigManager cfg) {
        this.plugin = plugin;
        this.cfg    = cfg;
        saveBaseValues();
    }

    /** Snapshot current config so we can restore on 'clear' */
    public void saveBaseValues() {
        baseCriticalTps = cfg.tpsCritical;
        baseMediumTps   = cfg.tpsMedium;
        baseMaxEntities = cfg.maxEntities;
    }

    /**
     * Apply the named profile's values onto the live ConfigManager fields.
     *
     * @return null on success, "NOT_FOUND" if no such profile, or an error message string (does NOT throw)
     */
    public String switchProfile(String name) {
        Profile p = cfg.profiles.get(name.toLowerCase());
        if (p == null) return "NOT_FOUND";

        // Validation before applying anything
        if (p.criticalTps() >= p.mediumTps())
            return "Profile '" + name + "' is invalid: critical-tps ("
                    + p.criticalTps() + ") must be less than medium-tps ("
                    + p.mediumTps() + ")";
        if (p.maxEntities() < 1)
            return "Profile '" + name + "' is invalid: max-entities must be >= 1 (got "
                    + p.maxEntities() + ")";

        cfg.tpsCritical = p.criticalTps();
        cfg.tpsMedium   = p.mediumTps();
        cfg.maxEntities = p.maxEntities();

        activeProfile = p.name();
        plugin.getLogger().info("[Profile] Switched to profile: " + p.name()
                + " (critical=" + p.criticalTps()
                + ", medium=" + p.mediumTps()
                + ", maxEnt=" + p.maxEntities() + ")");

        savePersistedProfile(p.name());
        return null;
    }

    /** Restore the base values captured at startup */
    public void clearProfile() {
        cfg.tpsCritical = baseCriticalTps;
        cfg.tpsMedium   = baseMediumTps;
        cfg.maxEntities = baseMaxEntities;
        activeProfile   = null;
        plugin.getLogger().info("[Profile] Cleared — base values restored.");
        deletePersistedProfile();
    }

    /**
     * Reads the persisted profile name and restores it if valid.
     */
    public void restorePersistedProfile() {
        File f = persistFile();
        if (!f.exists()) return;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String name = r.readLine();
            if (name == null || name.isBlank()) return;
            String err = switchProfile(name.trim());
            if (err == null) {
                plugin.getLogger().info("[Profile] Auto-restored profile from last session: " + name.trim());
            } else {
                plugin.getLogger().warning("[Profile] Could not restore persisted profile '"
                        + name.trim() + "': " + err);
                deletePersistedProfile(); // remove bad entry so next restart doesn't retry
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[Profile] Could not read " + PERSIST_FILE + ": " + e.getMessage());
        }
    }

    /** Name of the currently active profile, or null if base values are in use */
    private String activeProfile = null;
    public  String getActiveProfile() { return activeProfile; }

    /** All defined profile names */
    public Collection<String> listProfiles() { return cfg.profiles.keySet(); }

    // Persistence helpers

    private File persistFile() {
        return new File(plugin.getDataFolder(), PERSIST_FILE);
    }

    private void savePersistedProfile(String name) {
        try {
            File f = persistFile();
            f.getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
                w.write(name);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[Profile] Could not persist active profile: " + e.getMessage());
        }
    }

    private void deletePersistedProfile() {
        File f = persistFile();
        if (f.exists()) f.delete();
    }
}
