package net.beltaza.billford.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.billford.lib.sound.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Central inventory-click bridge. One {@code MenuListener} per plugin - it
 * reacts only to {@link Menu} instances owned by that plugin (see
 * {@link Menu#isOwnedBy}); all other inventories are ignored.
 */
public final class MenuListener implements Listener {

    /** Klicksound je Plugin, keyed am Plugin-Namen. */
    private static final Map<String, Sounds> SOUNDS = new ConcurrentHashMap<>();

    /**
     * SOUNDS is static and shared by every listener; each listener reads only its own plugin's
     * entry.
     */
    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("MenuListener needs the plugin whose menus it serves");
        }
        this.plugin = plugin;
    }

    /**
     * Setzt den Klicksound fuer die Menues des Plugins; {@code null} entfernt ihn.
     */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        if (plugin == null) return;
        if (sounds == null) SOUNDS.remove(plugin.getName());
        else SOUNDS.put(plugin.getName(), sounds);
    }

    /** Gehoert dieses Inventar zu einem unserer Menues? */
    private Menu ours(InventoryHolder holder) {
        return (holder instanceof Menu m && m.isOwnedBy(plugin)) ? m : null;
    }

    /**
     * HIGHEST with ignoreCancelled false, so the menu also sees clicks another plugin already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClick(InventoryClickEvent e) {
        // Routed by the top inventory, so clicks in the player's own inventory also reach the menu
        // while it is open.
        Menu menu = ours(e.getView().getTopInventory().getHolder());
        if (menu == null) return;
        playClick(e);
        menu.handleClick(e);
    }

    private void playClick(InventoryClickEvent e) {
        Sounds sounds = SOUNDS.get(plugin.getName());
        if (sounds == null || !(e.getWhoClicked() instanceof Player p)) return;
        // A negative raw slot is outside the window, and raw slots at or above the top size belong
        // to the player inventory; neither plays a sound.
        if (e.getRawSlot() < 0 || e.getRawSlot() >= e.getView().getTopInventory().getSize()) return;
        // Nur belegte Slots im oberen Inventar klicken hoerbar.
        ItemStack belegt = e.getCurrentItem();
        if (belegt != null && !belegt.getType().isAir()) sounds.play(p, "click");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent e) {
        Menu menu = ours(e.getView().getTopInventory().getHolder());
        if (menu == null) return;
        // A protected menu cancels the whole drag. Otherwise the drag is cancelled only if any
        // slot lands in the top inventory.
        if (menu.cancelByDefault()) {
            e.setCancelled(true);
            return;
        }
        int topSize = e.getView().getTopInventory().getSize();
        for (int slot : e.getRawSlots()) {
            if (slot < topSize) { e.setCancelled(true); return; }
        }
    }

    /**
     * Runs after every other priority; if a later handler un-cancelled a click in a protected
     * menu, it is cancelled again here. A click the menu's own onClick allowed stays allowed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onClickFinal(InventoryClickEvent e) {
        Menu menu = ours(e.getView().getTopInventory().getHolder());
        if (menu == null) return;
        if (menu.cancelByDefault() && !e.isCancelled() && !menu.erlaubt(e)) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        Menu menu = ours(e.getView().getTopInventory().getHolder());
        if (menu == null) return;
        menu.handleClose(e);
    }
}
