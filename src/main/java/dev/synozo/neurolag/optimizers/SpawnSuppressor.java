/*
 * Sets per-world monster and animal spawn limits from a load state string and config values. A
 * negative limit hands control back to the server-wide default. MEDIUM applies the configured
 * limits, CRITICAL halves them, and any other state leaves the limits unchanged.
 */
package dev.synozo.neurolag.optimizers;

import dev.synozo.neurolag.ConfigManager;

import org.bukkit.World;

public class SpawnSuppressor {
    private final ConfigManager cfg;

    public SpawnSuppressor(ConfigManager cfg) {
        this.cfg = cfg;
    }

    public void applySpawnSuppression(World world, String state) {
        if (!cfg.spawnSuppressionEnabled) {
            // Disabling suppression restores defaults instead of leaving old limits in place.
            world.setMonsterSpawnLimit(-1);
            world.setAnimalSpawnLimit(-1);
            return;
        }

        switch (state) {
            case "NORMAL" -> {
                world.setMonsterSpawnLimit(-1);
                world.setAnimalSpawnLimit(-1);
            }
            case "MEDIUM" -> {
                world.setMonsterSpawnLimit(cfg.suppressedMonsterLimit);
                world.setAnimalSpawnLimit(cfg.suppressedAnimalLimit);
            }
            case "CRITICAL" -> {
                // Integer halving, so 30 becomes 15 and 1 becomes 0; Math.max turns negative
                // results into 0.
                world.setMonsterSpawnLimit(Math.max(0, cfg.suppressedMonsterLimit / 2));
                world.setAnimalSpawnLimit(Math.max(0, cfg.suppressedAnimalLimit / 2));
            }
        }
    }

    public boolean isEnabled() {
        return cfg.spawnSuppressionEnabled;
    }

    /**
     * Returns the configured value, not the halved one used under CRITICAL.
     */
    public int getMonsterLimit() {
        return cfg.suppressedMonsterLimit;
    }

    public int getAnimalLimit() {
        return cfg.suppressedAnimalLimit;
    }
}
