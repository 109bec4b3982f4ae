/*
 * Builds the barter window for one viewer from the menu config and reacts to clicks in its top
 * inventory. Each draw re-reads the plugin's current offer into shown and renders the configured
 * layout. It then overwrites the requirement, reward and waiting slots with live data: item counts
 * from the viewer's storage, a copy of the reward, and a claim button shown only while rewards are
 * owed. Clicks map a slot to an action. Trade clicks pass through a time guard, and once settled
 * is set, every later click is ignored.
 */
package net.beltaza.billford;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.billford.lib.gui.Menu;
import net.beltaza.billford.lib.gui.MenuConfig;
import net.beltaza.billford.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** Draws the barter menu: the required items, the reward and the claim button. */
public final class BillfordMenu extends Menu {
    private final BillfordPlugin plugin;
    private final MenuConfig config;
    private Offer shown;
    /**
     * Epoch milliseconds before which trade clicks are ignored. It starts one click delay after
     * construction, so a trade cannot happen the instant the window opens.
     */
    private long guardUntil;
    /**
     * Once true, onClick drops all further clicks; it is set just before the window closes.
     */
    private boolean settled;

    public BillfordMenu(Player player, BillfordPlugin plugin) {
        super(player);
        this.plugin = plugin;
        this.config = plugin.menuConfig();
        this.shown = plugin.current();
        this.guardUntil = System.currentTimeMillis() + plugin.clickDelayMillis();
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), plugin.values(viewer, plugin.current()));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        shown = plugin.current(); // an open window follows the rotation
        var values = plugin.values(viewer, shown);
        var inventory = getInventory();
        // The requirement, reward and waiting symbols go to render before the methods below
        // overwrite those slots. A missing item spec gives symbol 0.
        config.render(inventory, values,
                symbolOf("requirement"),
                symbolOf("reward"),
                symbolOf("waiting"));

        drawRequirements(inventory, values);
        drawReward(inventory, values);
        drawWaiting(inventory, values);
    }

    private char symbolOf(String action) {
        var spec = config.item(action);
        return spec == null ? 0 : spec.symbol();
    }

    private void drawRequirements(Inventory inventory, Map<String, String> values) {
        var spec = config.item("requirement");
        if (spec == null) {
            return;
        }
        var slots = config.slotsOfAction("requirement");
        // With no offer the demand list is empty, so every requirement slot gets the filler.
        var demands = shown == null ? List.<Offer.Requirement>of() : shown.requires();

        // Slots and demands are paired by index. With 3 slots and 2 requirements, the third slot
        // is filled. Requirements beyond the number of slots are not shown.
        for (var index = 0; index < slots.size(); index++) {
            var slot = slots.get(index);
            if (index >= demands.size()) {
                fill(inventory, slot);
                continue;
            }
            var need = demands.get(index);
            var have = countInInventory(need);
            var entry = new HashMap<>(values);
            entry.put("item", need.name());
            entry.put("need", String.valueOf(need.amount()));
            entry.put("have", String.valueOf(have));
            entry.put("status", plugin.statusText(have >= need.amount()));

            var item = spec.build(entry, null, need.material());
            // Shows the required amount, capped at one stack.
            item.setAmount(Math.min(Math.max(1, need.amount()), item.getMaxStackSize()));
            // For example, a need of 200 with a stack limit of 64 displays 64 items and a need of
            // 0 displays 1; the exact numbers live in the have/need placeholders.
            inventory.setItem(slot, item);
        }
    }

    private void drawReward(Inventory inventory, Map<String, String> values) {
        var spec = config.item("reward");
        if (spec == null) {
            return;
        }
        for (var slot : config.slotsOfAction("reward")) {
            if (shown == null) {
                // No offer: show the configured item.
                inventory.setItem(slot, spec.build(values));
                continue;
            }
            // The reward is shown as a copy of the real item.
            var item = shown.rewardCopy();
            // An amount of 0 displays as 1, and 100 of an item that stacks to 64 displays as 64.
            item.setAmount(Math.min(Math.max(1, item.getAmount()), item.getMaxStackSize()));
            inventory.setItem(slot, item);
        }
    }

    private void drawWaiting(Inventory inventory, Map<String, String> values) {
        var spec = config.item("waiting");
        if (spec == null) {
            return;
        }
        // This is checked once per draw, so the button appears or disappears only when the menu is
        // next drawn or refreshed.
        var rewardReady = plugin.owed().has(viewer.getUniqueId());
        for (var slot : config.slotsOfAction("waiting")) {
            // The claim button only shows while something is waiting.
            if (rewardReady) {
                inventory.setItem(slot, spec.build(values));
            } else {
                fill(inventory, slot);
            }
        }
    }

    private void fill(Inventory inventory, int slot) {
        var filler = config.item("filler");
        var item = filler == null ? null : filler.build();
        // A missing filler, or one that builds to null or air, clears the slot instead.
        inventory.setItem(slot, item == null || item.getType().isAir() ? null : item);
    }

    private int countInInventory(Offer.Requirement requirement) {
        // Only storage contents are counted, so armour and off-hand items never count toward a
        // requirement.
        return Backpack.count(viewer.getInventory().getStorageContents(), requirement);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory, and any click after the menu is settled, are
        // ignored.
        if (!clickedTopInventory(event) || settled) {
            return;
        }
        var slot = event.getSlot();
        var action = config.actionAt(slot);
        if (action == null) {
            return;
        }

        switch (action) {
            case "trade" -> tradeClicked();
            case "waiting" -> {
                // Claiming keeps the window open; refresh redraws it so the waiting button matches
                // what is still owed.
                plugin.claim(viewer, false);
                refresh();
            }
            case "close" -> {
                // settled is set before closing so that clicks arriving during the close are
                // dropped.
                settled = true;
                viewer.closeInventory();
            }
            default -> {
            }
        }
    }

    /** Trades at most once per click delay, so rapid double clicks do not trade twice. */
    private void tradeClicked() {
        var now = System.currentTimeMillis();
        if (now < guardUntil) {
            return;
        }
        // The guard advances before the trade, so a second click within the delay is dropped
        // whether or not the first trade succeeded. For example, with a 500 ms delay, clicks at 0
        // and 300 ms trade only once.
        guardUntil = now + plugin.clickDelayMillis();

        // The trade names the offer this window last drew, or null when none was shown.
        var outcome = plugin.trade(viewer, shown == null ? null : shown.id());
        // A successful trade closes the window unless the menu is configured to stay open.
        // Otherwise, and after a failed trade, the window is redrawn.
        if (outcome && !plugin.keepMenuOpen()) {
            settled = true;
            viewer.closeInventory();
            return;
        }
        refresh();
    }
}
