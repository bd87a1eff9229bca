package dev.synozo.neurolag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Tameable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.kyori.adventure.text.Component;

class OptimizationTest {
    @TempDir File dir;

    static double range(Mob m) { return m.getAttribute(Attribute.FOLLOW_RANGE).getBaseValue(); }

    static String state(Harness h, String world) {
        return h.plugin.getEngine().getWorldStatus().getOrDefault(world, "NORMAL");
    }

    static void simulate(Harness h, double tps) throws InterruptedException {
        h.console("nlag simulate " + tps);
        h.check(1);
    }

    @Test
    void mediumThrottlesCriticalFreezesNormalRestores() throws Exception {
        try (Harness h = new Harness(dir).fast()) {
            World w = h.world();
            h.server.join("Alex", false);
            Mob near = h.mob(EntityType.ZOMBIE, 20, 20);
            Mob far = h.mob(EntityType.ZOMBIE, 3000, 3000);
            h.start();

            simulate(h, 16.5);
            assertEquals("MEDIUM", state(h, "world"));
            assertTrue(near.hasAI());
            assertEquals(8.0, range(near), "follow range scaled by range-multiplier");
            assertEquals(8.0, range(far));
            h.server.tick(4);
            int aiTicks = 0;
            for (int i = 0; i < 4; i++) {
                h.server.tick();
                if (far.hasAI()) aiTicks++;
            }
            assertEquals(1, aiTicks, "a far mob thinks one tick in ticks-per-ai-tick");
            assertEquals(30, w.getMonsterSpawnLimit());
            assertEquals(10, w.getAnimalSpawnLimit());

            simulate(h, 10);
            assertEquals("CRITICAL", state(h, "world"));
            assertFalse(far.hasAI());
            assertEquals(4.0, range(far));
            assertTrue(near.hasAI(), "mobs near players keep their AI");
            assertEquals(16.0, range(near));
            assertEquals(15, w.getMonsterSpawnLimit());
            assertEquals(5, w.getAnimalSpawnLimit());

            simulate(h, 20);
            assertEquals("NORMAL", state(h, "world"));
            assertTrue(far.hasAI());
            assertEquals(16.0, range(far));
            assertEquals(70, w.getMonsterSpawnLimit());
        }
        try (Harness h = new Harness(new File(dir, "crowd")).fast()) {
            List<Mob> crowd = new ArrayList<>();
            for (int i = 0; i < 100; i++) crowd.add(h.mob(EntityType.ZOMBIE, 3000 + i, 3000));
            h.start();
            simulate(h, 10);
            simulate(h, 10);
            assertEquals(0, crowd.stream().filter(Mob::hasAI).count(), "each check moves on past the 80 it handled");
            simulate(h, 16.5);
            simulate(h, 16.5);
            simulate(h, 20);
            for (int i = 0; i < 4; i++) {
                h.server.tick();
                assertEquals(100, crowd.stream().filter(Mob::hasAI).count(), "no mob stays throttled after NORMAL");
            }
        }
    }

    @Test
    void hysteresisHoldsAStateUntilTheBufferIsPassed() throws Exception {
        try (Harness h = new Harness(dir).fast().start()) {
            double[] tps =      {14, 15.3, 15.6, 18.3, 18.6, 17.9, 14.9};
            String[] expected = {"CRITICAL", "CRITICAL", "MEDIUM", "MEDIUM", "NORMAL", "MEDIUM", "CRITICAL"};
            for (int i = 0; i < tps.length; i++) {
                simulate(h, tps[i]);
                assertEquals(expected[i], state(h, "world"), "at TPS " + tps[i]);
            }
        }
    }

    @Test
    void thresholdsFollowWorldSettingsDifficultyAndPlayers() throws Exception {
        try (Harness h = new Harness(dir).fast()
                .set("config.yml", "world-settings.world_nether.medium", 12.0)
                .set("config.yml", "world-settings.world_nether.critical", 8.0)
                .set("features.yml", "player-scaling.min-players", 0)
                .set("features.yml", "player-scaling.max-players", 2)) {
            h.server.getWorlds().get(2).setDifficulty(Difficulty.PEACEFUL);
            h.server.getWorlds().get(0).setDifficulty(Difficulty.HARD);
            h.start();
            simulate(h, 17.5);
            assertEquals("MEDIUM", state(h, "world"), "HARD: 17.5 - 1 < 18");
            assertEquals("NORMAL", state(h, "world_nether"));
            assertEquals("NORMAL", state(h, "world_the_end"), "PEACEFUL: 17.5 + 3");

            h.server.join("A", false);
            h.server.join("B", false);
            simulate(h, 15.5);
            assertEquals("CRITICAL", state(h, "world"), "two players raise the thresholds by 2");
            assertEquals("MEDIUM", state(h, "world_the_end"), "18.5 < 18 + 2");
            assertEquals("NORMAL", state(h, "world_nether"), "15.5 >= 12 + 2");
        }
    }

    @Test
    void memoryPressureAndAFallingTrendTriggerEarly() throws Exception {
        try (Harness h = new Harness(dir).fast().start()) {
            for (double t : new double[]{19.2, 18.8, 18.4}) simulate(h, t);
            assertEquals("MEDIUM", state(h, "world"), "three falling checks take early-trigger-offset off");
        }
        try (Harness h = new Harness(dir).fast().set("features.yml", "memory-pressure.percent", 0.0001).start()) {
            simulate(h, 18.5);
            assertEquals("MEDIUM", state(h, "world"), "a full heap takes memory-pressure.offset off");
        }
    }

    @Test
    void cullingStopsAtItsCapAndSparesImportantAndLoneMobs() throws Exception {
        try (Harness h = new Harness(dir).fast().set("features.yml", "culling.max-entities-per-world", 10)) {
            List<Mob> zombies = new ArrayList<>();
            for (int i = 0; i < 60; i++) zombies.add(h.mob(EntityType.ZOMBIE, 2000 + i, 2000));
            Mob warden = h.mob(EntityType.WARDEN, 2100, 2000);
            Mob skeleton = h.mob(EntityType.SKELETON, 2200, 2000);
            h.start();
            simulate(h, 10);
            assertEquals(10, zombies.stream().filter(Mob::isValid).count(), "50 culled per check");
            assertTrue(warden.isValid(), "high importance is never culled");
            assertTrue(skeleton.isValid(), "a type below min-type-before-cull is not culled");
            simulate(h, 10);
            simulate(h, 10);
            assertEquals(9, zombies.stream().filter(Mob::isValid).count(), "mobs culled since the scan do not count");
        }
    }

    @Test
    void farMobBranchesFollowSafeModeExemptionsAndPathfindingSettings() throws Exception {
        try (Harness h = new Harness(dir).fast()
                .set("features.yml", "tick-throttle.enabled", false)
                .set("config.yml", "targets.whitelist-types", List.of("CREEPER"))
                .set("config.yml", "targets.passive-mobs", true)) {
            h.server.join("Alex", false);
            Mob beyondPath = h.mob(EntityType.ZOMBIE, 3000, 3000);
            Mob named = h.mob(EntityType.ZOMBIE, 3010, 3000);
            named.customName(Component.text("Bob"));
            Mob creeper = h.mob(EntityType.CREEPER, 3020, 3000);
            Tameable pet = (Tameable) h.mob(EntityType.WOLF, 3030, 3000);
            pet.setTamed(true);
            Mob stray = h.mob(EntityType.WOLF, 3040, 3000);
            h.start();

            simulate(h, 17);
            assertTrue(beyondPath.hasAI());
            assertEquals(0.0, range(beyondPath), "pathfinding cut beyond its distance");

            simulate(h, 10);
            assertFalse(beyondPath.hasAI());
            assertTrue(named.hasAI(), "named mobs are spared");
            assertTrue(creeper.hasAI(), "whitelisted types are spared");
            assertTrue(pet.hasAI(), "tamed mobs are spared");
            assertFalse(stray.hasAI());

            h.set("config.yml", "tiers.critical.safe-mode", false);
            h.console("nlag reload");
            simulate(h, 10);
            simulate(h, 10);
            assertFalse(beyondPath.hasAI());
            assertEquals(16.0, range(beyondPath), "without safe mode the follow range is left alone");
        }
    }
}
