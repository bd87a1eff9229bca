// Stand-in of WorldGuard's API for running NeuroLag here: written from what NeuroLag calls, not WorldGuard's code.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public class WorldGuardPlatform {
    private final RegionContainer regionContainer = new RegionContainer();

    public RegionContainer getRegionContainer() { return regionContainer; }
}
