/*
 * Checks the values held by a ConfigManager against fixed ranges and cross-field rules. Each
 * problem is sorted into errors (values that break a rule) or warnings (legal but questionable
 * values). validate reads the manager's public fields on every call and builds fresh lists, so it
 * reflects whatever the manager holds at that moment. The Result record carries both lists back to
 * the caller, which can query hasErrors, hasWarnings or isClean to decide what to do.
 */
package dev.synozo.neurolag;

import java.util.ArrayList;
import java.util.List;

public class ConfigValidator {

    /**
     * Read directly field by field on each validate call; no snapshot is taken here, so later
     * changes to the manager show up in the next validation.
     */
    private final ConfigManager cfg;

    public ConfigValidator(ConfigManager cfg) {
        this.cfg = cfg;
    }

    // ── Result ────────────────────────────────────────────────────────────────

    public record Result(List<String> errors, List<String> warnings) {
        /**
         * Only errors count here, so a result holding warnings alone returns false.
         */
        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }

        /**
         * True only when both lists are empty, so any single warning makes a result not clean even
         * without errors.
         */
        public boolean isClean() {
            return errors.isEmpty() && warnings.isEmpty();
        }
    }

    // ── Validate ──────────────────────────────────────────────────────────────

    public Result validate() {
        // New lists on every call keep messages from earlier validations from piling up.
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();


        // ── settings ───────────────────────────────
        if (cfg.checkInterval < 1)
            errors.add("settings.check-interval must be >= 1 (got " + cfg.checkInterval + ")");
        // This runs independently of the check above, so an interval of 0 yields both an error and
        // a warning, while 3 yields only the warning.
        if (cfg.checkInterval < 5)
            warnings.add("settings.check-interval < 5 s — high overhead, recommended >= 5");

        // ── tiers ──────────────────────────────────
        if (cfg.tpsMedium <= 0 || cfg.tpsMedium > 20)
            errors.add("tiers.medium.tps-trigger must be 1..20 (got " + cfg.tpsMedium + ")");
        // Zero and negative values fail along with anything above 20; the bounds 1 and 20
        // themselves pass.
        if (cfg.tpsCritical <= 0 || cfg.tpsCritical > 20)
            errors.add("tiers.critical.tps-trigger must be 1..20 (got " + cfg.tpsCritical + ")");
        // Enforces ordering between tiers: medium 18 with critical 15 passes, while equal values
        // such as 15 and 15 are rejected.
        if (cfg.tpsCritical >= cfg.tpsMedium)
            errors.add("tiers.critical.tps-trigger (" + cfg.tpsCritical
                    + ") must be < tiers.medium.tps-trigger (" + cfg.tpsMedium + ")");
        // Both ends are inclusive, so 0.0 and 1.0 are accepted.
        if (cfg.rangeMult < 0.0 || cfg.rangeMult > 1.0)
            errors.add("tiers.medium.range-multiplier must be 0..1 (got " + cfg.rangeMult + ")");

        // ── hysteresis ─────────────────────────────
        if (cfg.hysteresisBuffer < 0.0)
            errors.add("settings.hysteresis-buffer must be >= 0");
        // Any value above 3.0 is legal but flagged; exactly 3.0 produces nothing.
        if (cfg.hysteresisBuffer > 3.0)
            warnings.add("settings.hysteresis-buffer > 3 may cause very slow recovery");

        // ── culler ─────────────────────────────────
        if (cfg.maxEntities < 1)
            errors.add("culling.max-entities-per-world must be >= 1");
        if (cfg.maxEntities > 5000)
            warnings.add("culling.max-entities-per-world > 5000 — may not provide much benefit");

        // ── throttle ───────────────────────────────
        if (cfg.throttleTicks < 1)
            errors.add("tick-throttle.ticks-per-ai-tick must be >= 1");
        if (cfg.throttleTicks > 40)
            warnings.add("tick-throttle.ticks-per-ai-tick > 40 (2 s) — mobs will appear nearly frozen");

        // ── spawner ────────────────────────────────
        if (cfg.suppressedMonsterLimit < 0)
            errors.add("spawn-suppression.monster-limit must be >= 0");
        if (cfg.suppressedAnimalLimit < 0)
            errors.add("spawn-suppression.animal-limit must be >= 0");

        // ── chunk-ai ───────────────────────────────
        if (cfg.chunkAiDistance < 0)
            errors.add("chunk-ai.distance-chunks must be >= 0");
        if (cfg.chunkAiDistance > 16)
            warnings.add("chunk-ai.distance-chunks > 16 — covers a very large area, may limit optimization");

        // ── memory pressure ────────────────────────
        if (cfg.memoryPressurePercent < 0.1 || cfg.memoryPressurePercent > 1.0)
            errors.add("memory-pressure.percent must resolve to 0.1..1.0 (got " + cfg.memoryPressurePercent + ")");
        // Only a negative offset is rejected; there is no upper bound.
        if (cfg.memoryPressureOffset < 0.0)
            errors.add("memory-pressure.offset must be >= 0");

        // ── cpu throttling ─────────────────────────
        if (cfg.cpuThreshold < 10 || cfg.cpuThreshold > 100)
            errors.add("cpu-throttling.cpu-threshold must be 10..100 (got " + cfg.cpuThreshold + ")");
        // Overlaps with the range check, so a threshold of 5 produces an error for being below 10
        // and a warning for being below 50.
        if (cfg.cpuThreshold < 50)
            warnings.add("cpu-throttling.cpu-threshold < 50 — optimization will trigger very frequently");

        // ── region optimization ────────────────────
        if (cfg.regionSize < 4 || cfg.regionSize > 64)
            errors.add("region-optimization.regions-size must be 4..64 (got " + cfg.regionSize + ")");

        // ── mob weights ────────────────────────────
        if (cfg.maxWeightPerChunk < 1.0)
            errors.add("mob-weights.max-weight-per-chunk must be >= 1");

        // ── player scaling ─────────────────────────
        if (cfg.playerScalingMin < 0)
            errors.add("player-scaling.min-players must be >= 0");
        // Only a maximum strictly below the minimum is rejected, so equal values such as 3 and 3
        // pass.
        if (cfg.playerScalingMax < cfg.playerScalingMin)
            errors.add("player-scaling.max-players must be > min-players");

        // ── dashboard ──────────────────────────────
        if (cfg.dashboardUpdateInterval < 1)
            errors.add("dashboard.update-interval must be >= 1");
        if (cfg.dashboardUpdateInterval > 60)
            warnings.add("dashboard.update-interval > 60 s — dashboard will feel stale");

        // ── predictive-mode ────────────────────────
        if (cfg.trendCount < 2)
            errors.add("predictive-mode.check-trend-count must be >= 2");

        // ── predictive-prevention: peak-hours format ───────────────
        if (!cfg.peakHours.isBlank()) {
            // Comma-separated segments are trimmed, and empty ones (from trailing or doubled
            // commas) are skipped rather than reported.
            for (String segment : cfg.peakHours.split(",")) {
                String trimmed = segment.trim();
                // The pattern checks shape only, one or two hour digits and exactly two minute
                // digits on each side of a dash, not whether the numbers form a real time of day.
                if (!trimmed.isEmpty() && !trimmed.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")) {
                    errors.add("predictive-prevention.peak-hours contains invalid range: " + trimmed);
                }
            }
        }

        // ── web-dashboard ──────────────────────────
        if (cfg.webDashboardEnabled) {
            // Port and token rules apply only while the web dashboard is enabled; a disabled
            // dashboard is never checked.
            if (cfg.webDashboardPort < 1024 || cfg.webDashboardPort > 65535)
                errors.add("web-dashboard.port must be 1024..65535 (got " + cfg.webDashboardPort + ")");
            if (cfg.webDashboardToken.isBlank())
                warnings.add("web-dashboard.auth.token is blank — authentication is ineffective");
            // Trimming before comparison means padded placeholder values still match; a blank
            // token also trips the length test, so it gets both warnings.
            String tok = cfg.webDashboardToken.trim();
            if (tok.equalsIgnoreCase("change-me") || tok.equalsIgnoreCase("your-secret-key") || tok.equalsIgnoreCase("change-this-token-now") || tok.length() < 12)
                warnings.add("web-dashboard.auth.token is weak/default — NeuroLag will auto-generate a secure token on next start");
            // The per-minute limit matters only when rate limiting is on; 0 is accepted while it
            // is off.
            if (cfg.webRateLimitEnabled && cfg.webRateLimitMaxPerMinute < 1)
                errors.add("web-dashboard.rate-limit.max-requests-per-minute must be >= 1");
        }

        // ── stress-test ────────────────────────────
        if (cfg.stressTestEnabled) {
            // Checked only when the stress test is enabled, so out-of-range values are otherwise
            // tolerated.
            if (cfg.stressTestMaxMobs < 1)
                errors.add("stress-test.max-mob-count must be >= 1 (got " + cfg.stressTestMaxMobs + ")");
            if (cfg.stressTestMaxMobs > 5000)
                warnings.add("stress-test.max-mob-count > 5000 — this can severely lag the server");
            if (cfg.stressTestCooldownSeconds < 0)
                errors.add("stress-test.cooldown-seconds must be >= 0");
        }

        // ── discord ────────────────────────────────
        if (cfg.discordEnabled && cfg.discordWebhookUrl.isBlank())
            errors.add("discord.enabled=true but discord.webhook-url is empty");

        // ── multi-server ───────────────────────────
        if (cfg.multiServerEnabled) {
            // The backend name is compared case-insensitively, so "redis" and "Redis" both require
            // a host.
            if (cfg.redisHost.isBlank() && cfg.multiServerBackend.equalsIgnoreCase("REDIS"))
                errors.add("multi-server.redis.host is empty but backend=REDIS");
        }

        // ── auto-backup ────────────────────────────
        if (cfg.backupIntervalMinutes < 1)
            errors.add("auto-backup.backup-interval-minutes must be >= 1");
        // Zero kept backups is an error, so at least one backup must always be retained.
        if (cfg.keepBackups < 1)
            errors.add("auto-backup.keep-backups must be >= 1");

        // The two lists are handed to the record as they are, without copying.
        return new Result(errors, warnings);
    }
}
