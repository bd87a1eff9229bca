// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {}
