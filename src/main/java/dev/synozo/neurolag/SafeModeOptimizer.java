package dev.synozo.neurolag;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Tameable;

/**
 * SafeModeOptimizer — disables AI on mobs while sparing those that matter
 * for gameplay:
 *   - Mobs in protected zones
 *   - Whitelisted entity types
 *   - Named mobs and tamed mobs (when configured)
 */
public class SafeModeOptimizer {

    private final ConfigManager cfg;
    private final ZoneManager zoneManager;

    public SafeModeOptimizer(ConfigManager cfg, ZoneManager zoneManager) {
        this.cfg = cfg;
        this.zoneManager = zoneManager;
    }

    /**
     * Disable AI on the entity unless it is exempt from optimization.
     */
    public void applySafeMode(Entity entity) {
        // Exemptions are checked in order, and any match leaves the mob untouched. Whitelist
        // entries must match the EntityType enum name exactly, e.g. ZOMBIE. Named and tamed mobs
        // are spared only when their config flag is set.
        if (!(entity instanceof Mob mob)) return;
        // Check protected zones
        if (zoneManager != null && zoneManager.isProtected(mob)) return;

        // Check entity whitelist
        if (cfg.entityWhitelist.contains(entity.getType().name())) return;

        // Skip named mobs
        if (mob.customName() != null && cfg.whitelistNamedMobs) return;

        // Check if mob is tamed — keep full AI
        if (isTamed(mob) && cfg.whitelistTamedMobs) return;

        // Disable expensive AI aggressively
        disableExpensiveAI(mob);
    }

    /**
     * Disable the mob's AI and reduce its follow range.
     */
    private void disableExpensiveAI(Mob mob) {
        mob.setAI(false);

        AttributeInstance attr = mob.getAttribute(Attribute.FOLLOW_RANGE);
        if (attr != null) {
            attr.setBaseValue(4.0); // minimal follow range
        }
    }

    /**
     * Restore AI and the default follow range.
     */
    public void restoreAI(Entity entity) {
        if (!(entity instanceof Mob mob)) return;
        mob.setAI(true);
        AttributeInstance attr = mob.getAttribute(Attribute.FOLLOW_RANGE);
        if (attr != null) {
            // Resets to the attribute default, not to any base value the mob had before
            // disableExpensiveAI.
            attr.setBaseValue(attr.getDefaultValue());
        }
    }

    /**
     * Check if a mob is tamed (if applicable).
     */
    private boolean isTamed(Mob mob) {
        if (mob instanceof Tameable tameable) {
            return tameable.isTamed();
        }
        return false;
    }

    /**
     * Check if safe mode is enabled.
     */
    public boolean isSafeModeEnabled() {
        // applySafeMode does not check this flag, so callers decide whether to invoke it.
        return cfg.safeMode;
    }

    /**
     * Get human-readable status.
     */
    public String getStatusDescription() {
        return cfg.safeMode ?
                "ENABLED (selective AI optimization)" :
                "DISABLED (full AI optimization)";
    }
}
