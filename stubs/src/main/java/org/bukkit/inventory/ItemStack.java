/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.Meta;

/** A stack: material, amount and a meta that getItemMeta hands out as a copy. */
public class ItemStack implements Cloneable, Serializable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta; null for air. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : Meta.forType(type);
    }

    public boolean hasItemMeta() {
        return meta != null && !((Meta) meta).isEmpty();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type
                && Objects.equals(hasItemMeta() ? meta : null, other.hasItemMeta() ? other.meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && stack.amount == amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + amount;
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
