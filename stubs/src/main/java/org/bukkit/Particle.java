// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit;

/** The particles NeuroLag names. */
public enum Particle { POOF, FLAME, HAPPY_VILLAGER }
