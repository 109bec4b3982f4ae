/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    void updateInventory();

    void playSound(Location location, String sound, float volume, float pitch);

    Spigot spigot();

    /** Spigot's additions: messages in a chosen position, such as the action bar. */
    abstract class Spigot {
        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
