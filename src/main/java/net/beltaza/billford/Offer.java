package net.beltaza.billford;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * One trade Billford knows about.
 *
 * @param weight   relative chance in {@code random} mode; ignored in {@code order} mode
 * @param stock    global stock for this offer; 0 = unlimited
 * @param perPlayer trades allowed for one player; 0 = unlimited
 */
public record Offer(
        String id,
        String name,
        List<Requirement> requires,
        double cost,
        ItemStack reward,
        String permission,
        double weight,
        int stock,
        int perPlayer) {

    /** One line of what has to be handed over. */
    public record Requirement(Material material, int amount, String name, boolean ignoreMeta) {
    }

    /** How many requirement lines there are. */
    public int lines() {
        // The list may hold more than the nine lines the trade grid shows; every line is still
        // charged.
        return requires.size();
    }

    public boolean needsEconomy() {
        // OfferBook clamps the cost at zero, so a negative configured cost never needs an economy.
        return cost > 0;
    }

    /**
     * The reward stack handed to the player. Always a clone, so the stored template is never handed
     * out itself.
     */
    public ItemStack rewardCopy() {
        return reward.clone();
    }
}
