package dev.synozo.neurolag.event;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Hands {@link OptimizationEvent}s to the server's plugin manager. A failing listener is
 * logged and never breaks the optimization cycle that fired the event.
 */
public class OptimizationEventBus {

    private final Logger logger;

    public OptimizationEventBus(Logger logger) {
        this.logger = logger;
    }

    public void fireEvent(OptimizationEvent event) {
        try {
            Bukkit.getPluginManager().callEvent(event);
        } catch (Exception e) {
            logger.log(Level.WARNING, "[Event] A listener failed on " + event.getEventName()
                    + " (" + event.getWorld().getName() + " -> " + event.getState() + ")", e);
        }
    }
}
