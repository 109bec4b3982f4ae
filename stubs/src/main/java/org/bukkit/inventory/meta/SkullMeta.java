/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    PlayerProfile getOwnerProfile();

    void setOwnerProfile(PlayerProfile profile);
}
