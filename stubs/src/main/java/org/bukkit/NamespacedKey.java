/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Serializable {
    public static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // This stub checks only the allowed characters, while Bukkit's constructor also throws
        // when the whole "namespace:key" text is 256 characters or longer.
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or "key" (minecraft); null when it is no valid key. */
    public static NamespacedKey fromString(String text) {
        String[] parts = text.split(":", -1);
        try {
            if (parts.length == 1) return minecraft(parts[0]);
            if (parts.length == 2) return new NamespacedKey(parts[0].isEmpty() ? MINECRAFT : parts[0], parts[1]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
