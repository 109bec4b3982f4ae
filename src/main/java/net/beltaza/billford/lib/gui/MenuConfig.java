package net.beltaza.billford.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Things every plugin needs when building a menu from config:
 *
 * <ul>
 *   <li>Title + layout grid</li>
 *   <li>Item specs (buildable per symbol or per action)</li>
 *   <li>Pagination helpers (previous / next / filler)</li>
 *   <li>Token replacement in names and lore</li>
 * </ul>
 *
 * A typical node:
 *
 * <pre>
 * boerse:
 *   menu:
 *     title: "&amp;6Ankaufsb&#246;rse"
 *     filler-symbol: "-"
 *   layout:
 *   - "---------"
 *   - "---a-----"
 *   items:
 *     auction:
 *       material: GLOW_LICHEN
 *       symbol: "a"
 *       name: "&amp;aAnkaufsb&#246;rse &#8211; alle Rohstoffe"
 *       lore: [...]
 *       glow: true
 * </pre>
 *
 * Usage:
 *
 * <pre>{@code
 * MenuConfig menu = MenuConfig.load(section, "layout", getLogger());
 * menu.render(inv, Map.of("tag", "today"), 'a');
 * menu.slotsOfAction("page_previous").forEach(s -> inv.setItem(s, previousButton));
 * }</pre>
 */
public final class MenuConfig {

    private final String title;
    private final LayoutGrid layout;
    private final Map<Character, ItemSpec> bySymbol = new HashMap<>();
    private final Map<String, ItemSpec> byAction = new HashMap<>();
    private final char fillerSymbol;

    private MenuConfig(String title, LayoutGrid layout, char fillerSymbol) {
        this.title = title;
        this.layout = layout;
        this.fillerSymbol = fillerSymbol;
    }

    /** Loads a menu node. Falls back to Stone for unknown materials so the GUI still opens. */
    public static MenuConfig load(ConfigurationSection node, String layoutKey, Logger log) {
        String title = node.getString("menu.title", "Menu");
        String filler = node.getString("menu.filler-symbol", "-");
        // Only the first character is used; an empty value falls back to '-'.
        char fillerChar = (filler == null || filler.isEmpty()) ? '-' : filler.charAt(0);

        // The layout may be a list or a single string. A plain string yields an empty list here
        // and is read on the next line.
        List<String> layoutRows = node.getStringList(layoutKey);
        if (layoutRows.isEmpty()) {
            String single = node.getString(layoutKey, "");
            layoutRows = new ArrayList<>();
            // An empty layout leaves the list empty, and LayoutGrid then builds a single filler
            // row.
            if (!single.isEmpty()) layoutRows.add(single);
        }

        MenuConfig cfg = new MenuConfig(title, LayoutGrid.parse(layoutRows, fillerChar), fillerChar);

        ConfigurationSection items = node.getConfigurationSection("items");
        if (items != null) {
            for (String id : items.getKeys(false)) {
                ConfigurationSection itemNode = items.getConfigurationSection(id);
                // Entries under items that are not sections are skipped.
                if (itemNode == null) continue;
                ItemSpec spec = ItemSpec.from(itemNode, id, log);
                // Items without a symbol can only be reached by action. A repeated symbol or
                // action overwrites the earlier item.
                if (spec.symbol() != '\0') cfg.bySymbol.put(spec.symbol(), spec);
                cfg.byAction.put(spec.action(), spec);
            }
        }
        return cfg;
    }

    public String title()    { return title; }
    public LayoutGrid layout() { return layout; }
    public int rows()        { return layout.rows(); }

    public ItemSpec item(String action)          { return byAction.get(action); }

    public List<Integer> slotsOfAction(String action) {
        ItemSpec item = byAction.get(action);
        if (item == null) return List.of();
        return layout.slotsOf(item.symbol());
    }

    /**
     * Covers the previous buttons ("previous" / "page_previous") with the filler
     * on the first page and the next buttons ("next" / "page_next") on the last
     * page; with {@code totalPages <= 1} both are covered. A negative
     * {@code currentPage} only covers them when there is at most one page.
     */
    public void paging(Inventory inventory, int currentPage, int totalPages) {
        // Pages are 0-based. With 3 pages, page 0 covers previous, page 2 covers next, and page -1
        // covers neither; with 1 page both are covered.
        if (totalPages <= 1 || currentPage == 0) {
            fill(inventory, "previous");
            fill(inventory, "page_previous");
        }
        if (totalPages <= 1 || (currentPage >= 0 && currentPage >= totalPages - 1)) {
            fill(inventory, "next");
            fill(inventory, "page_next");
        }
    }

    /** Variant without a current page: covers the nav buttons only when there is at most one page. */
    public void paging(Inventory inventory, int totalPages) {
        paging(inventory, -1, totalPages);
    }

    public void fill(Inventory inventory, String action) {
        ItemSpec filler = bySymbol.get(fillerSymbol);
        for (int slot : slotsOfAction(action)) {
            // Layout slots beyond the inventory size are skipped.
            if (slot < 0 || slot >= inventory.getSize()) continue;
            // A new stack for each slot. With no filler item, or a filler of AIR, the slot is
            // emptied.
            ItemStack stack = (filler != null) ? filler.build(java.util.Collections.emptyMap()) : null;
            inventory.setItem(slot, (stack == null || stack.getType().isAir()) ? null : stack);
        }
    }

    /** Returns the action bound to the symbol at {@code slot}, or null if none. */
    public String actionAt(int slot) {
        // The filler symbol counts as an action too when it has an item.
        ItemSpec spec = bySymbol.get(layout.symbolAt(slot));
        return (spec == null) ? null : spec.action();
    }

    /**
     * Fills every slot whose symbol is NOT one of {@code slotSymbols} with that
     * symbol's item (or clears it if the symbol has no item). Slots with one of
     * {@code slotSymbols} are left untouched for dynamic content. Each call builds
     * a fresh {@link ItemStack}, already substituted with {@code vars}.
     */
    public void render(Inventory inventory, Map<String, String> vars, char... slotSymbols) {
        // Loops over the inventory, not the layout. Slots past the layout read '\0', have no item,
        // and are cleared.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            char currentSymbol = layout.symbolAt(slot);
            boolean skip = false;
            for (char target : slotSymbols) {
                if (currentSymbol == target) { skip = true; break; }
            }
            if (skip) continue;
            ItemSpec spec = bySymbol.get(currentSymbol);
            if (spec == null) {
                inventory.setItem(slot, null);
                continue;
            }
            ItemStack stack = spec.build(vars);
            // AIR items clear the slot instead of placing an air stack.
            inventory.setItem(slot, stack.getType().isAir() ? null : stack);
        }
    }

    public char fillerSymbol() { return fillerSymbol; }
}
