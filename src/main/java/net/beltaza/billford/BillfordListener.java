/*
 * Forwards each player join to the plugin's greet at MONITOR priority, so it runs after handlers
 * at every other priority.
 */
package net.beltaza.billford;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Watches the server events Billford needs. */
public final class BillfordListener implements Listener {
    private final BillfordPlugin plugin;

    public BillfordListener(BillfordPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.greet(event.getPlayer());
    }
}
