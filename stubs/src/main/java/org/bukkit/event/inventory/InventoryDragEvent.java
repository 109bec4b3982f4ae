/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
