/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit;

import java.util.Locale;

/** The materials the bundled files and the tests name; max stack size, and whether it is an item. */
public enum Material {
    AIR(64), STONE(64), COBBLESTONE(64), DIRT(64), OAK_LOG(64), OAK_PLANKS(64), WHEAT(64), BREAD(64),
    CARROT(64), POTATO(64), APPLE(64), GOLDEN_APPLE(64), COAL(64), IRON_INGOT(64), GOLD_INGOT(64),
    DIAMOND(64), EMERALD(64), REDSTONE(64), LAPIS_LAZULI(64), STRING(64), FEATHER(64), LEATHER(64),
    BONE(64), ROTTEN_FLESH(64), GUNPOWDER(64), ENDER_PEARL(16), BLAZE_ROD(64), EXPERIENCE_BOTTLE(64),
    DIAMOND_SWORD(1), IRON_SWORD(1), DIAMOND_PICKAXE(1), DIAMOND_CHESTPLATE(1), IRON_HELMET(1),
    POTION(1), FIREWORK_ROCKET(64), PLAYER_HEAD(64), ELYTRA(1), TOTEM_OF_UNDYING(1), NETHER_STAR(64),
    GRAY_STAINED_GLASS_PANE(64), BLACK_STAINED_GLASS_PANE(64), LIME_CONCRETE(64), EMERALD_BLOCK(64),
    BARRIER(64), CHEST(64), HOPPER(64), BOOK(64), PAPER(64), CLOCK(64), SUNFLOWER(64),
    /** A block that is no item. */
    WATER(0);

    private final int maxStack;

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    public static Material matchMaterial(String name) {
        String plain = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return maxStack > 0;
    }

    public int getMaxStackSize() {
        return maxStack;
    }
}
