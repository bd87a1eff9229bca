// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.RegisteredListener;

/** The listeners registered for one event class. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    /** Forgets every listener of every event (the server stopped). */
    public static void unregisterAll() {
        for (HandlerList h : ALL) h.listeners.clear();
    }

    public void register(RegisteredListener listener) { listeners.add(listener); }

    public RegisteredListener[] getRegisteredListeners() { return listeners.toArray(new RegisteredListener[0]); }
}
