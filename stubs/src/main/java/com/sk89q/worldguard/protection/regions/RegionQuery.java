// Stand-in of WorldGuard's API for running NeuroLag here: written from what NeuroLag calls, not WorldGuard's code.
package com.sk89q.worldguard.protection.regions;

import java.util.LinkedHashSet;
import java.util.Set;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

public class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) { this.container = container; }

    public ApplicableRegionSet getApplicableRegions(Location loc) {
        Set<String> ids = new LinkedHashSet<>();
        for (RegionContainer.Region r : container.regions())
            if (r.contains(loc.getWorldName(), loc.getX(), loc.getZ())) ids.add(r.id());
        return new ApplicableRegionSet(ids);
    }
}
