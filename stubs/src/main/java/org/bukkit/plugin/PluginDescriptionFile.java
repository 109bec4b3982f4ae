/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A plugin.yml: name, main class, version, commands and the permissions' defaults. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        this.yaml = root instanceof Map<?, ?> map ? new LinkedHashMap<>(cast(map)) : new LinkedHashMap<>();
        if (getName() == null || getMain() == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.yaml = new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getVersion() {
        return String.valueOf(yaml.getOrDefault("version", ""));
    }

    public String getMain() {
        return (String) yaml.get("main");
    }

    /** Command name -> its keys (aliases, description, usage). */
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((name, keys) -> commands.put(String.valueOf(name),
                    keys instanceof Map<?, ?> inner ? cast(inner) : Map.of()));
        }
        return commands;
    }

    /** The command's aliases; a single string counts as one. */
    public static List<String> aliases(Map<String, Object> command) {
        Object aliases = command.get("aliases");
        if (aliases instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return aliases == null ? List.of() : List.of(String.valueOf(aliases));
    }

    /** The permission's default: true, false, op or not-op; null when plugin.yml does not name it. */
    public String permissionDefault(String permission) {
        if (yaml.get("permissions") instanceof Map<?, ?> map && map.get(permission) instanceof Map<?, ?> keys) {
            return String.valueOf(keys.get("default") == null ? "op" : keys.get("default"));
        }
        return null;
    }
}
