package dev.synozo.neurolag;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles lag-cycle reporting to:
 * <ul>
 *   <li>A local {@code .txt} file in the plugin data folder's {@code lag-reports/} directory</li>
 *   <li>A Discord webhook URL defined in the configuration (if enabled)</li>
 * </ul>
 *
 * <p>The reporter tracks when a CRITICAL event starts and ends.
 * When the server recovers, it generates a summary containing:</p>
 * <ul>
 *   <li>Affected world name</li>
 *   <li>Duration of the CRITICAL cycle in seconds</li>
 *   <li>Affected mob count (supplied by the caller)</li>
 *   <li>Lowest TPS recorded during the cycle</li>
 *   <li>Recovery TPS</li>
 * </ul>
 *
 * <p>Also accepts an {@link AuditManager} reference. When set,
 * an AI audit report is generated asynchronously at the start of every CRITICAL event.</p>
 *
 * <p>The {@code HttpClient} is created once and reused across all Discord
 * webhook calls.</p>
 */
public class LagReporter {

    private static final DateTimeFormatter FILE_FMT  =
        DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter HUMAN_FMT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /** Discord async retry configuration. */
    private static final int  DISCORD_MAX_RETRIES = 3;
    private static final long[] DISCORD_BACKOFF_MS = {1000L, 2000L, 4000L};

    private static final Gson GSON = new Gson();

    private final JavaPlugin  plugin;
    private final ConfigManager cfg;

    /**
     * Reusable JDK HTTP client — created once in the constructor and shared
     * between all Discord webhook calls.
     */
    private final HttpClient  http;

    /**
     * Per-world CRITICAL session start timestamps.
     * Key:   world name
     * Value: epoch milliseconds when CRITICAL was first entered
     */
    private final Map<String, Long> criticalStartTimes = new ConcurrentHashMap<>();

    /**
     * Optional reference to AuditManager for AI audit integration.
     * Set via {@link #setAuditManager(AuditManager)} after construction.
     */
    private AuditManager auditManager;

    public LagReporter(JavaPlugin plugin, ConfigManager cfg) {
        this.plugin = plugin;
        this.cfg    = cfg;
        this.http   = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    }

    /**
     * Wire in the {@link AuditManager} after construction.
     *
     * @param am AuditManager instance
     */
    public void setAuditManager(AuditManager am) {
        this.auditManager = am;
    }

    /**
     * Called when any world enters CRITICAL state.
     * Records the start time and, if enabled, fires an immediate Discord alert.
     * Also triggers an AI audit report if AuditManager is attached.
     *
     * @param worldName world entering CRITICAL
     * @param tps       TPS at the moment of entry
     */
    public void onCriticalStart(String worldName, double tps) {
        criticalStartTimes.put(worldName, System.currentTimeMillis());

        if (cfg.discordEnabled && cfg.discordOnCritical) {
            String payload = buildDiscordPayload(
                "🔴 **CRITICAL LAG** — `" + worldName + "`",
                "TPS dropped to **" + String.format("%.1f", tps) + "** — AI disabled, optimizing...",
                0xFF0000  // red
            );
            sendDiscordAsync(payload);
        }

        // AI Audit: generate report at the start of a CRITICAL event
        if (auditManager != null && cfg.auditOnCritical) {
            auditManager.generateAsync(
                "CRITICAL event in " + worldName + " (TPS=" + String.format("%.1f", tps) + ")"
            );
        }
    }

    /**
     * Called when a world exits CRITICAL state.
     * Optionally sends a Discord recovery message and writes a lag report.
     *
     * @param worldName    world recovering
     * @param recoveryTps  TPS at recovery
     * @param affectedMobs mobs processed during the CRITICAL window
     * @param lowestTps    minimum TPS recorded during the whole cycle
     */
    public void onCriticalRecover(String worldName, double recoveryTps,
                                  int affectedMobs, double lowestTps) {
        Long startMs = criticalStartTimes.remove(worldName);
        if (startMs == null) return; // CRITICAL was never recorded for this world

        long durationSec = (System.currentTimeMillis() - startMs) / 1000L;

        if (cfg.discordEnabled && cfg.discordOnRecovery) {
            String payload = buildDiscordPayload(
                "🟢 **Recovered** — `" + worldName + "`",
                "TPS restored to **" + String.format("%.1f", recoveryTps)
                    + "** — CRITICAL lasted **" + durationSec + "s**, "
                    + "lowest TPS: **" + String.format("%.1f", lowestTps) + "**",
                0x00CC66  // green
            );
            sendDiscordAsync(payload);
        }

        if (cfg.reportEnabled && durationSec >= cfg.reportMinDurationSec) {
            writeReport(worldName, durationSec, lowestTps, recoveryTps, affectedMobs);
        }
    }

    /**
     * Writes a detailed lag-cycle report to a new {@code .txt} file.
     *
     * @param worldName     affected world
     * @param durationSec   CRITICAL cycle length in seconds
     * @param lowestTps     minimum TPS during the cycle
     * @param recoveryTps   TPS when it recovered
     * @param affectedMobs  total mobs processed during this cycle
     */
    private void writeReport(String worldName, long durationSec,
                             double lowestTps, double recoveryTps, int affectedMobs) {
        // File IO must not block the main thread — run on async executor
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                File dir = new File(plugin.getDataFolder(), "lag-reports");
                Files.createDirectories(dir.toPath());

                String ts       = FILE_FMT.format(Instant.now());
                String filename = "report-" + worldName + "-" + ts + ".txt";
                File   file     = new File(dir, filename);

                String content = buildReportContent(worldName, durationSec,
                    lowestTps, recoveryTps, affectedMobs);

                try (Writer w = new FileWriter(file)) {
                    w.write(content);
                }

                plugin.getLogger().info("Lag report written: " + filename);

            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to write lag report", e);
            }
        });
    }

    private String buildReportContent(String worldName, long durationSec,
                                      double lowestTps, double recoveryTps, int affectedMobs) {
        String nl  = System.lineSeparator();
        String div = "========================================";

        return div + nl +
               "  NeuroLag Lag Report" + nl +
               "  Generated: " + HUMAN_FMT.format(Instant.now()) + nl +
               "  Plugin v" + plugin.getDescription().getVersion() + nl +
               div + nl + nl +
               "  World          : " + worldName + nl +
               "  Duration       : " + durationSec + " s" + nl +
               "  Lowest TPS     : " + String.format("%.2f", lowestTps) + nl +
               "  Recovery TPS   : " + String.format("%.2f", recoveryTps) + nl +
               "  Affected Mobs  : " + affectedMobs + nl +
               "  Online Players : " + Bukkit.getOnlinePlayers().size() + nl +
               nl +
               "  JVM Heap Used  : " + heapUsedMb() + " MB" + nl +
               "  JVM Heap Max   : " + heapMaxMb() + " MB" + nl +
               div + nl;
    }

    // =========================================================================
    // Discord
    // =========================================================================

    /**
     * Builds a minimal Discord Embed payload as a JSON string.
     *
     * @param title       embed title (Markdown supported)
     * @param description embed body
     * @param color       embed color as 0xRRGGBB integer
     * @return serialized JSON payload
     */
    private String buildDiscordPayload(String title, String description, int color) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title",       title);
        embed.addProperty("description", description);
        embed.addProperty("color",       color);

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "NeuroLag v" +
            plugin.getDescription().getVersion() +
            " • " + HUMAN_FMT.format(Instant.now()));
        embed.add("footer", footer);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);

        JsonObject payload = new JsonObject();
        payload.add("embeds", embeds);

        return GSON.toJson(payload);
    }

    /**
     * Sends a JSON payload to the configured Discord webhook asynchronously
     * with up to {@value #DISCORD_MAX_RETRIES} attempts and exponential backoff.
     *
     * <p>The {@link HttpClient} instance is reused across all calls — it is not
     * created here. Retry delays (1 s, then 2 s) run inside the async scheduler
     * task to keep the main thread unaffected.</p>
     *
     * @param json serialized webhook payload
     */
    private void sendDiscordAsync(String json) {
        if (json == null || cfg.discordWebhookUrl.isBlank()) return;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Build the request once — reused across retry attempts
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(cfg.discordWebhookUrl))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(5))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

            // Retry loop — up to DISCORD_MAX_RETRIES attempts with exponential backoff
            for (int attempt = 0; attempt < DISCORD_MAX_RETRIES; attempt++) {
                try {
                    HttpResponse<Void> res =
                        http.send(req, HttpResponse.BodyHandlers.discarding());

                    if (res.statusCode() >= 200 && res.statusCode() < 300) {
                        return; // Success — exit immediately
                    }

                    plugin.getLogger().warning(
                        "[Discord] Webhook HTTP " + res.statusCode() +
                        (attempt + 1 < DISCORD_MAX_RETRIES ? " — retrying…" : " — giving up."));

                } catch (Exception e) {
                    plugin.getLogger().warning(
                        "[Discord] Webhook error (attempt " + (attempt + 1) + "): " + e.getMessage());
                }

                // Wait before the next attempt (skip the last iteration)
                if (attempt + 1 < DISCORD_MAX_RETRIES) {
                    try {
                        Thread.sleep(DISCORD_BACKOFF_MS[attempt]);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
    }

    // =========================================================================
    // JVM memory helpers
    // =========================================================================

    /** @return currently used JVM heap in megabytes */
    public static long heapUsedMb() {
        Runtime r = Runtime.getRuntime();
        return (r.totalMemory() - r.freeMemory()) / (1024 * 1024);
    }

    /** @return maximum JVM heap in megabytes */
    public static long heapMaxMb() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /**
     * Returns heap usage ratio 0.0–1.0.
     */
    public static double heapUsedRatio() {
        Runtime r = Runtime.getRuntime();
        return (double) (r.totalMemory() - r.freeMemory()) / r.maxMemory();
    }
}
