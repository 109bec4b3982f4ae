package net.beltaza.billford.lib.platform;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Work for every online player. */
public final class Players {

    private Players() {}

    /** Runs {@code action} for every online player, each on that player's scheduler. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(plugin, player, () -> action.accept(player));
        }
    }
}
