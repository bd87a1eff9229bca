// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.EntityType;

/** A flat world (ground at y=64) holding its entities by location and chunk. */
public class World {
    public static final int GROUND_Y = 64;
    private static final int DEFAULT_MONSTER_LIMIT = 70;
    private static final int DEFAULT_ANIMAL_LIMIT = 10;

    private final String name;
    private final Server server;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<Long, Chunk> loadedChunks = new ConcurrentHashMap<>();
    private int monsterSpawnLimit = DEFAULT_MONSTER_LIMIT;
    private int animalSpawnLimit = DEFAULT_ANIMAL_LIMIT;

    public World(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public String getName()               { return name; }
    public Difficulty getDifficulty()     { return difficulty; }
    public void setDifficulty(Difficulty d) { difficulty = d; }
    /**
     * This stub always returns 0.5, 65, 0.5, whereas Paper returns the world's stored spawn point.
     */
    public Location getSpawnLocation()    { return new Location(this, 0.5, GROUND_Y + 1, 0.5); }
    /**
     * This stub always returns 64 (flat ground), whereas Paper reads the height from the world's
     * actual terrain.
     */
    public int getHighestBlockYAt(int x, int z) { return GROUND_Y; }

    public int getMonsterSpawnLimit()     { return monsterSpawnLimit; }
    public int getAnimalSpawnLimit()      { return animalSpawnLimit; }
    /** A negative limit returns to the server default. */
    public void setMonsterSpawnLimit(int l) { monsterSpawnLimit = l < 0 ? DEFAULT_MONSTER_LIMIT : l; }
    public void setAnimalSpawnLimit(int l)  { animalSpawnLimit = l < 0 ? DEFAULT_ANIMAL_LIMIT : l; }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>(entities);
        list.addAll(getPlayers());
        return list;
    }

    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> list = new ArrayList<>();
        for (Entity e : getEntities()) if (e instanceof LivingEntity l) list.add(l);
        return list;
    }

    public Chunk getChunkAt(int x, int z) {
        return loadedChunks.computeIfAbsent(key(x, z), k -> new Chunk(this, x, z));
    }

    public boolean isChunkLoaded(int x, int z) { return loadedChunks.containsKey(key(x, z)); }

    public Chunk[] getLoadedChunks() { return loadedChunks.values().toArray(new Chunk[0]); }

    List<Entity> getEntitiesIn(Chunk c) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : getEntities()) if (e.getLocation().getChunk() == c) list.add(e);
        return list;
    }

    public Entity spawnEntity(Location loc, EntityType type) {
        if (!type.isSpawnable()) throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        Entity e = type.create(loc.clone());
        loc.getChunk();
        entities.add(e);
        return e;
    }

    /** Called by an entity when it is removed. */
    public void removeEntity(Entity e) { entities.remove(e); }

    public void spawnParticle(Particle particle, Location loc, int count) {
        spawnParticle(particle, loc, count, 0, 0, 0, 0);
    }

    /** Players within 32 blocks see the particles. */
    public void spawnParticle(Particle particle, Location loc, int count,
                              double offX, double offY, double offZ, double extra) {
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(loc) <= 32 * 32) p.receive("particles: " + particle + " x" + count);
        }
    }

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
}
