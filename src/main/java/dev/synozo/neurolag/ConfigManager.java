/*
 * Reads the plugin's settings from the main config, from three extra YAML files (features.yml,
 * monitors.yml and systems.yml) and from a language file, and stores them in public fields that
 * other code reads directly. The constructor runs the config migration first and then reload().
 * reload() re-reads every source, reassigns the fields and refills the shared maps. getMessage
 * resolves text from the language file, falling back to the bundled copy as defaults, fills
 * {placeholders} and converts & colour codes. getThreshold combines per-world TPS triggers with
 * scaling by the number of online players.
 */
package dev.synozo.neurolag;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    private final JavaPlugin plugin;
    /**
     * Used only in the constructor, before the first reload, so reload always parses files that
     * have already been migrated.
     */
    private final ConfigMigrationManager migrationManager;

    /**
     * prefix is fetched through getMessage, so it already holds section-sign colour codes rather
     * than & codes.
     */
    public String prefix, language;
    public int checkInterval;
    public boolean logEnabled;
    public double hysteresisBuffer;

    public List<String> ignoredWorlds;
    public String configVersion;

    /**
     * Global TPS triggers, 18.0 and 15.0 by default. They are also the fallback thresholds for
     * worlds without their own entry and the defaults for profile values.
     */
    public double tpsMedium, tpsCritical;
    public double rangeMult;
    public boolean safeMode;

    public boolean targetHostile, targetPassive, targetWater;
    /**
     * Rebuilt as a new HashSet on every reload, so duplicate type names in the config list
     * collapse into one entry.
     */
    public Set<String> entityWhitelist;
    public boolean whitelistNamedMobs, whitelistTamedMobs;
    public boolean notifyEnabled;
    public boolean predictiveEnabled;
    public int trendCount;
    public double earlyOffset;
    public boolean cullingEnabled;
    public int maxEntities;
    public String cullingPriority;
    /**
     * Final and cleared in place by reload, so a reference held elsewhere stays valid and sees the
     * refilled contents. Fields that are reassigned, such as entityWhitelist, do not behave this
     * way.
     */
    public final Map<String, WorldThreshold> worldThresholds = new HashMap<>();

    public boolean chunkAiEnabled;
    public int chunkAiDistance;
    public boolean tickThrottleEnabled;
    public int throttleTicks;
    public boolean spawnSuppressionEnabled;
    public int suppressedMonsterLimit, suppressedAnimalLimit;
    public boolean perPlayerNotifyEnabled;
    public double perPlayerNotifyRadius;

    public boolean reportEnabled;
    public int reportMinDurationSec;
    public boolean discordEnabled;
    public String discordWebhookUrl;
    public boolean discordOnCritical, discordOnRecovery;

    public boolean memoryPressureEnabled;
    /**
     * memoryPressurePercent is kept as a fraction; reload converts legacy whole-number percentages
     * such as 85 into 0.85.
     */
    public double memoryPressurePercent, memoryPressureOffset;
    public boolean playerScalingEnabled;
    public int playerScalingMin, playerScalingMax;
    public double playerScalingMaxOffset;
    public boolean cpuThrottlingEnabled;
    public double cpuThreshold;
    public String cpuMode;

    public boolean regionEnabled;
    public int regionSize;
    public int disablePathfindingDistance;
    public boolean mobWeightsEnabled;
    public double maxWeightPerChunk;
    /**
     * Keys are stored upper-cased, so lookups must use upper-case type names.
     */
    public Map<String, Double> mobWeights = new HashMap<>();
    public boolean animFreezingEnabled;
    public int animFreezeDistanceChunks;

    public boolean metricsApiEnabled, metricsApiPluginMessageEnabled;
    public boolean dashboardEnabled;
    public String dashboardType;
    public int dashboardUpdateInterval;
    public String dashboardBossbarName, dashboardBossbarColor;
    public boolean auditEnabled, auditOnCritical;
    public boolean multiServerEnabled;
    public String multiServerBackend;
    public String redisHost;
    public int redisPort;
    public String redisPassword;
    public boolean cascadeWarnings;
    public String mysqlHost;
    public int mysqlPort;
    public String mysqlDatabase, mysqlUser, mysqlPassword;
    public boolean aiDifficultyScalingEnabled;

    public boolean webDashboardEnabled;
    public int webDashboardPort;
    public String webDashboardToken;
    public boolean webDashboardRequireAuth, webDashboardAllowQueryToken;
    public boolean webRateLimitEnabled;
    public int webRateLimitMaxPerMinute;
    public boolean webIpWhitelistEnabled;
    public List<String> webIpWhitelist;

    public boolean predictivePreventionEnabled;
    public String peakHours;
    public boolean zoneProtectionEnabled, integrateWorldGuard;
    public List<String> customZones;
    public boolean smartCullingEnabled, cullInGroups;
    public int minTypeBeforeCull;
    public String removalParticle;
    public boolean profilesEnabled;
    /**
     * Keys are lower-cased profile names; each Profile keeps the name as written in the config.
     */
    public Map<String, ProfileManager.Profile> profiles = new HashMap<>();

    public boolean alertsEnabled;
    public boolean alertSoundEnabled;
    /**
     * Either sound is null when the configured name does not match a Sound constant, so users of
     * these fields must allow for null.
     */
    public Sound alertSoundCritical, alertSoundRecovery;
    public boolean alertParticlesEnabled;
    public boolean alertChatEnabled;
    public boolean alertActionBarEnabled;
    /**
     * Unknown particle names are replaced by POOF in parseParticle instead of being left null.
     */
    public Particle alertParticleCritical, alertParticleRecovery;
    public int alertParticleCount;

    public boolean stressTestEnabled;
    public boolean stressTestAutoReport;
    public int stressTestMaxMobs, stressTestCooldownSeconds;
    /**
     * Never empty after reload; an empty config list is replaced by a single ZOMBIE entry.
     */
    public List<String> stressTestEntityTypes;
    public int stressTestMaxMobsPerChunk;

    public boolean configValidatorEnabled;

    // Auto-backup
    public boolean autoBackupEnabled;
    public int backupIntervalMinutes;
    public int keepBackups;
    public boolean autoRestoreOnError;

    /**
     * Holds the language file from the data folder, with the bundled copy set as its defaults.
     */
    private YamlConfiguration langConfig;
    /**
     * Kept as fields so that each reload can replace them with freshly parsed files.
     */
    private FileConfiguration featuresCfg, monitorsCfg, systemsCfg;

    /**
     * Migration must run before reload, because reload parses whatever files are on disk at that
     * moment.
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.migrationManager = new ConfigMigrationManager(plugin);
        migrationManager.checkAndMigrate();
        reload();
    }

    /**
     * Copies the bundled resource into the data folder only when no file exists there, which keeps
     * user edits, and then always parses the copy on disk.
     */
    private FileConfiguration loadExtraConfig(String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) plugin.saveResource(name, false);
        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Re-reads all settings. Reloading the main config comes first so getConfig returns the
     * current file, and the language is loaded before prefix because getMessage needs langConfig.
     */
    public void reload() {
        plugin.reloadConfig();
        FileConfiguration c = plugin.getConfig();

        featuresCfg = loadExtraConfig("features.yml");
        monitorsCfg = loadExtraConfig("monitors.yml");
        systemsCfg  = loadExtraConfig("systems.yml");

        // Lower-cased so that a setting such as "EN" still resolves to en.yml.
        language = c.getString("settings.language", "en").toLowerCase();
        loadLanguage();
        prefix = getMessage("prefix");

        configVersion = c.getString("config-version", "1.6.0");
        checkInterval = c.getInt("settings.check-interval", 10);
        logEnabled = c.getBoolean("settings.enable-logging", true);
        hysteresisBuffer = c.getDouble("settings.hysteresis-buffer", 0.5);

        ignoredWorlds = c.getStringList("ignored-worlds");
        tpsMedium = c.getDouble("tiers.medium.tps-trigger", 18.0);
        tpsCritical = c.getDouble("tiers.critical.tps-trigger", 15.0);
        rangeMult = c.getDouble("tiers.medium.range-multiplier", 0.5);
        safeMode = c.getBoolean("tiers.critical.safe-mode", true);

        targetHostile = c.getBoolean("targets.hostile-mobs", true);
        targetPassive = c.getBoolean("targets.passive-mobs", false);
        targetWater = c.getBoolean("targets.water-mobs", true);
        entityWhitelist = new HashSet<>(c.getStringList("targets.whitelist-types"));
        whitelistNamedMobs = c.getBoolean("targets.protect-named-mobs", true);
        whitelistTamedMobs = c.getBoolean("targets.protect-tamed-mobs", true);
        notifyEnabled = c.getBoolean("notifications.enabled", true);

        predictiveEnabled = featuresCfg.getBoolean("predictive-mode.enabled", true);
        trendCount = featuresCfg.getInt("predictive-mode.check-trend-count", 3);
        earlyOffset = featuresCfg.getDouble("predictive-mode.early-trigger-offset", 0.5);

        cullingEnabled = featuresCfg.getBoolean("culling.enabled", true);
        maxEntities = featuresCfg.getInt("culling.max-entities-per-world", 500);
        cullingPriority = featuresCfg.getString("culling.priority", "FAR_FROM_PLAYER");

        // Cleared first so that worlds removed from the config lose their thresholds after a
        // reload.
        worldThresholds.clear();
        // The medium and critical reads below pass no default, so a missing key is not filled from
        // tpsMedium or tpsCritical here.
        var ws = c.getConfigurationSection("world-settings");
        if (ws != null) {
            for (String w : ws.getKeys(false)) {
                worldThresholds.put(w, new WorldThreshold(
                        c.getDouble("world-settings." + w + ".medium"),
                        c.getDouble("world-settings." + w + ".critical")
                ));
            }
        }

        chunkAiEnabled = featuresCfg.getBoolean("chunk-ai.enabled", true);
        chunkAiDistance = featuresCfg.getInt("chunk-ai.distance-chunks", 4);
        tickThrottleEnabled = featuresCfg.getBoolean("tick-throttle.enabled", true);
        // Clamped to at least 1, so a configured 0 or a negative value becomes 1.
        throttleTicks = Math.max(1, featuresCfg.getInt("tick-throttle.ticks-per-ai-tick", 4));
        spawnSuppressionEnabled = featuresCfg.getBoolean("spawn-suppression.enabled", true);
        suppressedMonsterLimit = featuresCfg.getInt("spawn-suppression.monster-limit", 30);
        suppressedAnimalLimit  = featuresCfg.getInt("spawn-suppression.animal-limit", 10);
        perPlayerNotifyEnabled = featuresCfg.getBoolean("per-player-notify.enabled", true);
        perPlayerNotifyRadius  = featuresCfg.getDouble("per-player-notify.radius-blocks", 64.0);

        reportEnabled = monitorsCfg.getBoolean("lag-reports.enabled", true);
        reportMinDurationSec = monitorsCfg.getInt("lag-reports.min-duration-seconds", 30);
        discordEnabled = monitorsCfg.getBoolean("discord.enabled", false);
        discordWebhookUrl = monitorsCfg.getString("discord.webhook-url", "");
        discordOnCritical = monitorsCfg.getBoolean("discord.notify-on-critical", true);
        discordOnRecovery = monitorsCfg.getBoolean("discord.notify-on-recovery", true);

        memoryPressureEnabled = featuresCfg.getBoolean("memory-pressure.enabled", true);
        // Values above 1.0 up to 100.0 are taken as old-style percentages; for example, 85 is
        // logged and becomes 0.85. 1.0 itself and values above 100 pass through unchanged.
        double rawMemoryPressurePercent = featuresCfg.getDouble("memory-pressure.percent", 0.85);
        if (rawMemoryPressurePercent > 1.0 && rawMemoryPressurePercent <= 100.0) {
            plugin.getLogger().warning("[Config] memory-pressure.percent uses legacy percentage format; normalizing "
                    + rawMemoryPressurePercent + " to " + (rawMemoryPressurePercent / 100.0));
            rawMemoryPressurePercent /= 100.0;
        }
        memoryPressurePercent = rawMemoryPressurePercent;
        memoryPressureOffset = featuresCfg.getDouble("memory-pressure.offset", 1.0);
        playerScalingEnabled = featuresCfg.getBoolean("player-scaling.enabled", true);
        playerScalingMin  = featuresCfg.getInt("player-scaling.min-players", 1);
        playerScalingMax  = featuresCfg.getInt("player-scaling.max-players", 50);
        playerScalingMaxOffset = featuresCfg.getDouble("player-scaling.max-threshold-offset", 2.0);
        cpuThrottlingEnabled = featuresCfg.getBoolean("cpu-throttling.enabled", true);
        cpuThreshold = featuresCfg.getDouble("cpu-throttling.cpu-threshold", 80.0);
        cpuMode = featuresCfg.getString("cpu-throttling.mode", "THROTTLE_TASKS");

        regionEnabled = featuresCfg.getBoolean("region-optimization.enabled", true);
        // Clamped to at least 1, in the same way as throttleTicks.
        regionSize = Math.max(1, featuresCfg.getInt("region-optimization.regions-size", 16));
        disablePathfindingDistance = featuresCfg.getInt("region-optimization.disable-pathfinding-distance-chunks", 8);
        mobWeightsEnabled = featuresCfg.getBoolean("mob-weights.enabled", true);
        maxWeightPerChunk = featuresCfg.getDouble("mob-weights.max-weight-per-chunk", 50.0);
        // Cleared before refilling so that weights removed from the file do not survive a reload.
        mobWeights.clear();
        var wSec = featuresCfg.getConfigurationSection("mob-weights.weights");
        if (wSec != null) for (String k : wSec.getKeys(false))
            mobWeights.put(k.toUpperCase(), featuresCfg.getDouble("mob-weights.weights." + k, 1.0));
        animFreezingEnabled = featuresCfg.getBoolean("animation-freezing.enabled", true);
        animFreezeDistanceChunks = featuresCfg.getInt("animation-freezing.freeze-distance-chunks", 6);

        metricsApiEnabled = monitorsCfg.getBoolean("metrics-api.enabled", true);
        metricsApiPluginMessageEnabled = monitorsCfg.getBoolean("metrics-api.expose-via-plugin-message", true);
        dashboardEnabled = monitorsCfg.getBoolean("dashboard.enabled", true);
        dashboardType = monitorsCfg.getString("dashboard.type", "BOSSBAR");
        dashboardUpdateInterval = monitorsCfg.getInt("dashboard.update-interval", 2);
        dashboardBossbarName = monitorsCfg.getString("dashboard.bossbar.name", "Server Health");
        dashboardBossbarColor = monitorsCfg.getString("dashboard.bossbar.color", "BLUE");
        auditEnabled = monitorsCfg.getBoolean("audit-reports.enabled", true);
        auditOnCritical = monitorsCfg.getBoolean("audit-reports.generate-on-critical", false);

        multiServerEnabled = systemsCfg.getBoolean("multi-server.enabled", false);
        multiServerBackend = systemsCfg.getString("multi-server.backend", "REDIS");
        redisHost = systemsCfg.getString("multi-server.redis.host", "localhost");
        redisPort = systemsCfg.getInt("multi-server.redis.port", 6379);
        redisPassword = systemsCfg.getString("multi-server.redis.password", "");
        cascadeWarnings = systemsCfg.getBoolean("multi-server.cascade-warnings", true);
        // Defaults to the Redis host just read, so redisHost must be assigned before this line.
        mysqlHost = systemsCfg.getString("multi-server.mysql.host", redisHost);
        mysqlPort = systemsCfg.getInt("multi-server.mysql.port", 3306);
        mysqlDatabase = systemsCfg.getString("multi-server.mysql.database", "neurolag");
        mysqlUser = systemsCfg.getString("multi-server.mysql.user", "root");
        mysqlPassword = systemsCfg.getString("multi-server.mysql.password", "");
        aiDifficultyScalingEnabled = featuresCfg.getBoolean("ai-difficulty-scaling.enabled", true);

        webDashboardEnabled = monitorsCfg.getBoolean("web-dashboard.enabled", false);
        webDashboardPort = monitorsCfg.getInt("web-dashboard.port", 8080);
        webDashboardToken = monitorsCfg.getString("web-dashboard.auth.token", "change-me");
        webDashboardRequireAuth = monitorsCfg.getBoolean("web-dashboard.auth.require-auth", true);
        webDashboardAllowQueryToken = monitorsCfg.getBoolean("web-dashboard.auth.allow-query-token", false);
        webRateLimitEnabled = monitorsCfg.getBoolean("web-dashboard.rate-limit.enabled", true);
        webRateLimitMaxPerMinute = monitorsCfg.getInt("web-dashboard.rate-limit.max-requests-per-minute", 60);
        webIpWhitelistEnabled = monitorsCfg.getBoolean("web-dashboard.ip-whitelist.enabled", false);
        webIpWhitelist = monitorsCfg.getStringList("web-dashboard.ip-whitelist.allowed");

        predictivePreventionEnabled = systemsCfg.getBoolean("predictive-prevention.enabled", true);
        peakHours = systemsCfg.getString("predictive-prevention.peak-hours", "");
        zoneProtectionEnabled = systemsCfg.getBoolean("zone-protection.enabled", false);
        integrateWorldGuard = systemsCfg.getBoolean("zone-protection.integrate-worldguard", false);
        customZones = systemsCfg.getStringList("zone-protection.zones");
        smartCullingEnabled = featuresCfg.getBoolean("smart-culling.enabled", true);
        cullInGroups = featuresCfg.getBoolean("smart-culling.cull-in-groups", true);
        minTypeBeforeCull = featuresCfg.getInt("smart-culling.min-type-before-cull", 2);
        removalParticle = featuresCfg.getString("smart-culling.removal-particle", "POOF");
        profilesEnabled = systemsCfg.getBoolean("config-profiles.enabled", true);
        // Cleared before refilling so that deleted profiles disappear on reload.
        profiles.clear();
        var profSec = systemsCfg.getConfigurationSection("config-profiles.profiles");
        if (profSec != null) for (String pName : profSec.getKeys(false)) {
            String path = "config-profiles.profiles." + pName + ".";
            // Any value a profile omits falls back to tpsCritical, tpsMedium or maxEntities. Those
            // globals are read earlier in reload, which must stay the case. The critical value is
            // passed before the medium value.
            profiles.put(pName.toLowerCase(), new ProfileManager.Profile(pName,
                    systemsCfg.getDouble(path + "critical-tps", tpsCritical),
                    systemsCfg.getDouble(path + "medium-tps",   tpsMedium),
                    systemsCfg.getInt(path + "max-entities",    maxEntities)));
        }

        alertsEnabled = monitorsCfg.getBoolean("alerts.enabled", true);
        alertSoundEnabled    = monitorsCfg.getBoolean("alerts.enable-sound-alerts", true);
        alertParticlesEnabled= monitorsCfg.getBoolean("alerts.enable-particle-warnings", true);
        alertChatEnabled     = monitorsCfg.getBoolean("alerts.enable-chat-warnings", true);
        alertActionBarEnabled= monitorsCfg.getBoolean("alerts.enable-actionbar-warnings", false);
        // parseSound logs unknown names and returns null, which leaves the matching field null.
        alertSoundCritical   = parseSound(monitorsCfg.getString("alerts.alert-sounds.critical", "BLOCK_NOTE_BLOCK_BASEDRUM"));
        alertSoundRecovery   = parseSound(monitorsCfg.getString("alerts.alert-sounds.recovery", "BLOCK_NOTE_BLOCK_PLING"));
        alertParticleCritical= parseParticle(monitorsCfg.getString("alerts.alert-particles.critical", "FLAME"));
        alertParticleRecovery= parseParticle(monitorsCfg.getString("alerts.alert-particles.recovery", "HAPPY_VILLAGER"));
        alertParticleCount   = monitorsCfg.getInt("alerts.alert-particles.count", 20);

        stressTestEnabled = systemsCfg.getBoolean("stress-test.enabled", false);
        stressTestAutoReport = systemsCfg.getBoolean("stress-test.auto-generate-report", true);
        stressTestMaxMobs = systemsCfg.getInt("stress-test.max-mob-count", 2000);
        stressTestCooldownSeconds = systemsCfg.getInt("stress-test.cooldown-seconds", 300);
        stressTestEntityTypes = systemsCfg.getStringList("stress-test.entity-types");
        // List.of yields an immutable list, so code holding this field must not try to add to it.
        if (stressTestEntityTypes.isEmpty()) stressTestEntityTypes = List.of("ZOMBIE");
        stressTestMaxMobsPerChunk = systemsCfg.getInt("stress-test.max-mobs-per-chunk", 80);
        configValidatorEnabled = systemsCfg.getBoolean("config-validator.enabled", true);

        autoBackupEnabled = systemsCfg.getBoolean("auto-backup.enabled", true);
        // Both backup settings are clamped to at least 1; for example, keep-backups: 0 becomes 1.
        backupIntervalMinutes = Math.max(1, systemsCfg.getInt("auto-backup.backup-interval-minutes", 60));
        keepBackups = Math.max(1, systemsCfg.getInt("auto-backup.keep-backups", 10));
        autoRestoreOnError = systemsCfg.getBoolean("auto-backup.auto-restore-on-error", true);
    }

    /**
     * Picks the language file. A missing data-folder file is copied from the jar when the jar
     * bundles it; otherwise the code logs a warning and switches to en.yml, copying that from the
     * jar when available.
     */
    private void loadLanguage() {
        String fname = language + ".yml";
        File langFile = new File(plugin.getDataFolder(), fname);
        if (!langFile.exists()) {
            if (plugin.getResource(fname) != null) plugin.saveResource(fname, false);
            else {
                plugin.getLogger().warning("Language '" + fname + "' not found — falling back to en.yml");
                fname = "en.yml";
                langFile = new File(plugin.getDataFolder(), fname);
                if (!langFile.exists() && plugin.getResource("en.yml") != null)
                    plugin.saveResource("en.yml", false);
            }
        }
        // Parses the chosen file from disk even if nothing could be copied; in that case keys come
        // only from the jar defaults attached below.
        langConfig = YamlConfiguration.loadConfiguration(langFile);
        // Uses fname after any switch to en.yml, so the defaults come from the same language as
        // the file loaded above.
        InputStream res = plugin.getResource(fname);
        if (res != null) {
            YamlConfiguration jar = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(res, StandardCharsets.UTF_8));
            // With these defaults, keys missing from an older file on disk are answered by the
            // bundled copy.
            langConfig.setDefaults(jar);
        }
    }

    /**
     * Looks the key up under messages. first, then as a top-level key, and finally returns ?key?
     * so missing text is visible instead of null. Replacements come in name/value pairs; for
     * example, ("tps", "19.5") turns {tps} into 19.5.
     */
    public String getMessage(String key, String... replacements) {
        String val = langConfig.getString("messages." + key);
        if (val == null) val = langConfig.getString(key);
        if (val == null) val = "?" + key + "?";
        // i + 1 < length stops at the last complete pair, so an odd trailing name is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2)
            val = val.replace("{" + replacements[i] + "}", replacements[i + 1]);
        // Colouring happens after substitution, so & codes inside replacement values are converted
        // too.
        return colorize(val);
    }

    /**
     * Parses & colour codes into an Adventure component and writes it back with section signs; for
     * example, "&cLag" becomes "§cLag".
     */
    public static String colorize(String s) {
        return LegacyComponentSerializer.legacySection()
                .serialize(LegacyComponentSerializer.legacyAmpersand().deserialize(s));
    }

    public record WorldThreshold(double medium, double critical) {}

    /**
     * Starts from the world's own thresholds, or the global triggers, and raises both by the same
     * offset, scaled linearly between min and max players. With min 1, max 50, offset 2.0 and 25
     * players, the ratio is 24/49 ≈ 0.49, giving +0.98, so 18.0/15.0 becomes about 18.98/15.98.
     */
    public WorldThreshold getThreshold(String worldName, int onlinePlayers) {
        WorldThreshold base = worldThresholds.getOrDefault(worldName, new WorldThreshold(tpsMedium, tpsCritical));
        // Returns the base unchanged when scaling is off or when max ≤ min, which also avoids
        // dividing by zero or by a negative range.
        if (!playerScalingEnabled || playerScalingMax <= playerScalingMin) return base;
        // The cast avoids integer division, and the clamp holds the ratio to 0..1. For example, 0
        // players gives 0 and 100 players with max 50 gives 1, that is, the full offset.
        double ratio = Math.max(0, Math.min(1, (double)(onlinePlayers - playerScalingMin)
                / (playerScalingMax - playerScalingMin)));
        double offset = ratio * playerScalingMaxOffset;
        return new WorldThreshold(base.medium + offset, base.critical + offset);
    }

    /**
     * Upper-cases the name before matching the Sound constant; an unknown name is logged and
     * yields null.
     */
    private Sound parseSound(String name) {
        try { return Sound.valueOf(name.toUpperCase()); } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[Config] Unknown sound: " + name); return null;
        }
    }

    /**
     * Matches the upper-cased name to a Particle constant; an unknown name is logged and replaced
     * by POOF, so the result is not null.
     */
    private Particle parseParticle(String name) {
        try { return Particle.valueOf(name.toUpperCase()); } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[Config] Unknown particle: " + name + " — falling back to POOF");
            return Particle.POOF;
        }
    }
}
