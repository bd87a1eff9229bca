package dev.synozo.neurolag;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * NeuroLag in the stand-in server, in a temp folder: settings are written to the data folder before
 * it is enabled, ticks run on demand.
 */
final class Harness implements AutoCloseable {
    final File dir;
    StandInServer server;
    NeuroLag plugin;
    final List<LogRecord> logs = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { synchronized (logs) { logs.add(r); } }
        @Override public void flush() {}
        @Override public void close() {}
    };

    Harness(File dir) {
        this.dir = dir;
        this.server = new StandInServer(dir, 25565);
        Logger.getLogger("").addHandler(handler);
    }

    /** Checks every second (20 ticks), without the CPU penalty of a busy test machine. */
    Harness fast() {
        return set("config.yml", "settings.check-interval", 1).set("features.yml", "cpu-throttling.enabled", false);
    }

    File data(String path) { return new File(dir, "plugins/NeuroLag/" + path); }

    /** Writes one setting into a file of the data folder (the plug-in's default file when there is none yet). */
    Harness set(String file, String path, Object value) {
        File f = data(file);
        YamlConfiguration y = f.exists() ? YamlConfiguration.loadConfiguration(f)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        Harness.class.getClassLoader().getResourceAsStream(file), StandardCharsets.UTF_8));
        y.set(path, value);
        try { y.save(f); } catch (Exception e) { throw new IllegalStateException(e); }
        return this;
    }

    Harness start() throws Exception {
        plugin = (NeuroLag) server.loadPlugin(Harness.class.getClassLoader());
        return this;
    }

    /** Stops the server and starts a new one on the same folder. */
    Harness restart() throws Exception {
        server.shutdown();
        server = new StandInServer(dir, 25565);
        return start();
    }

    World world() { return server.getWorlds().get(0); }

    Mob mob(EntityType type, double x, double z) {
        return (Mob) world().spawnEntity(new Location(world(), x, 65, z), type);
    }

    /** Runs n checks' worth of ticks, then lets async tasks finish. */
    void check(int n) throws InterruptedException {
        server.tick(20 * n);
        await();
    }

    void await() throws InterruptedException { server.getScheduler().awaitAsync(15_000); }

    /** Runs a command and returns what the sender received for it. */
    List<String> cmd(CommandSender sender, String line) {
        List<String> received = sender instanceof Player p ? p.getReceived() : server.getConsoleSender().getReceived();
        int before = received.size();
        server.dispatchCommand(sender, line);
        return new ArrayList<>(received.subList(before, received.size()));
    }

    List<String> console(String line) { return cmd(server.getConsoleSender(), line); }

    boolean logged(Level level, String fragment) {
        synchronized (logs) {
            return logs.stream().anyMatch(r -> r.getLevel() == level && r.getMessage().contains(fragment));
        }
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
        Logger.getLogger("").removeHandler(handler);
    }
}
