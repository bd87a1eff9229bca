package dev.synozo.neurolag;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * PredictiveScheduler — learns TPS patterns per hour of day and applies a
 * proactive penalty when the current hour is expected to be a low-TPS window,
 * before the server actually slows down.
 *
 * Algorithm (Hybrid EWMA + Linear Regression):
 *   1. Every 60 seconds, snapshot current TPS into a rolling
 *      60-sample buffer keyed by hour-of-day (0-23).
 *   2. When the penalty is queried and the current hour has at least 5 samples:
 *      - Calculate EWMA (Exponential Weighted Moving Average) with alpha=0.3
 *      - Detect trends using Linear Regression slope
 *      - Combine both with the plain average to predict TPS
 *   3. If predicted TPS < cfg.tpsMedium, apply 'earlyOffset' penalty.
 *   4. Peak-hour windows always feed a fixed penalty (no TPS check needed).
 *
 * Samples are persisted to predictive-data.json on stop and reloaded on start.
 */
public class PredictiveScheduler {

    private final JavaPlugin  plugin;
    private final ConfigManager cfg;
    private final LagEngine   engine;

    private BukkitTask task;

    /**
     * Rolling hourly TPS history: key = hour (0-23)
     * Up to 60 samples per hour
     */
    private final Map<Integer, List<Double>> hourlyData = new ConcurrentHashMap<>();

    /** Peak windows parsed from cfg.peakHours on start() */
    private final List<int[]> peakRanges = new ArrayList<>();  // [startHour, endHour)

    /** EWMA values per hour */
    private final Map<Integer, Double> ewmaValues = new ConcurrentHashMap<>();

    /** EWMA alpha smoothing factor (0.3 = 70% previous, 30% new) */
    private static final double EWMA_ALPHA = 0.3;

    /** Linear Regression slopes per hour */
    private final Map<Integer, Double> lrSlopes = new ConcurrentHashMap<>();

    /** Linear Regression intercepts per hour */
    private final Map<Integer, Double> lrIntercepts = new ConcurrentHashMap<>();

    /** Hourly TPS samples are persisted to this file in the plugin data folder */
    private static final String DATA_FILE = "predictive-data.json";
    private static final Gson   GSON      = new GsonBuilder().create();
    private static final Type   DATA_TYPE = new TypeToken<Map<Integer, List<Double>>>(){}.getType();

    public PredictiveScheduler(JavaPlugin plugin, ConfigManager cfg, LagEngine engine) {
        this.plugin = plugin;
        this.cfg    = cfg;
        this.engine = engine;
    }

    /// Task lifecycle

    public void start() {
        // A restart cancels the old timer and saves before reloading, so samples are kept and only
        // one timer runs.
        if (task != null) stop();
        // When disabled, nothing is loaded and no task runs, and getPredictivePenalty returns 0.
        if (!cfg.predictivePreventionEnabled) return;

        // Cleared so that a restart does not append duplicate windows.
        peakRanges.clear();
        parsePeakHours();
        loadData();

        // Sample every 1200 ticks (60 seconds)
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin, this::recordSample, 1200L, 1200L);

        plugin.getLogger().info("[Predictive] Hourly pattern tracking enabled.");
    }

    public void stop() {
        if (task != null) { task.cancel(); task = null; }
        peakRanges.clear();
        saveData();
    }

    /**
     * @return cfg.earlyOffset when a slowdown is expected for the current hour, otherwise 0.
     */
    public double getPredictivePenalty() {
        if (!cfg.predictivePreventionEnabled) return 0;

        // Sampling and querying both use the server's local clock, so their hour keys line up.
        int hour = LocalTime.now().getHour();

        // Configured peak windows win outright, even when the hour has no samples yet.
        if (isInPeakHour(hour)) return cfg.earlyOffset;

        List<Double> samples = hourlyData.get(hour);
        if (samples == null || samples.size() < 5)
            return 0;  // Not enough data yet
        // The copy constructor goes through the synchronized list's toArray, so the copy is taken
        // under the list's lock and the math below works on a fixed snapshot.
        samples = new ArrayList<>(samples); // copy so we don't race with recordSample

        // Hybrid EWMA + Linear Regression
        double ewma = calculateEWMA(samples);
        double trend = calculateTrend(samples);

        // Simple average as fallback
        double avg = samples.stream().mapToDouble(Double::doubleValue).average().orElse(20.0);

        // Combine EWMA and trend for prediction
        double predictedTPS = (avg * 0.4) + (ewma * 0.6);  // Weight EWMA higher
        // The slope is the TPS change per sample, which is about one per minute. Example: avg 18,
        // EWMA 16 and slope -0.5 give 7.2 + 9.6 - 1.0 = 15.8.
        predictedTPS += (trend * 2.0);  // Add trend influence

        // Clamped to 0..20 so a steep slope cannot push the estimate outside the TPS range.
        predictedTPS = Math.max(0, Math.min(20, predictedTPS));

        // If predicted TPS (EWMA+trend) is below the medium threshold, apply penalty
        return predictedTPS < cfg.tpsMedium ? cfg.earlyOffset : 0;
    }

    /// Data file helpers

    private File dataFile() {
        return new File(plugin.getDataFolder(), DATA_FILE);
    }

    /** Save up to 60 samples per hour to predictive-data.json */
    private void saveData() {
        // With no data nothing is written, so an existing file is not replaced by an empty map.
        if (hourlyData.isEmpty()) return;
        try {
            File f = dataFile();
            // The plugin data folder may not exist yet on the first save.
            f.getParentFile().mkdirs();
            // Build a serialisable snapshot (copy each list so we don't race with recordSample)
            Map<Integer, List<Double>> snapshot = new TreeMap<>();
            hourlyData.forEach((h, samples) -> snapshot.put(h, new ArrayList<>(samples)));
            try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
                GSON.toJson(snapshot, w);
            }
            int total = snapshot.values().stream().mapToInt(List::size).sum();
            plugin.getLogger().info("[Predictive] Saved " + total + " samples to " + DATA_FILE);
        } catch (Exception e) {
            plugin.getLogger().warning("[Predictive] Could not save hourly data: " + e.getMessage());
        }
    }

    /** Load persisted data from predictive-data.json into hourlyData map. */
    private void loadData() {
        File f = dataFile();
        if (!f.exists()) return;
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            // Gson writes the Integer keys as JSON strings, and DATA_TYPE turns them back into
            // Integers.
            Map<Integer, List<Double>> loaded = GSON.fromJson(r, DATA_TYPE);
            if (loaded == null) {
                plugin.getLogger().warning("[Predictive] " + DATA_FILE + " is empty or unreadable — starting fresh.");
                return;
            }
            // Cleared only after a successful parse. A parse exception leaves the current data
            // untouched.
            hourlyData.clear();
            loaded.forEach((h, samples) -> {
                // Keep only valid hours (0-23) and cap at 60 entries (same as rolling window)
                if (h >= 0 && h <= 23 && samples != null) {
                    // Keeps the newest 60. For example, 75 stored samples keep indices 15..74.
                    List<Double> capped = samples.size() > 60
                            ? new ArrayList<>(samples.subList(samples.size() - 60, samples.size()))
                            : new ArrayList<>(samples);
                    // Wrapped the same way as in recordSample, which appends from an async thread.
                    hourlyData.put(h, Collections.synchronizedList(capped));
                }
            });
            int total = hourlyData.values().stream().mapToInt(List::size).sum();
            plugin.getLogger().info("[Predictive] Loaded " + total + " historical samples from " + DATA_FILE);
        } catch (Exception e) {
            plugin.getLogger().warning("[Predictive] Could not load hourly data (file may be corrupt): " + e.getMessage());
        }
    }

    /// Internal

    private void recordSample() {
        // Index 0 is the one-minute average. It is capped because the reported value can exceed
        // 20.
        double tps  = Math.min(Bukkit.getTPS()[0], 20.0);
        int    hour = LocalTime.now().getHour();

        // This runs on an async timer thread, hence the concurrent map and the synchronized lists.
        List<Double> list = hourlyData.computeIfAbsent(hour,
                k -> Collections.synchronizedList(new ArrayList<>()));

        list.add(tps);
        // The hour key repeats daily. At one sample per minute an hour gains about 60 samples per
        // day, so the window mostly reflects the latest occurrence of that hour.
        if (list.size() > 60) list.remove(0);   // keep last 60 samples per hour
    }

    private boolean isInPeakHour(int hour) {
        // Windows are [start, end) in whole hours. When start > end the window wraps midnight,
        // e.g. 22-2 covers 22, 23, 0 and 1. When start == end it matches no hour.
        for (int[] range : peakRanges)
            if (range[0] <= range[1] ? hour >= range[0] && hour < range[1]
                                     : hour >= range[0] || hour < range[1]) return true; // across midnight
        return false;
    }

    /** Parse cfg.peakHours like "9:30-12:00,18:00-22:00" into int[2] windows. */
    private void parsePeakHours() {
        if (cfg.peakHours.isBlank()) return;
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("H:mm");
        for (String segment : cfg.peakHours.split(",")) {
            String[] parts = segment.trim().split("-");
            // Segments without exactly one dash are skipped without a warning.
            if (parts.length != 2) continue;
            try {
                // Minutes are parsed but dropped: 9:30-12:00 becomes hours 9 to 12, active from
                // 9:00 through 11:59. H:mm requires minutes and rejects 24:00, and such entries
                // are logged.
                int start = LocalTime.parse(parts[0].trim(), fmt).getHour();
                int end   = LocalTime.parse(parts[1].trim(), fmt).getHour();
                peakRanges.add(new int[]{start, end});
            } catch (Exception e) {
                plugin.getLogger().warning("[Predictive] Bad peak-hours entry: " + segment);
            }
        }
    }

    /// Public query — all hours' averages

    /** Returns map of hour(0-23) → average TPS. Only hours with recorded data included. */
    public Map<Integer, Double> getHourlyAverages() {
        Map<Integer, Double> result = new TreeMap<>();
        hourlyData.forEach((h, samples) -> {
            // Copied before streaming for the same reason as in getPredictivePenalty. An empty
            // list reports 0.
            double avg = new ArrayList<>(samples).stream().mapToDouble(Double::doubleValue).average().orElse(0);
            result.put(h, avg);
        });
        return result;
    }

    /**
     * Calculate Exponential Weighted Moving Average (EWMA)
     * Gives more weight to recent TPS samples.
     *
     * @param samples list of historical TPS samples
     * @return EWMA value
     */
    private double calculateEWMA(List<Double> samples) {
        if (samples.isEmpty()) return 20.0;
        // Seeded with the oldest sample. Example: 20 then 10 gives 0.3*10 + 0.7*20 = 17.
        double ewma = samples.get(0);
        for (int i = 1; i < samples.size(); i++) {
            ewma = EWMA_ALPHA * samples.get(i) + (1 - EWMA_ALPHA) * ewma;
        }
        return ewma;
    }

    /**
     * Detect trend using Linear Regression (simple slope calculation)
     * Identifies if TPS is improving (positive slope) or degrading (negative slope).
     *
     * @param samples list of historical TPS samples
     * @return slope coefficient (positive = improving)
     */
    private double calculateTrend(List<Double> samples) {
        if (samples.size() < 2) return 0.0;

        // Simple linear regression: calculate slope of best-fit line
        int n = samples.size();
        double sumX = 0, sumY = 0, sumXY = 0, sumX2 = 0;

        // x is the sample index 0..n-1, so the slope is the TPS change per sample. Example: 20,
        // 19, 18 gives a slope of -1.
        for (int i = 0; i < n; i++) {
            sumX += i;
            sumY += samples.get(i);
            sumXY += i * samples.get(i);
            sumX2 += i * i;
        }

        // Slope = (n*Σxy - Σx*Σy) / (n*Σx² - (Σx)²)
        double denominator = n * sumX2 - sumX * sumX;
        // The x values are distinct, so this is zero only when n < 2. It guards against division
        // by zero.
        if (denominator == 0) return 0.0;

        return (n * sumXY - sumX * sumY) / denominator;
    }
}
