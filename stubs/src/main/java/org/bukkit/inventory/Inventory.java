/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    /** Stores what fits; returns what did not, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
