/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

public interface ArmorMeta extends ItemMeta {
    ArmorTrim getTrim();

    void setTrim(ArmorTrim trim);
}
