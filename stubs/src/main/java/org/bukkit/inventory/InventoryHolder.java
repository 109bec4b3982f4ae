/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
