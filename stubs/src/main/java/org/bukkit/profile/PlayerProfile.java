/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.profile;

public interface PlayerProfile {
    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);
}
