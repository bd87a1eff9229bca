// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Plug-in channels: listeners of incoming messages, and which plug-in may send on which channel. */
public class Messenger {
    private record Incoming(Plugin plugin, PluginMessageListener listener) {}

    private final Map<String, List<Incoming>> incoming = new ConcurrentHashMap<>();
    private final Map<String, Set<Plugin>> outgoing = new ConcurrentHashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<Plugin> s = outgoing.get(channel);
        if (s != null) s.remove(plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<Plugin> s = outgoing.get(channel);
        return s != null && s.contains(plugin);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(new Incoming(plugin, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        List<Incoming> l = incoming.get(channel);
        if (l != null) l.removeIf(i -> i.plugin() == plugin);
    }

    /** Delivers a message that a player's client sent on a channel; false when nobody listens. */
    public boolean dispatchIncomingMessage(Player source, String channel, byte[] message) {
        List<Incoming> l = incoming.getOrDefault(channel, List.of());
        for (Incoming i : l) i.listener().onPluginMessageReceived(channel, source, message);
        return !l.isEmpty();
    }
}
