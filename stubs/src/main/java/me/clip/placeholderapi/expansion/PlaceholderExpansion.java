/* Stand-in for PlaceholderAPI (no registry here serves it): the members SKBillford calls, own code. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** One identifier's placeholders. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value of %identifier_params%, or null for an unknown one. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Records the expansion with PlaceholderAPI. */
    public boolean register() {
        return PlaceholderAPI.register(this);
    }
}
