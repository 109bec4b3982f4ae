package net.beltaza.billford.lib.gui;

import net.beltaza.billford.lib.platform.Scheduler;
import net.beltaza.billford.lib.text.Placeholders;
import net.beltaza.billford.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base for all SK inventory menus.
 *
 * <p>Registers itself as the inventory's holder, so that {@link MenuListener}
 * can find it and route clicks and closes to it.
 *
 * <p><b>Click protection by default:</b> {@code cancelByDefault()} is true, so
 * {@link #handleClick} cancels every click while this menu is open - top
 * inventory and player inventory alike. Override it to allow clicks.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private Inventory inventory;
    // Gesetzt, solange getInventory() das Inventar baut: liest title()/rows()
    // dabei selbst getInventory(), wird laut abgebrochen statt rekursiv zu bauen.
    private boolean creating;
    // Der letzte Klick, den onClick trotz cancelByDefault() erlaubt hat; MenuListener laesst ihn so.
    private InventoryClickEvent erlaubt;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    /** Draws the menu's items into its inventory. */
    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent e);

    protected void onClose(InventoryCloseEvent e) {}

    /**
     * Should this menu cancel every click by default? Override to change.
     */
    protected boolean cancelByDefault() {
        return true;
    }

    public Inventory getInventory() {
        if (inventory == null) {
            // Set only while title()/rows() run below, so this catches them calling getInventory()
            // on themselves.
            if (creating) {
                throw new IllegalStateException(getClass().getSimpleName()
                        + ".title() or .rows() reads the menu's own inventory, which does"
                        + " not exist yet. Use inventoryOrNull() there and handle null.");
            }
            creating = true;
            try {
                // The menu is the holder so MenuListener can find it. rows() must give a size
                // Bukkit accepts: 1 to 6 rows, 9 to 54 slots.
                inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(Placeholders.apply(viewer, title())));
            } finally {
                // Reset even if title() or rows() throws, so a later call can try again instead of
                // hitting the re-entry error.
                creating = false;
            }
        }
        // Built only once; later changes to title() or rows() do not reach an existing inventory.
        return inventory;
    }

    /**
     * Das Inventar, sofern es schon gebaut ist, sonst {@code null}. Fuer
     * {@link #title()} und {@link #rows()} -- die zum Bauen von getInventory()
     * gehoeren, also dort nicht es selbst aufrufen duerfen.
     */
    protected Inventory inventoryOrNull() {
        return inventory;
    }

    public void open() {
        // Items are drawn before the window opens, so the first view is already filled.
        Placeholders.zeichneFuer(viewer, this::draw);
        viewer.openInventory(getInventory());
    }

    /** Redraws the items into the already open inventory. */
    public void refresh() {
        Placeholders.zeichneFuer(viewer, this::draw);
        // Only the items are redrawn; title and size stay as they were when the inventory was
        // first built.
        viewer.updateInventory();
    }

    /**
     * Fuehrt {@code tun} spaeter ueber den Scheduler des Betrachters aus statt
     * direkt im Handler. Laesst sich die Aufgabe nicht einplanen, wird sie
     * verworfen und nur auf FINE protokolliert.
     */
    protected void spaeter(Runnable tun) {
        // The plugin is the one whose class loader loaded this menu's subclass.
        Plugin plugin = JavaPlugin.getProvidingPlugin(getClass());
        try {
            Scheduler.atEntity(plugin, viewer, tun);
        } catch (RuntimeException gehtNicht) {
            plugin.getLogger().fine("Menue-Klick verworfen: " + gehtNicht);
        }
    }

    // --- MenuListener-Anbindung ---

    final void handleClick(InventoryClickEvent e) {
        // Cancelled before onClick runs, so onClick can still un-cancel a click it wants to allow.
        if (cancelByDefault()) e.setCancelled(true);
        onClick(e);
        erlaubt = e.isCancelled() ? null : e;
    }

    /** Hat onClick diesen Klick selbst erlaubt? */
    final boolean erlaubt(InventoryClickEvent e) {
        return e == erlaubt;
    }

    final void handleClose(InventoryCloseEvent e) {
        onClose(e);
    }

    /** Wurde im OBEREN Inventar (dem des Menues) geklickt? */
    protected boolean clickedTopInventory(InventoryClickEvent e) {
        // Clicks outside the window have no clicked inventory and count as not in the top
        // inventory.
        return e.getClickedInventory() != null
                && e.getClickedInventory().equals(getInventory());
    }

    /**
     * Gehoert dieses Menue zum angegebenen Plugin?
     *
     * Die Antwort folgt dem Paket: das Menue gehoert dazu, wenn seine Klasse im
     * Paket der Plugin-Klasse oder in einem Unterpaket davon liegt.
     */
    public final boolean isOwnedBy(Plugin plugin) {
        if (plugin == null) return false;
        String meins = plugin.getClass().getPackageName();
        String datt = getClass().getPackageName();
        // The "." check keeps package "a.b" from owning menus in "a.bc".
        return datt.equals(meins) || datt.startsWith(meins + ".");
    }
}
