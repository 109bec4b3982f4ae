/*
 * Checks library helpers that other parts of the plug-in call. Each test first starts a fresh
 * server with start(), then acts through console lines with run() or through server.onThread,
 * which runs a lambda on the server thread and returns its value. The economy test changes the
 * static decimal setting and puts it back in a finally block, so later tests see 0 again.
 */
package net.beltaza.billford;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import net.beltaza.billford.lib.economy.EconomyHook;
import net.beltaza.billford.lib.gui.Menu;
import net.beltaza.billford.lib.gui.MenuConfig;
import net.beltaza.billford.lib.item.Items;
import net.beltaza.billford.lib.item.PacedDrops;

/** The library's jobs for its other callers (17 to 20). */
class LibTest extends ServerTest {
    /**
     * Passed to Items.readList and MenuConfig.load, which take a logger alongside the YAML they
     * read.
     */
    private static final Logger LOG = Logger.getAnonymousLogger();

    /**
     * Material of every item entity the world holds as a drop, in the world's order, so tests can
     * compare whole lists.
     */
    private List<Material> dropped() {
        List<Material> types = new ArrayList<>();
        for (Item item : server.world().drops()) types.add(item.getItemStack().getType());
        return types;
    }

    @Test
    void itemsGiveReadAndEncode() throws Exception {
        start();
        // 2240 stone is 35 stacks of 64, leaving one of the 36 storage slots free; ender pearls
        // stack to 16, so 16 of the 20 go there and 4 drop into the world.
        run("join Bob", "give Bob STONE 2240");
        Player bob = server.player("Bob");
        assertEquals(1, Items.freeSlots(bob));
        server.onThread(() -> {
            Items.give(bob, new ItemStack(Material.ENDER_PEARL, 20));
            return null;
        });
        assertEquals(16, bob.getInventory().getItem(35).getAmount());
        assertEquals(List.of(Material.ENDER_PEARL), dropped());
        assertEquals(4, server.world().drops().get(0).getItemStack().getAmount());

        YamlConfiguration yaml = new YamlConfiguration();
        // The unknown material NOPE is skipped while DIAMOND is kept; in the named section '&a'
        // becomes a colour code, but the {who} placeholder stays as written.
        yaml.loadFromString("list: [{material: DIAMOND, amount: 2}, {material: NOPE}]\n"
                + "named: {a: {material: EMERALD, name: '&aShiny {who}'}}\n");
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 2)), Items.readList(yaml, "list", LOG));
        ItemStack shiny = Items.readList(yaml, "named", LOG).get(0);
        assertEquals("\u00a7aShiny {who}", shiny.getItemMeta().getDisplayName());
        assertEquals(List.of(), Items.readList(yaml, "missing", LOG));

        // Exact encoding survives a round trip with the display name intact; air encodes to an
        // empty string, and text that is not Base64 decodes to null.
        ItemStack back = Items.decodeExact(Items.encodeExact(shiny));
        assertTrue(back.isSimilar(shiny));
        assertEquals("", Items.encodeExact(new ItemStack(Material.AIR)));
        assertNull(Items.decodeExact("not base64!"));
        assertEquals(List.of("Hi Bob", "{x}"), Items.lines(List.of("Hi {who}", "{x}"), Map.of("who", "Bob")));
    }

    @Test
    void pacedDropsSpreadOverTicksAndFlush() {
        start();
        Location spot = new Location(server.world(), 1, 64, 1);
        // Five apples go to a pacer built with 2: nothing is in the world right after drop, all
        // five are there after half a second, and flush drops a second batch at once.
        List<ItemStack> five = Collections.nCopies(5, new ItemStack(Material.APPLE));
        PacedDrops drops = server.onThread(() -> new PacedDrops(plugin(), 2));
        server.onThread(() -> {
            drops.drop(spot, five);
            return null;
        });
        assertEquals(0, dropped().size());
        run("wait 0.5");
        assertEquals(5, dropped().size());
        server.onThread(() -> {
            drops.drop(spot, five);
            drops.flush();
            return null;
        });
        assertEquals(10, dropped().size());
    }

    /** A menu of this plug-in's package, as another caller would write one. */
    static final class Probe extends Menu {
        /**
         * Holds what inventoryOrNull returned while title() ran; the test expects "null", so the
         * title is asked for before the menu's inventory exists.
         */
        String seenInTitle = "title() not run";
        final List<String> clicks = new ArrayList<>();

        Probe(Player viewer) {
            super(viewer);
        }

        @Override
        protected String title() {
            seenInTitle = String.valueOf(inventoryOrNull());
            return "Probe";
        }

        @Override
        protected int rows() {
            return 1;
        }

        @Override
        protected void draw() {
        }

        @Override
        protected void onClick(InventoryClickEvent e) {
            // The deferred task is queued first but runs after onClick returns, which is why the
            // test sees "now" before "later 4".
            spaeter(() -> clicks.add("later " + e.getSlot()));
            clicks.add("now");
            // A menu may allow a click that its protection cancelled.
            if (e.getSlot() == 5) e.setCancelled(false);
        }
    }

    @Test
    void menuConfigPagingAndMenuHelpers() throws Exception {
        start();
        YamlConfiguration yaml = new YamlConfiguration();
        // The nine-symbol row puts previous at slot 0, an unknown symbol x at slot 2 and next at
        // slot 7; ARROW_NOPE is no material, and the render shows STONE in its place while slot 2
        // stays empty.
        yaml.loadFromString("menu: {layout: ['p-x----n-']}\n"
                + "items: {filler: {material: PAPER, symbol: '-', name: '{page}'},"
                + " previous: {material: ARROW_NOPE, symbol: p}, next: {material: BOOK, symbol: n, lore: ['to {page}']}}\n");
        MenuConfig menu = MenuConfig.load(yaml, "menu.layout", LOG);
        Inventory inventory = Bukkit.createInventory(null, 9, "t");
        menu.render(inventory, Map.of("page", "2"));
        assertEquals(Material.STONE, inventory.getItem(0).getType());
        assertNull(inventory.getItem(2));
        // On page 0 of 3 the previous button gives way to PAPER filler while next shows as BOOK;
        // the two-argument call for page 1 then puts filler on slot 7 as well.
        menu.paging(inventory, 0, 3);
        assertEquals(List.of(Material.PAPER, Material.BOOK), List.of(inventory.getItem(0).getType(), inventory.getItem(7).getType()));
        menu.paging(inventory, 1);
        assertEquals(Material.PAPER, inventory.getItem(7).getType());
        assertTrue(menu.item("next").uses("{page}") && !menu.item("previous").uses("{page}"));

        run("join Bob");
        Probe probe = server.onThread(() -> {
            Probe opened = new Probe(server.player("Bob"));
            opened.open();
            return opened;
        });
        assertEquals("null", probe.seenInTitle);
        run("click Bob 4");
        assertEquals(List.of("now", "later 4"), probe.clicks);
        // Slot 5 is un-cancelled by Probe.onClick and reported as allowed; slot 6 keeps the cancel
        // that the menu's protection set.
        assertTrue(run("click Bob 5").contains("slot 5 allowed"));
        assertTrue(run("click Bob 6").contains("slot 6 cancelled"));
    }

    @Test
    void economyHookPaysTakesAndFormats() {
        start();
        run("join Bob", "money Bob 100");
        EconomyHook economy = plugin().economy();
        Player bob = server.player("Bob");
        // Starting from 100, a deposit of 50.5 gives 150.5; withdrawing 151 fails as too much, a
        // negative deposit is refused, and withdrawing 150 leaves 0.5.
        assertTrue(economy.deposit(bob, 50.5));
        assertTrue(!economy.withdraw(bob, 151) && !economy.deposit(bob, -5));
        assertTrue(economy.withdraw(bob, 150));
        assertEquals(0.5, economy.balance(bob), 1e-9);
        EconomyHook.nachkomma(2);
        try {
            assertEquals(List.of("0.50", "1.5K", "2,500"), List.of(EconomyHook.format(0.5), EconomyHook.format(1_500),
                    EconomyHook.formatExact(2_500.4)));
        } finally {
            EconomyHook.nachkomma(0);
        }
        assertEquals(1_500_000, EconomyHook.parseAmount("1.5M"));
    }
}
