/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player looks at: a top inventory over the player's own. */
public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();

    /** The inventory a raw slot lies in. */
    Inventory getInventory(int rawSlot);

    /** A raw slot as the slot of its own inventory. */
    int convertSlot(int rawSlot);
}
