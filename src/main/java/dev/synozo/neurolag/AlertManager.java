/*
 * Turns a world's lag-state changes into alerts for online players with the admin permission.
 * Entering CRITICAL, or returning to NORMAL from CRITICAL, sends a configured message to chat and
 * the action bar, along with a sound and particles. Repeats are held back for ten seconds by two
 * concurrent maps: one keyed by world and target state, the other by player UUID.
 */
package dev.synozo.neurolag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AlertManager {

    private final JavaPlugin plugin;
    private final ConfigManager cfg;
    private final Map<String, Long> lastWorldAlert   = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastPlayerAlert    = new ConcurrentHashMap<>();

    private static final long WORLD_DEBOUNCE_MS  = 10_000;
    private static final long PLAYER_DEBOUNCE_MS = 10_000;

    public AlertManager(JavaPlugin plugin, ConfigManager cfg) {
        this.plugin = plugin;
        this.cfg    = cfg;
    }

    public void onStateChange(String worldName, String oldState, String newState) {
        if (!cfg.alertsEnabled) return;

        // Determine alert type
        boolean toCritical  = "CRITICAL".equals(newState);
        // Recovery counts only when leaving CRITICAL, so reaching NORMAL from any other state
        // sends nothing.
        boolean toNormal    = "NORMAL".equals(newState) && "CRITICAL".equals(oldState);
        if (!toCritical && !toNormal) return;

        long now = System.currentTimeMillis();
        // The key joins world and target state, so a critical alert seconds earlier does not block
        // the recovery alert for the same world.
        String debounceKey = worldName + ":" + newState;
        // A missing key reads as 0, so the first alert for a key always passes. For example, a
        // CRITICAL at t=1000 is stored, and a second at t=8000 gives 7000 < 10000 and is dropped.
        if (now - lastWorldAlert.getOrDefault(debounceKey, 0L) < WORLD_DEBOUNCE_MS) return;
        lastWorldAlert.put(debounceKey, now);

        Sound sound     = toCritical ? cfg.alertSoundCritical : cfg.alertSoundRecovery;
        Particle particle = toCritical ? cfg.alertParticleCritical : cfg.alertParticleRecovery;
        String msgKey   = toCritical ? "alert-critical" : "alert-recovery";
        String msg      = cfg.getMessage(msgKey, "world", worldName);
        Component chatComp = LegacyComponentSerializer.legacySection().deserialize(msg);

        // Collect online players holding the admin permission
        List<Player> operators = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("neurolag.admin")) operators.add(p);
        }

        for (Player p : operators) {
            // Sound and particles are throttled per player; chat and action bar are always sent
            boolean skipSensory = now - lastPlayerAlert.getOrDefault(p.getUniqueId(), 0L) < PLAYER_DEBOUNCE_MS;
            if (!skipSensory) {
                lastPlayerAlert.put(p.getUniqueId(), now);
                if (cfg.alertSoundEnabled && sound != null) {
                    // Pitch 0.5 marks critical, and 1.2 marks recovery.
                    p.playSound(p.getLocation(), sound, 1f, toCritical ? 0.5f : 1.2f);
                }
                if (cfg.alertParticlesEnabled && particle != null) {
                    // Particles spawn one block above the player's position in the world, so
                    // nearby players can see them too.
                    Location loc = p.getLocation().add(0, 1, 0);
                    p.getWorld().spawnParticle(particle, loc, cfg.alertParticleCount, 0.5, 0.5, 0.5, 0);
                }
            }
            if (cfg.alertChatEnabled) {
                p.sendMessage(chatComp);
            }
            if (cfg.alertActionBarEnabled) {
                p.sendActionBar(chatComp);
            }
        }
    }

}
