package net.beltaza.billford.lib.platform;

import org.bukkit.plugin.Plugin;

/** The one line that says a plug-in is up. */
public final class Startup {

    private Startup() {}

    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion()
                + " started" + (Scheduler.folia() ? " on Folia" : "") + ".");
    }
}
