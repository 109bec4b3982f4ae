/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.configuration;

/** The root section. */
public class MemoryConfiguration extends MemorySection {
    public MemoryConfiguration() {
        super("");
    }
}
