/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Extends only Cloneable here, while Bukkit's ItemMeta also extends ConfigurationSerializable and
 * PersistentDataHolder.
 */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    Set<ItemFlag> getItemFlags();

    void addItemFlags(ItemFlag... flags);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
