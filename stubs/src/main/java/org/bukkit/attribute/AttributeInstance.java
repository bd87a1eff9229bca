// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.attribute;

public class AttributeInstance {
    private final double defaultValue;
    private double baseValue;

    public AttributeInstance(double defaultValue) {
        this.defaultValue = defaultValue;
        this.baseValue = defaultValue;
    }

    public double getDefaultValue()   { return defaultValue; }
    public double getBaseValue()      { return baseValue; }
    public void setBaseValue(double v) { baseValue = v; }
}
