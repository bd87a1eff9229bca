// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
