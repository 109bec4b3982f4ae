/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a raw slot of a view: the top inventory first, then the player's; negative is outside. */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public Inventory getClickedInventory() {
        return rawSlot < 0 ? null : view.getInventory(rawSlot);
    }

    public int getSlot() {
        return view.convertSlot(rawSlot);
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }
}
