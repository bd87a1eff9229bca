// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {
    private final EntityEquipment equipment = new EntityEquipment();
    private Entity leashHolder;

    protected LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    public EntityEquipment getEquipment() { return equipment; }
    public boolean isLeashed()            { return leashHolder != null; }
    public void setLeashHolder(Entity holder) { leashHolder = holder; }
    /** No mob of this stand-in picks items up. */
    public boolean getCanPickupItems()    { return false; }
}
