package net.beltaza.billford.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Builds the storage that a {@code storage:} section describes. */
public final class StorageFactory {

    private StorageFactory() {}

    /** @param section the {@code storage:} section; without one the records go to data.yml */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String file = section == null ? "data.yml" : section.getString("file", "data.yml");
        return new YamlStorage(new File(plugin.getDataFolder(), file), plugin.getLogger());
    }
}
