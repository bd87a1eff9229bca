/*
 * Checks multi-server sync against a local Redis and a MySQL-protocol database. Each harness
 * publishes its own TPS and state and lists peers under "nlag sync". On Redis the channel
 * neurolag:sync carries pipe-separated id, TPS, state and a millisecond timestamp, and the
 * neurolag_servers table holds the same four columns. waitFor ticks the harness between polls so
 * that scheduled work can run while the test waits. The MySQL test empties the table before and
 * after its checks.
 */
package dev.synozo.neurolag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.synozo.neurolag.libs.redis.jedis.Jedis;
import dev.synozo.neurolag.libs.redis.jedis.JedisPubSub;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the machine's Redis (127.0.0.1:6379) and MariaDB (127.0.0.1:3306, database test). */
class SyncTest {
    @TempDir File dir;
    /** The sync id of the harness's server: its name, this machine's host name and its port. */
    private static String id() throws Exception { return "Paper_" + InetAddress.getLocalHost().getHostName() + "_25565"; }

    private Harness sync(String backend) {
        return new Harness(dir).fast().set("systems.yml", "multi-server.enabled", true)
                .set("systems.yml", "multi-server.backend", backend)
                .set("systems.yml", "multi-server.redis.host", "127.0.0.1")
                .set("systems.yml", "multi-server.mysql.host", "127.0.0.1")
                .set("systems.yml", "multi-server.mysql.database", "test");
    }

    /**
     * Runs up to 100 rounds of 10 ticks, an await and a 50 ms sleep, at least five seconds in all,
     * then asserts once more so that a timeout fails with a message.
     */
    private static void waitFor(Harness h, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            h.server.tick(10);
            h.await();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    @Test
    void redisPublishesOwnStateAndSeesPeersWithCascadeWarning() throws Exception {
        // This is the id the harness publishes under, which lets its own messages be told apart
        // from the injected peer.
        String id = id();
        List<String> heard = new CopyOnWriteArrayList<>();
        JedisPubSub listener = new JedisPubSub() {
            @Override public void onMessage(String channel, String message) { heard.add(message); }
        };
        // subscribe blocks, so it runs on its own thread with its own connection; unsubscribe in
        // the finally block ends it so the join can return.
        Thread sub = new Thread(() -> {
            try (Jedis j = new Jedis("127.0.0.1", 6379)) { j.subscribe(listener, "neurolag:sync"); }
        });
        sub.start();
        try (Harness h = sync("REDIS").start(); Jedis j = new Jedis("127.0.0.1", 6379)) {
            // Two subscribers on the channel means both the listener thread and the harness are
            // connected before anything is published.
            waitFor(h, () -> j.pubsubNumSub("neurolag:sync").get("neurolag:sync") >= 2);
            // An injected peer at 9.5 TPS in the id|tps|state|millis form, using the current time
            // as its timestamp.
            j.publish("neurolag:sync", "peer_B|9.5|CRITICAL|" + System.currentTimeMillis());
            waitFor(h, () -> h.console("nlag sync").stream().anyMatch(l -> l.contains("peer_B: 9.5 TPS CRITICAL")));
            assertTrue(h.logged(Level.WARNING, "[Sync] Peer 'peer_B' is CRITICAL"));
            // The harness's own broadcast, its id with 20.0 and NORMAL, must reach the test's
            // listener.
            waitFor(h, () -> heard.stream().anyMatch(m -> m.startsWith(id + "|20.0|NORMAL|")));
        } finally {
            listener.unsubscribe();
            sub.join(5000);
        }
    }

    @Test
    void mysqlUpsertsOwnRowAndReadsPeers() throws Exception {
        String id = id();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             Statement s = c.createStatement();
             Harness h = sync("MYSQL").start()) {
            // Clears the shared table so rows left by earlier runs cannot satisfy the checks.
            s.executeUpdate("DELETE FROM neurolag_servers");
            // 16 TPS is expected to give MEDIUM, which must show up in this server's row.
            h.console("nlag simulate 16");
            waitFor(h, () -> {
                // A failed query counts as not done yet, so a table that is not ready only leads
                // to another round.
                try (ResultSet rs = s.executeQuery("SELECT state FROM neurolag_servers WHERE server_id='" + id + "'")) {
                    return rs.next() && rs.getString(1).equals("MEDIUM");
                } catch (Exception e) {
                    return false;
                }
            });
            // Adds a peer row directly, giving the four values in column order.
            s.executeUpdate("INSERT INTO neurolag_servers VALUES ('peer_M', 12.0, 'MEDIUM', " + System.currentTimeMillis() + ")");
            waitFor(h, () -> h.console("nlag sync").stream().anyMatch(l -> l.contains("peer_M: 12.0 TPS MEDIUM")));
            // Clears the table again so the peer row does not reach later runs; this is skipped if
            // an assertion fails first.
            s.executeUpdate("DELETE FROM neurolag_servers");
        }
    }
}
