/*
 * Turns configured text into what players see. apply fills {key} tokens from a map. chat first
 * turns &#RRGGBB into hex colour codes and then turns & codes into the server's colour codes, and
 * item, lore and actionBar all go through chat. If tokens are filled before chat runs, the filled
 * values may carry & codes too.
 */
package net.beltaza.billford.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/** {key} tokens and colour codes (&a, &#RRGGBB). */
public final class Text {

    /**
     * A token is a pair of braces around one or more characters that are neither braces nor
     * whitespace, so {offer} matches while { } and {a b} stay plain text.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([^{}\\s]+)}");
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    private Text() {}

    /** Fills every {key} that {@code values} knows; unknown tokens stay as written. */
    public static String apply(String text, Map<String, String> values) {
        // With null or empty values the text comes back unchanged, which is the same result as
        // every token being unknown.
        if (text == null || values == null || values.isEmpty()) return text;
        Matcher token = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (token.find()) {
            String value = values.get(token.group(1));
            // quoteReplacement keeps $ and backslashes in values literal; an unknown token is put
            // back as its full match, e.g. {nope} stays {nope}.
            token.appendReplacement(out, Matcher.quoteReplacement(value == null ? token.group() : value));
        }
        token.appendTail(out);
        return out.toString();
    }

    public static List<String> apply(List<String> lines, Map<String, String> values) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(apply(line, values));
        return out;
    }

    /** & colour codes and &#RRGGBB to the server's colour codes. */
    public static String chat(String text) {
        if (text == null) return null;
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            // Only exactly six hex digits match, e.g. &#00FF00 becomes the code of
            // ChatColor.of("#00FF00"); shorter forms are left for the & pass.
            hex.appendReplacement(out, Matcher.quoteReplacement(ChatColor.of("#" + hex.group(1)).toString()));
        }
        hex.appendTail(out);
        // An & followed by a colour or format letter becomes a section-sign code; any other & is
        // left as written.
        return ChatColor.translateAlternateColorCodes('&', out.toString());
    }

    public static String item(String text) {
        return chat(text);
    }

    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(chat(line));
        return out;
    }

    /** Shows the coloured text in the player's action bar. */
    public static void actionBar(Player player, String text) {
        // The text is coloured into legacy codes first and then parsed into components, which is
        // the form the action-bar message takes.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }
}
