// Bukkit API stand-in.
package org.bukkit.configuration;

import java.util.*;

public class ConfigurationSection {
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) { this.values = values; }

    private Object get(String path) {
        Object value = values;

        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }

        return value;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    public String getString(String path, String def) { return Objects.toString(get(path), def); }
    public List<String> getStringList(String path) { return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(); }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null; }
    public String getVersion() { return getString("version", null); }
    /**
     * Ignores deep, unlike Bukkit, which also lists nested paths when deep is true.
     */
    public Set<String> getKeys(boolean deep) { return (Set<String>) values.keySet(); }
}
