/*
 * Shares this server's capped TPS and worst world state with peer servers and collects theirs,
 * using Redis pub/sub or a MySQL table depending on config. start() always calls stop() first,
 * then sets the running flag and starts the chosen backend. Each backend schedules an async task
 * every 100 ticks that publishes this server's state and then drops peers older than 30 seconds.
 * With Redis, peer data arrives on a daemon subscriber thread through handleSyncMessage; with
 * MySQL, the same task upserts its own row and reads every other row. The peers map is written by
 * those threads and read through getPeers, and the volatile running flag is what stops both loops.
 */
package dev.synozo.neurolag;

import dev.synozo.neurolag.libs.redis.jedis.Jedis;
import dev.synozo.neurolag.libs.redis.jedis.JedisPool;
import dev.synozo.neurolag.libs.redis.jedis.JedisPoolConfig;
import dev.synozo.neurolag.libs.redis.jedis.JedisPubSub;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

// ════════════════════════════════════════════════════════════════
//  MultiServerSync — shares this server's TPS and worst world state
//  with peer servers over Redis pub/sub or a shared MySQL table.
// ════════════════════════════════════════════════════════════════
public class MultiServerSync {

    // ── Lightweight peer data ─────────────────────────────────────
    public record PeerData(String serverId, double tps, String state, long timestampMs) {}

    private final JavaPlugin plugin;
    private final ConfigManager cfg;
    private final LagEngine    engine;

    /**
     * Keyed by peer server id, so a newer report from the same peer replaces the older one;
     * written from the async task or subscriber thread and read by getPeers.
     */
    private final Map<String, PeerData> peers = new ConcurrentHashMap<>();

    /**
     * Holds the repeating publish task of whichever backend started, so stop() can cancel it.
     */
    private BukkitTask publishTask;

    // Redis
    private Thread     redisSubThread;
    private volatile JedisPubSub currentPubSub; // kept so stop() can unsubscribe
    private JedisPool  jedisPool;

    // MySQL
    private Connection mysqlConn;
    /**
     * Kept after startMysql so ensureConnected can open a new connection with the same URL.
     */
    private String     mysqlUrl;

    /**
     * Volatile because the async task and the subscriber thread read it while start() and stop()
     * change it on another thread.
     */
    private volatile boolean running = false;

    /** Consecutive MySQL error count — reset on first success. */
    private final AtomicInteger mysqlErrorStreak =
            new AtomicInteger(0);

    /** Maximum back-off seconds on MySQL reconnect loop. */
    private static final int MYSQL_MAX_BACKOFF_SECONDS = 30;

    /**
     * Fixed at construction and sent with every message or row, so peers can tell servers apart
     * and each server can skip its own entry.
     */
    private final String serverId;

    /**
     * Builds the id from the server name with spaces turned into underscores, the host name and
     * the port, e.g. "My Server", "box1" and 25565 give "My_Server_box1_25565"; if the host lookup
     * fails, "localhost" is used instead.
     */
    public MultiServerSync(JavaPlugin plugin, ConfigManager cfg, LagEngine engine) {
        this.plugin    = plugin;
        this.cfg       = cfg;
        this.engine    = engine;
        String host;
        try { host = InetAddress.getLocalHost().getHostName(); }
        catch (UnknownHostException e) { host = "localhost"; }
        // the host name keeps servers on the same port of different machines apart
        this.serverId  = Bukkit.getServer().getName().replace(" ", "_")
                + "_" + host + "_" + Bukkit.getPort();
    }

    // ── Start / Stop ──────────────────────────────────────────────

    public void start() {
        // Stopping first means calling start() again never leaves an old task, thread, pool or
        // connection running next to the new one.
        stop();
        if (!cfg.multiServerEnabled) return;
        running = true;

        // The backend name is matched without regard to case; with an unknown name, running stays
        // true but nothing is scheduled.
        if (cfg.multiServerBackend.equalsIgnoreCase("REDIS")) {
            startRedis();
        } else if (cfg.multiServerBackend.equalsIgnoreCase("MYSQL")) {
            startMysql();
        } else {
            plugin.getLogger().warning("[Sync] Unknown backend: " + cfg.multiServerBackend);
        }
    }

    public void stop() {
        // Clearing the flag first makes the publish task and the subscribe loop give up before
        // their resources are closed below.
        running = false;
        peers.clear();

        if (publishTask != null) { publishTask.cancel(); publishTask = null; }

        // Unsubscribe so the sub-thread can exit without blocking
        if (currentPubSub != null) {
            // Unsubscribing makes the blocking subscribe call return, so the thread can see
            // running is false and leave its loop.
            try { currentPubSub.unsubscribe(); } catch (Exception ignored) {}
            currentPubSub = null;
        }

        if (redisSubThread != null) {
            redisSubThread.interrupt();
            // Waits at most 3 seconds; if the thread is still alive after that, shutdown goes on
            // without it.
            try { redisSubThread.join(3000); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            redisSubThread = null;
        }

        // The pool is closed only after the subscriber thread has been asked to end, because that
        // thread borrows its connection from this pool.
        if (jedisPool != null) { jedisPool.close(); jedisPool = null; }
        if (mysqlConn != null) {
            try { mysqlConn.close(); } catch (SQLException ignored) {}
            mysqlConn = null;
        }
    }

    // ════════════════════════════════════════════════════════
    //  REDIS backend
    // ════════════════════════════════════════════════════════

    private void startRedis() {
        // If the bundled Jedis class cannot be loaded, nothing is scheduled and sync stays
        // inactive even though running is true.
        try { Class.forName("dev.synozo.neurolag.libs.redis.jedis.Jedis"); }
        catch (ClassNotFoundException e) {
            plugin.getLogger().warning("[Sync] Jedis not found — Redis sync disabled.");
            return;
        }

        try {
            JedisPoolConfig poolCfg = new JedisPoolConfig();
            // Allows up to 8 pooled connections with 2 kept idle; testing on borrow checks each
            // connection before it is handed out.
            poolCfg.setMaxTotal(8);
            poolCfg.setMaxIdle(2);
            poolCfg.setTestOnBorrow(true);

            // A blank password selects the constructor without one; 2000 is the connection timeout
            // in milliseconds.
            jedisPool = cfg.redisPassword.isBlank()
                    ? new JedisPool(poolCfg, cfg.redisHost, cfg.redisPort, 2000)
                    : new JedisPool(poolCfg, cfg.redisHost, cfg.redisPort, 2000, cfg.redisPassword);

            // The ping makes an unreachable server fail here, so the catch below logs it and
            // neither the task nor the thread is started.
            try (Jedis j = jedisPool.getResource()) { j.ping(); }
            plugin.getLogger().info("[Sync] Redis connected (" + cfg.redisHost + ":" + cfg.redisPort + ")");

            // ── Publish own state every 5 s ───────────────────
            publishTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                if (!running) return; // avoid error log spam on shutdown
                try (Jedis j = jedisPool.getResource()) {
                    // Takes the first TPS average and caps it at 20, so a brief surge never
                    // reports more than full speed.
                    double tps = Math.min(Bukkit.getTPS()[0], 20.0);
                    String worst = worstState();
                    // Builds the pipe-separated form that handleSyncMessage splits back apart,
                    // e.g. "My_Server_box1_25565|19.5|MEDIUM|" followed by the epoch milliseconds.
                    String msg = serverId + "|" + tps + "|" + worst + "|" + Instant.now().toEpochMilli();
                    j.publish("neurolag:sync", msg);
                    pruneStalePeers();
                } catch (Exception e) {
                    plugin.getLogger().warning("[Sync] Redis publish error: " + e.getMessage());
                }
            }, 100L, 100L);

            // ── Subscribe loop (background thread) ────────────
            redisSubThread = new Thread(() -> {
                // subscribe blocks until it is unsubscribed or the connection fails; the loop then
                // subscribes again for as long as sync is running.
                while (running && !Thread.currentThread().isInterrupted()) {
                    try (Jedis j = jedisPool.getResource()) {
                        JedisPubSub pubSub = new JedisPubSub() {
                            @Override public void onMessage(String channel, String message) {
                                handleSyncMessage(message);
                            }
                        };
                        currentPubSub = pubSub; // store so stop() can unsubscribe
                        j.subscribe(pubSub, "neurolag:sync");
                    } catch (Exception e) {
                        currentPubSub = null;
                        // On an error while still running, the loop waits 5 seconds before the
                        // next attempt so a down server is not retried in a tight loop.
                        if (running && !Thread.currentThread().isInterrupted()) {
                            plugin.getLogger().warning("[Sync] Redis sub error: " + e.getMessage());
                            try { Thread.sleep(5000); } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
                currentPubSub = null;
            }, "NeuroLag-Redis-Sub");
            // A daemon thread does not keep the JVM alive if stop() never runs.
            redisSubThread.setDaemon(true);
            redisSubThread.start();

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[Sync] Failed to start Redis sync", e);
        }
    }

    // ════════════════════════════════════════════════════════
    //  MYSQL backend
    // ════════════════════════════════════════════════════════

    private void startMysql() {
        try { Class.forName("dev.synozo.neurolag.libs.mysql.cj.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            plugin.getLogger().warning("[Sync] MySQL driver not found — MySQL sync disabled.");
            return;
        }

        try {
            // The URL is built from config fields and turns SSL off, allows public key retrieval
            // and sets the server time zone to UTC.
            mysqlUrl = "jdbc:mysql://" + cfg.mysqlHost + ":" + cfg.mysqlPort
                    + "/" + cfg.mysqlDatabase
                    + "?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC";
            mysqlConn = DriverManager.getConnection(mysqlUrl, cfg.mysqlUser, cfg.mysqlPassword);
            // The table has to exist before the first upsert, so it is created here and again
            // after each reconnect.
            ensureTable();
            mysqlErrorStreak.set(0); // reset back-off counter on clean start
            plugin.getLogger().info("[Sync] MySQL connected.");

            publishTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                if (!running) return;
                try {
                    double tps   = Math.min(Bukkit.getTPS()[0], 20.0);
                    String worst = worstState();
                    // Its own row is written before peers are read; if the write throws, the read
                    // and prune are skipped for that round.
                    upsertMysql(tps, worst);
                    readPeersMysql();
                    pruneStalePeers();
                    mysqlErrorStreak.set(0); // success resets back-off
                } catch (SQLException e) {
                    int streak = mysqlErrorStreak.incrementAndGet();
                    // only log at power-of-two intervals to avoid console spam
                    if (streak == 1 || (streak & (streak - 1)) == 0) {
                        plugin.getLogger().warning("[Sync] MySQL sync error (streak=" + streak + "): " + e.getMessage());
                    }
                }
            }, 100L, 100L);

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[Sync] Failed to start MySQL sync", e);
        }
    }

    private void ensureTable() throws SQLException {
        try (Statement s = mysqlConn.createStatement()) {
            // The server_id primary key is what lets the ON DUPLICATE KEY clause in upsertMysql
            // update a server's existing row.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS neurolag_servers (server_id VARCHAR(128) PRIMARY KEY,tps DOUBLE NOT NULL,state VARCHAR(16) NOT NULL,updated_at BIGINT NOT NULL) ENGINE=InnoDB");
        }
    }

    /**
     * Reconnect with back-off.
     * The delay grows by 2 seconds per consecutive error, up to
     * MYSQL_MAX_BACKOFF_SECONDS; the error streak is reset by the next
     * successful poll.
     */
    private void ensureConnected() throws SQLException {
        // Returns at once while the current connection object is still open.
        if (mysqlConn != null && !mysqlConn.isClosed()) return;

        // Back-off: sleep before attempting reconnect
        int streak = mysqlErrorStreak.get();
        // The delay is two seconds per failure in the streak, capped at 30, e.g. streak 5 waits 10
        // s and streak 20 waits 30 s.
        int backoffSeconds = Math.min(streak * 2, MYSQL_MAX_BACKOFF_SECONDS);
        if (streak == 0 || (streak & (streak - 1)) == 0) {
            plugin.getLogger().warning("[Sync] MySQL connection lost (streak=" + streak
                    + ") — reconnecting in " + backoffSeconds + "s…");
        }
        if (backoffSeconds > 0) {
            // The sleep blocks the async scheduler thread that runs the task for the whole
            // back-off.
            try { Thread.sleep(backoffSeconds * 1000L); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw new SQLException("Interrupted during MySQL back-off"); }
        }
        // Checked after the sleep so a stop() that happened during the wait does not open a new
        // connection.
        if (!running) throw new SQLException("Sync stopped during MySQL back-off");

        mysqlConn = DriverManager.getConnection(mysqlUrl, cfg.mysqlUser, cfg.mysqlPassword);
        ensureTable();
        plugin.getLogger().info("[Sync] MySQL reconnected after " + streak + " failed attempt(s).");
        // streak is reset to 0 on the next successful poll (in the scheduled task)
    }

    private void upsertMysql(double tps, String state) throws SQLException {
        ensureConnected();
        // Keeps one row per server id, refreshed each round with the current time, which peers
        // then use to prune stale entries.
        String sql = "INSERT INTO neurolag_servers (server_id,tps,state,updated_at) "
                + "VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE "
                + "tps=VALUES(tps),state=VALUES(state),updated_at=VALUES(updated_at)";
        try (PreparedStatement ps = mysqlConn.prepareStatement(sql)) {
            ps.setString(1, serverId);
            ps.setDouble(2, tps);
            ps.setString(3, state);
            ps.setLong(4, Instant.now().toEpochMilli());
            ps.executeUpdate();
        }
    }

    private void readPeersMysql() throws SQLException {
        ensureConnected();
        // Its own row is left out so this server never shows up among its peers.
        String sql = "SELECT server_id,tps,state,updated_at FROM neurolag_servers WHERE server_id<>?";
        try (PreparedStatement ps = mysqlConn.prepareStatement(sql)) {
            ps.setString(1, serverId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String sid = rs.getString("server_id");
                    // Rows from servers that stopped writing are still loaded here;
                    // pruneStalePeers in the task removes those older than 30 seconds.
                    peers.put(sid, new PeerData(
                            sid,
                            rs.getDouble("tps"),
                            rs.getString("state"),
                            rs.getLong("updated_at")
                    ));
                }
            }
        }
    }

    // ── Shared message handler ────────────────────────────────────
    // Message format: serverId|tps|state|timestampMs
    private void handleSyncMessage(String message) {
        try {
            // The pipe is escaped because split takes a regex; any parts past the fourth are
            // ignored.
            String[] parts = message.split("\\|");
            if (parts.length < 4) return;
            String sid   = parts[0];
            if (sid.equals(serverId)) return; // ignore own echo

            // A bad number throws and the catch below drops the whole message without logging it.
            double tps   = Double.parseDouble(parts[1]);
            String state = parts[2];
            // The timestamp comes from the sender's clock but is pruned against the local clock,
            // so clock drift between servers moves the 30-second window.
            long   ts    = Long.parseLong(parts[3]);

            peers.put(sid, new PeerData(sid, tps, state, ts));
            pruneStalePeers();

            // When cascade warnings are enabled, every CRITICAL message from a peer is logged,
            // including repeats.
            if (cfg.cascadeWarnings && state.equals("CRITICAL")) {
                plugin.getLogger().warning("[Sync] Peer '" + sid + "' is CRITICAL (TPS=" + tps + ")");
            }
        } catch (Exception ignored) {}
    }

    private void pruneStalePeers() {
        // With now at 100000 ms the cutoff is 70000, so a peer stamped 69999 is removed and one
        // stamped 70000 is kept.
        long cutoff = Instant.now().toEpochMilli() - 30_000L;
        peers.entrySet().removeIf(e -> e.getValue().timestampMs() < cutoff);
    }

    private String worstState() {
        // An empty world map gives NORMAL; states other than CRITICAL and MEDIUM never change the
        // result.
        String worst = "NORMAL";
        for (String s : engine.getWorldStatus().values()) {
            // CRITICAL is the highest state, so the scan stops at the first one found.
            if (s.equals("CRITICAL")) return "CRITICAL";
            if (s.equals("MEDIUM"))   worst = "MEDIUM";
        }
        return worst;
    }

    // ── Accessors ─────────────────────────────────────────────────
    /** Returns an unmodifiable copy — callers cannot mutate internal state. */
    public Map<String, PeerData> getPeers() {
        // Pruning first means callers never see a peer older than 30 seconds at the moment of the
        // call.
        pruneStalePeers();
        return Collections.unmodifiableMap(new HashMap<>(peers));
    }
    public String getServerId() { return serverId; }
}
