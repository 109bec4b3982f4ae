/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A node of a configuration; paths are separated by dots. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    boolean isSet(String path);

    String getCurrentPath();

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> values);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean isInt(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    boolean isList(String path);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
