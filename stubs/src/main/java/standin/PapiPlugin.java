/* Part of the stand-in server (stubs/): the plugin named PlaceholderAPI. */
package standin;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.plugin.java.JavaPlugin;

public final class PapiPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        PlaceholderAPI.unregisterAll();
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}
