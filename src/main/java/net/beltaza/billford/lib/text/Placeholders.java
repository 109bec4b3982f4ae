package net.beltaza.billford.lib.text;

import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** PlaceholderAPI's placeholders, where PlaceholderAPI runs; otherwise the text stays as it is. */
public final class Placeholders {

    /** Der Spieler, fuer den gerade ein Menue gezeichnet wird. */
    private static final ThreadLocal<Player> BETRACHTER = new ThreadLocal<>();

    private Placeholders() {}

    public static String apply(Player player, String text) {
        if (text == null || player == null || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    /** Runs a menu's drawing with {@code player} as the one {@link #imMenue} fills for. */
    public static void zeichneFuer(Player player, Runnable draw) {
        Player vorher = BETRACHTER.get();
        BETRACHTER.set(player);
        try {
            draw.run();
        } finally {
            if (vorher == null) BETRACHTER.remove();
            else BETRACHTER.set(vorher);
        }
    }

    /** Fills the placeholders for the player a menu is being drawn for. */
    public static String imMenue(String text) {
        return apply(BETRACHTER.get(), text);
    }

    public static List<String> imMenue(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(imMenue(line));
        return out;
    }
}
