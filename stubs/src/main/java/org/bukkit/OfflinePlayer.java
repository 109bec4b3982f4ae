/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    /** The online player, or null. */
    Player getPlayer();
}
