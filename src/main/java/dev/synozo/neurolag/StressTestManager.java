/*
 * Runs a timed load test that spawns mobs around the issuing player, or around the first world's
 * spawn for other senders, then removes them and starts a cooldown. start checks the running flag,
 * the config switch, the cooldown, the config cap and a two-step confirmation for large counts
 * before doStart spawns the mobs and schedules finish. finish is reached either by that timer or
 * by stop. It cancels the timer, removes the spawned mobs, records the finish time and can request
 * an audit report. The running flag, timer and spawnedMobs list are the state these steps share.
 */
package dev.synozo.neurolag;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class StressTestManager {

    /**
     * Counts at or above this value, measured after the config cap, must be sent twice before any
     * mobs spawn.
     */
    private static final int CONFIRM_THRESHOLD  = 1000;
    private static final long CONFIRM_EXPIRE_MS = 30_000L;

    private final JavaPlugin    plugin;
    private final ConfigManager cfg;
    private final AuditManager  audit;

    /**
     * Holds each mob that spawned successfully in the current test; finish empties it.
     */
    private final List<Mob> spawnedMobs = new ArrayList<>();
    private BukkitTask timer;
    private boolean    running      = false;
    private long       startMs;
    /**
     * Zero means no test has finished yet, which the cooldown check treats as no cooldown.
     */
    private long       lastFinishMs = 0;

    // "senderName" → [mobCount, durationMin, requestedAtMs]
    private final Map<String, long[]> pendingConfirm = new ConcurrentHashMap<>();

    public StressTestManager(JavaPlugin plugin, ConfigManager cfg, AuditManager audit) {
        this.plugin = plugin;
        this.cfg    = cfg;
        this.audit  = audit;
    }

    public boolean isRunning() { return running; }

    /**
     * Works in whole seconds, e.g. a 300s cooldown with the last finish 120.7s ago gives elapsed
     * 120 and returns 180.
     */
    public long getCooldownRemainingSeconds() {
        if (lastFinishMs == 0) return 0;
        long elapsed = (System.currentTimeMillis() - lastFinishMs) / 1000;
        return Math.max(0, cfg.stressTestCooldownSeconds - elapsed);
    }

    /**
     * Returns a message for the sender when the start is refused or awaits confirmation; returns
     * null only when doStart succeeds.
     */
    public String start(int count, int durationMinutes, CommandSender sender) {
        if (running)
            return "§cA stress test is already running. Run the command again to stop it.";

        if (!cfg.stressTestEnabled)
            return "§cStress test is disabled in config.";

        long cooldown = getCooldownRemainingSeconds();
        if (cooldown > 0)
            return "§eStress test on cooldown — " + cooldown + "s remaining.";

        // Hard cap from config
        int capped = Math.min(count, cfg.stressTestMaxMobs);

        // Confirmation gate for large counts
        if (capped >= CONFIRM_THRESHOLD) {
            String key    = sender.getName();
            long[] pending = pendingConfirm.get(key);
            // A request is stored or replaced when none is pending, the pending one is over 30s
            // old, or the count or duration differ. Only an identical repeat inside the window
            // falls through. The comparison uses the capped count, so with a cap of 2000, requests
            // for 5000 and 3000 confirm each other.
            if (pending == null
                    || System.currentTimeMillis() - pending[2] > CONFIRM_EXPIRE_MS
                    || pending[0] != capped
                    || pending[1] != durationMinutes) {

                pendingConfirm.put(key, new long[]{capped, durationMinutes, System.currentTimeMillis()});
                return "§e⚠ You are about to spawn §c" + capped + " §emobs for §c"
                        + durationMinutes + " §emin. Run the command again within 30s to confirm.";
            }
            pendingConfirm.remove(key); // confirmed
        }

        return doStart(capped, durationMinutes, sender);
    }

    private String doStart(int count, int durationMinutes, CommandSender sender) {
        World    world;
        Location center;

        if (sender instanceof Player p) {
            world  = p.getWorld();
            center = p.getLocation();
        } else {
            world  = Bukkit.getWorlds().get(0);
            center = world.getSpawnLocation();
        }

        // Per-chunk density check: neighboring chunks within scanRadius
        int maxMobsPerChunk = cfg.stressTestMaxMobsPerChunk;
        // A radius of 3 gives a 7×7 square, 49 chunks in total.
        int scanRadius      = 3; // scan a 7×7 chunk square around center
        Chunk centerChunk   = center.getChunk();
        int nearbyCount     = 0;
        for (int dx = -scanRadius; dx <= scanRadius; dx++) {
            for (int dz = -scanRadius; dz <= scanRadius; dz++) {
                Chunk c = world.getChunkAt(centerChunk.getX() + dx, centerChunk.getZ() + dz);
                // Every entity in a loaded chunk counts, not only mobs, and chunks that are not
                // loaded add nothing.
                if (c.isLoaded()) nearbyCount += c.getEntities().length;
            }
        }
        int chunkArea  = (scanRadius * 2 + 1) * (scanRadius * 2 + 1);
        // For example, 10 mobs per chunk gives a limit of 490. With 400 entities nearby, a request
        // for 200 is cut to 90, and 490 or more nearby refuses the start.
        int safeLimit  = maxMobsPerChunk * chunkArea;
        if (nearbyCount + count > safeLimit) {
            int available = Math.max(0, safeLimit - nearbyCount);
            if (available == 0) {
                return "§cSpawn area is already at the per-chunk mob density cap ("
                        + maxMobsPerChunk + " mobs/chunk). Clear the area first or move further away.";
            }
            plugin.getLogger().warning("[Stress] Mob count reduced from " + count + " to "
                    + available + " — per-chunk density cap ("
                    + maxMobsPerChunk + " mobs/chunk) would be exceeded.");
            count = available;
        }

        List<EntityType> types = resolveEntityTypes();

        for (int i = 0; i < count; i++) {
            // Mobs are spread evenly around a full circle in index order. The radius steps 20, 23
            // … 47 and repeats every ten indices, e.g. i = 13 gives r = 29, and each mob stands
            // one block above the highest block at its x and z.
            double angle = (2.0 * Math.PI * i) / count;
            double r     = 20 + (i % 10) * 3;
            double x     = center.getX() + r * Math.cos(angle);
            double z     = center.getZ() + r * Math.sin(angle);
            Location loc = new Location(world, x, world.getHighestBlockYAt((int) Math.floor(x), (int) Math.floor(z)) + 1, z);
            // Types are assigned in turn, so with two types the mobs alternate.
            EntityType type = types.get(i % types.size());
            try {
                // A failed spawn or cast is skipped silently, so spawnedMobs may hold fewer mobs
                // than count.
                Mob mob = (Mob) world.spawnEntity(loc, type);
                mob.setPersistent(false); // not saved when its chunk unloads, so none outlives the test
                spawnedMobs.add(mob);
            } catch (Exception ignored) {}
        }

        // The test is marked running even when no mob spawned, so the timer and cooldown still
        // apply.
        running     = true;
        startMs     = System.currentTimeMillis();

        plugin.getLogger().info("[Stress] Started — " + spawnedMobs.size() + " mobs ("
                + formatTypes(types) + "), duration: " + durationMinutes + " min");

        // At 20 ticks per second, 5 minutes becomes 6000 ticks.
        long ticks = (long) durationMinutes * 60 * 20;
        timer = Bukkit.getScheduler().runTaskLater(plugin, this::finish, ticks);

        return null; // success
    }

    public void stop() { if (running) finish(); }

    private void finish() {
        // Clearing the flag first means the timer callback and a manual stop can't both remove the
        // mobs and restart the cooldown.
        if (!running) return;
        running = false;
        if (timer != null) { timer.cancel(); timer = null; }

        int removed = 0;
        for (Mob mob : spawnedMobs) {
            // Only mobs that are still valid are removed and counted, so mobs already killed do
            // not add to the total.
            if (mob.isValid()) { mob.remove(); removed++; }
        }
        spawnedMobs.clear();

        long durationSec = (System.currentTimeMillis() - startMs) / 1000;
        // Recording this time starts the cooldown read by getCooldownRemainingSeconds.
        lastFinishMs     = System.currentTimeMillis();
        plugin.getLogger().info("[Stress] Complete — removed " + removed + " mobs, duration: "
                + durationSec + "s | Next available in: " + cfg.stressTestCooldownSeconds + "s");

        if (cfg.stressTestAutoReport && audit != null) {
            audit.generateAsync("StressTest (" + durationSec + "s)");
        }
    }

    private List<EntityType> resolveEntityTypes() {
        List<EntityType> result = new ArrayList<>();
        for (String name : cfg.stressTestEntityTypes) {
            try {
                EntityType et = EntityType.valueOf(name.toUpperCase(Locale.ROOT));
                // Only living, spawnable types whose class is a Mob are kept, which keeps the Mob
                // cast in doStart valid. Names are upper-cased with the root locale, so "zombie"
                // matches.
                if (et.isAlive() && et.isSpawnable() && Mob.class.isAssignableFrom(et.getEntityClass())) result.add(et);
                else plugin.getLogger().warning("[Stress] Entity type '" + name + "' is not a spawnable mob — skipped.");
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("[Stress] Unknown entity type '" + name + "' — skipped.");
            }
        }
        // If no configured name is usable, the test falls back to zombies, so the type list is
        // never empty for the modulo in doStart.
        if (result.isEmpty()) result.add(EntityType.ZOMBIE);
        return result;
    }

    private String formatTypes(List<EntityType> types) {
        // With several types, duplicates are dropped in first-seen order and joined with '+', e.g.
        // ZOMBIE, SKELETON, ZOMBIE gives "ZOMBIE+SKELETON".
        if (types.size() == 1) return types.get(0).name();
        Set<EntityType> distinct = new LinkedHashSet<>(types);
        StringBuilder sb = new StringBuilder();
        distinct.forEach(t -> { if (!sb.isEmpty()) sb.append('+'); sb.append(t.name()); });
        return sb.toString();
    }
}
