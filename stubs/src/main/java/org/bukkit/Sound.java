// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit;

/** The sounds NeuroLag names. */
public enum Sound { BLOCK_NOTE_BLOCK_BASEDRUM, BLOCK_NOTE_BLOCK_PLING }
