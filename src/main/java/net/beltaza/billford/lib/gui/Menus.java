package net.beltaza.billford.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import net.beltaza.billford.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Gemeinsame Menue-Hilfen ueber alle Plugins.
 */
public final class Menus {

    private Menus() {}

    /**
     * Schliesst bei allen Spielern das offene Inventar, dessen Holder {@code passt}
     * erfuellt. Laeuft das Plugin noch, geschieht das ueber den Scheduler des
     * Spielers, sonst sofort.
     *
     * @param besitzer das Plugin, ueber dessen Scheduler geschlossen wird
     */
    public static void closeAll(Plugin besitzer, Predicate<InventoryHolder> passt) {
        // A snapshot, so the loop does not iterate the live online list.
        List<Player> spieler = List.copyOf(Bukkit.getOnlinePlayers());
        // Tasks cannot be scheduled for a disabled plugin, so during shutdown the inventories are
        // closed directly instead.
        boolean laeuft = besitzer.isEnabled();
        for (Player p : spieler) {
            if (laeuft) {
                Scheduler.atEntity(besitzer, p, () -> schliesse(p, passt));
            } else {
                try {
                    schliesse(p, passt);
                } catch (RuntimeException nichtMehrSicher) {
                    Bukkit.getLogger().fine("[SK] " + besitzer.getName()
                            + ": Menue von " + p.getName()
                            + " liess sich beim Herunterfahren nicht schliessen: "
                            + nichtMehrSicher);
                }
            }
        }
    }

    private static void schliesse(Player der, Predicate<InventoryHolder> passt) {
        // Checked when the task runs, because the player may have switched inventories since it
        // was scheduled.
        InventoryHolder halt = der.getOpenInventory().getTopInventory().getHolder();
        if (halt != null && passt.test(halt)) {
            der.closeInventory();
        }
    }
}
