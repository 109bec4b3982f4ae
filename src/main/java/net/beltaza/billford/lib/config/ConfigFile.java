package net.beltaza.billford.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file in the plug-in's folder. The bundled file of the same name is copied out on the
 * first start and can fill in the keys a user's file lacks.
 */
public final class ConfigFile {

    /** Die geteilten Instanzen je Plugin, keyed am Dateinamen. */
    private static final Map<Plugin, Map<String, ConfigFile>> SHARED = new WeakHashMap<>();

    private final Plugin plugin;
    private final String name;
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** The one instance for this plug-in and file. */
    public static ConfigFile shared(Plugin plugin, String name) {
        synchronized (SHARED) {
            return SHARED.computeIfAbsent(plugin, key -> new HashMap<>())
                    .computeIfAbsent(name, key -> new ConfigFile(plugin, name));
        }
    }

    /**
     * Reads the file, copying the bundled one out first when it does not exist yet.
     *
     * @param addMissing   also add the bundled keys the file lacks, and save
     * @param keepAsWritten sections left exactly as the user wrote them (e.g. a menu's "items")
     */
    public ConfigFile load(boolean addMissing, String... keepAsWritten) {
        File file = new File(plugin.getDataFolder(), name);
        try {
            if (!file.exists()) {
                copyBundled(file);
            }
            YamlConfiguration fresh = new YamlConfiguration();
            if (file.exists()) {
                fresh.load(file);
            }
            yaml = fresh;
        } catch (IOException | InvalidConfigurationException e) {
            // Ein kaputtes File wird nie ueberschrieben: es gelten die Standardwerte im Code.
            plugin.getLogger().severe("Could not read " + name + " - the built-in defaults apply: "
                    + e.getMessage());
            yaml = new YamlConfiguration();
            return this;
        }
        if (addMissing) {
            addMissing(file, keepAsWritten);
        }
        return this;
    }

    private void copyBundled(File file) throws IOException {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return;
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(in, file.toPath());
        }
    }

    private void addMissing(File file, String... keepAsWritten) {
        YamlConfiguration bundled;
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return;
            bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        boolean added = false;
        for (String key : bundled.getKeys(true)) {
            if (bundled.isConfigurationSection(key) || kept(key, keepAsWritten) || yaml.isSet(key)) {
                continue;
            }
            yaml.set(key, bundled.get(key));
            added = true;
        }
        if (!added) return;
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not add the missing keys to " + name + ": " + e.getMessage());
        }
    }

    private static boolean kept(String key, String... sections) {
        for (String section : sections) {
            if (key.equals(section) || key.startsWith(section + ".")) return true;
        }
        return false;
    }

    /** The loaded configuration. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file's path inside the plug-in folder. */
    public String realPath() {
        return name;
    }
}
