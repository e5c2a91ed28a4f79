// Stand-in for the Paper server API: a tree of settings read and written by dotted paths.
// A value missing here is read from the defaults, when there are any.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;
    protected ConfigurationSection defaults;

    protected ConfigurationSection(Map<String, Object> map, ConfigurationSection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    private Object own(String path) {
        Object value = map;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> node ? node.get(key) : null;
        return value;
    }

    public Object get(String path) {
        Object value = own(path);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    /** Sets a value, creating the sections on its path; null removes it. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = map;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new LinkedHashMap<String, Object>());
            node = (Map<String, Object>) node.get(keys[i]);
        }
        if (value == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], value);
    }

    /** The keys directly under this section, its defaults' included; deep listings are not supported. */
    public Set<String> getKeys(boolean deep) {
        if (deep) throw new UnsupportedOperationException("deep key listing");
        Set<String> keys = new LinkedHashSet<>(map.keySet());
        // This stub always adds the defaults' keys, while Bukkit's MemorySection adds them only
        // when copyDefaults is on.
        if (defaults != null) keys.addAll(defaults.getKeys(false));
        return keys;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        ConfigurationSection fallback = defaults == null ? null : defaults.getConfigurationSection(path);
        // When only the defaults hold the section, this returns the defaults' own section, so
        // set() on it changes the defaults; Bukkit's MemorySection creates a new section in this
        // tree instead.
        return own(path) instanceof Map<?, ?> node ? new ConfigurationSection((Map<String, Object>) node, fallback) : fallback;
    }

    public String getString(String path) {
        Object value = get(path);
        // Lists and sections give null in this stub, while Bukkit's getString returns the value's
        // toString().
        return value == null || value instanceof Map || value instanceof List ? null : value.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0L; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public boolean isList(String path) { return get(path) instanceof List; }

    public boolean isString(String path) { return get(path) instanceof String; }

    public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }

    /** The list's plain values as strings; a missing list gives an empty one. */
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        if (list == null) return List.of();
        return list.stream().filter(o -> o != null && !(o instanceof Map || o instanceof List)).map(Object::toString).toList();
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        if (list == null) return List.of();
        return list.stream().filter(o -> o instanceof Map).<Map<?, ?>>map(o -> (Map<?, ?>) o).toList();
    }
}
