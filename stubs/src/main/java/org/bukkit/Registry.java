/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;

import standin.Trim;

public interface Registry<T extends Keyed> {
    Registry<Enchantment> ENCHANTMENT = Enchantment::getByKey;
    Registry<TrimPattern> TRIM_PATTERN = key -> Trim.pattern(key);
    Registry<TrimMaterial> TRIM_MATERIAL = key -> Trim.material(key);

    T get(NamespacedKey key);
}
