// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept as nested maps. */
public class MemorySection implements ConfigurationSection {
    protected Map<String, Object> map;
    protected ConfigurationSection defaults;

    protected MemorySection(Map<String, Object> map, ConfigurationSection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(map, "", deep, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void collectKeys(Map<String, Object> m, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : m.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof Map<?, ?> sub)
                collectKeys((Map<String, Object>) sub, prefix + e.getKey() + ".", true, out);
        }
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) {
        Object v = find(path);
        if (v == null && defaults != null) return defaults.get(path);
        return v;
    }

    @SuppressWarnings("unchecked")
    private Object find(String path) {
        Object cur = map;
        // This stub always splits paths on '.', whereas Bukkit reads the separator from the
        // configuration's options, where '.' is only the default.
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = ((Map<String, Object>) m).get(part);
        }
        return cur;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> cur = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        if (value == null) cur.remove(parts[parts.length - 1]);
        else cur.put(parts[parts.length - 1], value);
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v != null && !(v instanceof Map) ? v.toString() : def;
    }

    @Override public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override public double getDouble(String path) { return getDouble(path, 0); }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object o : raw) if (o instanceof String || o instanceof Number || o instanceof Boolean) list.add(o.toString());
        }
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = find(path);
        ConfigurationSection def = defaults != null ? defaults.getConfigurationSection(path) : null;
        // When only the defaults hold the path, this stub returns the defaults' own section.
        // Bukkit instead creates a new section at that path in this configuration.
        if (v instanceof Map<?, ?> m) return new MemorySection((Map<String, Object>) m, def);
        return def;
    }
}
