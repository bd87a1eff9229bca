/*
 * Once per call to tick, this reads the server TPS and lowers it for memory pressure, CPU
 * throttling and a predictive penalty. For each world not ignored, it gathers the mobs it may
 * optimize and picks a NORMAL, MEDIUM or CRITICAL state with hysteresis. While a world is not
 * NORMAL it applies spawn suppression, culling, AI and follow-range changes and notifications.
 * Optional collaborators are injected by setters after construction and are null-checked at each
 * use, so the engine runs with any subset of them. AI changes run in scheduled batches tracked in
 * a set, so restoreAll can cancel them before resetting every mob to full AI and default follow
 * range.
 */
package dev.synozo.neurolag;

import dev.synozo.neurolag.event.OptimizationEvent;
import dev.synozo.neurolag.event.OptimizationEventBus;
import dev.synozo.neurolag.optimizers.AIThrottler;
import dev.synozo.neurolag.optimizers.MobCuller;
import dev.synozo.neurolag.optimizers.SpawnSuppressor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.WaterMob;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class LagEngine {

    private final JavaPlugin plugin;
    private final ConfigManager cfg;
    private final LagReporter reporter;

    // optional components — set after construction
    private CpuMonitor cpuMonitor;
    private RegionOptimizer regionOptimizer;
    private MobWeightManager weightManager;
    private ZoneManager zoneManager;
    private PredictiveScheduler predictiveScheduler;
    private AlertManager alertManager;
    private SafeModeOptimizer safeModeOptimizer;
    private MobCuller mobCuller;
    private AIThrottler aiThrottler;
    private SpawnSuppressor spawnSuppressor;
    private OptimizationEventBus eventBus;

    // per-world state
    private final Map<String, String> worldStatus = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last admin notice per world; notifyAdmins uses it to send
     * non-NORMAL notices at most once every 5000 ms per world.
     */
    private final Map<String, Long> notifyTimes = new ConcurrentHashMap<>();
    // lowest TPS seen per world while CRITICAL (for accurate recovery reports)
    private final Map<String, Double> lowestTpsPerWorld = new ConcurrentHashMap<>();

    // counters
    public volatile int criticalActivations = 0;
    /**
     * Counts transitions into MEDIUM only, not ticks spent in MEDIUM.
     */
    public volatile int mediumActivations = 0;
    /**
     * Running sum and count of the adjusted TPS, one sample per tick, so tpsSum / tpsCount is the
     * average since the last reset.
     */
    public volatile double tpsSum = 0;
    public volatile int tpsCount = 0;
    /**
     * Adjusted TPS per tick, oldest first, trimmed to 60 entries in tick; predictiveOffset reads
     * it from the newest end.
     */
    public final Deque<Double> tpsHistory = new ConcurrentLinkedDeque<>();

    // pending batch tasks, cancelled on restore
    private final Set<BukkitTask> pendingBatchTasks = ConcurrentHashMap.newKeySet();

    // target cache
    private static final int  TARGET_CACHE_TTL_TICKS = 4;
    /**
     * Upper bound on mobs removed by one call to the built-in cull, whatever the excess.
     */
    private static final int  CULL_PER_TICK_CAP      = 50;
    /**
     * At most this many mobs get AI updates per tick; larger lists are rotated so successive ticks
     * cover different slices.
     */
    private static final int  AI_UPDATE_PER_TICK_CAP = 80;
    /**
     * Mob list per world name from the last full scan, paired with the tick of that scan in
     * targetCacheTick.
     */
    private final Map<String, List<Mob>> targetCache     = new ConcurrentHashMap<>();
    private final Map<String, Long>      targetCacheTick = new ConcurrentHashMap<>();
    /**
     * Incremented once at the start of each tick; it drives cache expiry and the rotation offset
     * in applyAiBatched.
     */
    private long currentTick = 0;

    // simulated TPS override
    private Double simulatedTps = null; // null = use real TPS

    // stats of the last tick
    public volatile long lastTickProcessingMs = 0;
    public volatile int  lastTickMobCount     = 0;

    /**
     * Every optional component stays null until its setter is called, and each use checks for
     * null.
     */
    public LagEngine(JavaPlugin plugin, ConfigManager cfg, LagReporter reporter) {
        this.plugin   = plugin;
        this.cfg      = cfg;
        this.reporter = reporter;
    }

    // ---- setters ----

    public void setCpuMonitor(CpuMonitor m)             { this.cpuMonitor = m; }
    /**
     * Passing null to any setter turns that feature off, because every call site guards against
     * null.
     */
    public void setRegionOptimizer(RegionOptimizer m)   { this.regionOptimizer = m; }
    public void setWeightManager(MobWeightManager m)    { this.weightManager = m; }
    public void setZoneManager(ZoneManager m)           { this.zoneManager = m; }
    public void setPredictiveScheduler(PredictiveScheduler m) { this.predictiveScheduler = m; }
    public void setAlertManager(AlertManager m)         { this.alertManager = m; }
    public void setSafeModeOptimizer(SafeModeOptimizer m) { this.safeModeOptimizer = m; }
    public void setMobCuller(MobCuller m)               { this.mobCuller = m; }
    public void setAIThrottler(AIThrottler m)           { this.aiThrottler = m; }
    public void setSpawnSuppressor(SpawnSuppressor m)   { this.spawnSuppressor = m; }
    public void setEventBus(OptimizationEventBus bus)   { this.eventBus = bus; }

    // ---- main tick ----

    public void tick() {
        // measure tick processing time
        long tickStart = System.currentTimeMillis();

        // Bumped before anything else, so cache age and batch rotation use this tick's number.
        currentTick++;
        // The first entry of getTPS is the one-minute average; it is capped at 20 because the
        // server can report slightly more.
        double rawTps = Math.min(Bukkit.getTPS()[0], 20.0);
        // A simulated value replaces only the measured TPS; the penalties below still apply to it.
        double tps = simulatedTps != null ? simulatedTps : rawTps;

        if (cfg.memoryPressureEnabled) {
            double usedRatio = LagReporter.heapUsedRatio();
            // For example, usedRatio 0.9 with memoryPressurePercent 0.85 and offset 2 turns 19.5
            // into 17.5. The penalties stack, so the value can fall below zero.
            if (usedRatio >= cfg.memoryPressurePercent) tps -= cfg.memoryPressureOffset;
        }
        if (cpuMonitor != null && cpuMonitor.isThrottleActive()) tps -= 1.5;
        if (predictiveScheduler != null) tps -= predictiveScheduler.getPredictivePenalty();

        // The history stores the penalized value, so predictive trends include memory, CPU and
        // scheduler penalties.
        tpsHistory.add(tps);
        if (tpsHistory.size() > 60) tpsHistory.removeFirst();
        tpsSum += tps;
        tpsCount++;

        // Regions are refreshed before any world is scanned, so isHot and
        // isBeyondPathfindingDistance see this tick's data.
        if (regionOptimizer != null) regionOptimizer.refresh(Bukkit.getWorlds());

        // The online count selects which threshold pair cfg.getThreshold returns for each world.
        int online = Bukkit.getOnlinePlayers().size();
        int totalMobs = 0;

        for (World world : Bukkit.getWorlds()) {
            // Ignored worlds get no status, no optimizations and no restore from this loop.
            if (cfg.ignoredWorlds.contains(world.getName())) continue;
            List<Mob> targets = collectTargets(world);
            totalMobs += targets.size();
            updateWorld(world, tps, online, targets);
        }

        // record processing stats
        lastTickMobCount = totalMobs;
        // Only the synchronous work is timed; batched AI tasks run in later ticks and are not
        // included.
        lastTickProcessingMs = System.currentTimeMillis() - tickStart;

        if (zoneManager != null) zoneManager.tick();
    }

    /**
     * Decides the new state of one world and, on a transition, updates counters, reports, restores
     * and alerts. Steady non-NORMAL states are reapplied every tick, while a steady NORMAL does
     * nothing.
     */
    private void updateWorld(World world, double tps, int online, List<Mob> targets) {
        String name   = world.getName();
        // A world never seen before counts as NORMAL.
        String oldStatus = worldStatus.getOrDefault(name, "NORMAL");
        ConfigManager.WorldThreshold wt = cfg.getThreshold(name, online);

        // Difficulty scaling and the predictive offset only affect the state decision. The
        // unscaled tps is what gets reported and tracked as the lowest.
        double effective = applyDifficultyScaling(tps, world);
        if (cfg.predictiveEnabled && tpsHistory.size() >= cfg.trendCount)
            effective -= predictiveOffset();

        String newStatus = computeStatus(effective, wt, oldStatus);

        if (!newStatus.equals(oldStatus)) {
            worldStatus.put(name, newStatus);

            if (newStatus.equals("CRITICAL")) {
                criticalActivations++;
                // Seeds the minimum with the TPS at entry; the merge at the end of this method
                // keeps lowering it while CRITICAL lasts.
                lowestTpsPerWorld.put(name, tps);
                reporter.onCriticalStart(name, tps);
            } else if (newStatus.equals("MEDIUM")) {
                mediumActivations++;
            }

            if ("CRITICAL".equals(oldStatus) && !newStatus.equals("CRITICAL")) {
                // use the lowest TPS seen during CRITICAL for a more accurate recovery report
                double lowest = lowestTpsPerWorld.getOrDefault(name, tps);
                lowestTpsPerWorld.remove(name);
                reporter.onCriticalRecover(name, tps, targets.size(), lowest);
            }

            // Restoring runs before applyOptimizations, so the NORMAL pass sees reset mobs and
            // sends the recovery notice once.
            if ("NORMAL".equals(newStatus)) restoreWorld(world);
            if (alertManager != null) alertManager.onStateChange(name, oldStatus, newStatus);
            applyOptimizations(world, newStatus, tps, targets);

        } else if (!"NORMAL".equals(newStatus)) {
            applyOptimizations(world, newStatus, tps, targets);
        }

        // track lowest TPS during CRITICAL for accurate recovery reports
        if ("CRITICAL".equals(newStatus)) {
            // Keeps the smaller of the stored and current TPS, e.g. stored 8.2 and current 9.0
            // keeps 8.2.
            lowestTpsPerWorld.merge(name, tps, Math::min);
        }
    }

    /**
     * Easier difficulties make the world look healthier: on PEACEFUL a real 15.0 is judged as
     * 18.0, and on HARD as 14.0.
     */
    private double applyDifficultyScaling(double tps, World world) {
        if (!cfg.aiDifficultyScalingEnabled) return tps;
        return switch (world.getDifficulty()) {
            case PEACEFUL -> tps + 3.0;
            case EASY     -> tps + 1.0;
            case NORMAL   -> tps;
            case HARD     -> tps - 1.0;
        };
    }

    /**
     * States are entered at the bare thresholds but left only past threshold plus buffer. With
     * critical 12, medium 17 and buffer 1: from CRITICAL, 13.5 gives MEDIUM and 18.5 gives NORMAL;
     * from MEDIUM, 11.9 gives CRITICAL and 17.5 stays MEDIUM; from NORMAL, 16.9 gives MEDIUM. An
     * unrecognized state string is returned unchanged.
     */
    private String computeStatus(double tps,
                                  ConfigManager.WorldThreshold wt,
                                  String current) {
        double buf = cfg.hysteresisBuffer;
        return switch (current) {
            case "CRITICAL" -> tps > wt.critical() + buf
                    ? (tps > wt.medium() + buf ? "NORMAL" : "MEDIUM")
                    : "CRITICAL";
            case "MEDIUM"   -> tps < wt.critical() ? "CRITICAL"
                    : (tps > wt.medium() + buf ? "NORMAL" : "MEDIUM");
            case "NORMAL"   -> tps < wt.critical() ? "CRITICAL"
                    : (tps < wt.medium()   ? "MEDIUM" : "NORMAL");
            default         -> current;
        };
    }

    /**
     * Takes the newest trendCount samples, newest first, and returns earlyOffset only if TPS fell
     * strictly at every step. For example, with trendCount 3 and history ending 19, 18, 17, recent
     * becomes 17, 18, 19, each smaller than the next, so the offset applies. Any flat or rising
     * step returns 0. The caller makes sure enough history exists.
     */
    private double predictiveOffset() {
        List<Double> recent = new ArrayList<>();
        Iterator<Double> it = tpsHistory.descendingIterator();
        for (int i = 0; i < cfg.trendCount && it.hasNext(); i++) recent.add(it.next());
        for (int i = 0; i < recent.size() - 1; i++) {
            if (recent.get(i) >= recent.get(i + 1)) return 0;
        }
        return cfg.earlyOffset;
    }

    // ---- optimization dispatch ----

    private void applyOptimizations(World world, String state, double tps, List<Mob> targets) {
        // AI is switched off only in CRITICAL; follow range is scaled by rangeMult only in MEDIUM
        // and left at default otherwise.
        boolean aiOn  = !state.equals("CRITICAL");
        double multiplier = state.equals("MEDIUM") ? cfg.rangeMult : 1.0;

        // spawn suppression
        if (spawnSuppressor != null) spawnSuppressor.applySpawnSuppression(world, state);

        // mob culling
        if (state.equals("CRITICAL") && cfg.cullingEnabled
                && targets.size() > cfg.maxEntities) {
            // Culling happens only in CRITICAL when the mob count exceeds maxEntities; the
            // injected MobCuller takes precedence over the built-in cull.
            if (mobCuller != null) mobCuller.cull(world, targets);
            else cull(world, targets);
        }

        // With no targets, no batch tasks are scheduled, but notifications, the event and the log
        // still run.
        if (!targets.isEmpty()) applyAiBatched(targets, aiOn, multiplier, state, world);

        // admin notifications
        notifyAdmins(world, state, tps);

        // fire optimization event
        if (eventBus != null) {
            eventBus.fireEvent(new OptimizationEvent(world, state, tps));
        }

        // per-player action-bar notifications
        if (cfg.perPlayerNotifyEnabled && !state.equals("NORMAL")) {
            notifyNearbyPlayers(world, targets, state);
        }

        logEnabled(state + " -> " + world.getName() + " | TPS: "
                + String.format("%.1f", tps) + " | Mobs: " + targets.size());
    }

    private void applyAiBatched(List<Mob> targets, boolean globalAiOn,
                                double multiplier, String state, World world) {
        // Player chunks are captured now, and the delayed batches use this snapshot rather than
        // later positions.
        Set<Chunk> playerChunks = new HashSet<>();
        if (cfg.chunkAiEnabled) {
            for (Player p : world.getPlayers())
                playerChunks.add(p.getLocation().getChunk());
        }

        List<Mob> capped = targets;
        if (targets.size() > AI_UPDATE_PER_TICK_CAP) {
            // each check starts where the last one stopped, so every target is reached in turn
            capped = new ArrayList<>(targets);
            // The list is rotated so slices follow one another across ticks. With 200 targets at
            // tick 3, 3*80 % 200 = 40, so mobs 40 to 119 are taken; at tick 4, 320 % 200 = 120
            // gives mobs 120 to 199. The modulo is taken on the long before the int cast.
            Collections.rotate(capped, (int) -(currentTick * AI_UPDATE_PER_TICK_CAP % targets.size()));
            capped = capped.subList(0, AI_UPDATE_PER_TICK_CAP);
        }

        // Since capped never holds more than 80 mobs, there are at most two batches, with delays 0
        // and 1; the 20-tick ceiling only matters if the cap grows.
        int batchSize = 50;
        for (int i = 0; i < capped.size(); i += batchSize) {
            List<Mob> batch = capped.subList(i, Math.min(i + batchSize, capped.size()));
            long delay = Math.min(i / batchSize, 20L);

            // track tasks in pendingBatchTasks for cancellation on restore
            final AtomicReference<BukkitTask> taskRef = new AtomicReference<>();
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    processBatch(batch, globalAiOn, multiplier, state, world, playerChunks);
                } finally {
                    BukkitTask t = taskRef.get();
                    if (t != null) pendingBatchTasks.remove(t);
                }
            }, delay);
            taskRef.set(task);
            pendingBatchTasks.add(task);
        }
    }

    /**
     * Applies the per-mob decision: protected mobs get full AI, mobs near players or in hot
     * regions get AI with scaled follow range, and the rest are throttled, frozen, handed to safe
     * mode or cut off from pathfinding, depending on state.
     */
    private void processBatch(List<Mob> batch, boolean globalAiOn, double multiplier, String state, World world,
                               Set<Chunk> playerChunks) {
        for (Mob mob : batch) {
            // Mobs may have died or been culled between scheduling and running.
            if (!mob.isValid()) continue;

            // protected zone mobs keep full AI and default follow range
            if (zoneManager != null && zoneManager.isProtected(mob)) {
                mob.setAI(true);
                if (aiThrottler != null) aiThrottler.unmark(mob.getUniqueId());
                AttributeInstance pAttr = mob.getAttribute(Attribute.FOLLOW_RANGE);
                if (pAttr != null) pAttr.setBaseValue(pAttr.getDefaultValue());
                continue;
            }

            boolean nearPlayer = false;
            if (cfg.chunkAiEnabled) {
                nearPlayer = isNearPlayerChunk(
                        mob.getLocation().getChunk(), playerChunks, cfg.chunkAiDistance);
            }
            boolean hotRegion = regionOptimizer != null && regionOptimizer.isHot(mob);

            if (!nearPlayer && !hotRegion) {
                if (cfg.tickThrottleEnabled && state.equals("MEDIUM")) {
                    if (aiThrottler != null) aiThrottler.markThrottled(mob.getUniqueId());
                } else {
                    if (aiThrottler != null) aiThrottler.unmark(mob.getUniqueId());
                    // In CRITICAL with safe mode on and an optimizer present, safe mode replaces
                    // setAI and the follow-range reset. Without the optimizer, the code falls
                    // through to plain setAI(false).
                    if (!globalAiOn && state.equals("CRITICAL") && cfg.safeMode) {
                        if (safeModeOptimizer != null) {
                            safeModeOptimizer.applySafeMode(mob);
                            continue;
                        }
                    }
                    mob.setAI(globalAiOn);
                    if (!globalAiOn && cfg.animFreezingEnabled) {
                        // The freeze uses the Chebyshev chunk distance to the nearest player, so
                        // mobs close to players keep their velocity.
                        int chunkDist = getChunkDist(mob, world);
                        if (chunkDist >= cfg.animFreezeDistanceChunks)
                            mob.setVelocity(new Vector(0, 0, 0));
                    }
                    if (state.equals("MEDIUM") && regionOptimizer != null
                            && regionOptimizer.isBeyondPathfindingDistance(mob)) {
                        AttributeInstance attr = mob.getAttribute(Attribute.FOLLOW_RANGE);
                        if (attr != null) attr.setBaseValue(0);
                        continue;
                    }
                }
            } else {
                if (aiThrottler != null) aiThrottler.unmark(mob.getUniqueId());
                mob.setAI(true);
                AttributeInstance attrR = mob.getAttribute(Attribute.FOLLOW_RANGE);
                if (attrR != null) attrR.setBaseValue(attrR.getDefaultValue() * multiplier);
            }

            // Final step for every path that did not continue; in CRITICAL the multiplier is 1.0,
            // so this restores the default range.
            AttributeInstance attr = mob.getAttribute(Attribute.FOLLOW_RANGE);
            if (attr != null) attr.setBaseValue(attr.getDefaultValue() * multiplier);
        }
    }

    /**
     * Returns the Chebyshev distance in chunks to the nearest player, e.g. mob chunk (5,2) and
     * player chunk (1,4) give max(4,2) = 4. Returns 999 when the world has no players, so freezing
     * then applies to any distance threshold up to 999.
     */
    private int getChunkDist(Mob mob, World world) {
        int mx = mob.getLocation().getChunk().getX();
        int mz = mob.getLocation().getChunk().getZ();
        int min = Integer.MAX_VALUE;
        for (Player p : world.getPlayers()) {
            int dx = Math.abs(mx - p.getLocation().getChunk().getX());
            int dz = Math.abs(mz - p.getLocation().getChunk().getZ());
            min = Math.min(min, Math.max(dx, dz));
        }
        return min == Integer.MAX_VALUE ? 999 : min;
    }

    // cancel all tracked batch tasks
    public void cancelAllPendingBatchTasks() {
        // A snapshot is taken before clearing, so tasks removing themselves from the set cannot
        // disturb the loop. Exceptions from cancel are swallowed so one failure does not stop the
        // rest.
        List<BukkitTask> snapshot = new ArrayList<>(pendingBatchTasks);
        pendingBatchTasks.clear();
        for (BukkitTask t : snapshot) {
            try { t.cancel(); } catch (Exception ignored) {}
        }
    }

    // ---- delegation to AIThrottler ----

    public void startThrottleTask() {
        // Both methods do nothing when no AIThrottler is set.
        if (aiThrottler != null) aiThrottler.startTask(plugin);
    }

    public void stopThrottleTask() {
        if (aiThrottler != null) aiThrottler.stopTask();
    }

    // ---- target collection ----

    private List<Mob> collectTargets(World world) {
        String name = world.getName();
        Long cached = targetCacheTick.get(name);
        if (cached != null && currentTick - cached < TARGET_CACHE_TTL_TICKS) {
            List<Mob> list = new ArrayList<>(targetCache.getOrDefault(name, Collections.emptyList()));
            list.removeIf(m -> !m.isValid()); // mobs removed since the scan (culled, killed) no longer count
            return list;
        }

        List<Mob> list = new ArrayList<>();
        for (LivingEntity e : world.getLivingEntities()) {
            if (!shouldOptimize(e)) continue;
            if (e instanceof Mob mob) list.add(mob);
        }
        targetCache.put(name, list);
        targetCacheTick.put(name, currentTick);
        return list;
    }

    /**
     * Exclusions (named, tamed, whitelisted type name) are checked before category matches. A Mob
     * that is not a Monster, Animals or WaterMob is never targeted.
     */
    private boolean shouldOptimize(Entity e) {
        if (!(e instanceof Mob mob)) return false;
        if (cfg.whitelistNamedMobs && mob.customName() != null) return false;
        if (cfg.whitelistTamedMobs && mob instanceof Tameable t && t.isTamed()) return false;
        if (cfg.entityWhitelist.contains(mob.getType().name())) return false;
        if (mob instanceof Monster  && cfg.targetHostile) return true;
        if (mob instanceof Animals  && cfg.targetPassive)  return true;
        if (mob instanceof WaterMob && cfg.targetWater)    return true;
        return false;
    }

    /**
     * Removes mobs down to maxEntities, skipping protected ones, in an order chosen by config.
     */
    private void cull(World world, List<Mob> targets) {
        List<Mob> cullable = new ArrayList<>();
        for (Mob m : targets) {
            if (zoneManager != null && zoneManager.isProtected(m)) continue;
            cullable.add(m);
        }
        // The excess is measured after protected mobs are excluded, so protected mobs never push
        // the count over.
        if (cullable.isEmpty() || cullable.size() <= cfg.maxEntities) return;

        List<Mob> toRemove;
        // In group mode only types with at least minTypeBeforeCull members are candidates. With a
        // minimum of 10, 30 zombies and 5 cows, only the zombies can be removed. Weight order
        // wins, then farthest-from-player order, then random.
        if (cfg.smartCullingEnabled && cfg.cullInGroups) {
            Map<EntityType, List<Mob>> byType = new HashMap<>();
            for (Mob m : cullable)
                byType.computeIfAbsent(m.getType(), k -> new ArrayList<>()).add(m);
            List<Mob> candidates = new ArrayList<>();
            byType.forEach((type, list) -> {
                if (list.size() >= cfg.minTypeBeforeCull) candidates.addAll(list);
            });
            if (weightManager != null) toRemove = weightManager.sortByWeightDesc(candidates);
            else if (cfg.cullingPriority.equalsIgnoreCase("FAR_FROM_PLAYER")) {
                candidates.sort(Comparator.comparingDouble((Mob m) -> getMinDistanceSq(m)).reversed());
                toRemove = candidates;
            } else { Collections.shuffle(candidates); toRemove = candidates; }
        } else {
            if (cfg.cullingPriority.equalsIgnoreCase("FAR_FROM_PLAYER")) {
                cullable.sort(Comparator.comparingDouble((Mob m) -> getMinDistanceSq(m)).reversed());
            } else Collections.shuffle(cullable);
            toRemove = cullable;
        }

        // remove down to maxEntities, at most CULL_PER_TICK_CAP per call
        int targetRemoveCount = Math.min(cullable.size() - cfg.maxEntities, CULL_PER_TICK_CAP);
        int removed = 0;
        Particle particle = parseParticle(cfg.removalParticle);

        for (int i = 0; i < toRemove.size() && removed < targetRemoveCount; i++) {
            Mob mob = toRemove.get(i);
            if (!mob.isValid()) continue;
            // Protection is checked again because the weight manager may return mobs outside the
            // filtered cullable list.
            if (zoneManager != null && zoneManager.isProtected(mob)) continue;
            if (particle != null)
                world.spawnParticle(particle, mob.getLocation(), 5, 0.3, 0.3, 0.3, 0);
            mob.remove();
            removed++;
        }
        logEnabled("Smart-culled " + removed + " entities in " + world.getName());
    }

    /**
     * Any name that is not a Particle constant, including null, falls back to POOF.
     */
    private Particle parseParticle(String name) {
        try { return Particle.valueOf(name.toUpperCase()); }
        catch (Exception e) { return Particle.POOF; }
    }

    // ---- full restore ----

    public void restoreAll() {
        // cancel all in-flight batch tasks first
        cancelAllPendingBatchTasks();
        if (aiThrottler != null) aiThrottler.clearAll();
        worldStatus.clear();
        notifyTimes.clear();
        lowestTpsPerWorld.clear();
        targetCache.clear();
        targetCacheTick.clear();

        for (World world : Bukkit.getWorlds()) {
            // In Bukkit, a negative spawn limit makes the world use the server-wide default.
            world.setMonsterSpawnLimit(-1);
            world.setAnimalSpawnLimit(-1);
            restoreWorld(world);
        }
    }

    /**
     * Resets every Mob in the world, not just the targets, including whitelisted ones. Safe-mode
     * mobs are handed to restoreAI and their follow range is left alone.
     */
    private void restoreWorld(World world) {
        for (LivingEntity e : world.getLivingEntities()) {
            if (!(e instanceof Mob mob)) continue;
            if (aiThrottler != null) aiThrottler.unmark(mob.getUniqueId());
            if (cfg.safeMode && safeModeOptimizer != null) {
                safeModeOptimizer.restoreAI(mob);
                continue;
            }
            mob.setAI(true);
            AttributeInstance attr = mob.getAttribute(Attribute.FOLLOW_RANGE);
            if (attr != null) attr.setBaseValue(attr.getDefaultValue());
        }
    }

    // ---- notifications ----

    private void notifyNearbyPlayers(World world, List<Mob> affectedMobs, String state) {
        // Distances are compared squared, avoiding a square root: a radius of 32 gives 1024. The
        // check costs one pass over the mobs for each player.
        double radiusSq = cfg.perPlayerNotifyRadius * cfg.perPlayerNotifyRadius;
        String msgKey   = state.equals("CRITICAL") ? "notify-player-critical" : "notify-player-medium";
        Component comp  = LegacyComponentSerializer.legacySection().deserialize(cfg.getMessage(msgKey));
        for (Player p : world.getPlayers()) {
            boolean hasNearby = affectedMobs.stream().anyMatch(mob ->
                    mob.isValid() && mob.getLocation().distanceSquared(p.getLocation()) <= radiusSq);
            if (hasNearby) p.sendActionBar(comp);
        }
    }

    private void notifyAdmins(World world, String state, double tps) {
        if (!cfg.notifyEnabled) return;
        long now = System.currentTimeMillis();
        // Non-NORMAL notices are limited to one per 5 seconds per world. The NORMAL recovery
        // notice is always sent, because applyOptimizations runs with NORMAL only on a transition.
        if (!state.equals("NORMAL")
                && now - notifyTimes.getOrDefault(world.getName(), 0L) < 5000) return;
        notifyTimes.put(world.getName(), now);

        String msgKey = switch (state) {
            case "CRITICAL" -> "admin-critical";
            case "MEDIUM"   -> "admin-medium";
            default         -> "admin-recovery";
        };
        Component c = LegacyComponentSerializer.legacySection().deserialize(
                cfg.getMessage(msgKey,
                        "world", world.getName(),
                        "tps",   String.format("%.1f", tps)));
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only players with neurolag.admin receive it, in every world.
            if (p.hasPermission("neurolag.admin")) p.sendActionBar(c);
        }
    }

    // ---- utils ----

    private boolean isNearPlayerChunk(Chunk mob, Set<Chunk> playerChunks, int radius) {
        for (Chunk pc : playerChunks) {
            if (!mob.getWorld().equals(pc.getWorld())) continue;
            if (Math.abs(mob.getX() - pc.getX()) <= radius
                    && Math.abs(mob.getZ() - pc.getZ()) <= radius) return true;
        }
        return false;
    }

    /**
     * Returns Double.MAX_VALUE when the world has no players, so such mobs sort first in the
     * farthest-first orders.
     */
    private double getMinDistanceSq(Mob mob) {
        return mob.getWorld().getPlayers().stream()
                .mapToDouble(p -> p.getLocation().distanceSquared(mob.getLocation()))
                .min().orElse(Double.MAX_VALUE);
    }

    // simulated TPS accessors
    public void setSimulatedTps(Double tps) { this.simulatedTps = tps; }
    /**
     * null means tick uses the real TPS.
     */
    public Double getSimulatedTps()          { return simulatedTps; }

    /**
     * The read-only view is live, so it reflects later state changes; worlds that never changed
     * state are absent, which tick treats as NORMAL.
     */
    public Map<String, String> getWorldStatus() { return Collections.unmodifiableMap(worldStatus); }

    /**
     * Logging is controlled by cfg.logEnabled.
     */
    private void logEnabled(String msg) {
        if (cfg.logEnabled) plugin.getLogger().info(msg);
    }
}
