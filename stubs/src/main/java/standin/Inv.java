/* Part of the stand-in server (stubs/): an inventory with its holder and title. */
package standin;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class Inv implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final String title;

    Inv(InventoryHolder holder, int size, String title) {
        // Any size from 0 to 54 passes here, unlike Bukkit's chest inventories, which need a
        // multiple of 9.
        if (size < 0 || size > 54) throw new IllegalArgumentException("Size " + size + " is no inventory size");
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /** A player's own inventory: 36 storage slots. */
    static final class Own extends Inv implements PlayerInventory {
        /**
         * Holds only the 36 storage slots, so getSize gives 36, where a Bukkit player inventory
         * also counts armor and off-hand, 41.
         */
        Own(InventoryHolder player) {
            super(player, 36, "Inventory");
        }
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return slots.clone();
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Too many items: " + items.length);
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** Tops up similar stacks first, then fills empty slots. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int amount = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] != null && slots[slot].isSimilar(item) && slots[slot].getAmount() < max) {
                    int fit = Math.min(amount, max - slots[slot].getAmount());
                    slots[slot].setAmount(slots[slot].getAmount() + fit);
                    amount -= fit;
                }
            }
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] == null) {
                    int fit = Math.min(amount, max);
                    slots[slot] = item.clone();
                    slots[slot].setAmount(fit);
                    amount -= fit;
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(index, rest);
            }
        }
        return left;
    }
}
