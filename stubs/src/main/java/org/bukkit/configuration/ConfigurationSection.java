// Stand-in for Bukkit's ConfigurationSection: a YAML map read by dotted paths, with optional defaults.
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Walks dotted paths through a raw YAML map, matching keys by their text, and falls back to the
 * defaults for the whole path when nothing is found. Sections below carry the matching defaults
 * subsection. Unlike Bukkit, which gives the default for any non-number, getInt also parses
 * numeric text.
 */
public class ConfigurationSection {
    private final Map<?, ?> map;
    private final ConfigurationSection defaults;

    public ConfigurationSection(Map<?, ?> map, ConfigurationSection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    /** The value at a path such as "a.b"; a missing one comes from the defaults. */
    public Object get(String path) {
        Object o = map;
        for (String key : path.split("\\.")) {
            Object next = null;
            if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (String.valueOf(e.getKey()).equals(key)) {
                        next = e.getValue();
                    }
                }
            }
            o = next;
        }
        return o == null && defaults != null ? defaults.get(path) : o;
    }

    /** The keys of this section; deep adds the dotted paths of the sections below. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            keys.add(key);
            if (deep && e.getValue() instanceof Map) {
                for (String sub : getConfigurationSection(key).getKeys(true)) {
                    keys.add(key + "." + sub);
                }
            }
        }
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object o = get(path);
        return o instanceof Map ? new ConfigurationSection((Map<?, ?>) o, defaults == null ? null : defaults.getConfigurationSection(path)) : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object o = get(path);
        return o == null || o instanceof Map ? def : o.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) {
        Object o = get(path);
        try {
            return o instanceof Number ? ((Number) o).intValue() : o == null ? def : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) {
        Object o = get(path);
        return o instanceof Boolean ? (Boolean) o : def;
    }
}
