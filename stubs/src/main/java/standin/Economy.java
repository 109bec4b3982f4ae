/* Part of the stand-in server (stubs/): a small in-memory economy, registered under the plugin Vault. */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/**
 * A player never seen reads as 0; withdraw fails on a negative amount or short funds, deposit on a
 * negative amount, leaving the balance unchanged.
 */
public final class Economy implements net.milkbowl.vault.economy.Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public void setBalance(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || balance < amount) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        }
        setBalance(player, balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "Negative amount");
        setBalance(player, getBalance(player) + amount);
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }
}
