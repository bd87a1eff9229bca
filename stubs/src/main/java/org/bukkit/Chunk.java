// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16x16 column of a world; it holds the entities standing in it. */
public class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld()  { return world; }
    public int getX()        { return x; }
    public int getZ()        { return z; }
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    public Entity[] getEntities() {
        return world.getEntitiesIn(this).toArray(new Entity[0]);
    }
}
