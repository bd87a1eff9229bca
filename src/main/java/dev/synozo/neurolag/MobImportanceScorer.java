package dev.synozo.neurolag;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;

/**
 * MobImportanceScorer — Calculates importance scores for mobs/entities
 * to determine their value to the server and players.
 * 
 * Scoring considers:
 * - Entity type base score (overridable per type)
 * - Named, tamed, equipped and leashed mobs
 * - Monsters that can pick up items
 */
public class MobImportanceScorer {

    private final ConfigManager cfg;
    private static final Map<EntityType, Double> DEFAULT_SCORES = Map.ofEntries(
            // Extremely important - boss monsters
            Map.entry(EntityType.ENDER_DRAGON, 1000.0),
            Map.entry(EntityType.WITHER, 1000.0),
            Map.entry(EntityType.WARDEN, 1000.0),

            // Very important - village/special mobs
            Map.entry(EntityType.VILLAGER, 100.0),
            Map.entry(EntityType.IRON_GOLEM, 90.0),
            Map.entry(EntityType.SNOW_GOLEM, 80.0),
            Map.entry(EntityType.AXOLOTL, 70.0),

            // Important - farm animals, mounts and pets
            Map.entry(EntityType.COW, 50.0),
            Map.entry(EntityType.PIG, 50.0),
            Map.entry(EntityType.SHEEP, 50.0),
            Map.entry(EntityType.CHICKEN, 45.0),
            Map.entry(EntityType.HORSE, 60.0),
            Map.entry(EntityType.DONKEY, 60.0),
            Map.entry(EntityType.MULE, 60.0),
            Map.entry(EntityType.LLAMA, 55.0),
            Map.entry(EntityType.CAMEL, 55.0),
            Map.entry(EntityType.CAT, 55.0),
            Map.entry(EntityType.WOLF, 55.0),
            Map.entry(EntityType.PARROT, 50.0),
            Map.entry(EntityType.FROG, 45.0),
            Map.entry(EntityType.GOAT, 50.0),
            Map.entry(EntityType.PANDA, 55.0),
            Map.entry(EntityType.FOX, 50.0),
            Map.entry(EntityType.BEE, 40.0),
            Map.entry(EntityType.TURTLE, 45.0),
            Map.entry(EntityType.DOLPHIN, 60.0),
            Map.entry(EntityType.POLAR_BEAR, 50.0),
            Map.entry(EntityType.OCELOT, 45.0),
            Map.entry(EntityType.RABBIT, 40.0),

            // Medium importance - Nether mobs
            Map.entry(EntityType.PIGLIN, 35.0),
            Map.entry(EntityType.HOGLIN, 35.0),
            Map.entry(EntityType.ZOGLIN, 30.0),
            Map.entry(EntityType.STRIDER, 40.0),
            Map.entry(EntityType.MAGMA_CUBE, 25.0),
            Map.entry(EntityType.BLAZE, 30.0),
            Map.entry(EntityType.GHAST, 30.0),

            // Lower importance - common hostile mobs
            Map.entry(EntityType.ZOMBIE, 10.0),
            Map.entry(EntityType.SKELETON, 10.0),
            Map.entry(EntityType.CREEPER, 15.0),
            Map.entry(EntityType.SPIDER, 10.0),
            Map.entry(EntityType.CAVE_SPIDER, 12.0),
            Map.entry(EntityType.ENDERMAN, 20.0),
            Map.entry(EntityType.SILVERFISH, 5.0),
            Map.entry(EntityType.WITCH, 25.0),
            Map.entry(EntityType.DROWNED, 10.0),
            Map.entry(EntityType.HUSK, 10.0),
            Map.entry(EntityType.STRAY, 10.0),
            Map.entry(EntityType.PHANTOM, 15.0),

            // Raiders and guardians
            Map.entry(EntityType.RAVAGER, 40.0),
            Map.entry(EntityType.PILLAGER, 30.0),
            Map.entry(EntityType.VINDICATOR, 30.0),
            Map.entry(EntityType.EVOKER, 35.0),
            Map.entry(EntityType.VEX, 20.0),
            Map.entry(EntityType.GUARDIAN, 20.0),
            Map.entry(EntityType.ELDER_GUARDIAN, 80.0),

            // Aquatic mobs
            Map.entry(EntityType.SQUID, 20.0),
            Map.entry(EntityType.GLOW_SQUID, 25.0),
            Map.entry(EntityType.COD, 15.0),
            Map.entry(EntityType.SALMON, 15.0),
            Map.entry(EntityType.PUFFERFISH, 20.0),
            Map.entry(EntityType.TROPICAL_FISH, 15.0));
    private Map<EntityType, Double> overrides;

    public MobImportanceScorer(ConfigManager cfg) {
        this.cfg = cfg;
    }

    /**
     * Calculate full importance score for a mob.
     * Higher = more important to keep.
     * 
     * @param mob The entity to score
     * @return Importance score
     */
    public double calculateScore(Mob mob) {
        double score = getBaseScore(mob.getType());

        // Bonus for named mobs
        if (mob.customName() != null) {
            score *= 10.0;
        }

        // Bonus for tamed/owned mobs
        if (mob instanceof Tameable t && t.isTamed()) {
            score *= 20.0;
        }

        // Bonus for equipped mobs
        if (hasEquipment(mob)) {
            score *= 1.5;
        }

        // Bonus for leashed
        if (mob.isLeashed()) {
            score *= 5.0;
        }

        // Bonus for monsters that can pick up items
        if (mob instanceof Monster m && m.getCanPickupItems()) {
            score *= 1.2;
        }

        return score;
    }

    /**
     * Get base score for an entity type.
     * 
     * @param type Entity type
     * @return Base score (0+)
     */
    private double getBaseScore(EntityType type) {
        if (overrides != null) {
            Double override = overrides.get(type);
            if (override != null)
                return override;
        }

        return DEFAULT_SCORES.getOrDefault(type, 20.0);
    }

    /**
     * Set custom base score for an entity type.
     * 
     * @param type  Entity type
     * @param score New base score
     */
    public void setBaseScore(EntityType type, double score) {
        if (overrides == null) {
            overrides = new HashMap<>();
        }
        overrides.put(type, score);
    }

    /**
     * Check if mob's score reaches the given threshold.
     * 
     * @param mob       Entity to check
     * @param threshold Minimum score to protect (e.g., 50.0)
     * @return true if high-value
     */
    public boolean shouldProtect(Mob mob, double threshold) {
        return calculateScore(mob) >= threshold;
    }

    /**
     * Get a copy of the default base scores.
     * 
     * @return Map of entity types to their scores
     */
    public static Map<EntityType, Double> getBaseScores() {
        return new HashMap<>(DEFAULT_SCORES);
    }

    private boolean hasEquipment(Mob mob) {
        if (mob.getEquipment() == null)
            return false;
        return isPresent(mob.getEquipment().getHelmet()) ||
                isPresent(mob.getEquipment().getChestplate()) ||
                isPresent(mob.getEquipment().getLeggings()) ||
                isPresent(mob.getEquipment().getBoots()) ||
                isPresent(mob.getEquipment().getItemInMainHand());
    }

    // Empty slots may be reported as AIR stacks instead of null
    private static boolean isPresent(ItemStack item) {
        return item != null && !item.getType().isAir();
    }
}
