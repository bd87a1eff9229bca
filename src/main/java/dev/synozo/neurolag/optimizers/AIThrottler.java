/*
 * Decides, for each mob handed in with a load state, whether its AI runs fully, runs only every
 * few ticks, or is switched off, and runs a per-tick timer that does the intermittent switching.
 * applyThrottle is the entry point. Mobs in protected zones, near player chunks or in hot regions
 * get AI restored and are unmarked. "MEDIUM" marks a mob into the shared counter map, and
 * "CRITICAL" unmarks it and disables AI. Marked mobs are toggled only while the task started by
 * startTask is running, and stopping or restarting it drops every mark.
 */
package dev.synozo.neurolag.optimizers;

import dev.synozo.neurolag.ConfigManager;
import dev.synozo.neurolag.RegionOptimizer;
import dev.synozo.neurolag.ZoneManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class AIThrottler {
    private final ConfigManager cfg;
    private final RegionOptimizer regionOptimizer;
    private final ZoneManager zoneManager;

    /**
     * Maps a mob UUID to its place in the throttle cycle, from 0 to throttleTicks-1. Being a
     * ConcurrentHashMap, it lets the timer put values while iterating over it.
     */
    private final Map<UUID, Integer> throttleCounters = new ConcurrentHashMap<>();
    private BukkitTask throttleTask;

    public AIThrottler(ConfigManager cfg, RegionOptimizer regionOptimizer, ZoneManager zoneManager) {
        this.cfg = cfg;
        this.regionOptimizer = regionOptimizer;
        this.zoneManager = zoneManager;
    }

    public void startTask(JavaPlugin plugin) {
        // Cancels any running timer first, so repeated calls never leave two timers, and clears
        // the counters, so marks made earlier are lost.
        stopTask();
        if (!cfg.tickThrottleEnabled) return;

        throttleTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Set<UUID> stale = new HashSet<>();
            throttleCounters.forEach((uuid, counter) -> {
                Entity e = Bukkit.getEntity(uuid);
                if (!(e instanceof Mob mob) || !mob.isValid()) {
                    stale.add(uuid);
                    return;
                }
                // throttleTicks must be positive, since it is the modulus divisor. AI is on only
                // on the tick the counter wraps to 0. With throttleTicks 4, a freshly marked mob
                // goes 1, 2, 3, 0, so its AI runs one tick in four.
                int next = (counter + 1) % cfg.throttleTicks;
                mob.setAI(next == 0);
                throttleCounters.put(uuid, next);
            });
            // Entries whose entity is gone, invalid or not a Mob are collected during the loop and
            // removed only after it.
            throttleCounters.keySet().removeAll(stale);
        }, 1L, 1L);
    }

    public void stopTask() {
        if (throttleTask != null) {
            throttleTask.cancel();
            throttleTask = null;
        }
        throttleCounters.clear();
    }

    public void markThrottled(UUID uuid) {
        throttleCounters.put(uuid, 0);
    }

    public void unmark(UUID uuid) {
        throttleCounters.remove(uuid);
    }

    public void clearAll() {
        throttleCounters.clear();
    }

    /**
     * Checks run in order: zone protection, then player proximity or hot region, then state.
     * Returns true only for a MEDIUM mark or a CRITICAL state; in safe mode, CRITICAL still
     * returns true without touching AI.
     */
    public boolean applyThrottle(Mob mob, String state, World world, double multiplier, Set<Chunk> playerChunks) {
        if (!mob.isValid()) return false;

        if (zoneManager != null && zoneManager.isProtected(mob)) {
            restoreFullAI(mob);
            unmark(mob.getUniqueId());
            return false;
        }

        boolean nearPlayer = false;
        if (cfg.chunkAiEnabled) {
            nearPlayer = isNearPlayerChunk(mob.getLocation().getChunk(), playerChunks, cfg.chunkAiDistance);
        }

        boolean hotRegion = regionOptimizer != null && regionOptimizer.isHot(mob);
        if (nearPlayer || hotRegion) {
            unmark(mob.getUniqueId());
            // Unlike the protected case, follow range here is scaled by the multiplier instead of
            // reset to its default.
            restoreFullAI(mob, multiplier);
            return false;
        }

        // Marking leaves AI as it is; the timer turns it on or off. With tick throttling disabled,
        // MEDIUM falls through and returns false.
        if (cfg.tickThrottleEnabled && state.equals("MEDIUM")) {
            markThrottled(mob.getUniqueId());
            return true;
        }

        if (state.equals("CRITICAL")) {
            unmark(mob.getUniqueId());
            if (!cfg.safeMode) {
                mob.setAI(false);
                if (cfg.animFreezingEnabled) {
                    int dist = getChunkDist(mob, world);
                    // The freeze applies only at or beyond the configured chunk distance. With no
                    // players in the world, getChunkDist gives 999, so velocity is zeroed.
                    if (dist >= cfg.animFreezeDistanceChunks) {
                        mob.setVelocity(new Vector(0, 0, 0));
                    }
                }
            }
            return true;
        }

        return false;
    }

    public void restoreFullAI(Mob mob) {
        mob.setAI(true);
        AttributeInstance attr = mob.getAttribute(Attribute.FOLLOW_RANGE);
        if (attr != null)
            attr.setBaseValue(attr.getDefaultValue());
    }

    public void restoreFullAI(Mob mob, double multiplier) {
        mob.setAI(true);
        AttributeInstance attr = mob.getAttribute(Attribute.FOLLOW_RANGE);
        if (attr != null)
            attr.setBaseValue(attr.getDefaultValue() * multiplier);
    }

    public void applyPathfindingOptimization(Mob mob) {
        if (regionOptimizer != null && regionOptimizer.isBeyondPathfindingDistance(mob)) {
            AttributeInstance attr = mob.getAttribute(Attribute.FOLLOW_RANGE);
            if (attr != null) attr.setBaseValue(0);
        }
    }

    public Set<Chunk> getPlayerChunks(World world) {
        Set<Chunk> chunks = new HashSet<>();
        if (cfg.chunkAiEnabled) {
            for (Player p : world.getPlayers())
                chunks.add(p.getLocation().getChunk());
        }
        return chunks;
    }

    public Integer getThrottleCounter(UUID uuid) {
        return throttleCounters.get(uuid);
    }

    public void setThrottleCounter(UUID uuid, int v) {
        throttleCounters.put(uuid, v);
    }

    @Deprecated public void clearThrottleCounters() {
        clearAll();
    }

    /**
     * The neighbourhood is square: with distance 2, offsets (2,-1) count as near but (3,0) do not.
     * Player chunks in other worlds are skipped.
     */
    private boolean isNearPlayerChunk(Chunk chunk, Set<Chunk> playerChunks, int distance) {
        int cx = chunk.getX();
        int cz = chunk.getZ();
        for (Chunk pc : playerChunks) {
            if (!chunk.getWorld().equals(pc.getWorld())) continue;
            if (Math.abs(cx - pc.getX()) <= distance && Math.abs(cz - pc.getZ()) <= distance)
                return true;
        }
        return false;
    }

    /**
     * Returns the largest of the x and z chunk offsets to the nearest player in the given world,
     * or 999 when it has no players.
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
}
