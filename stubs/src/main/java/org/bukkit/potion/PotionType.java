/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.potion;

public enum PotionType {
    WATER, SWIFTNESS, HEALING, STRENGTH, NIGHT_VISION
}
