/*
 * Removes surplus mobs from a world when it is under heavy load, keeping zone-protected and
 * importance-protected mobs. shouldCull decides whether a pass should run, and cull then asks
 * selectEntitiesToRemove for victims. That selection uses either per-type grouping or plain
 * priority ordering, and then a capped removal loop deletes them and optionally spawns particles.
 * All thresholds and modes are read from the shared ConfigManager on each call, so config changes
 * take effect on the next pass.
 */
package dev.synozo.neurolag.optimizers;

import dev.synozo.neurolag.ConfigManager;
import dev.synozo.neurolag.MobImportanceScorer;
import dev.synozo.neurolag.MobWeightManager;
import dev.synozo.neurolag.ZoneManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

public class MobCuller {
    private final ConfigManager cfg;
    private final ZoneManager zoneManager;
    private final MobWeightManager weightManager;
    private final MobImportanceScorer importanceScorer;

    /**
     * Upper bound on removals per cull call; protected mobs skipped in the loop do not count
     * toward it.
     */
    private static final int CULL_PER_TICK_CAP = 50;

    public MobCuller(ConfigManager cfg, ZoneManager zoneManager, MobWeightManager weightManager) {
        this.cfg = cfg;
        this.zoneManager = zoneManager;
        this.weightManager = weightManager;
        this.importanceScorer = new MobImportanceScorer(cfg);
    }

    public int cull(World world, List<Mob> targets) {
        List<Mob> toRemove = selectEntitiesToRemove(world, targets);
        int removed = 0;

        for (Mob mob : toRemove) {
            if (removed >= CULL_PER_TICK_CAP) break;
            // Protection is checked again here even though selection already filtered it.
            if (zoneManager != null && zoneManager.isProtected(mob)) continue;
            mob.remove();
            removed++;
            // Particles are only spawned for mobs that were actually removed.
            if (cfg.removalParticle != null && !cfg.removalParticle.isEmpty())
                spawnRemovalParticle(mob);
        }

        return removed;
    }

    private List<Mob> selectEntitiesToRemove(World world, List<Mob> targets) {
        List<Mob> cullable = new ArrayList<>();
        for (Mob m : targets) {
            if (zoneManager != null && zoneManager.isProtected(m)) continue;
            if (importanceScorer.shouldProtect(m, 500.0)) continue;
            cullable.add(m);
        }

        // Only non-protected mobs count toward maxEntities, so protected mobs never push a world
        // over the limit.
        if (cullable.isEmpty() || cullable.size() <= cfg.maxEntities)
            return List.of();

        // For example, 130 cullable mobs with maxEntities 100 gives 30 to remove.
        int targetRemoveCount = cullable.size() - cfg.maxEntities;

        if (cfg.smartCullingEnabled && cfg.cullInGroups)
            return selectByTypeGroups(cullable, targetRemoveCount);
        else
            return selectByPriority(cullable, targetRemoveCount);
    }

    private List<Mob> selectByTypeGroups(List<Mob> cullable, int targetRemoveCount) {
        Map<EntityType, List<Mob>> byType = new HashMap<>();
        for (Mob m : cullable)
            byType.computeIfAbsent(m.getType(), k -> new ArrayList<>()).add(m);

        List<Mob> candidates = new ArrayList<>();
        byType.forEach((type, list) -> {
            // Types with fewer than minTypeBeforeCull mobs are left out entirely, so this path can
            // return fewer mobs than targetRemoveCount.
            if (list.size() >= cfg.minTypeBeforeCull)
                candidates.addAll(list);
        });

        if (weightManager != null) {
            List<Mob> toRemove = weightManager.sortByWeightDesc(candidates);
            // The weight manager's order takes precedence over cullingPriority whenever it is
            // present.
            return toRemove.subList(0, Math.min(toRemove.size(), targetRemoveCount));
        } else if (cfg.cullingPriority.equalsIgnoreCase("FAR_FROM_PLAYER")) {
            // Reversed so the mobs farthest from any player come first and are removed first.
            candidates.sort(Comparator.comparingDouble(this::getMinDistanceSq).reversed());
            return candidates.subList(0, Math.min(candidates.size(), targetRemoveCount));
        } else {
            Collections.shuffle(candidates);
            return candidates.subList(0, Math.min(candidates.size(), targetRemoveCount));
        }
    }

    private List<Mob> selectByPriority(List<Mob> cullable, int targetRemoveCount) {
        // Sorts the caller's list in place; any priority other than FAR_FROM_PLAYER means random
        // selection.
        if (cfg.cullingPriority.equalsIgnoreCase("FAR_FROM_PLAYER"))
            cullable.sort(Comparator.comparingDouble(this::getMinDistanceSq).reversed());
        else
            Collections.shuffle(cullable);

        return cullable.subList(0, Math.min(cullable.size(), targetRemoveCount));
    }

    private double getMinDistanceSq(Mob mob) {
        // With no players in the world every mob gets the maximum distance, so the reversed sort
        // treats them all as farthest.
        if (mob.getWorld().getPlayers().isEmpty()) return Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        for (Player player : mob.getWorld().getPlayers()) {
            // Squared distance avoids a square root and keeps the same ordering.
            double dist = mob.getLocation().distanceSquared(player.getLocation());
            if (dist < min) min = dist;
        }
        return min;
    }

    private void spawnRemovalParticle(Mob mob) {
        try {
            Particle particle = Particle.valueOf(cfg.removalParticle);
            mob.getWorld().spawnParticle(particle, mob.getLocation(), 10);
        } catch (IllegalArgumentException ignored) {}
    }

    public boolean shouldCull(String state, int entityCount) {
        // The state match is case-sensitive, and the count must strictly exceed maxEntities.
        return state.equals("CRITICAL") && cfg.cullingEnabled && entityCount > cfg.maxEntities;
    }
}
