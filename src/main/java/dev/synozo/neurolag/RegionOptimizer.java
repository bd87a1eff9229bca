package dev.synozo.neurolag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

/**
 * RegionOptimizer — assigns per-region "heat" based on online players,
 * then exposes per-mob helpers for cheap hot/cold and distance decisions,
 * with weighted region decay.
 */
public class RegionOptimizer {

    private final ConfigManager cfg;

    /** Live heat map: "world:rx,rz" → player presence weight (0.0–1.0) */
    private final Map<String, Double> regionHeat = new ConcurrentHashMap<>();

    /** Timestamp for each region to implement decay over time */
    private final Map<String, Long> regionHeatTimestamp = new ConcurrentHashMap<>();

    /** Cache: world → list of [chunkX, chunkZ] player positions */
    private final Map<String, List<int[]>> cachedPlayerChunks = new ConcurrentHashMap<>();

    /** last seen chunk coordinate per player:world key */
    private final Map<String, int[]> lastPlayerChunk = new ConcurrentHashMap<>();

    /** Dynamic region size based on online player count */
    private int currentRegionSize;
    private long lastRegionSizeUpdate = 0;
    private static final long REGION_SIZE_UPDATE_INTERVAL_MS = 60000; // update every minute

    /** Decay rate for hot regions: 0.05 means 5% reduction per decay pass */
    private static final double DECAY_RATE = 0.05;
    private static final long DECAY_CHECK_INTERVAL_MS = 1000;

    public RegionOptimizer(ConfigManager cfg) {
        this.cfg = cfg;
        this.currentRegionSize = cfg.regionSize;
    }

    public void refresh(Collection<World> worlds) {
        if (!cfg.regionEnabled) return;

        boolean anyMoved = false;
        Map<String, List<int[]>> newChunks = new HashMap<>();
        for (World w : worlds) {
            List<int[]> wChunks = new ArrayList<>();
            for (Player p : w.getPlayers()) {
                var c = p.getLocation().getChunk();
                // The world is part of the key, so a world change shows up as a new key plus an
                // evicted old one.
                String key = p.getUniqueId().toString() + ":" + w.getName();
                int[] last = lastPlayerChunk.get(key);
                if (last == null || last[0] != c.getX() || last[1] != c.getZ()) {
                    lastPlayerChunk.put(key, new int[]{c.getX(), c.getZ()});
                    anyMoved = true;
                }
                wChunks.add(new int[]{c.getX(), c.getZ()});
            }
            newChunks.put(w.getName(), wChunks);
        }

        // Evict stale player-chunk cache entries for players no longer online
        Set<String> validKeys = new HashSet<>();
        for (World w : worlds)
            for (Player p : w.getPlayers())
                validKeys.add(p.getUniqueId().toString() + ":" + w.getName());
        // retainAll returns true when any key was dropped, which forces a rebuild.
        if (lastPlayerChunk.keySet().retainAll(validKeys)) anyMoved = true; // someone left or changed world

        // An empty heat map (first pass, or cleared by a size change) is always rebuilt. Decay
        // only advances on passes that get past this check.
        if (!anyMoved && !regionHeat.isEmpty()) return; // Nobody moved chunks — heat map unchanged

        // Update dynamic region size based on player count
        updateDynamicRegionSize(worlds);

        // Apply weighted decay to existing regions; players' regions are set hot again below
        applyHotRegionDecay();

        // Rebuild player chunk cache
        cachedPlayerChunks.clear();
        // Order matters here. The size update may clear the heat map and sets the size used below,
        // and decay has already run so the regions marked now stay at 1.0.
        for (var entry : newChunks.entrySet()) {
            String wName = entry.getKey();
            List<int[]> chunks = entry.getValue();
            cachedPlayerChunks.put(wName, chunks);

            for (int[] pc : chunks) {
                // floorDiv keeps negative chunks in the right region: chunk -1 with size 8 is
                // region -1, where / would give 0.
                int px = Math.floorDiv(pc[0], currentRegionSize);
                int pz = Math.floorDiv(pc[1], currentRegionSize);

                // Mark this region (and neighbours) as hot with timestamp
                for (int dx = -1; dx <= 1; dx++) {
                    // A player near a region edge also heats the adjacent regions in the 3x3
                    // block.
                    for (int dz = -1; dz <= 1; dz++) {
                        String rKey = key(wName, px + dx, pz + dz);
                        regionHeat.put(rKey, 1.0);
                        // The timestamp records when a player last heated this region, and decay
                        // skips the region for one second after it.
                        regionHeatTimestamp.put(rKey, System.currentTimeMillis());
                    }
                }
            }
        }
    }

    // ── Per-mob helpers ───────────────────────────────────────────────────────

    /**
     * Returns true if the mob's region is "hot" (has one or more nearby players).
     */
    public boolean isHot(Mob mob) {
        if (!cfg.regionEnabled) return false;
        int rx = Math.floorDiv(mob.getLocation().getChunk().getX(), currentRegionSize);
        int rz = Math.floorDiv(mob.getLocation().getChunk().getZ(), currentRegionSize);
        // Heat above 0.5 counts as hot. Starting from 1.0, 13 decay passes leave 0.513 and the
        // 14th drops it to 0.488.
        return regionHeat.getOrDefault(key(mob.getWorld().getName(), rx, rz), 0.0) > 0.5;
    }

    /** Returns true if the mob is in a cold region (nobody nearby) */
    public boolean isCold(Mob mob) {
        return !isHot(mob);
    }

    /**
     * Returns true if the mob is far enough from all players that pathfinding
     * should be disabled entirely.
     */
    public boolean isBeyondPathfindingDistance(Mob mob) {
        if (!cfg.regionEnabled) return false;

        // Distance is measured per axis in chunks, so the range is a square. It is checked against
        // positions cached by the last refresh that got past its early return.
        int mobCx = mob.getLocation().getChunk().getX();
        int mobCz = mob.getLocation().getChunk().getZ();

        List<int[]> playerChunks = cachedPlayerChunks.getOrDefault(mob.getWorld().getName(), List.of());
        for (int[] pc : playerChunks) {
            if (Math.abs(mobCx - pc[0]) <= cfg.disablePathfindingDistance
             && Math.abs(mobCz - pc[1]) <= cfg.disablePathfindingDistance)
                return false;
        }

        // Also true when no players are cached for the world.
        return true; // No player within range
    }

    /**
     * Update region size dynamically based on player count every minute.
     * Higher player counts = smaller regions for finer granularity.
     */
    private void updateDynamicRegionSize(Collection<World> worlds) {
        long now = System.currentTimeMillis();
        // lastRegionSizeUpdate starts at 0, so the first call always recomputes the size and
        // replaces cfg.regionSize.
        if (now - lastRegionSizeUpdate < REGION_SIZE_UPDATE_INTERVAL_MS) {
            return;
        }

        // Count total players across all worlds
        int totalPlayers = worlds.stream().mapToInt(w -> w.getPlayers().size()).sum();

        // Adjust region size based on player count:
        // Low load (0-5 players): larger 16x16 regions
        // Medium load (6-20 players): standard 8x8 regions
        // High load (21-50 players): smaller 4x4 regions
        // Very high load (51+ players): tiny 2x2 regions
        int newSize;
        if (totalPlayers <= 5) {
            newSize = 16;
        } else if (totalPlayers <= 20) {
            newSize = 8;
        } else if (totalPlayers <= 50) {
            newSize = 4;
        } else {
            newSize = 2;
        }

        // Clamp to 2..16
        newSize = Math.max(2, Math.min(16, newSize));

        if (newSize != currentRegionSize) {
            currentRegionSize = newSize;
            // Keys from the old size describe different areas. The same refresh re-marks player
            // regions at the new size.
            regionHeat.clear(); // Clear old regions when size changes
            regionHeatTimestamp.clear();
        }

        lastRegionSizeUpdate = now;
    }

    /**
     * Apply time-based decay to hot regions not refreshed within the last second.
     */
    private void applyHotRegionDecay() {
        long decayThreshold = System.currentTimeMillis() - DECAY_CHECK_INTERVAL_MS;

        // Collect keys to remove or update
        List<String> toRemove = new ArrayList<>();
        Map<String, Double> toUpdate = new HashMap<>();

        regionHeat.forEach((key, heat) -> {
            Long lastSeen = regionHeatTimestamp.get(key);
            // Decay does not move the timestamp, so every later pass decays the region again.
            if (lastSeen != null && lastSeen < decayThreshold) {
                // Apply decay: reduce heat by 5%
                double newHeat = heat * (1.0 - DECAY_RATE);
                // Starting from 1.0, a region takes 45 passes to fall below 0.1 (0.95^45 ≈ 0.099).
                if (newHeat < 0.1) {
                    toRemove.add(key);
                } else {
                    toUpdate.put(key, newHeat);
                }
            }
        });

        // Apply updates and removals
        toRemove.forEach(k -> {
            regionHeat.remove(k);
            regionHeatTimestamp.remove(k);
        });
        toUpdate.forEach(regionHeat::put);
    }

    public int getCurrentRegionSize() { return currentRegionSize; }

    private String key(String world, int rx, int rz) {
        return world + ":" + rx + "," + rz;
    }
}
