/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The provider of the highest priority, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    void unregisterAll(Plugin plugin);
}
