// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** What a plugin.yml declares. */
public class PluginDescriptionFile {
    private final YamlConfiguration yml;

    public PluginDescriptionFile(YamlConfiguration yml) {
        this.yml = yml;
        if (getName() == null || getMain() == null || getVersion() == null)
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
    }

    public String getName()    { return yml.getString("name"); }
    public String getVersion() { return yml.getString("version"); }
    public String getMain()    { return yml.getString("main"); }

    /** Names of the declared commands. */
    public List<String> getCommandNames() { return keys("commands"); }

    public String getCommandValue(String command, String key) { return yml.getString("commands." + command + "." + key); }

    /** Names of the declared permissions. */
    public List<String> getPermissionNames() { return keys("permissions"); }

    public String getPermissionDefault(String permission) {
        return yml.getString("permissions." + permission + ".default", "op");
    }

    private List<String> keys(String path) {
        ConfigurationSection s = yml.getConfigurationSection(path);
        return s == null ? List.of() : new ArrayList<>(s.getKeys(false));
    }
}
