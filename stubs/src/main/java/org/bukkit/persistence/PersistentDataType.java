/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.persistence;

/** How a value is kept in a container; here only the string type. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
