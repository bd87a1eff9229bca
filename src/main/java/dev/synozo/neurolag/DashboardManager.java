/*
 * Shows a boss bar to players with the dashboard permission and refreshes it on a repeating
 * scheduler task with the server TPS and the worst per-world lag status from the engine. start
 * builds the bar and schedules updates, and stop cancels the task and hides the bar. showTo and
 * hideFrom cover single players between those calls. The bar, task and active flag are shared
 * state, and start calls stop first, so a restart never leaves an older bar or task behind.
 */
package dev.synozo.neurolag;

import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class DashboardManager {

    private final JavaPlugin plugin;
    private final ConfigManager cfg;
    private final LagEngine engine;

    private BossBar bar;
    private BukkitTask task;
    private boolean active = false;

    public DashboardManager(JavaPlugin plugin, ConfigManager cfg, LagEngine engine) {
        this.plugin = plugin;
        this.cfg    = cfg;
        this.engine = engine;
    }

    public void start() {
        if (active || bar != null || task != null) {
            stop();
        }

        if (!cfg.dashboardEnabled) return;

        // Any type other than BOSSBAR logs a warning and returns with active still false, so
        // showTo shows nothing.
        if (!cfg.dashboardType.equalsIgnoreCase("BOSSBAR")) {
            plugin.getLogger().warning("[Dashboard] type='" + cfg.dashboardType
                    + "' is not implemented — only BOSSBAR is supported. Dashboard disabled.");
            return;
        }

        bar = BossBar.bossBar(
                LegacyComponentSerializer.legacySection()
                        .deserialize(ConfigManager.colorize(cfg.dashboardBossbarName)),
            0f,
            parseColor(cfg.dashboardBossbarColor, BossBar.Color.BLUE),
            BossBar.Overlay.PROGRESS
        );

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("neurolag.dashboard")) {
                        p.showBossBar(bar);
            }
        }

        // The configured interval is in seconds and becomes ticks at 20 per second; values below 1
        // clamp to 1, e.g. 0 gives 20 ticks, and the first update runs after one second.
        long interval = Math.max(1, cfg.dashboardUpdateInterval) * 20L;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::update, 20L, interval);
        active = true;
    }

    public void stop() {
        active = false;
        if (task != null) { task.cancel(); task = null; }
        if (bar   != null) {
            for (Player p : Bukkit.getOnlinePlayers()) p.hideBossBar(bar);
            bar = null;
        }
    }

    public void showTo(Player p) {
        if (active && bar != null && p.hasPermission("neurolag.dashboard")) {
                p.showBossBar(bar);
        }
    }

    public void hideFrom(Player p) {
        if (bar != null) p.hideBossBar(bar);
    }

    private void update() {
        if (bar == null) return;

        // Capping at 20 keeps the progress within 0 to 1; e.g. 19.4 TPS gives progress 0.97.
        double tps = Math.min(Bukkit.getTPS()[0], 20.0);

        // Worst status across all worlds; CRITICAL wins immediately
        String worst = "NORMAL";
        // MEDIUM is never reset to NORMAL by a later world, and the first CRITICAL ends the scan.
        for (Map.Entry<String,String> e : engine.getWorldStatus().entrySet()) {
            if (e.getValue().equals("CRITICAL")) { worst = "CRITICAL"; break; }
            if (e.getValue().equals("MEDIUM"))   worst = "MEDIUM";
                    }

        // The configured color only shows when no world is MEDIUM or CRITICAL.
        BossBar.Color configuredBaseColor = parseColor(cfg.dashboardBossbarColor, BossBar.Color.BLUE);
        BossBar.Color color = switch (worst) {
            case "CRITICAL" -> BossBar.Color.RED;
            case "MEDIUM"   -> BossBar.Color.YELLOW;
            default         -> configuredBaseColor;
                    };

            float progress = (float) Math.max(0, Math.min(1, tps / 20.0));

            String rawText = cfg.getMessage("dashboard-bar",
                "tps",   String.format("%.1f", tps),
                "state", worst);

            Component title =
            LegacyComponentSerializer.legacySection()
                .deserialize(rawText);

            bar.name(title);
            bar.progress(progress);
            bar.color(color);
            }

    /**
     * Null or blank values give the fallback; otherwise the name is trimmed and upper-cased, so "
     * red " gives RED, and unknown names log a warning and give the fallback.
     */
    private BossBar.Color parseColor(String value, BossBar.Color fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return BossBar.Color.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("[Dashboard] Unknown bossbar color: " + value + " — using " + fallback);
            return fallback;
        }
    }
}
