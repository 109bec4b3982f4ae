/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.enchantments;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class Enchantment implements Keyed, Serializable {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment SHARPNESS = of("sharpness");
    public static final Enchantment UNBREAKING = of("unbreaking");
    public static final Enchantment EFFICIENCY = of("efficiency");
    public static final Enchantment PROTECTION = of("protection");
    public static final Enchantment MENDING = of("mending");

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    private static Enchantment of(String name) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(name));
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** One instance per key, also after an item was read back from its stream. */
    private Object readResolve() {
        return BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
