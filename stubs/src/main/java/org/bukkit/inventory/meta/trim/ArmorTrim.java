/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory.meta.trim;

import java.io.Serializable;
import java.util.Objects;

public class ArmorTrim implements Serializable {
    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(TrimMaterial material, TrimPattern pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    public TrimPattern getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmorTrim trim && trim.material.equals(material) && trim.pattern.equals(pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, pattern);
    }
}
