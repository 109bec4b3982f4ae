/*
 * Reads each child section of an offers config into an Offer, skipping and logging any offer with
 * no reward block, an unusable reward item, a bad requirement line or no price at all. Accepted
 * offers are kept twice: in file order for rotation and listing, and in a map under the
 * lower-cased id for case-insensitive lookup. pick chooses the next offer either by stepping
 * through the file order after the previous id, or by a weighted random draw that can leave the
 * previous offer out.
 */
package net.beltaza.billford;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import net.beltaza.billford.lib.item.Items;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Loads and serves the offers, and picks which one comes next. */
public final class OfferBook {

    /**
     * Keys are lower-cased ids; two ids that differ only in case both stay in ordered, while this
     * map keeps the later one.
     */
    private final Map<String, Offer> byId = new LinkedHashMap<>();
    private final List<Offer> ordered = new ArrayList<>();

    public OfferBook(ConfigurationSection offers, Logger logger) {
        // With no section the book stays empty, so isEmpty is true and pick returns null.
        if (offers == null) {
            return;
        }

        for (String id : offers.getKeys(false)) {
            ConfigurationSection section = offers.getConfigurationSection(id);
            if (section == null) {
                continue;
            }

            Offer offer = read(id, section, logger);
            if (offer != null) {
                byId.put(id.toLowerCase(Locale.ROOT), offer);
                ordered.add(offer);
            }
        }
    }

    private static Offer read(String id, ConfigurationSection s, Logger logger) {
        // -------- the item that is handed out --------
        ConfigurationSection reward = s.getConfigurationSection("gives");
        if (reward == null) {
            logger.warning("Offer '" + id + "' has no `gives:` block - skipped.");
            return null;
        }

        // An unusable reward item skips the whole offer.
        ItemStack stack = Items.read(reward, logger, Map.of());
        if (stack == null) {
            logger.warning("Offer '" + id + "' has an unusable reward item - skipped. Nothing is worse"
                    + " than handing out the wrong item for a real payment.");
            return null;
        }

        // -------- what has to be paid --------
        List<Offer.Requirement> requires = new ArrayList<>();
        // A single bad requirement line rejects the whole offer, not just that line.
        for (Map<?, ?> one : s.getMapList("requires")) {
            Offer.Requirement req = requirement(id, one, logger);
            if (req == null) {
                return null;
            }
            requires.add(req);
        }

        // A negative cost is clamped to 0, so an offer with cost -5 and no requirements is skipped
        // as free.
        double cost = Math.max(0, s.getDouble("cost", 0));

        if (requires.isEmpty() && cost <= 0) {
            logger.warning("Offer '" + id + "' costs nothing at all - skipped. A free item on a"
                    + " timer belongs in a crate plugin, not in a trade.");
            return null;
        }

        // Only a warning: the offer is still built with every requirement.
        if (requires.size() > 9) {
            logger.warning("Offer '" + id + "' lists " + requires.size() + " requirements; the trade"
                    + " grid holds nine. The rest are still charged but are not shown - shorten the list.");
        }

        return new Offer(
                id,
                s.getString("name", id),
                List.copyOf(requires),
                cost,
                stack,
                s.getString("permission", ""),
                Math.max(0, s.getDouble("weight", 1.0)),
                Math.max(0, s.getInt("stock", 0)),
                Math.max(0, s.getInt("per-player", 0)));
    }

    private static Offer.Requirement requirement(String id, Map<?, ?> one, Logger logger) {
        Object materialKey = one.get("material");
        if (materialKey == null) {
            logger.warning("A `requires:` line of offer '" + id + "' has no material.");
            return null;
        }

        // Upper-casing lets lower-case config values such as "iron_ingot" resolve to IRON_INGOT.
        Material material = Material.matchMaterial(String.valueOf(materialKey).toUpperCase(Locale.ROOT));
        if (material == null || material.isAir() || !material.isItem()) {
            logger.warning("Offer '" + id + "' asks for '" + materialKey + "', which is not an item"
                    + " on this server version - the offer was skipped.");
            return null;
        }

        int amount = 1;
        // An amount that is not a number, such as the string "3", leaves the default of 1; a
        // decimal such as 2.7 is cut to 2.
        if (one.get("amount") instanceof Number number) {
            amount = number.intValue();
        }
        if (amount < 1) {
            // A zero-amount requirement would be a free trade, so the offer is refused.
            logger.warning("Offer '" + id + "' asks for " + amount + " x " + material
                    + " - an amount below one would be a free trade. Offer skipped.");
            return null;
        }

        String display = one.get("name") == null ? pretty(material) : String.valueOf(one.get("name"));
        // Only a real boolean true counts; the string "true" leaves ignoreMeta false.
        boolean ignoreMeta = Boolean.TRUE.equals(one.get("ignore-meta"));

        return new Offer.Requirement(material, amount, display, ignoreMeta);
    }

    /** "IRON_SWORD" -> "Iron Sword" when no name is given. */
    private static String pretty(Material material) {
        StringBuilder out = new StringBuilder();
        for (String word : material.name().toLowerCase(Locale.ROOT).split("_")) {
            // Doubled or trailing underscores give empty words, which are dropped so no extra
            // spaces appear.
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    // ---------------------------------------------------------------------------------------- access

    public boolean isEmpty() {
        return ordered.isEmpty();
    }

    public int size() {
        return ordered.size();
    }

    public List<Offer> all() {
        // A copy, so callers cannot reorder or change the rotation list.
        return List.copyOf(ordered);
    }

    public Offer byId(String id) {
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    /** Whether a player may take this offer: no permission set, or the player has it. */
    public static boolean allowed(Player player, Offer offer) {
        return offer.permission().isEmpty() || player.hasPermission(offer.permission());
    }

    // --------------------------------------------------------------------------------------- picking

    /**
     * Picks the next offer.
     *
     * @param previous     the offer that ran last
     * @param random       true draws by weight; false goes round the list in file order
     * @param avoidRepeat  random draw only: leaves the previous offer out of the draw
     */
    public Offer pick(String previous, boolean random, boolean avoidRepeat) {
        if (ordered.isEmpty()) {
            return null;
        }
        // A lone offer is returned in either mode, even when avoidRepeat would exclude it.
        if (ordered.size() == 1) {
            return ordered.get(0);
        }

        if (!random) {
            // Stays -1 when previous is null or no longer exists, so the rotation restarts at
            // index 0; with three offers and previous at index 2, (2 + 1) % 3 wraps back to 0.
            int at = -1;
            for (int i = 0; i < ordered.size(); i++) {
                if (ordered.get(i).id().equalsIgnoreCase(previous)) {
                    at = i;
                    break;
                }
            }
            return ordered.get((at + 1) % ordered.size());
        }

        List<Offer> pool = new ArrayList<>(ordered);
        if (avoidRepeat && previous != null) {
            pool.removeIf(offer -> offer.id().equalsIgnoreCase(previous));
            // Empty only when every offer has the previous id, so the full list is drawn from
            // instead of returning nothing.
            if (pool.isEmpty()) {
                pool = new ArrayList<>(ordered);
            }
        }

        double total = 0;
        for (Offer offer : pool) {
            total += offer.weight();
        }
        // All weights zero: every offer in the pool is equally likely.
        if (total <= 0) {
            return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
        }

        // The roll lies in [0, total) and each weight is subtracted in turn; with weights 1 and 3,
        // a roll of 2.5 leaves 1.5 after the first offer and -1.5 after the second, so the second
        // is chosen.
        double roll = ThreadLocalRandom.current().nextDouble(total);
        for (Offer offer : pool) {
            roll -= offer.weight();
            if (roll <= 0) {
                return offer;
            }
        }
        // Reached only if floating-point rounding leaves the roll slightly above zero after the
        // last weight.
        return pool.get(pool.size() - 1);
    }
}
