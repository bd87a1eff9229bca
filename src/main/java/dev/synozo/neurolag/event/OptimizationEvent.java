package dev.synozo.neurolag.event;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired each time NeuroLag applies a world's optimization state (NORMAL, MEDIUM or CRITICAL),
 * so other plugins can listen to it like any Bukkit event.
 */
public class OptimizationEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final World world;
    private final String state;
    private final double tps;

    public OptimizationEvent(World world, String state, double tps) {
        this.world = world;
        this.state = state;
        this.tps   = tps;
    }

    public World  getWorld() { return world; }
    public String getState() { return state; }
    public double getTps()   { return tps; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
