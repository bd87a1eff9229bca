// Stand-in of WorldGuard's API for running NeuroLag here: written from what NeuroLag calls, not WorldGuard's code.
package com.sk89q.worldguard.protection;

import java.util.Set;

/** The regions that contain a location. */
public class ApplicableRegionSet {
    private final Set<String> regionIds;

    public ApplicableRegionSet(Set<String> regionIds) { this.regionIds = regionIds; }

    public int size() { return regionIds.size(); }
}
