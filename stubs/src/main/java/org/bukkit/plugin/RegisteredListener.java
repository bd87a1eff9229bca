// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** One @EventHandler method of a listener. */
public class RegisteredListener {
    private final Plugin plugin;
    private final Listener listener;
    private final Method method;

    public RegisteredListener(Plugin plugin, Listener listener, Method method) {
        this.plugin = plugin;
        this.listener = listener;
        this.method = method;
    }

    public Plugin getPlugin()     { return plugin; }

    /** Calls the handler when the event is of its parameter's type; what the handler throws is rethrown. */
    public void callEvent(Event event) throws Throwable {
        if (!method.getParameterTypes()[0].isInstance(event)) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
