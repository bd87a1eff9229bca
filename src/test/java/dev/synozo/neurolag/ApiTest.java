package dev.synozo.neurolag;

import static dev.synozo.neurolag.OptimizationTest.simulate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.synozo.neurolag.event.OptimizationEvent;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiTest {
    @TempDir File dir;

    /** Another plug-in's listener. */
    public static class Watcher implements Listener {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onOptimization(OptimizationEvent e) { seen.add(e.getWorld().getName() + "=" + e.getState() + "@" + e.getTps()); }
    }

    public static class Broken implements Listener {
        @EventHandler
        public void onOptimization(OptimizationEvent e) { throw new IllegalStateException("listener bug"); }
    }

    @Test
    void metricsChannelAnswersWithJson() throws Exception {
        try (Harness h = new Harness(dir).fast().start()) {
            Player p = h.server.join("Alex", false);
            simulate(h, 10);
            h.server.console("pluginmsg Alex neurolag:metrics");
            String last = p.getReceived().get(p.getReceived().size() - 1);
            assertTrue(last.startsWith("plugin message on neurolag:metrics: "), last);
            JsonObject json = JsonParser.parseString(last.substring(last.indexOf('{'))).getAsJsonObject();
            assertEquals("CRITICAL", json.getAsJsonObject("states").get("world").getAsString());
            assertTrue(json.has("tps") && json.has("heap"));
        }
    }

    @Test
    void staticApiAndOptimizationEventForOtherPlugins() throws Exception {
        Plugin other = new Plugin() {
            @Override public String getName() { return "Other"; }
            @Override public boolean isEnabled() { return true; }
        };
        Watcher watcher = new Watcher();
        try (Harness h = new Harness(dir).fast().set("config.yml", "ignored-worlds", List.of("world_nether", "world_the_end")).start()) {
            h.server.getPluginManager().registerEvents(new Broken(), other);
            h.server.getPluginManager().registerEvents(watcher, other);
            assertTrue(NeuroLagAPI.isLoaded());
            simulate(h, 10);
            assertEquals("CRITICAL", NeuroLagAPI.getWorldState("world"));
            assertEquals(1, NeuroLagAPI.getCriticalActivations());
            assertEquals(List.of("world=CRITICAL@10.0"), watcher.seen, "a failing listener does not stop the others");
            simulate(h, 20);
            assertEquals("world=NORMAL@20.0", watcher.seen.get(1));
        }
        assertFalse(NeuroLagAPI.isLoaded());
    }
}
