/*
 * Bukkit plugin entry point that builds the config, engine, monitors and optimizers on enable,
 * hands the optimizers and monitors to the engine through setters, and then starts the scheduled
 * services. Unless manual override is set, a repeating scheduler task calls the engine's tick
 * every check interval, alongside the engine's own throttle task. A reload records a few config
 * toggles, stops the monitor and throttle task, and rereads and revalidates the config. It then
 * restarts only the services whose toggles changed and restarts the engine. Disabling stops
 * everything and restores all mob AI, and join/quit events show or hide the dashboard.
 */
package dev.synozo.neurolag;

import dev.synozo.neurolag.event.OptimizationEventBus;
import dev.synozo.neurolag.optimizers.AIThrottler;
import dev.synozo.neurolag.optimizers.MobCuller;
import dev.synozo.neurolag.optimizers.SpawnSuppressor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class NeuroLag extends JavaPlugin implements Listener {

    private ConfigManager cfg;
    private LagEngine     engine;
    private LagReporter   reporter;
    /**
     * Null whenever no monitor is scheduled; each path that schedules a new one cancels the old
     * one first, so at most one tick timer exists.
     */
    private BukkitTask    monitorTask;
    /**
     * When true, enabling and reloading leave both the throttle task and the monitor stopped; it
     * is changed only from outside through setManualOverride.
     */
    private boolean       manualOverride = false;
    private CommandManager commandManager;
    private BackupManager backupManager;

    private ProfileManager    profileManager;
    private CpuMonitor        cpuMonitor;
    private RegionOptimizer   regionOptimizer;
    private MobWeightManager  weightManager;
    private DashboardManager  dashboardManager;
    private AuditManager      auditManager;

    private MultiServerSync    multiServerSync;
    private WebDashboard       webDashboard;
    private PredictiveScheduler predictiveScheduler;
    private ZoneManager        zoneManager;
    private AlertManager       alertManager;
    private StressTestManager  stressTestManager;

    @Override
    public void onEnable() {
        // These files must exist on disk before ConfigManager reads them; saveResource with false
        // leaves files that are already there untouched.
        saveDefaultConfig();
        saveResource("features.yml", false);
        saveResource("monitors.yml", false);
        saveResource("systems.yml", false);

        cfg           = new ConfigManager(this);
        // Passing true means validation errors also log a startup warning, but enabling still
        // continues.
        validateCurrentConfig(true);
        backupManager = new BackupManager(this, cfg);
        reporter      = new LagReporter(this, cfg);
        engine        = new LagEngine(this, cfg, reporter);

        cpuMonitor         = new CpuMonitor(this, cfg);
        regionOptimizer    = new RegionOptimizer(cfg);
        weightManager      = new MobWeightManager(cfg);
        auditManager       = new AuditManager(this, cfg, engine, cpuMonitor);
        predictiveScheduler = new PredictiveScheduler(this, cfg, engine);
        zoneManager        = new ZoneManager(this, cfg);
        profileManager     = new ProfileManager(this, cfg);
        alertManager       = new AlertManager(this, cfg);
        dashboardManager   = new DashboardManager(this, cfg, engine);
        multiServerSync    = new MultiServerSync(this, cfg, engine);
        webDashboard       = new WebDashboard(this, cfg, engine, cpuMonitor);
        stressTestManager  = new StressTestManager(this, cfg, auditManager);

        // Only the engine keeps these optimizers and the event bus, through the setters below.
        var safeModeOptimizer = new SafeModeOptimizer(cfg, zoneManager);
        var mobCuller         = new MobCuller(cfg, zoneManager, weightManager);
        var aiThrottler       = new AIThrottler(cfg, regionOptimizer, zoneManager);
        var spawnSuppressor   = new SpawnSuppressor(cfg);
        var eventBus          = new OptimizationEventBus(getLogger());

        // The engine gets every collaborator before restoreAll and the first tick, so a tick never
        // runs with one missing.
        engine.setCpuMonitor(cpuMonitor);
        engine.setRegionOptimizer(regionOptimizer);
        engine.setWeightManager(weightManager);
        engine.setPredictiveScheduler(predictiveScheduler);
        engine.setZoneManager(zoneManager);
        engine.setAlertManager(alertManager);
        engine.setSafeModeOptimizer(safeModeOptimizer);
        engine.setMobCuller(mobCuller);
        engine.setAIThrottler(aiThrottler);
        engine.setSpawnSuppressor(spawnSuppressor);
        engine.setEventBus(eventBus);
        reporter.setAuditManager(auditManager);

        zoneManager.initialize();
        // Base values are captured before the persisted profile is reapplied, so the profile is
        // layered over the untouched config values.
        profileManager.saveBaseValues();
        profileManager.restorePersistedProfile();
        engine.restoreAll();
        startRuntimeServices();

        // The API is initialised after the engine is fully wired, so its static getters see a
        // working engine.
        NeuroLagAPI.init(this, engine, cfg);

        commandManager = new CommandManager(this, cfg, engine, dashboardManager,
                auditManager, zoneManager, profileManager, backupManager, stressTestManager, multiServerSync);
        // getCommand returns null when plugin.yml does not declare the command, so the executor
        // and tab completer are only set when it is declared.
        if (getCommand("nlag") != null) {
            getCommand("nlag").setExecutor(commandManager);
            getCommand("nlag").setTabCompleter(commandManager);
        }
        Bukkit.getPluginManager().registerEvents(this, this);

        getLogger().info("NeuroLag v" + getDescription().getVersion() + " — all features active.");
    }

    @Override
    public void onDisable() {
        stopRuntimeServices();
        if (stressTestManager != null && stressTestManager.isRunning()) stressTestManager.stop();
        // Undoes every optimisation still active, after the scheduled tasks are stopped so none
        // can reapply one.
        if (engine != null) engine.restoreAll();
        NeuroLagAPI.shutdown();
        getLogger().info("NeuroLag disabled. All mob AI restored.");
    }

    public LagEngine getEngine()      { return engine; }
    public boolean isManualOverride() { return manualOverride; }
    public void setManualOverride(boolean v) { manualOverride = v; }

    public void startMonitor() {
        if (monitorTask != null) monitorTask.cancel();
        // The interval is in seconds and is converted to ticks at 20 per second, so 5 gives a
        // 100-tick period; the 0 delay runs the first tick immediately on the main thread.
        monitorTask = Bukkit.getScheduler().runTaskTimer(this, engine::tick, 0L, cfg.checkInterval * 20L);
    }

    public void stopMonitor() {
        if (monitorTask != null) { monitorTask.cancel(); monitorTask = null; }
    }

    public void reloadPluginState(CommandSender sender) {
        // These values are read before cfg.reload overwrites the fields, so the comparison below
        // can tell which services need a restart.
        boolean wasStressRunning = stressTestManager != null && stressTestManager.isRunning();
        boolean oldWebEnabled = cfg.webDashboardEnabled;
        int oldWebPort = cfg.webDashboardPort;
        boolean oldSyncEnabled = cfg.multiServerEnabled;
        String oldSyncBackend = cfg.multiServerBackend;
        boolean oldPredictEnabled = cfg.predictivePreventionEnabled;
        boolean oldCpuEnabled = cfg.cpuThrottlingEnabled;
        boolean oldDashEnabled = cfg.dashboardEnabled;

        if (monitorTask != null) {
            monitorTask.cancel();
            monitorTask = null;
        }
        if (engine != null) {
            // Batches queued under the old config are cancelled so they cannot run after the
            // reload.
            engine.cancelAllPendingBatchTasks();
            engine.stopThrottleTask();
        }
        if (wasStressRunning) stressTestManager.stop();

        cfg.reload();
        validateCurrentConfig(false);

        if (profileManager != null) {
            // The base values are taken again from the new config, then the active profile is
            // cleared instead of being reapplied.
            profileManager.saveBaseValues();
            profileManager.clearProfile();
        }

        boolean webChanged = oldWebEnabled != cfg.webDashboardEnabled || oldWebPort != cfg.webDashboardPort;
        boolean syncChanged = oldSyncEnabled != cfg.multiServerEnabled || !oldSyncBackend.equals(cfg.multiServerBackend);
        boolean predictChanged = oldPredictEnabled != cfg.predictivePreventionEnabled;
        boolean cpuChanged = oldCpuEnabled != cfg.cpuThrottlingEnabled;
        boolean dashChanged = oldDashEnabled != cfg.dashboardEnabled;

        // Only services with a changed toggle or port are stopped and started again; the others
        // keep running with their current state.
        if (webChanged && webDashboard != null) { webDashboard.stop(); webDashboard.start(); }
        if (syncChanged && multiServerSync != null) { multiServerSync.stop(); multiServerSync.start(); }
        if (predictChanged && predictiveScheduler != null) { predictiveScheduler.stop(); predictiveScheduler.start(); }
        if (cpuChanged && cpuMonitor != null) { cpuMonitor.stop(); cpuMonitor.start(); }
        if (dashChanged && dashboardManager != null) { dashboardManager.stop(); dashboardManager.start(); }

        if (engine != null) {
            // Engine state is reset against the new config before ticking resumes; under manual
            // override it stays idle.
            engine.restoreAll();
            if (!manualOverride) {
                engine.startThrottleTask();
                startMonitor();
            }
        }
        // A null sender is allowed for callers that have no one to reply to.
        if (sender != null) sender.sendMessage(cfg.prefix + cfg.getMessage("reload-success"));
    }

    private void startRuntimeServices() {
        if (zoneManager != null) zoneManager.initialize();
        if (cpuMonitor != null) cpuMonitor.start();
        if (predictiveScheduler != null) predictiveScheduler.start();
        if (dashboardManager != null) dashboardManager.start();
        if (multiServerSync != null) multiServerSync.start();
        if (webDashboard != null) webDashboard.start();
        if (backupManager != null) backupManager.start();
        if (!manualOverride) {
            engine.startThrottleTask();
            startMonitor();
        } else {
            engine.stopThrottleTask();
            if (monitorTask != null) { monitorTask.cancel(); monitorTask = null; }
        }
    }

    private void stopRuntimeServices() {
        // The monitor is cancelled first so that no tick fires while the engine and services are
        // stopping.
        if (monitorTask != null) { monitorTask.cancel(); monitorTask = null; }
        if (engine != null) {
            engine.cancelAllPendingBatchTasks();
            engine.stopThrottleTask();
        }
        if (dashboardManager != null) dashboardManager.stop();
        if (webDashboard != null) webDashboard.stop();
        if (multiServerSync != null) multiServerSync.stop();
        if (predictiveScheduler != null) predictiveScheduler.stop();
        if (cpuMonitor != null) cpuMonitor.stop();
        if (backupManager != null) backupManager.stop();
    }

    private void validateCurrentConfig(boolean startup) {
        // When the validator is switched off, no checks run and nothing is logged.
        if (!cfg.configValidatorEnabled) return;
        var result = new ConfigValidator(cfg).validate();
        result.errors().forEach(e -> getLogger().severe("[Validator] ERROR: " + e));
        result.warnings().forEach(w -> getLogger().warning("[Validator] WARN: " + w));
        if (startup && result.hasErrors()) {
            getLogger().warning("[Validator] NeuroLag found configuration errors at startup. The plugin will still start, but behavior may be degraded.");
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // The null check covers events that fire before onEnable finishes wiring.
        if (dashboardManager != null) dashboardManager.showTo(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if (dashboardManager != null) dashboardManager.hideFrom(e.getPlayer());
    }
}
