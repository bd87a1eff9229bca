// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/** The loaded plug-ins, their permissions' defaults, and event dispatch. */
public class PluginManager {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public void addPlugin(Plugin plugin) { plugins.add(plugin); }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** Default of a permission declared in a plugin.yml: true, false, op or not op. */
    public void addPermissionDefault(String permission, String def) {
        permissionDefaults.put(permission.toLowerCase(), def.toLowerCase());
    }

    /** A permission nobody declared is granted to operators only, as declared ones default to. */
    public boolean hasDefaultPermission(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(), "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    /** Registers every @EventHandler method; its event class must have a static getHandlerList(). */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            try {
                HandlerList handlers = (HandlerList) m.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                m.setAccessible(true);
                handlers.register(new RegisteredListener(plugin, listener, m));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Event " + m.getParameterTypes()[0].getName()
                        + " has no static getHandlerList()", e);
            }
        }
    }

    /** Calls each registered handler; what one throws is logged and the others still run. */
    public void callEvent(Event event) {
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            try {
                l.callEvent(event);
            } catch (Throwable t) {
                Logger.getLogger("").log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + l.getPlugin().getName(), t);
            }
        }
    }
}
