/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

/** Makes plugins from their descriptions, and switches them on and off. */
public final class JavaPluginLoader {
    static final List<JavaPlugin> LOADED = new CopyOnWriteArrayList<>();

    private JavaPluginLoader() {}

    /** Builds the description's main class with its folder, logger and commands. */
    public static JavaPlugin load(Server server, PluginDescriptionFile description, File dataFolder, Logger logger)
            throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.description = description;
        plugin.dataFolder = dataFolder;
        plugin.logger = logger;
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        description.getCommands().forEach((name, keys) ->
                commands.put(name, new PluginCommand(name, PluginDescriptionFile.aliases(keys))));
        plugin.commands = commands;
        LOADED.add(plugin);
        return plugin;
    }

    /** As a server does: enabled first, then onEnable. */
    public static void enable(JavaPlugin plugin) {
        if (plugin.enabled) return;
        plugin.enabled = true;
        plugin.onEnable();
    }

    /** As a server does: already disabled while onDisable runs. */
    public static void disable(JavaPlugin plugin) {
        if (!plugin.enabled) return;
        plugin.enabled = false;
        try {
            plugin.onDisable();
        } finally {
            LOADED.remove(plugin);
        }
    }

    public static List<JavaPlugin> plugins() {
        return List.copyOf(LOADED);
    }
}
