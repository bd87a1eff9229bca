// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.entity;

import org.bukkit.Location;

public class WaterMob extends Mob {
    WaterMob(EntityType type, Location location) {
        super(type, location);
    }
}
