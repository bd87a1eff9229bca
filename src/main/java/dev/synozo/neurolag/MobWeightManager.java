package dev.synozo.neurolag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;

/**
 * MobWeightManager — Assigns each mob a numerical "weight" from the
 * configured per-type weights. Non-listed mobs default to {@code 1.0}.
 *
 * <p>Sums each chunk's mob weights to decide whether a chunk is
 * "over budget" (sum &gt; {@link ConfigManager#maxWeightPerChunk})
 * and can sort candidates by descending weight so the heaviest mobs
 * come first.</p>
 *
 * <p>This class is pure computation — no Bukkit scheduling, no mutable
 * state.</p>
 */
public class MobWeightManager {

    private final ConfigManager cfg;

    public MobWeightManager(ConfigManager cfg) {
        this.cfg = cfg;
    }

    /** @return the configured weight for a single entity, or 1.0 when weights are disabled. */
    public double weightOf(Entity e) {
        if (!cfg.mobWeightsEnabled) return 1.0D;
        return cfg.mobWeights.getOrDefault(e.getType().name(), 1.0D);
    }

    /** @return the summed weight of all {@link Mob}s in the chunk. 0 when disabled. */
    public double chunkWeight(Chunk chunk) {
        if (!cfg.mobWeightsEnabled) return 0.0D;
        double w = 0.0D;
        for (Entity e : chunk.getEntities()) {
            if (e instanceof Mob) w += weightOf(e);
        }
        return w;
    }

    /** @return true when weights are enabled AND the chunk exceeds its weight budget. */
    public boolean isOverBudget(Chunk chunk) {
        return cfg.mobWeightsEnabled && chunkWeight(chunk) > cfg.maxWeightPerChunk;
    }

    /** @return a new list of mobs sorted by weight descending (heaviest first). */
    public List<Mob> sortByWeightDesc(List<Mob> mobs) {
        List<Mob> copy = new ArrayList<>(mobs);
        copy.sort(Comparator.comparingDouble(this::weightOf).reversed());
        return copy;
    }
}
