/* Part of the stand-in server (stubs/): the armour trims its registries know. */
package standin;

import java.io.Serializable;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;

/**
 * Knows only three patterns and three materials in the minecraft namespace; any other key, or
 * null, gives null.
 */
public record Trim(NamespacedKey key) implements TrimMaterial, TrimPattern, Serializable {
    private static final Set<String> PATTERNS = Set.of("ward", "coast", "sentry");
    private static final Set<String> MATERIALS = Set.of("emerald", "gold", "diamond");

    public static Trim pattern(NamespacedKey key) {
        return known(key, PATTERNS);
    }

    public static Trim material(NamespacedKey key) {
        return known(key, MATERIALS);
    }

    private static Trim known(NamespacedKey key, Set<String> names) {
        return key != null && key.getNamespace().equals("minecraft") && names.contains(key.getKey()) ? new Trim(key) : null;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
