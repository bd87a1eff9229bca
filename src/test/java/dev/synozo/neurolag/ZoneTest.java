/*
 * Checks that mobs inside configured zones or a WorldGuard region keep their AI and escape culling
 * after a simulated drop to 10 TPS. Zones are written as world:a,b:c,d corner pairs and are
 * normalized so that each first value is the smaller one. Mobs and the region are set up before
 * start. A reload followed by a check picks up a changed zone list.
 */
package dev.synozo.neurolag;

import static dev.synozo.neurolag.OptimizationTest.simulate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZoneTest {
    @TempDir File dir;

    @Test
    void mobsInAZoneOrWorldGuardRegionKeepAiAndAreNeverCulled() throws Exception {
        try (Harness h = new Harness(dir).fast()
                .set("systems.yml", "zone-protection.enabled", true)
                .set("systems.yml", "zone-protection.integrate-worldguard", true)
                .set("systems.yml", "zone-protection.zones", List.of("world:1000,1000:1100,1100"))
                .set("features.yml", "culling.max-entities-per-world", 1)) {
            Mob inZone = h.mob(EntityType.ZOMBIE, 1050, 1050);
            Mob inRegion = h.mob(EntityType.ZOMBIE, -2050, -2050);
            // Three mobs far from both protected areas, of which exactly one should survive.
            List<Mob> outside = List.of(h.mob(EntityType.ZOMBIE, 3000, 3000),
                    h.mob(EntityType.ZOMBIE, 3010, 3000), h.mob(EntityType.ZOMBIE, 3020, 3000));
            // The region spans -2100 to -2000 on both axes and contains the second mob.
            h.server.addWorldGuardRegion("farm", "world", -2100, -2100, -2000, -2000);
            h.start();
            simulate(h, 10);
            assertTrue(inZone.isValid() && inZone.hasAI());
            assertTrue(inRegion.isValid() && inRegion.hasAI());
            List<Mob> left = outside.stream().filter(Mob::isValid).toList();
            assertEquals(1, left.size(), "culled down to max-entities outside the zones");
            // The surviving unprotected mob is expected to have its AI turned off.
            assertFalse(left.get(0).hasAI());
        }
    }

    @Test
    void badEntriesAreSkippedAndAChangedListIsPickedUp() throws Exception {
        try (Harness h = new Harness(dir).fast()
                .set("systems.yml", "zone-protection.enabled", true)
                .set("systems.yml", "zone-protection.integrate-worldguard", true)
                .set("systems.yml", "zone-protection.zones",
                        List.of("nonsense", "world:1,2", "world:a,b:c,d", "world_nether:10,-5:-10,5")).start()) {
            assertTrue(h.logged(Level.WARNING, "[Zones] Skipping zone 'world:a,b:c,d'"));
            // integrate-worldguard with no WorldGuard present only logs a warning, and the zones
            // still load.
            assertTrue(h.logged(Level.WARNING, "WorldGuard is not installed"));
            List<String> out = h.console("nlag zones");
            assertTrue(out.get(0).contains("Protected zones: 1"), out.toString());
            // The corners come back reordered per axis, so 10,-5:-10,5 is shown as -10,-5:10,5.
            assertEquals(" world_nether:-10,-5:10,5", out.get(1));

            // Two new zones, which a reload and one check must pick up.
            h.set("systems.yml", "zone-protection.zones", List.of("world:0,0:5,5", "world:6,6:9,9"));
            h.console("nlag reload");
            h.check(1);
            assertTrue(h.console("nlag zones").get(0).contains("Protected zones: 2"));
        }
    }
}
