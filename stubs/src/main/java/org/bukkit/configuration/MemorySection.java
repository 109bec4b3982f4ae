/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: an ordered map whose sub-sections are sections again. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;

    protected MemorySection(String path) {
        this.path = path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection sub) {
                for (String inner : sub.getKeys(true)) keys.add(key + "." + inner);
            }
        });
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) values.put(key, get(key));
        return values;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection sub ? sub.get(path.substring(dot + 1), def) : def;
    }

    /** The section that holds the last part of a dotted path; missing sections on the way are made. */
    private MemorySection holder(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return this;
        String head = path.substring(0, dot);
        MemorySection sub = map.get(head) instanceof MemorySection s ? s : (MemorySection) createSection(head);
        return sub.holder(path.substring(dot + 1));
    }

    @Override
    public void set(String path, Object value) {
        MemorySection holder = holder(path);
        String key = path.substring(path.lastIndexOf('.') + 1);
        // A Map value is turned into a new section here, so getConfigurationSection finds it,
        // while Bukkit's set stores the Map as given and only createSection and loading turn maps
        // into sections.
        if (value == null) holder.map.remove(key);
        else if (value instanceof Map<?, ?> values) holder.createSection(key, values);
        else holder.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection holder = holder(path);
        String key = path.substring(path.lastIndexOf('.') + 1);
        MemorySection section = new MemorySection(holder.path.isEmpty() ? key : holder.path + "." + key);
        holder.map.put(key, section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        values.forEach((key, value) -> section.set(String.valueOf(key), value));
        return section;
    }

    @Override
    public String getString(String path) {
        // This stub holds no default values, so getString(path) gives null and getInt(path) gives
        // 0 when the path is unset, while Bukkit's one-argument getters first fall back to the
        // root configuration's defaults.
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                // Bukkit also converts Character entries to strings, which this stub drops.
                if (entry instanceof String || entry instanceof Number || entry instanceof Boolean) out.add(String.valueOf(entry));
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> values) out.add(values);
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** Plain maps and lists, for writing out. */
    protected Map<String, Object> plain() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection sub ? sub.plain() : value));
        return out;
    }
}
