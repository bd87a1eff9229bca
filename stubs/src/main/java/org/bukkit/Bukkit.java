// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer()                 { return server; }
    /**
     * This stub replaces the server on every call, unlike Bukkit, which throws if a server is
     * already set.
     */
    public static void setServer(Server s)           { server = s; }
    public static double[] getTPS()                  { return server.getTPS(); }
    public static List<World> getWorlds()            { return server.getWorlds(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BukkitScheduler getScheduler()     { return server.getScheduler(); }
    public static PluginManager getPluginManager()   { return server.getPluginManager(); }
    public static Entity getEntity(UUID id)          { return server.getEntity(id); }
    public static int getPort()                      { return server.getPort(); }
    public static String getVersion()                { return server.getVersion(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String line) {
        return server.dispatchCommand(sender, line);
    }
}
