package dev.synozo.neurolag;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Monitors server CPU usage to enable load-adaptive throttling.
 *
 * Strategy (in order of precision):
 *  1. com.sun.management.OperatingSystemMXBean (available on HotSpot/OpenJDK).
 *     getProcessCpuLoad() returns a fraction 0.0–1.0.
 *  2. java.lang.management.OperatingSystemMXBean.getSystemLoadAverage() fallback:
 *     available on all JVMs, returns the 1-minute load average.
 *     Note: this is system-wide, not process-specific, so it is less precise
 *     but still useful as a trigger signal.
 *  3. If neither is available (exotic JVMs): CPU throttling is disabled and a
 *     warning is logged once.
 */
public class CpuMonitor {

    /**
     * Each sample contributes 30%. Example: starting at 0 with a steady raw 100, the value goes
     * 30, 51, 65.7, 76.0, 83.2, so an 80% threshold trips on the fifth sample.
     */
    private static final double EMA_ALPHA = 0.30;

    private final JavaPlugin plugin;
    private final ConfigManager cfg;
    private BukkitTask task;

    /**
     * Volatile because the async timer writes these values and other threads read them.
     */
    private volatile double cpuUsage = 0.0;
    private volatile boolean throttleActive = false;

    /** Determined once at construction time — never changes. */
    private final Strategy strategy;

    public CpuMonitor(JavaPlugin plugin, ConfigManager cfg) {
        this.plugin = plugin;
        this.cfg = cfg;

        OperatingSystemMXBean           sunBean      = null;
        java.lang.management.OperatingSystemMXBean std = ManagementFactory.getOperatingSystemMXBean();

        try {
            if (std instanceof OperatingSystemMXBean casted) {
                sunBean = casted;
            }
        } catch (Exception ignored) {
            // Ignored — falls through to the next strategy.
        }

        // The strategy is fixed here. A later change in JVM support is never re-detected.
        if (sunBean != null) {
            this.strategy = Strategy.SUN_PROCESS;
            this.sunBean = sunBean;
            this.stdBean = std;
        } else if (std.getSystemLoadAverage() >= 0) {
            // getSystemLoadAverage() returns a negative value when the load average is unavailable.
            this.strategy = Strategy.SYSTEM_LOAD;
            this.sunBean = null;
            this.stdBean = std;
            plugin.getLogger().warning(
                "[CPU] com.sun.management.OperatingSystemMXBean not available — falling back to system " +
                "load average (less precise).");
        } else {
            this.strategy = Strategy.DISABLED;
            this.sunBean = null;
            this.stdBean = null;
            plugin.getLogger().warning(
                "[CPU] No CPU metric available on this JVM — CPU throttling disabled.");
        }
    }

    public void start() {
        if (!cfg.cpuThrottlingEnabled) {
            cpuUsage = 0.0;
            throttleActive = false;
            return;
        }
        if (strategy == Strategy.DISABLED) {
            plugin.getLogger().warning(
                "[CPU] CPU throttling is enabled in config but unsupported by this JVM.");
            return;
        }
        // Cancelling first keeps a repeated start from running two timers. cpuUsage is not reset,
        // so the EMA continues from its previous value.
        if (task != null) task.cancel();

        // Sample CPU off the main thread and smooth it with an EMA.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Runs every 20 ticks, with the first sample after 20 ticks.
            double raw   = readRaw();
            cpuUsage     = EMA_ALPHA * raw + (1.0 - EMA_ALPHA) * cpuUsage;
            // Both values are percentages on a 0–100 scale, the same unit that readRaw returns.
            throttleActive = cpuUsage >= cfg.cpuThreshold;
        }, 20L, 20L);

        plugin.getLogger().info("[CPU] CPU throttling active (threshold: " + cfg.cpuThreshold
            + "%, strategy: " + strategy.name() + ", EMA α=" + EMA_ALPHA + ")");
    }

    public void stop() {
        if (task != null) { task.cancel(); task = null; }
        // Resetting here means the next start builds its EMA up from 0.
        cpuUsage       = 0.0;
        throttleActive = false;
    }

    public double  getCpuUsage()        { return cpuUsage; }
    /**
     * Also gated on the live config flag, so disabling throttling in config takes effect even
     * while the timer still runs.
     */
    public boolean isThrottleActive()   { return throttleActive && cfg.cpuThrottlingEnabled; }

    // ── internals ─────────────────────────────────────────────────────────────

    // Assigned in constructor based on detected strategy; null when not used.
    private final OperatingSystemMXBean                    sunBean;
    private final java.lang.management.OperatingSystemMXBean stdBean;

    /** Returns raw CPU percentage in range 0–100 using the best available strategy. */
    private double readRaw() {
        return switch (strategy) {
            case SUN_PROCESS -> {
                double load = sunBean.getProcessCpuLoad();
                // A negative load means no reading yet. Returning cpuUsage leaves the EMA
                // unchanged for that sample.
                yield load >= 0 ? load * 100.0 : cpuUsage;
            }
            case SYSTEM_LOAD -> {
                // Convert load average (1-min) to an approximate percentage relative to CPU count.
                // Example: load 4.0 on 4 cores → 100%. This is a rough signal, capped at 100.
                double load = stdBean.getSystemLoadAverage();
                int cpus    = Runtime.getRuntime().availableProcessors();
                // Example: load 2.0 on 8 cores gives 25%, and load 6.0 on 4 cores gives 150,
                // capped at 100.
                yield load >= 0 ? Math.min((load / cpus) * 100.0, 100.0) : cpuUsage;
            }
            // Not reached through start, which returns early for DISABLED.
            case DISABLED -> 0.0;
        };
    }

    private enum Strategy { SUN_PROCESS, SYSTEM_LOAD, DISABLED }
}
