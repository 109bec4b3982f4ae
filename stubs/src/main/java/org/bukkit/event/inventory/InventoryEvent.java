/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView view;

    protected InventoryEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }
}
