/*
 * Answers skbillford placeholder requests by reading the plugin's current offer and shared store
 * at request time. Offer-wide keys answer even when the player is offline or null. Every other key
 * needs an online player and otherwise yields an empty string, and unrecognised keys return null.
 * When there is no offer, keys fall back to noneText, an empty string or 0, depending on the key.
 */
package net.beltaza.billford;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.billford.lib.economy.EconomyHook;

import org.bukkit.OfflinePlayer;

/** The %skbillford_...% placeholders. */
final class BillfordPlaceholders extends PlaceholderExpansion {
    private final BillfordPlugin plugin;

    private BillfordPlaceholders(BillfordPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the registration result so the caller can tell whether the expansion was accepted.
     */
    static boolean register(BillfordPlugin plugin) {
        return new BillfordPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skbillford";
    }

    @Override
    public String getAuthor() {
        return "Northwind Works";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // survives /papi reload without being re-registered
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String params) {
        var offer = plugin.current();
        // Keys are matched without regard to case.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "offer" -> offer == null ? plugin.noneText() : offer.name();
            case "offer_id" -> offer == null ? "" : offer.id();
            case "reward" -> offer == null ? plugin.noneText() : BillfordPlugin.rewardName(offer);
            case "reward_amount" -> offer == null ? "0" : String.valueOf(offer.reward().getAmount());
            case "cost" -> offer == null || !offer.needsEconomy() ? plugin.noneText() : EconomyHook.format(offer.cost());
            case "cost_raw" -> offer == null ? "0" : String.valueOf(offer.cost());
            // A stock of zero or less means unlimited and renders as empty. For example, a stock
            // of 10 with 12 used shows 0 for stock_left, never a negative number.
            case "stock" -> offer == null || offer.stock() <= 0 ? "" : String.valueOf(offer.stock());
            case "stock_left" -> offer == null || offer.stock() <= 0
                    ? "" : String.valueOf(Math.max(0, offer.stock() - plugin.store().used()));

            case "next" -> plugin.offerValues(offer).get("next");
            // Time until the next rotation, clamped at zero once nextAt has passed.
            case "next_seconds" -> Interval.seconds(Math.max(0L, plugin.store().nextAt() - System.currentTimeMillis()));

            default -> {
                var player = offlinePlayer == null ? null : offlinePlayer.getPlayer();
                if (player == null) {
                    yield ""; // player-specific placeholders need someone online
                }
                // Reached only for keys not handled above, and only when the player is online.
                yield switch (params.toLowerCase(Locale.ROOT)) {
                    case "cooldown" -> plugin.values(player, offer).get("cooldown");
                    case "cooldown_seconds" -> Interval.seconds(plugin.cooldownLeft(player));
                    // True only if there is an offer, no cooldown remains, the player is allowed
                    // the offer, the per-player limit is not reached (0 or less means none) and
                    // stock is not used up. For example, perPlayer 3 with 3 trades this rotation
                    // gives false.
                    case "can_trade" -> String.valueOf(offer != null && plugin.cooldownLeft(player) <= 0
                            && OfferBook.allowed(player, offer)
                            && (offer.perPlayer() <= 0
                                    || plugin.store().tradesThisRotation(player.getUniqueId()) < offer.perPlayer())
                            && (offer.stock() <= 0 || plugin.store().used() < offer.stock()));
                    case "trades_left" -> plugin.values(player, offer).get("trades_left");
                    case "trades_total" -> String.valueOf(plugin.store().get(player.getUniqueId()).total());
                    case "waiting" -> String.valueOf(plugin.owed().count(player.getUniqueId()));
                    // Unrecognised keys return null.
                    default -> null;
                };
            }
        };
    }
}
