/* Part of the stand-in server (stubs/): what a player looks at, top inventory over their own. */
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * convertSlot just subtracts the top size, unlike Bukkit, which reorders the hotbar slots of a
 * player's inventory.
 */
record View(Inv top, Inv bottom, HumanEntity player) implements InventoryView {
    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return top.title;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top;
        return rawSlot < top.getSize() + bottom.getSize() ? bottom : null;
    }

    @Override
    public int convertSlot(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }
}
