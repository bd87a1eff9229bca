// Stand-in of the Paper server for running NeuroLag here: not Paper's code.
package standin;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sk89q.worldguard.WorldGuard;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: three flat worlds, the players who joined, the loaded plug-ins, and ticks. Ticks come from
 * {@link Main}'s loop 20 times a second, or from a test calling {@link #tick(int)}.
 */
public class StandInServer implements Server {
    private static final Logger LOG = Logger.getLogger("");
    private static final int TPS_WINDOW_TICKS = 18_000;

    private final File root;
    private final int port;
    private final List<World> worlds;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Queue<String> consoleInput = new ConcurrentLinkedQueue<>();
    private final Random random = new Random();

    // tick lengths in ms (at least 50, the length of a tick on time), newest at tickCount - 1
    private final double[] tickMillis = new double[TPS_WINDOW_TICKS];
    private long tickCount;
    private volatile int lagMs;
    private volatile boolean running = true;

    public StandInServer(File root, int port) {
        this.root = root;
        this.port = port;
        this.worlds = List.of(new World("world", this), new World("world_nether", this), new World("world_the_end", this));
        Bukkit.setServer(this);
    }

    // ---- Server ----

    @Override public String getName()                     { return "Paper"; }
    /**
     * This stub returns a fixed string, while Paper reports its own build and the Minecraft
     * version.
     */
    @Override public String getVersion()                  { return "stand-in (MC: 1.21)"; }
    @Override public int getPort()                        { return port; }
    @Override public List<World> getWorlds()              { return worlds; }
    /**
     * This stub returns a copy taken at the time of the call, while Bukkit returns a live,
     * unmodifiable view of the online players.
     */
    @Override public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public BukkitScheduler getScheduler()       { return scheduler; }
    @Override public PluginManager getPluginManager()     { return pluginManager; }
    @Override public Messenger getMessenger()             { return messenger; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public World getWorld(String name) {
        // The name match is case-sensitive here, while Bukkit's getWorld(String) ignores case.
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    /**
     * Only an exact name matches here, ignoring case. Bukkit's getPlayer(String) also falls back
     * to the online player whose name starts with the given text.
     */
    public Player getPlayer(String name) { return players.get(name.toLowerCase()); }

    @Override
    public Entity getEntity(UUID id) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    /** TPS over the last 1, 5 and 15 minutes of ticks. */
    @Override
    public synchronized double[] getTPS() {
        return new double[]{tpsOver(60_000), tpsOver(300_000), tpsOver(900_000)};
    }

    private double tpsOver(double windowMs) {
        double sum = 0;
        int n = 0;
        for (long i = tickCount - 1; i >= 0 && i >= tickCount - TPS_WINDOW_TICKS && sum < windowMs; i--, n++)
            sum += tickMillis[(int) (i % TPS_WINDOW_TICKS)];
        return n == 0 ? 20.0 : Math.min(20.0, n * 1000.0 / sum);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand cmd = getPluginCommand(parts[0]);
        if (cmd == null) return false;
        return cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** What the command's tab completer offers for a partly typed line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = getPluginCommand(parts[0]);
        if (cmd == null) return List.of();
        return cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- plug-ins ----

    /** Loads a plug-in jar as the server does at start-up, and enables it. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        return loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml");
        PluginDescriptionFile desc = new PluginDescriptionFile(YamlConfiguration.loadConfiguration(
                new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)));
        // Bukkit calls onLoad after building the main class and before any plug-in is enabled, and
        // it orders plug-ins by their dependencies. This stub builds the plug-in and enables it at
        // once, with no onLoad.
        JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, desc, root.toPath().resolve("plugins/" + desc.getName()).normalize().toFile(), loader);
        // Only each command's own name is registered here. Bukkit also registers the aliases from
        // plugin.yml and the name prefixed with the plug-in's name and a colon, and
        // getPluginCommand finds neither form here.
        for (String c : desc.getCommandNames()) {
            commands.put(c.toLowerCase(), new PluginCommand(c, desc.getCommandValue(c, "usage"),
                    desc.getCommandValue(c, "permission")));
        }
        for (String p : desc.getPermissionNames()) pluginManager.addPermissionDefault(p, desc.getPermissionDefault(p));
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        LOG.info("Enabling " + desc.getName() + " v" + desc.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + desc.getName(), t);
            plugin.setEnabled(false);
        }
        return plugin;
    }

    /** Disables every plug-in, newest first, and stops the scheduler. */
    public void shutdown() throws InterruptedException {
        running = false;
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin p : reversed) {
            LOG.info("Disabling " + p.getName());
            try {
                p.setEnabled(false);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
            }
            scheduler.cancelTasks(p);
        }
        // This stub removes every plug-in's handlers in one step after all plug-ins are disabled,
        // and their plug-in channels stay registered in the Messenger. Bukkit removes each
        // plug-in's handlers and channels as part of disabling that plug-in.
        HandlerList.unregisterAll();
        scheduler.shutdown();
    }

    public boolean isRunning() { return running; }

    // ---- ticks ----

    public void tick(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    /** One tick: console input, due tasks, then the configured lag. */
    public void tick() {
        long start = System.nanoTime();
        String line;
        while ((line = consoleInput.poll()) != null) console(line);
        scheduler.mainThreadHeartbeat(tickCount + 1);
        if (lagMs > 0) {
            try { Thread.sleep(lagMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        double ms = (System.nanoTime() - start) / 1e6;
        synchronized (this) {
            tickMillis[(int) (tickCount % TPS_WINDOW_TICKS)] = Math.max(50.0, ms);
            tickCount++;
        }
    }

    /** Queues a console line for the next tick (from the console's reading thread). */
    public void queueConsole(String line) { consoleInput.add(line); }

    // ---- console ----

    /** Runs a console line: a host command standing for the world and its players, or a plug-in command. */
    public void console(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0].toLowerCase()) {
                case "" -> { }
                case "stop" -> running = false;
                case "join" -> join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
                case "quit" -> quit(a[1]);
                case "spawn" -> {
                    World w = a.length > 3 ? getWorld(a[3]) : worlds.get(0);
                    if (w == null) { console.sendMessage("No world " + a[3]); return; }
                    spawn(EntityType.valueOf(a[1].toUpperCase()), Integer.parseInt(a[2]), w);
                    console.sendMessage("Spawned " + a[2] + " " + a[1].toUpperCase() + " in " + w.getName());
                }
                case "lag" -> {
                    lagMs = Integer.parseInt(a[1]);
                    console.sendMessage("Each tick now lasts at least " + lagMs + " ms (50 ms is on time)");
                }
                case "mobs" -> {
                    for (World w : worlds) {
                        int mobs = 0, aiOff = 0;
                        for (Entity e : w.getEntities()) if (e instanceof Mob m) { mobs++; if (!m.hasAI()) aiOff++; }
                        console.sendMessage(w.getName() + ": " + mobs + " mobs, " + aiOff + " with AI off");
                    }
                }
                case "pluginmsg" -> {
                    Player p = getPlayer(a[1]);
                    if (p == null) console.sendMessage("No player " + a[1]);
                    else if (!messenger.dispatchIncomingMessage(p, a[2], new byte[0])) console.sendMessage("Nobody listens on " + a[2]);
                }
                case "wgregion" -> {
                    addWorldGuardRegion(a[1], a[2], Integer.parseInt(a[3]), Integer.parseInt(a[4]),
                            Integer.parseInt(a[5]), Integer.parseInt(a[6]));
                    console.sendMessage("WorldGuard region " + a[1] + " added in " + a[2]);
                }
                default -> {
                    if (!dispatchCommand(console, line)) console.sendMessage("Unknown command. Host commands: join <name> [op], "
                            + "quit <name>, spawn <type> <count> [world], lag <ms>, mobs, pluginmsg <player> <channel>, "
                            + "wgregion <id> <world> <x1> <z1> <x2> <z2>, stop");
                }
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            console.sendMessage("Bad arguments: " + line);
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", e);
        }
    }

    // ---- the world and its players ----

    public Player join(String name, boolean op) {
        Player p = new Player(name, op, worlds.get(0).getSpawnLocation());
        players.put(name.toLowerCase(), p);
        LOG.info(name + " joined the game" + (op ? " (op)" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        Player p = players.get(name.toLowerCase());
        if (p == null) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(name.toLowerCase());
        LOG.info(name + " left the game");
    }

    /** Spawns mobs scattered 16 to 1024 blocks around the world's spawn. */
    public List<Entity> spawn(EntityType type, int count, World world) {
        List<Entity> spawned = new ArrayList<>();
        Location spawn = world.getSpawnLocation();
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            double r = 16 + random.nextDouble() * 1008;
            double x = spawn.getX() + r * Math.cos(angle), z = spawn.getZ() + r * Math.sin(angle);
            spawned.add(world.spawnEntity(new Location(world, x, world.getHighestBlockYAt((int) x, (int) z) + 1, z), type));
        }
        return spawned;
    }

    /** Adds a WorldGuard region; the first one makes WorldGuard present as a plug-in. */
    public void addWorldGuardRegion(String id, String world, int x1, int z1, int x2, int z2) {
        if (pluginManager.getPlugin("WorldGuard") == null) {
            pluginManager.addPlugin(new Plugin() {
                @Override public String getName()    { return "WorldGuard"; }
                @Override public boolean isEnabled() { return true; }
            });
        }
        WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion(id, world, x1, z1, x2, z2);
    }
}
