/* Stand-in for PlaceholderAPI (no registry here serves it): the members SKBillford calls, own code. */
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Fills %identifier_params% through the registered expansions. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {}

    /** Unknown placeholders stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher found = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (found.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(found.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, found.group(2));
            found.appendReplacement(out, Matcher.quoteReplacement(value == null ? found.group() : value));
        }
        found.appendTail(out);
        return out.toString();
    }

    /** Called by {@link PlaceholderExpansion#register()}; false when the identifier is taken. */
    public static boolean register(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    }

    /** Forgets every expansion (PlaceholderAPI itself stops). */
    public static void unregisterAll() {
        EXPANSIONS.clear();
    }
}
