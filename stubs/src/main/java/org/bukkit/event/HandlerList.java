/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private HandlerList() {}

    /** Drops every listener the plugin registered. */
    public static void unregisterAll(Plugin plugin) {
        ((standin.Events) Bukkit.getPluginManager()).unregister(plugin);
    }
}
