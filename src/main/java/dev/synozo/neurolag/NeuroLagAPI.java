/*
 * Static facade over the running plugin, filled in by init and cleared by shutdown, so every
 * getter falls back to a default (UNKNOWN, an empty map or 0) while isLoaded is false. When plugin
 * messaging is enabled, each incoming message on the channel gets a fresh JSON snapshot built from
 * the engine captured at init.
 */
package dev.synozo.neurolag;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Bukkit;

// ════════════════════════════════════════════════════════════════
//  NeuroLagAPI — public static API plus an optional plugin-messaging
//  channel that answers each incoming message with a JSON metrics
//  payload (TPS, heap ratio, world states).
// ════════════════════════════════════════════════════════════════
public class NeuroLagAPI {

    /**
     * Holds no state of its own; getInstance returns null before init and after shutdown.
     */
    private static NeuroLagAPI apiInstance;
    static final String CHANNEL = "neurolag:metrics";

    // Single static Gson instance
    private static final Gson GSON = new Gson();

    static void init(NeuroLag plugin, LagEngine engine, ConfigManager cfg) {
        pluginInstance = plugin;
        apiInstance    = new NeuroLagAPI();

        if (cfg.metricsApiPluginMessageEnabled) {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
            plugin.getServer().getMessenger().registerIncomingPluginChannel(
                    plugin, CHANNEL, (channel, player, message) -> {
                        // Reply to the sender with the current metrics
                        String json = buildJson(engine);
                        try {
                            // Any failure to send is swallowed inside the listener.
                            player.sendPluginMessage(plugin, CHANNEL,
                                    json.getBytes(StandardCharsets.UTF_8));
                        } catch (Exception ignored) {}
                    });
            plugin.getLogger().info("[API] Plugin messaging channel registered: " + CHANNEL);
        }
    }

    private static NeuroLag pluginInstance;

    public static NeuroLagAPI getInstance() { return apiInstance; }
    /**
     * The first entry of the server's TPS array is capped at 20.0, so a reading of 20.3 is
     * reported as 20.0.
     */
    public static double getTPS()                 { return Math.min(Bukkit.getTPS()[0], 20.0); }
    public static String getWorldState(String w)  {
        if (pluginInstance == null) return "UNKNOWN";
        // A world the engine has no entry for is reported as NORMAL.
        return pluginInstance.getEngine().getWorldStatus().getOrDefault(w, "NORMAL");
    }
    public static Map<String, String> getAllWorldStates() {
        if (pluginInstance == null) return Map.of();
        return pluginInstance.getEngine().getWorldStatus();
    }
    public static int         getCriticalActivations() {
        return pluginInstance == null ? 0 : pluginInstance.getEngine().criticalActivations;
    }
    public static double      getHeapUsedRatio()       { return LagReporter.heapUsedRatio(); }
    public static boolean     isLoaded()               { return pluginInstance != null; }

    /**
     * Both channel directions are unregistered and both fields set to null, so isLoaded returns
     * false afterwards.
     */
    static void shutdown() {
        if (pluginInstance != null) {
            pluginInstance.getServer().getMessenger().unregisterIncomingPluginChannel(pluginInstance, CHANNEL);
            pluginInstance.getServer().getMessenger().unregisterOutgoingPluginChannel(pluginInstance, CHANNEL);
        }
        pluginInstance = null;
        apiInstance    = null;
    }

    /** Build the JSON payload — uses the static GSON instance. */
    private static String buildJson(LagEngine engine) {
        // Gson names the JSON fields after the record components, giving a payload such as
        // {"tps":19.8,"heap":0.42,"states":{...}}.
        record Payload(double tps, double heap, Map<String, String> states) {}
        return GSON.toJson(new Payload(getTPS(), getHeapUsedRatio(), engine.getWorldStatus()));
    }
}
