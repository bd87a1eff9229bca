/*
 * Builds a one-page HTML performance report in two phases. generateAsync first captures every
 * value into an immutable AuditSnapshot on the calling thread, since snapshot reads worlds,
 * entities and plugins through the Bukkit API. It then hands that snapshot to an asynchronous
 * scheduler task, which renders it with write and the small row, tpsSpan, fmt1 and esc helpers.
 * The auditInProgress flag is shared between those two threads and lets at most one report be
 * pending at a time; it is cleared only when the write task finishes.
 */
package dev.synozo.neurolag;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Generates a self-contained HTML audit report asynchronously and
 * writes it to the audit-reports folder in the plugin's data folder.
 * No external dependencies - all output is handled via PrintWriter.
 */
public class AuditManager {

    /**
     * File-name timestamp with fixed-width fields from year down to second, so report names sort
     * as text in time order and contain no colon or space.
     */
    private static final DateTimeFormatter FILE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
                                                            .withZone(ZoneId.systemDefault());
    /**
     * Human-readable timestamp shown inside the report, including the zone name; both formatters
     * use the JVM default zone because an Instant carries none itself.
     */
    private static final DateTimeFormatter DISP_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")
                                                            .withZone(ZoneId.systemDefault());

    private final JavaPlugin plugin;
    private final ConfigManager cfg;
    private final LagEngine engine;
    private final CpuMonitor cpuMonitor;

    /**
     * Set from the moment a report is claimed until its async write ends; compareAndSet makes
     * check-and-claim one atomic step, so two near-simultaneous triggers cannot both start a
     * report.
     */
    private final AtomicBoolean auditInProgress = new AtomicBoolean(false);

    public AuditManager(JavaPlugin plugin, ConfigManager cfg, LagEngine engine,
                        CpuMonitor cpuMonitor) {
        this.plugin  = plugin;
        this.cfg     = cfg;
        this.engine  = engine;
        this.cpuMonitor = cpuMonitor;
    }

    /**
     * Returns the report's file name at once, before the file exists on disk, or null when
     * auditing is disabled in config or another report is still pending. The name is fixed before
     * the async task runs, so its timestamp reflects trigger time, not completion time.
     */
    public String generateAsync(String triggerReason) {
        if (!cfg.auditEnabled) return null;
        if (!auditInProgress.compareAndSet(false, true)) {
            plugin.getLogger().info("[Audit] Skipped — a report is already being generated.");
            return null;
        }
        String fname = "audit-" + FILE_FMT.format(Instant.now()) + ".html";
        // Taken here rather than inside the lambda so all server reads happen on the caller's
        // thread; the async task only receives the finished record.
        AuditSnapshot snap = snapshot(triggerReason);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                write(snap, fname);
            } finally {
                // Inside finally so a failed write still frees the flag for the next trigger;
                // write itself catches IOException and only logs it.
                auditInProgress.set(false);
            }
        });
        return fname;
    }

    // Main-thread snapshot

    private static final int MAX_ENTITIES_PER_WORLD_AUDIT = 5_000;

    /**
     * Immutable copy of everything the report shows, so the async writer never touches live server
     * state. cpuPct is -1 when no CpuMonitor was supplied, and entityCapReached marks that at
     * least one world's mob counts come from a truncated entity list.
     */
    private record AuditSnapshot(
            String reason, String timestamp,
            double tps, double avgTps, double cpuPct,
            long heapUsed, long heapMax,
            int onlinePlayers,
            Map<String, String> worldStates,
            Map<String, Map<String, Integer>> worldMobCounts,
            List<String> chunkStats,
            List<String> pluginList,
            String javaVersion, String osName, String serverVersion,
            boolean entityCapReached) {}

    private AuditSnapshot snapshot(String reason) {
        // Uses the first value of Bukkit.getTPS() capped at 20, so a server briefly catching up on
        // ticks never reports above the nominal rate.
        double tps = Math.min(Bukkit.getTPS()[0], 20.0);
        // Mean from the engine's running sum and count; with no samples yet it falls back to the
        // current TPS instead of dividing by zero.
        double avgTps = engine.tpsCount > 0 ? engine.tpsSum / engine.tpsCount : tps;

        Map<String, Map<String, Integer>> mobCounts = new LinkedHashMap<>();
        List<String> chunkStats = new ArrayList<>();
        boolean capReached = false;
        for (World w : Bukkit.getWorlds()) {
            // TreeMap keeps entity type names in alphabetical order, which later becomes the
            // tie-break order when rows are sorted by count.
            Map<String, Integer> counts = new TreeMap<>();
            List<LivingEntity> living = w.getLivingEntities();
            // With 7,000 living entities only the first 5,000 are examined and the notice flag is
            // set; a world at or under the cap is counted in full.
            if (living.size() > MAX_ENTITIES_PER_WORLD_AUDIT) {
                capReached = true;
                living = living.subList(0, MAX_ENTITIES_PER_WORLD_AUDIT);
            }
            for (LivingEntity e : living) {
                // Only Mob instances are counted, so players and other living entities that are
                // not mobs stay out of the per-type totals.
                if (e instanceof Mob)
                    counts.merge(e.getType().name(), 1, Integer::sum);
            }
            mobCounts.put(w.getName(), counts);
            chunkStats.add(w.getName() + ": " + w.getLoadedChunks().length + " loaded chunks");
        }
        List<String> plugins = Arrays.stream(Bukkit.getPluginManager().getPlugins())
                .map(Plugin::getName).sorted().collect(Collectors.toList());

        // The world status map is copied into a new LinkedHashMap here, so changes the engine
        // makes to its own map after this call do not reach the async writer.
        return new AuditSnapshot(
                reason,
                DISP_FMT.format(Instant.now()),
                tps, avgTps,
                cpuMonitor != null ? cpuMonitor.getCpuUsage() : -1,
                LagReporter.heapUsedMb(), LagReporter.heapMaxMb(),
                Bukkit.getOnlinePlayers().size(),
                new LinkedHashMap<>(engine.getWorldStatus()),
                mobCounts, chunkStats, plugins,
                System.getProperty("java.version"),
                System.getProperty("os.name"),
                Bukkit.getVersion(),
                capReached);
    }

    // HTML generation

    private void write(AuditSnapshot s, String fname) {
        try {
            File dir = new File(plugin.getDataFolder(), "audit-reports");
            // Creates audit-reports and any missing parent folders, and does nothing if they
            // already exist.
            Files.createDirectories(dir.toPath());
            File out = new File(dir, fname);

            // Explicit UTF-8 matches the meta charset line written below, whatever the JVM default
            // encoding is.
            try (PrintWriter w = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)))) {
                w.println("<!DOCTYPE html><html lang='en'><head><meta charset='UTF-8'>");
                w.println("<title>NeuroLag Audit — " + esc(s.timestamp()) + "</title>");
                w.println("<style>");
                w.println("body{font-family:monospace;background:#1e1e1e;color:#d4d4d4;padding:20px}");
                w.println("h1{color:#9cdcfe}h2{color:#4ec9b0;border-bottom:1px solid #333;padding-bottom:4px}");
                w.println("table{border-collapse:collapse;width:100%;margin-bottom:16px}");
                w.println("td,th{border:1px solid #333;padding:6px 12px;text-align:left}");
                w.println("th{background:#252526;color:#ce9178}");
                w.println(".ok{color:#4ec9b0}.warn{color:#dcdcaa}.crit{color:#f44747}");
                w.println(".badge{display:inline-block;padding:2px 8px;border-radius:3px;font-size:0.85em}");
                w.println(".b-ok{background:#1e3a2a}.b-warn{background:#3a3200}.b-crit{background:#3a0000}");
                w.println(".notice{color:#dcdcaa;font-style:italic;margin-bottom:8px}");
                w.println("</style></head><body>");

                w.println("<h1>&#x1F9E0; NeuroLag Audit Report</h1>");
                w.println("<p><b>Generated:</b> " + esc(s.timestamp())
                        + " &nbsp;|&nbsp; <b>Trigger:</b> " + esc(s.reason()) + "</p>");
                // Shown when any world hit the cap; the counts for such a world then cover only
                // its first 5,000 entities, not all of them.
                if (s.entityCapReached()) {
                    w.println("<p class='notice'>&#9888; Entity count exceeded the audit cap (" + MAX_ENTITIES_PER_WORLD_AUDIT + " per world). Mob counts below reflect a partial sample.</p>");
                }

                // Server specs
                w.println("<h2>Server Specs</h2><table>");
                row(w, "Server Version",        esc(s.serverVersion()));
                row(w, "Java Version",          esc(s.javaVersion()));
                row(w, "OS",                    esc(s.osName()));
                row(w, "Available CPUs",        String.valueOf(Runtime.getRuntime().availableProcessors()));
                row(w, "Online Players",        String.valueOf(s.onlinePlayers()));
                w.println("</table>");

                // Performance
                w.println("<h2>Performance</h2><table>");
                // The number appears twice: first plain, then inside the colored span built by
                // tpsSpan.
                row(w, "Current TPS",  fmt1(s.tps()) + tpsSpan(s.tps()));
                row(w, "Average TPS",  fmt1(s.avgTps()) + tpsSpan(s.avgTps()));
                // The row is left out entirely when the snapshot holds -1 because no CpuMonitor
                // was supplied.
                if (s.cpuPct() >= 0)
                    row(w, "CPU Usage", String.format("%.1f%%", s.cpuPct()));
                // The percentage is rounded to a whole number: 512 MB of 2048 MB gives 100.0 * 512
                // / 2048 = 25.0, shown as (25%).
                row(w, "Heap Used",  esc(s.heapUsed() + " MB / " + s.heapMax() + " MB"
                        + " (" + Math.round(100.0 * s.heapUsed() / s.heapMax()) + "%)"));
                w.println("</table>");

                // World states
                w.println("<h2>World States</h2><table>");
                w.println("<tr><th>World</th><th>State</th></tr>");
                s.worldStates().forEach((wn, st) -> {
                    // NORMAL maps to green and MEDIUM to yellow; any other state, including an
                    // unrecognised one, is shown in red.
                    String cls = "NORMAL".equals(st) ? "ok" : "MEDIUM".equals(st) ? "warn" : "crit";
                    String bc  = "NORMAL".equals(st) ? "b-ok"  : "MEDIUM".equals(st) ? "b-warn" : "b-crit";
                    w.println("<tr><td>" + esc(wn)
                            + "</td><td><span class='badge " + bc + " " + cls + "'>"
                            + esc(st) + "</span></td></tr>");
                });
                w.println("</table>");

                // Mob counts per world
                w.println("<h2>Mob Analysis</h2>");
                s.worldMobCounts().forEach((wn, counts) -> {
                    w.println("<b>" + esc(wn) + "</b><table>");
                    w.println("<tr><th>Entity Type</th><th>Count</th></tr>");
                    // Rows are sorted by count, highest first; Stream.sorted is stable, so equal
                    // counts keep the TreeMap's alphabetical order.
                    counts.entrySet().stream()
                          .sorted(Map.Entry.<String,Integer>comparingByValue().reversed())
                          .forEach(e -> w.println("<tr><td>" + esc(e.getKey())
                                  + "</td><td>" + e.getValue() + "</td></tr>"));
                    w.println("</table>");
                });

                // Chunks
                w.println("<h2>Chunk Statistics</h2><ul>");
                s.chunkStats().forEach(cs -> w.println("<li>" + esc(cs) + "</li>"));
                w.println("</ul>");

                // Plugins
                w.println("<h2>Installed Plugins (" + s.pluginList().size() + ")</h2><ul>");
                s.pluginList().forEach(pl -> w.println("<li>" + esc(pl) + "</li>"));
                w.println("</ul>");

                w.println("<hr><p style='color:#555'>NeuroLag v"
                        + esc(plugin.getDescription().getVersion()) + "</p>");
                w.println("</body></html>");
                if (w.checkError()) throw new IOException("Could not write " + out); // PrintWriter hides its errors
            }

            // Reached only after try-with-resources has closed the file; an IOException from the
            // checkError test skips this line and goes to the warning below.
            plugin.getLogger().info("[Audit] Report written: " + fname);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[Audit] Failed to write report", e);
        }
    }

    /**
     * Escapes only the label; the value is written as given, because callers pass markup such as
     * the TPS span and escape their own text first.
     */
    private void row(PrintWriter w, String k, String v) {
        w.println("<tr><td>" + esc(k) + "</td><td>" + v + "</td></tr>");
    }
    private String fmt1(double d) { return String.format("%.1f", d); }
    private String tpsSpan(double t) {
        // Strictly above 18 is ok, above 15 up to 18 is warn, and 15 or less is crit: 17.3 gives
        // warn, and exactly 18.0 also gives warn.
        String cls = t > 18 ? "ok" : t > 15 ? "warn" : "crit";
        return " <span class='" + cls + "'>(" + fmt1(t) + " TPS)</span>";
    }
    /**
     * Null becomes an empty string. The ampersand is replaced first so the entities added by later
     * replacements are not escaped twice, and both quote kinds are escaped so the result also fits
     * inside attribute values.
     */
    private String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#x27;");
    }
}
