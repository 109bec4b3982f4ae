/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder, CommandSender {
    @Override
    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);

    InventoryView getOpenInventory();

    void closeInventory();
}
