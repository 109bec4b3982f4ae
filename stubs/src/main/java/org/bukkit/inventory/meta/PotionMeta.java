/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);
}
