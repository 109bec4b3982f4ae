/* Stand-in for Vault's economy API (no registry here serves it): the members EconomyHook calls, own code. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy that a plugin provides through the services manager. */
public interface Economy {
    String getName();

    double getBalance(OfflinePlayer player);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
