/*
 * Handles the /nlag command and its tab completion. onCommand lowercases the first argument,
 * treats a missing one as help, and sends it to one private method per subcommand. Each method
 * reads or drives the engine, the configuration and the managers passed to the constructor, then
 * reports back to the sender. Every call returns true, so the server never prints the command's
 * usage text by itself. onTabComplete suggests words by argument position and keeps those that
 * start with what has been typed, ignoring case. The only state kept here is the set of players
 * who hid their dashboard.
 */
package dev.synozo.neurolag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * CommandManager — the /nlag command and its tab completion.
 */
public class CommandManager implements CommandExecutor, TabCompleter {

    /**
     * These are the first-word completions. help is reached through onCommand's default branch, so
     * any unknown word also shows the help text.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "status", "graph", "reload", "validate",
            "simulate", "toggle", "profile", "backup", "audit", "stress", "sync", "dashboard", "zones");

    /**
     * The constructor sets each collaborator once. This class only calls into them.
     */
    private final NeuroLag plugin;
    private final ConfigManager cfg;
    private final LagEngine engine;
    private final DashboardManager dashboardManager;
    private final AuditManager auditManager;
    private final ZoneManager zoneManager;
    private final ProfileManager profileManager;
    private final BackupManager backupManager;
    private final StressTestManager stressTestManager;
    private final MultiServerSync multiServerSync;

    // players who hid the boss-bar dashboard with /nlag dashboard
    private final Set<UUID> dashboardHidden = ConcurrentHashMap.newKeySet();

    public CommandManager(NeuroLag plugin, ConfigManager cfg, LagEngine engine, DashboardManager dashboardManager,
                          AuditManager auditManager, ZoneManager zoneManager, ProfileManager profileManager,
                          BackupManager backupManager, StressTestManager stressTestManager,
                          MultiServerSync multiServerSync) {
        this.plugin            = plugin;
        this.cfg               = cfg;
        this.engine            = engine;
        this.dashboardManager  = dashboardManager;
        this.auditManager      = auditManager;
        this.zoneManager       = zoneManager;
        this.profileManager    = profileManager;
        this.backupManager     = backupManager;
        this.stressTestManager = stressTestManager;
        this.multiServerSync   = multiServerSync;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command shows help. Locale.ROOT keeps lowercasing independent of
        // the server locale, so "STATUS" matches "status" even under a locale with different rules
        // for 'I'.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status"    -> status(sender);
            case "graph"     -> graph(sender);
            case "reload"    -> plugin.reloadPluginState(sender);
            case "validate"  -> validate(sender);
            case "simulate"  -> simulate(sender, args);
            case "toggle"    -> toggle(sender);
            case "profile"   -> profile(sender, args);
            case "backup"    -> backup(sender, args);
            case "audit"     -> audit(sender);
            case "stress"    -> stress(sender, args);
            case "sync"      -> sync(sender);
            case "dashboard" -> dashboard(sender);
            case "zones"     -> zones(sender);
            // This branch handles the literal "help" and any word not listed above.
            default          -> help(sender, label);
        }
        // onCommand has no other return, so a false result and the usage text it triggers never
        // occur.
        return true;
    }

    private void msg(CommandSender sender, String text) {
        // The configured prefix is added only on this path. Lines sent straight through
        // sender.sendMessage are continuation lines and carry no prefix.
        sender.sendMessage(cfg.prefix + text);
    }

    // ---- subcommands ----

    private void help(CommandSender sender, String label) {
        msg(sender, "§bNeuroLag v" + plugin.getDescription().getVersion() + " §7— commands:");
        // The label is the alias the sender typed, so the help repeats their spelling, for example
        // "/nlag status".
        String c = "§e/" + label + " ";
        sender.sendMessage(c + "status §7— TPS, world states and counters");
        sender.sendMessage(c + "graph §7— the last 20 TPS values");
        sender.sendMessage(c + "reload §7— reload the configuration");
        sender.sendMessage(c + "validate §7— check the configuration");
        sender.sendMessage(c + "simulate <tps>|off §7— optimize as if TPS were <tps>");
        sender.sendMessage(c + "toggle §7— pause or resume automatic optimization");
        sender.sendMessage(c + "profile list|<name>|clear §7— optimization profiles");
        sender.sendMessage(c + "backup [list|restore [name]] §7— configuration backups");
        sender.sendMessage(c + "audit §7— write an HTML audit report");
        sender.sendMessage(c + "stress <count> <minutes> §7— start or stop a stress test");
        sender.sendMessage(c + "sync §7— multi-server peers");
        sender.sendMessage(c + "dashboard §7— show or hide your boss-bar dashboard");
        sender.sendMessage(c + "zones §7— protected zones");
    }

    private void status(CommandSender sender) {
        // getTPS()[0] is the most recent average. It is capped at 20 because it can read slightly
        // above.
        double tps = Math.min(Bukkit.getTPS()[0], 20.0);
        // The average comes from the engine's running sum and count. For example, a sum of 57.0
        // over 3 checks gives 19.0. With no checks yet it falls back to the current TPS, which
        // avoids dividing by zero.
        double avg = engine.tpsCount > 0 ? engine.tpsSum / engine.tpsCount : tps;
        // A non-null value means a simulation is active. It is then shown next to the real TPS.
        Double simulated = engine.getSimulatedTps();
        msg(sender, "§bStatus");
        sender.sendMessage("§7TPS: §f" + fmt(tps) + (simulated != null ? " §7(simulated: §e" + fmt(simulated) + "§7)" : "")
                + " §7| Average: §f" + fmt(avg));
        for (World w : Bukkit.getWorlds()) {
            // A world the engine has no state for is shown as NORMAL.
            String state = engine.getWorldStatus().getOrDefault(w.getName(), "NORMAL");
            sender.sendMessage("§7 " + w.getName() + ": " + stateColor(state) + state
                    + (cfg.ignoredWorlds.contains(w.getName()) ? " §8(ignored)" : ""));
        }
        sender.sendMessage("§7Activations: §cCRITICAL " + engine.criticalActivations
                + " §7| §eMEDIUM " + engine.mediumActivations);
        sender.sendMessage("§7Last check: §f" + engine.lastTickMobCount + " §7mobs in §f"
                + engine.lastTickProcessingMs + " ms");
        String profile = profileManager.getActiveProfile();
        sender.sendMessage("§7Profile: §f" + (profile != null ? profile : "none")
                + " §7| Automatic optimization: " + (plugin.isManualOverride() ? "§cOFF" : "§aON"));
        // A running test is reported first. The cooldown line appears only when no test is running
        // and some seconds remain. Otherwise no stress-test line is printed.
        if (stressTestManager.isRunning()) {
            sender.sendMessage("§7Stress test: §erunning");
        } else if (stressTestManager.getCooldownRemainingSeconds() > 0) {
            sender.sendMessage("§7Stress test: §fcooldown " + stressTestManager.getCooldownRemainingSeconds() + "s");
        }
        // The peer line appears only when multi-server sync is enabled in the configuration.
        if (cfg.multiServerEnabled) {
            sender.sendMessage("§7Sync: §f" + multiServerSync.getServerId() + " §7| peers: §f"
                    + multiServerSync.getPeers().size());
        }
        sender.sendMessage("§7Protected zones: §f" + zoneManager.getZones().size());
    }

    private void graph(CommandSender sender) {
        // The engine's history is copied first, so the sublist below is a view of this snapshot
        // and not of the engine's own collection.
        List<Double> values = new ArrayList<>(engine.tpsHistory);
        // This keeps at most the last 20 values. With 35 values it takes indexes 15 to 34. With 7
        // values, max(0, -13) is 0, so all 7 are kept.
        List<Double> last = values.subList(Math.max(0, values.size() - 20), values.size());
        msg(sender, "§bTPS — last " + last.size() + " checks");
        if (last.isEmpty()) {
            sender.sendMessage("§7No checks yet.");
            return;
        }
        for (double t : last) {
            // Values at or above tpsMedium are green, those at or above tpsCritical are yellow,
            // and the rest are red. For example, with medium 18 and critical 15, a value of 16.4
            // is yellow.
            String color = t >= cfg.tpsMedium ? "§a" : t >= cfg.tpsCritical ? "§e" : "§c";
            // The bar length is clamped to 0..20 and then rounded, so the dot count 20 - len is
            // never negative. For example, 17.6 gives 18 bars and 2 dots. A negative TPS gives 0
            // bars and a value above 20 gives 20.
            int len = (int) Math.round(Math.max(0, Math.min(20, t)));
            sender.sendMessage(color + "|".repeat(len) + "§8" + ".".repeat(20 - len) + " §f" + fmt(t));
        }
    }

    private void validate(CommandSender sender) {
        // A new validator checks the current configuration on every call, so the result reflects
        // any reload that has happened since.
        ConfigValidator.Result result = new ConfigValidator(cfg).validate();
        if (result.isClean()) {
            msg(sender, "§aConfiguration is clean.");
            return;
        }
        // The summary gives both counts. Errors are then listed before warnings.
        msg(sender, "§e" + result.errors().size() + " error(s), " + result.warnings().size() + " warning(s):");
        result.errors().forEach(e -> sender.sendMessage("§c✖ " + e));
        result.warnings().forEach(w -> sender.sendMessage("§e⚠ " + w));
    }

    private void simulate(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msg(sender, "§cUsage: /nlag simulate <tps>|off");
            return;
        }
        // "off" is matched ignoring case. It clears the simulation by passing null to the engine.
        if (args[1].equalsIgnoreCase("off")) {
            engine.setSimulatedTps(null);
            msg(sender, "§aSimulation off — using the real TPS.");
            return;
        }
        try {
            // Any text Double.parseDouble accepts, such as "12" or "12.5", goes to the engine.
            // Anything else reaches the catch and shows the usage line.
            double tps = Double.parseDouble(args[1]);
            engine.setSimulatedTps(tps);
            msg(sender, "§eSimulating TPS " + fmt(tps) + " §7(/nlag simulate off to stop).");
        } catch (NumberFormatException e) {
            msg(sender, "§cUsage: /nlag simulate <tps>|off");
        }
    }

    private void toggle(CommandSender sender) {
        // The manual override flag flips. true means automatic optimization is paused.
        boolean override = !plugin.isManualOverride();
        plugin.setManualOverride(override);
        if (override) {
            // When pausing, the monitor and the batch and throttle tasks are stopped before
            // restoreAll runs. The restore therefore happens after the work that applies
            // optimizations has been cancelled.
            plugin.stopMonitor();
            engine.cancelAllPendingBatchTasks();
            engine.stopThrottleTask();
            engine.restoreAll();
            msg(sender, "§eAutomatic optimization paused — all mobs restored.");
        } else {
            // Resuming starts the throttle task before the monitor, the reverse of the pause
            // order.
            engine.startThrottleTask();
            plugin.startMonitor();
            msg(sender, "§aAutomatic optimization resumed.");
        }
    }

    private void profile(CommandSender sender, String[] args) {
        // This check comes first, so with profiles disabled even list and clear are refused.
        if (!cfg.profilesEnabled) {
            msg(sender, "§cProfiles are disabled (config-profiles.enabled).");
            return;
        }
        // A missing second word is treated the same as "list".
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            String active = profileManager.getActiveProfile();
            msg(sender, "§bProfiles: §f" + String.join(", ", profileManager.listProfiles())
                    + " §7| active: §f" + (active != null ? active : "none"));
            return;
        }
        if (args[1].equalsIgnoreCase("clear")) {
            profileManager.clearProfile();
            msg(sender, "§aProfile cleared — base values restored.");
            return;
        }
        // switchProfile returns null on success and "NOT_FOUND" for an unknown name. Any other
        // string is shown to the sender as an error.
        String result = profileManager.switchProfile(args[1]);
        if (result == null) {
            // These values are read after the switch, so they show whatever the switch left in the
            // configuration.
            msg(sender, "§aSwitched to profile §f" + profileManager.getActiveProfile()
                    + " §7(critical " + cfg.tpsCritical + ", medium " + cfg.tpsMedium
                    + ", max entities " + cfg.maxEntities + ")");
        } else if (result.equals("NOT_FOUND")) {
            msg(sender, "§cNo profile named '" + args[1] + "'. Available: "
                    + String.join(", ", profileManager.listProfiles()));
        } else {
            msg(sender, "§c" + result);
        }
    }

    private void backup(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // A bare /nlag backup runs doBackup on an async thread. The reply is sent right away,
            // before the backup finishes, which is why it points to the console for the file name.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, backupManager::doBackup);
            msg(sender, "§aBackup started — see the console for the file name.");
            return;
        }
        if (args[1].equalsIgnoreCase("list")) {
            List<String> backups = backupManager.listBackups();
            msg(sender, "§b" + backups.size() + " backup(s)" + (backups.isEmpty() ? "." : ", newest first:"));
            backups.forEach(b -> sender.sendMessage("§7 " + b));
            return;
        }
        if (args[1].equalsIgnoreCase("restore")) {
            // With a name, that backup is restored; without one, the latest is. The reply treats
            // false from either call as a failed restore.
            boolean ok = args.length > 2 ? backupManager.restoreBackup(args[2]) : backupManager.restoreLatest();
            if (ok) {
                msg(sender, "§aBackup restored — reloading.");
                // The reload runs only after a successful restore, so a failed restore leaves the
                // running state untouched.
                plugin.reloadPluginState(sender);
            } else {
                msg(sender, "§cRestore failed: no such backup, or it did not pass its checks (see the console).");
            }
            return;
        }
        // This covers any second word other than list or restore.
        msg(sender, "§cUsage: /nlag backup [list|restore [name]]");
    }

    private void audit(CommandSender sender) {
        // The caller treats a file name as a started report and null as nothing started. A null is
        // explained as disabled when auditEnabled is off. Any other null is reported as a report
        // already being written.
        String file = auditManager.generateAsync("Manual (" + sender.getName() + ")");
        if (file != null) msg(sender, "§aWriting audit report: §faudit-reports/" + file);
        else if (!cfg.auditEnabled) msg(sender, "§cAudit reports are disabled (audit-reports.enabled).");
        else msg(sender, "§eAn audit report is already being written.");
    }

    private void stress(CommandSender sender, String[] args) {
        // While a test runs, /nlag stress stops it and ignores any arguments.
        if (stressTestManager.isRunning()) {
            stressTestManager.stop();
            msg(sender, "§aStress test stopped.");
            return;
        }
        int count, minutes;
        try {
            // A missing argument throws ArrayIndexOutOfBoundsException, which the catch handles
            // like a bad number. For example, "/nlag stress 50" fails at args[2] and shows the
            // usage line.
            count   = Integer.parseInt(args[1]);
            minutes = Integer.parseInt(args[2]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            msg(sender, "§cUsage: /nlag stress <count> <minutes>");
            return;
        }
        // start returns null on success. Otherwise it returns a message, which is shown as it is.
        String result = stressTestManager.start(count, minutes, sender);
        msg(sender, result != null ? result
                : "§aStress test started — " + count + " mobs for " + minutes + " min. Run it again to stop.");
    }

    private void sync(CommandSender sender) {
        if (!cfg.multiServerEnabled) {
            msg(sender, "§7Multi-server sync is off (multi-server.enabled).");
            return;
        }
        Map<String, MultiServerSync.PeerData> peers = multiServerSync.getPeers();
        msg(sender, "§bSync §7— this server: §f" + multiServerSync.getServerId() + " §7| backend: §f"
                + cfg.multiServerBackend + " §7| " + peers.size() + " peer(s)");
        // A peer's age is shown in whole seconds and truncated. A timestamp 12,500 ms old shows as
        // "12s ago".
        long now = System.currentTimeMillis();
        for (MultiServerSync.PeerData p : peers.values()) {
            sender.sendMessage("§7 " + p.serverId() + ": §f" + fmt(p.tps()) + " TPS " + stateColor(p.state())
                    + p.state() + " §7(" + (now - p.timestampMs()) / 1000 + "s ago)");
        }
    }

    private void dashboard(CommandSender sender) {
        // The console and other non-players are refused here. The pattern also binds player for
        // the code below.
        if (!(sender instanceof Player player)) {
            msg(sender, "§cOnly players can toggle the dashboard.");
            return;
        }
        if (!cfg.dashboardEnabled) {
            msg(sender, "§cThe dashboard is disabled (dashboard.enabled).");
            return;
        }
        // remove returns true only if the player was in the set, so one call both checks and
        // clears the hidden mark. The set lives in memory only.
        if (dashboardHidden.remove(player.getUniqueId())) {
            dashboardManager.showTo(player);
            msg(sender, "§aDashboard shown.");
        } else {
            dashboardHidden.add(player.getUniqueId());
            dashboardManager.hideFrom(player);
            msg(sender, "§eDashboard hidden.");
        }
    }

    private void zones(CommandSender sender) {
        // The count includes the plugin's own zones. The extra notes report disabled zone
        // protection and active WorldGuard support.
        List<ZoneManager.Zone> zones = zoneManager.getZones();
        msg(sender, "§bProtected zones: §f" + zones.size()
                + (cfg.zoneProtectionEnabled ? "" : " §7(zone protection is disabled)")
                + (zoneManager.isWorldGuardActive() ? " §7+ WorldGuard regions" : ""));
        // Each zone is printed through its toString.
        zones.forEach(z -> sender.sendMessage("§7 " + z));
    }

    // ---- tab completion ----

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The default is no suggestions, which covers every position and subcommand not handled
        // below.
        List<String> options = List.of();
        if (args.length == 1) {
            options = SUBCOMMANDS;
        } else if (args.length == 2) {
            // Only profile, backup and simulate have second-word suggestions.
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "profile" -> {
                    // A mutable list is needed here because List.of cannot take the profile names
                    // added next.
                    List<String> o = new ArrayList<>(List.of("list", "clear"));
                    o.addAll(profileManager.listProfiles());
                    options = o;
                }
                case "backup"   -> options = List.of("list", "restore");
                case "simulate" -> options = List.of("off");
                default         -> { }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("backup") && args[1].equalsIgnoreCase("restore")) {
            options = backupManager.listBackups();
        }
        // The last argument is the word being typed. "/nlag pr" arrives as ["pr"] and gives
        // "profile". "/nlag " arrives as [""] and matches every subcommand. An empty args array
        // also matches everything.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String o : options) {
            // Matching ignores case, but each suggestion keeps its original spelling.
            if (o.toLowerCase(Locale.ROOT).startsWith(prefix)) matches.add(o);
        }
        return matches;
    }

    // ---- utils ----

    private static String fmt(double d) { return String.format("%.1f", d); }

    /**
     * Any state other than CRITICAL or MEDIUM, including NORMAL or an unknown string, is shown in
     * green.
     */
    private static String stateColor(String state) {
        return switch (state) {
            case "CRITICAL" -> "§c";
            case "MEDIUM"   -> "§e";
            default         -> "§a";
        };
    }
}
