/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    boolean isChunkLoaded(int x, int z);

    Item dropItemNaturally(Location location, ItemStack item);
}
