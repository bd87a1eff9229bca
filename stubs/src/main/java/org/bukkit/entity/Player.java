// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.Plugin;

/** A player standing in the world; it prints and keeps everything it receives. */
public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final boolean op;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Set<BossBar> bossBars = ConcurrentHashMap.newKeySet();

    public Player(String name, boolean op, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
    }

    @Override public String getName() { return name; }

    @Override
    public boolean hasPermission(String permission) {
        return Bukkit.getPluginManager().hasDefaultPermission(permission, op);
    }

    @Override public void sendMessage(String message)     { receive("chat: " + ConsoleCommandSender.text(message)); }
    @Override public void sendMessage(Component message)  { receive("chat: " + ConsoleCommandSender.text(message)); }
    @Override public void sendActionBar(Component message) { receive("action bar: " + ConsoleCommandSender.text(message)); }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) receive("boss bar shown: " + ConsoleCommandSender.text(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) receive("boss bar hidden: " + ConsoleCommandSender.text(bar.name()));
    }

    public Iterable<? extends BossBar> activeBossBars() { return new ArrayList<>(bossBars); }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location and volume are ignored in this stub. Paper plays the sound at that location,
        // and the volume sets how far it carries.
        receive("sound: " + sound + " (pitch " + pitch + ")");
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Bukkit reports an unregistered channel with ChannelNotRegisteredException, not
        // IllegalStateException. Paper also sends only on channels the client registered, while
        // this stub records every message.
        if (!Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalStateException("Channel " + channel + " is not registered by " + source.getName());
        receive("plugin message on " + channel + ": " + new String(message, StandardCharsets.UTF_8));
    }

    /** Everything this player received, oldest first. */
    public List<String> getReceived() { return received; }

    public void receive(String line) {
        received.add(line);
        System.out.println("[" + name + "] " + line);
    }
}
