// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class Mob extends LivingEntity {
    private static final double DEFAULT_FOLLOW_RANGE = 16.0;

    private boolean ai = true;
    private final AttributeInstance followRange = new AttributeInstance(DEFAULT_FOLLOW_RANGE);

    Mob(EntityType type, Location location) {
        super(type, location);
    }

    public boolean hasAI()        { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.FOLLOW_RANGE ? followRange : null;
    }
}
