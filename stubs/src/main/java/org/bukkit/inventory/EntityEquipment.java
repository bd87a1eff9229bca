// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.inventory;

import org.bukkit.Material;

/** Mobs of this stand-in wear nothing: every slot holds air, as Paper reports an empty slot. */
public class EntityEquipment {
    private static final ItemStack EMPTY = new ItemStack(Material.AIR);

    public ItemStack getHelmet()         { return EMPTY; }
    public ItemStack getChestplate()     { return EMPTY; }
    public ItemStack getLeggings()       { return EMPTY; }
    public ItemStack getBoots()          { return EMPTY; }
    public ItemStack getItemInMainHand() { return EMPTY; }
}
