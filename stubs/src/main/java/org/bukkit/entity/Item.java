/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item lying in the world. */
public interface Item extends Entity {
    ItemStack getItemStack();
}
