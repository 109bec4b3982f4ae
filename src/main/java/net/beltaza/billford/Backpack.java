package net.beltaza.billford;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

/** Examines and edits a player's main inventory, where their barter items live. */
final class Backpack {
    private Backpack() {
    }

    /** A private copy of the contents, with every stack cloned. */
    static ItemStack[] snapshot(ItemStack[] contents) {
        // Each stack is cloned, so changing the copy never touches the live inventory; empty slots
        // stay null.
        var copy = new ItemStack[contents.length];
        for (var i = 0; i < contents.length; i++) {
            copy[i] = contents[i] == null ? null : contents[i].clone();
        }
        return copy;
    }

    /** Does this stack pass for the wanted item? */
    static boolean matches(ItemStack stack, Offer.Requirement requirement) {
        if (stack == null || stack.getType() != requirement.material()) {
            return false;
        }
        if (requirement.ignoreMeta()) {
            return true;
        }

        var plain = Decoration.plain(stack);
        if (!plain.getEnchantments().isEmpty()) {
            return false;
        }
        var meta = plain.getItemMeta();
        if (meta == null) {
            return true;
        }

        // Unless ignoreMeta is set, a stack with enchantments, a custom name, lore, model data or
        // damage never counts as the wanted item.
        return !meta.hasDisplayName()
                && !meta.hasLore()
                && !meta.hasCustomModelData()
                && !(meta instanceof Damageable damage && damage.hasDamage());
    }

    /** How many of the wanted item the backpack holds. */
    static int count(ItemStack[] contents, Offer.Requirement requirement) {
        var total = 0;
        for (var stack : contents) {
            if (matches(stack, requirement)) {
                total += stack.getAmount();
                // Summing stops at half of Integer.MAX_VALUE so that adding one more stack cannot
                // overflow int. Past that point the result is only a lower bound.
                if (total >= Integer.MAX_VALUE / 2) {
                    return total;
                }
            }
        }
        return total;
    }

    /** Takes the wanted item out of the given contents. True if the whole amount
     *  was found and removed. */
    static boolean remove(ItemStack[] contents, Offer.Requirement requirement) {
        // The array is edited in place even when this returns false, so anything already taken
        // stays taken. Pass a snapshot if a partial removal must be thrown away.
        var left = requirement.amount();
        for (var slot = 0; slot < contents.length && left > 0; slot++) {
            var stack = contents[slot];
            if (!matches(stack, requirement)) {
                continue;
            }
            var taken = Math.min(left, stack.getAmount());
            left -= taken;
            // A stack that is used up is cleared to null rather than left at amount zero.
            if (taken >= stack.getAmount()) {
                contents[slot] = null;
            } else {
                stack.setAmount(stack.getAmount() - taken);
            }
        }
        return left == 0;
    }

    /** Puts a stack into the contents. Returns what did not fit, or null when
     *  everything was stored. */
    static ItemStack add(ItemStack[] contents, ItemStack stack) {
        var left = stack.getAmount();
        // The cap is at least 1, so every new slot holds at least one item even if the max stack
        // size is reported as zero.
        var cap = Math.max(1, stack.getMaxStackSize());

        // The first pass tops up similar stacks so items merge. Empty slots are used only after
        // that.
        for (var slot = 0; slot < contents.length && left > 0; slot++) {
            var existing = contents[slot];
            if (existing == null || !existing.isSimilar(stack)) {
                continue;
            }
            var room = cap - existing.getAmount();
            if (room > 0) {
                var fit = Math.min(room, left);
                existing.setAmount(existing.getAmount() + fit);
                left -= fit;
            }
        }

        for (var slot = 0; slot < contents.length && left > 0; slot++) {
            // An air stack counts as an empty slot.
            if (contents[slot] == null || contents[slot].getType().isAir()) {
                // New slots get clones, so the caller's stack itself is never placed into the
                // contents.
                var piece = stack.clone();
                var fit = Math.min(cap, left);
                piece.setAmount(fit);
                contents[slot] = piece;
                left -= fit;
            }
        }

        if (left <= 0) {
            return null;
        }
        // The leftover is a clone holding the unplaced amount, for example 70 given with 64 placed
        // returns 6. The given stack keeps its amount.
        var rest = stack.clone();
        rest.setAmount(left);
        return rest;
    }
}
