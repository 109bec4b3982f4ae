/* Part of the stand-in server (stubs/): the plugin named Vault, with the in-memory economy. */
package standin;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getServer().getServicesManager().register(net.milkbowl.vault.economy.Economy.class, new Economy(), this,
                ServicePriority.Normal);
    }
}
