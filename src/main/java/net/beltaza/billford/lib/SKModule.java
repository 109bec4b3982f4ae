package net.beltaza.billford.lib;

import org.bukkit.plugin.java.JavaPlugin;

/** Base of every SK plug-in. */
public abstract class SKModule extends JavaPlugin {

    /** Switches this plug-in off through the plugin manager, e.g. after a failed start. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
