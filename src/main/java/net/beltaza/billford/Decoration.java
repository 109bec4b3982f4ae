package net.beltaza.billford;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Decoration that other plugins put on items: an item carrying data keys from one of the
 * configured namespaces ({@code trade.ignore-decoration-from}) can be reduced to a plain copy
 * without its lore and those keys.
 */
public final class Decoration {

    private static volatile Set<String> namespaces = Set.of("sksell");

    private Decoration() {
    }

    /** Rereads the namespace list; called from {@link BillfordPlugin}'s settings. */
    public static void configure(List<String> list) {
        // Entries are trimmed, lower-cased and de-duplicated, and blank entries are dropped.
        Set<String> fresh = new LinkedHashSet<>();
        for (String entry : list == null ? List.<String>of() : list) {
            if (entry != null && !entry.isBlank()) {
                fresh.add(entry.trim().toLowerCase(Locale.ROOT));
            }
        }
        // An immutable set is swapped in whole, so readers never see a half-built set.
        namespaces = Set.copyOf(fresh);
    }

    /** The configured namespaces. */
    public static Set<String> namespaces() {
        return namespaces;
    }

    /** A copy without lore and decoration keys when the item is marked; otherwise the item itself. */
    public static ItemStack plain(ItemStack item) {
        // An empty namespace list turns the reduction off.
        if (item == null || namespaces.isEmpty()) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        // Only items with lore and a key from a configured namespace are reduced.
        if (meta == null || !meta.hasLore()) {
            return item;
        }
        if (!isMarked(meta.getPersistentDataContainer())) {
            return item;
        }

        // The clone leaves the caller's item unchanged.
        ItemStack clean = item.clone();
        meta = clean.getItemMeta();
        meta.setLore(null);
        PersistentDataContainer data = meta.getPersistentDataContainer();
        // The keys are copied first, because removing from the container while iterating its key
        // set is not allowed.
        for (NamespacedKey key : new ArrayList<>(data.getKeys())) {
            if (namespaces.contains(key.getNamespace().toLowerCase(Locale.ROOT))) {
                data.remove(key);
            }
        }
        clean.setItemMeta(meta);
        return clean;
    }

    private static boolean isMarked(PersistentDataContainer data) {
        for (NamespacedKey key : data.getKeys()) {
            if (namespaces.contains(key.getNamespace().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
