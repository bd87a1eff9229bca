package dev.synozo.neurolag;

import static dev.synozo.neurolag.OptimizationTest.simulate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Location;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NotificationTest {
    @TempDir File dir;

    static long count(Player p, String fragment) {
        return p.getReceived().stream().filter(l -> l.contains(fragment)).count();
    }

    @Test
    void adminsGetAnActionBarPerStateAndPlayersNearAffectedMobsAreTold() throws Exception {
        try (Harness h = new Harness(dir).fast()) {
            Player admin = h.server.join("Admin", true);
            Player guest = h.server.join("Guest", false);
            guest.teleport(new Location(h.world(), 5000, 65, 5000));
            h.mob(EntityType.ZOMBIE, 30, 30);
            h.start();

            simulate(h, 16);
            assertEquals(1, count(admin, "action bar: [MEDIUM] world — TPS 16.0"));
            assertEquals(1, count(admin, "action bar: The server is under load"), "a mob within radius-blocks");
            assertEquals(0, count(guest, "action bar:"), "no admin message, no mob near");

            simulate(h, 10);
            assertEquals(0, count(admin, "[CRITICAL] world "), "5 s since the last admin action bar");
            simulate(h, 20);
            assertEquals(1, count(admin, "action bar: [NORMAL] world — TPS 20.0"));
        }
    }

    @Test
    void adminsAreAlertedOnCriticalAndRecovery() throws Exception {
        try (Harness h = new Harness(dir).fast().set("monitors.yml", "alerts.enable-actionbar-warnings", true).start()) {
            Player admin = h.server.join("Admin", true);
            Player guest = h.server.join("Guest", false);
            simulate(h, 16);
            assertEquals(0, count(admin, "sound:"), "MEDIUM raises no alert");

            simulate(h, 10);
            assertEquals(1, count(admin, "sound: BLOCK_NOTE_BLOCK_BASEDRUM"));
            assertEquals(1, count(admin, "particles: FLAME x20"));
            assertEquals(1, count(admin, "chat: ⚠ world is CRITICAL"));
            assertEquals(1, count(admin, "action bar: ⚠ world is CRITICAL"));
            assertEquals(0, count(guest, "⚠"));

            simulate(h, 20);
            assertEquals(1, count(admin, "chat: ✔ world has recovered."));
            assertEquals(0, count(admin, "BLOCK_NOTE_BLOCK_PLING"), "sound and particles at most every 10 s a player");
        }
    }

    @Test
    void bossBarShowsTpsAndWorstStateToDashboardPlayers() throws Exception {
        try (Harness h = new Harness(dir).fast().start()) {
            Player op = h.server.join("Alex", true);
            Player guest = h.server.join("Guest", false);
            assertEquals(1, count(op, "boss bar shown: Server Health"));
            assertFalse(guest.activeBossBars().iterator().hasNext());

            simulate(h, 10);
            h.server.tick(40);
            BossBar bar = op.activeBossBars().iterator().next();
            assertEquals(BossBar.Color.RED, bar.color());
            assertTrue(ConsoleCommandSender.text(bar.name()).contains("CRITICAL"));

            assertTrue(h.cmd(op, "nlag dashboard").get(1).contains("Dashboard hidden"));
            assertFalse(op.activeBossBars().iterator().hasNext());
            h.cmd(op, "nlag dashboard");
            assertTrue(op.activeBossBars().iterator().hasNext());
            h.server.quit("Alex");
            assertFalse(op.activeBossBars().iterator().hasNext());
            assertTrue(h.console("nlag dashboard").get(0).contains("Only players"));
        }
    }
}
