/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plugin's base; {@link JavaPluginLoader} sets it up, enables and disables it. */
public abstract class JavaPlugin implements Plugin {
    Server server;
    PluginDescriptionFile description;
    File dataFolder;
    Logger logger;
    Map<String, PluginCommand> commands = Map.of();
    boolean enabled;

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** A file bundled with the plugin, or null. */
    @Override
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** The plugin.yml command of that name or alias, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = commands.get(name);
        if (command != null) return command;
        for (PluginCommand each : commands.values()) {
            if (each.getAliases().contains(name)) return each;
        }
        return null;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** The loaded plugin whose package holds the class (the deepest such package wins). */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        String classPackage = clazz.getPackageName();
        JavaPlugin best = null;
        for (JavaPlugin plugin : List.copyOf(JavaPluginLoader.LOADED)) {
            String own = plugin.getClass().getPackageName();
            boolean holds = classPackage.equals(own) || classPackage.startsWith(own + ".");
            if (holds && (best == null || own.length() > best.getClass().getPackageName().length())) best = plugin;
        }
        if (best == null) throw new IllegalArgumentException(clazz + " is not provided by a plugin");
        return best;
    }
}
