/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    InputStream getResource(String filename);

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
