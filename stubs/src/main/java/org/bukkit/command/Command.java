/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
