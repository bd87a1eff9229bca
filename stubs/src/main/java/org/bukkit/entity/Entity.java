// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    protected Location location;
    private boolean valid = true;
    private Vector velocity = new Vector(0, 0, 0);
    private Component customName;
    private boolean persistent = true;

    protected Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public EntityType getType()     { return type; }
    public UUID getUniqueId()       { return uuid; }
    public Location getLocation()   { return location.clone(); }
    public World getWorld()         { return location.getWorld(); }
    public boolean isValid()        { return valid; }
    public Vector getVelocity()     { return velocity; }
    public void setVelocity(Vector v) { velocity = v; }
    public Component customName()   { return customName; }
    public void customName(Component name) { customName = name; }
    /** Chunks of this stand-in never unload, so the flag only keeps what the plug-in asked for. */
    public void setPersistent(boolean p) { persistent = p; }

    public boolean teleport(Location to) {
        location = to.clone();
        to.getChunk();
        return true;
    }

    public void remove() {
        valid = false;
        getWorld().removeEntity(this);
    }
}
