// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.entity;

import org.bukkit.Location;

public class Tameable extends Animals {
    private boolean tamed;

    Tameable(EntityType type, Location location) {
        super(type, location);
    }

    public boolean isTamed()          { return tamed; }
    public void setTamed(boolean t)   { tamed = t; }
}
