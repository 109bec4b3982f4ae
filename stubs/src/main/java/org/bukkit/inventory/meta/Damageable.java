/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();

    void setDamage(int damage);
}
