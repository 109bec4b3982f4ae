/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;

public interface TrimMaterial extends Keyed {
}
