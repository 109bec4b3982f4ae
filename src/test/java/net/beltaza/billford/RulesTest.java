/*
 * Exercises the plug-in's rules on plain objects: loading and picking offers, parsing and
 * formatting intervals, counting, removing and adding items in inventory arrays, stripping shop
 * decorations from items, and shortening and parsing money amounts. The Stores group instead
 * starts a server through ServerTest. It checks that TradeStore and OwedStore persist through
 * Storage, keep records they cannot read and recover writes that failed, and that ConfigFile fills
 * in missing keys. Decoration namespaces and money decimals are static, so their groups reset them
 * after every test.
 */
package net.beltaza.billford;

import static net.beltaza.billford.lib.economy.EconomyHook.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.beltaza.billford.lib.config.ConfigFile;
import net.beltaza.billford.lib.storage.Storage;
import net.beltaza.billford.lib.storage.StorageFactory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class RulesTest {

    static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(text);
        return y;
    }

    /**
     * Prefixes the text with "offers:", so each given entry must be indented two spaces to become
     * a child of the section that OfferBook reads.
     */
    static OfferBook book(String offers) throws Exception {
        return new OfferBook(yaml("offers:\n" + offers).getConfigurationSection("offers"),
                Logger.getAnonymousLogger());
    }

    /**
     * getItemMeta hands out a copy, so the edited meta has to be set back onto the stack before it
     * takes effect.
     */
    static ItemStack item(Material m, int n, Consumer<ItemMeta> edit) {
        ItemStack s = new ItemStack(m, n);
        ItemMeta meta = s.getItemMeta();
        edit.accept(meta);
        s.setItemMeta(meta);
        return s;
    }

    /**
     * Puts a namespace:price string entry on the item; the namespace is what Decoration compares
     * with its configured list.
     */
    static void mark(ItemMeta m, String ns) {
        m.getPersistentDataContainer().set(new NamespacedKey(ns, "price"), PersistentDataType.STRING, "5");
    }

    static List<String> keys(ItemStack s) {
        return s.getItemMeta().getPersistentDataContainer().getKeys().stream().map(Object::toString).toList();
    }

    /**
     * The last flag makes Backpack ignore item meta when matching, as the count test shows.
     */
    static Offer.Requirement req(Material m, int n, boolean ignore) {
        return new Offer.Requirement(m, n, "x", ignore);
    }

    @Nested
    class Offers {
        static final String ABC = "  a: {gives: {material: STONE}, cost: 1}\n"
                + "  b: {gives: {material: DIRT}, cost: 1}\n  c: {gives: {material: WHEAT}, cost: 1}\n";

        @Test
        void badOffersAreSkippedGoodOnesLoadInFileOrder() throws Exception {
            // Only first and second survive. The others lack a reward, name an unknown or non-item
            // material, need an amount of 0 or cost less than zero, while second loads without any
            // cost.
            OfferBook b = book("""
                      first: {gives: {material: STONE}, cost: 5}
                      noGives: {cost: 5}
                      badReward: {gives: {material: NOPE}, cost: 5}
                      badReq: {gives: {material: STONE}, cost: 1, requires: [{material: NOPE, amount: 1}]}
                      notItem: {gives: {material: STONE}, cost: 1, requires: [{material: WATER, amount: 1}]}
                      zero: {gives: {material: STONE}, cost: 1, requires: [{material: DIRT, amount: 0}]}
                      free: {gives: {material: STONE}, cost: -3}
                      second: {gives: {material: DIAMOND}, requires: [{material: WHEAT, amount: 3}]}
                    """);
            assertEquals(List.of("first", "second"), b.all().stream().map(Offer::id).toList());
            // Lookup by id ignores case.
            assertEquals("second", b.byId("SeCoNd").id());
        }

        @Test
        void orderModeGoesRoundAndWraps() throws Exception {
            OfferBook b = book(ABC);
            // With both flags off, pick returns the offer after the previous one, matched without
            // case: A gives b, c wraps round to a, and an unknown id starts at the first offer.
            assertEquals("b", b.pick("A", false, false).id());
            assertEquals("a", b.pick("c", false, false).id());
            assertEquals("a", b.pick("unknown", false, false).id());
        }

        @Test
        void avoidRepeatNeverReturnsThePrevious() throws Exception {
            OfferBook b = book(ABC);
            // With random picking and repeat avoidance on, 300 draws from three offers never give
            // the previous one back.
            for (int i = 0; i < 300; i++) assertNotEquals("a", b.pick("a", true, true).id());
        }

        @Test
        void singleOfferIsReturnedEvenWhenItRepeats() throws Exception {
            assertEquals("a", book("  a: {gives: {material: STONE}, cost: 1}\n").pick("a", true, true).id());
        }

        @Test
        void weightZeroBesideAPositiveWeightIsNeverPicked() throws Exception {
            OfferBook b = book("  a: {gives: {material: STONE}, cost: 1, weight: 0}\n"
                    + "  b: {gives: {material: DIRT}, cost: 1, weight: 2}\n");
            // In 300 random draws with repeats allowed, weight 0 next to weight 2 never wins.
            for (int i = 0; i < 300; i++) assertEquals("b", b.pick(null, true, false).id());
        }
    }

    @Nested
    class Intervals {
        @Test
        void parseReadsUnitsCombinationsAndTrailingSeconds() {
            // Results are milliseconds and units ignore case, e.g. 30M is 30 × 60,000 = 1,800,000;
            // a trailing bare number counts as seconds, so 1m 30 is 60,000 + 30,000.
            assertEquals(90_000, Interval.parse("90s", -1));
            assertEquals(1_800_000, Interval.parse("30M", -1));
            assertEquals(86_400_000, Interval.parse("24h", -1));
            assertEquals(172_800_000, Interval.parse("2d", -1));
            assertEquals(5_400_000, Interval.parse("1h 30m", -1));
            assertEquals(90_000, Interval.parse("1m 30", -1));
        }

        @Test
        void parseGivesTheFallbackForUnusableText() {
            // A unit with no number, two units in a row, an unknown unit or blank text all give
            // the fallback.
            assertEquals(-1, Interval.parse("h", -1));
            assertEquals(-1, Interval.parse("1hm", -1));
            assertEquals(-1, Interval.parse("5x", -1));
            assertEquals(-1, Interval.parse("  ", -1));
        }

        @Test
        void formatRoundsUpAndShowsEveryPartFromTheLargest() {
            // Milliseconds round up to whole seconds (1 gives 1s, 1,500 gives 2s). From the
            // largest unit present, every smaller one is shown even at zero: 90,061,000 is
            // 86,400,000 + 3,600,000 + 60,000 + 1,000.
            assertEquals("0s", Interval.format(0, null));
            assertEquals("1s", Interval.format(1, null));
            assertEquals("2s", Interval.format(1_500, null));
            assertEquals("1m 0s", Interval.format(60_000, null));
            assertEquals("1h 0m 5s", Interval.format(3_605_000, null));
            assertEquals("1d 0h 0m 0s", Interval.format(86_400_000, null));
            assertEquals("1d 1h 1m 1s", Interval.format(90_061_000, null));
        }

        @Test
        void formatUsesConfiguredUnitTexts() throws Exception {
            // Configured texts replace the unit letters, leading space included, and minutes, left
            // out here, keep m: 93,784,000 is 1 day, 2 hours, 3 minutes and 4 seconds.
            var u = yaml("days: ' Tage'\nhours: ' Std'\nseconds: ' Sek'\n");
            assertEquals("1 Tage 2 Std 3m 4 Sek", Interval.format(93_784_000, u));
        }
    }

    @Nested
    class Backpacks {
        @Test
        void countTakesOnlyPlainMatchingStacksUnlessMetaIsIgnored() {
            // Of 41 stone, only the plain 10 and the 16 whose lore comes with an sksell mark count
            // without the ignore flag, 26 in all. A name, other lore, an enchantment or damage
            // excludes a stack, while dirt and the empty slot are skipped either way.
            ItemStack[] inv = {
                    new ItemStack(Material.STONE, 10), new ItemStack(Material.DIRT, 5), null,
                    item(Material.STONE, 1, m -> m.setDisplayName("Named")),
                    item(Material.STONE, 2, m -> m.setLore(List.of("lore"))),
                    item(Material.STONE, 4, m -> m.addEnchant(Enchantment.SHARPNESS, 1, true)),
                    item(Material.STONE, 8, m -> ((Damageable) m).setDamage(5)),
                    item(Material.STONE, 16, m -> {
                        m.setLore(List.of("sell me"));
                        mark(m, "sksell");
                    })};
            assertEquals(26, Backpack.count(inv, req(Material.STONE, 1, false)));
            assertEquals(41, Backpack.count(inv, req(Material.STONE, 1, true)));
        }

        @Test
        void removeTakesAcrossStacksAndClearsUsedUpSlots() {
            ItemStack[] inv = {new ItemStack(Material.STONE, 3), new ItemStack(Material.DIRT, 1),
                    item(Material.STONE, 9, m -> m.setDisplayName("Named")), new ItemStack(Material.STONE, 5)};
            // Five plain stone come from the first stack (all 3, so the slot is cleared) and the
            // last (2 of 5, leaving 3); dirt and the named stack are passed over.
            assertTrue(Backpack.remove(inv, req(Material.STONE, 5, false)));
            assertNull(inv[0]);
            assertEquals(1, inv[1].getAmount());
            assertEquals(9, inv[2].getAmount());
            assertEquals(3, inv[3].getAmount());
            // Two stone can't cover five, so remove reports false.
            assertFalse(Backpack.remove(new ItemStack[] {new ItemStack(Material.STONE, 2)},
                    req(Material.STONE, 5, false)));
        }

        @Test
        void addTopsUpSimilarStacksBeforeEmptySlots() {
            ItemStack given = new ItemStack(Material.STONE, 10);
            ItemStack named = item(Material.STONE, 1, m -> m.setDisplayName("Named"));
            ItemStack[] inv = {new ItemStack(Material.STONE, 60), null, named, new ItemStack(Material.STONE, 62)};
            // Ten stone first top up the similar stacks, 4 onto the 60 and 2 onto the 62, then the
            // last 4 go into the empty slot as a new stack; the named stone is left alone, and
            // null means everything fit.
            assertNull(Backpack.add(inv, given));
            assertEquals(List.of(64, 4, 1, 64), amounts(inv));
            assertNotSame(given, inv[1]);
            assertEquals(10, given.getAmount());
        }

        @Test
        void addReturnsWhatDidNotFitAsAClone() {
            ItemStack given = new ItemStack(Material.STONE, 70);
            ItemStack[] inv = {null, new ItemStack(Material.DIRT, 1)};
            // 70 stone fill the empty slot to 64 and come back as a separate stack of 6, while the
            // given stack keeps its 70.
            ItemStack rest = Backpack.add(inv, given);
            assertEquals(64, inv[0].getAmount());
            assertEquals(6, rest.getAmount());
            assertEquals(Material.STONE, rest.getType());
            assertNotSame(given, rest);
            assertEquals(70, given.getAmount());
        }

        /**
         * Amount of each slot; only used on arrays where every slot holds a stack.
         */
        List<Integer> amounts(ItemStack[] inv) {
            return java.util.Arrays.stream(inv).map(ItemStack::getAmount).toList();
        }
    }

    @Nested
    class Decorations {
        /**
         * Restores the sksell namespace, which the Backpacks count test also relies on.
         */
        @AfterEach
        void reset() {
            Decoration.configure(List.of("sksell"));
        }

        @Test
        void markedItemWithLoreBecomesAPlainCopy() {
            ItemStack marked = item(Material.STONE, 3, m -> {
                m.setLore(List.of("sell me"));
                mark(m, "sksell");
                mark(m, "other");
            });
            // The copy loses its lore and the sksell entry but keeps other:price, while the
            // original stack keeps both its lore and both keys.
            ItemStack plain = Decoration.plain(marked);
            assertNotSame(marked, plain);
            assertFalse(plain.getItemMeta().hasLore());
            assertEquals(List.of("other:price"), keys(plain));
            assertTrue(marked.getItemMeta().hasLore());
            assertEquals(2, keys(marked).size());
        }

        @Test
        void keyWithoutLoreOrLoreWithoutKeyStaysTheSameItem() {
            ItemStack keyOnly = item(Material.STONE, 1, m -> mark(m, "sksell"));
            ItemStack loreOnly = item(Material.STONE, 1, m -> {
                m.setLore(List.of("lore"));
                mark(m, "other");
            });
            // Stripping needs both lore and a configured namespace, so either alone returns the
            // very same stack.
            assertSame(keyOnly, Decoration.plain(keyOnly));
            assertSame(loreOnly, Decoration.plain(loreOnly));
        }

        @Test
        void configuredNamespacesAreTrimmedLowerCasedAndEmptyTurnsItOff() {
            ItemStack marked = item(Material.STONE, 1, m -> {
                m.setLore(List.of("lore"));
                mark(m, "shop");
            });
            // " SHOP " is trimmed and lower-cased to match the shop namespace; an empty list turns
            // stripping off.
            Decoration.configure(List.of(" SHOP "));
            assertNotSame(marked, Decoration.plain(marked));
            Decoration.configure(List.of());
            assertSame(marked, Decoration.plain(marked));
        }
    }

    @Nested
    class Money {
        @AfterEach
        void reset() {
            // Decimals are static, so each test starts and ends with 0.
            nachkomma(0);
        }

        @Test
        void formatShortensWithSuffixesRoundingDownAndKeepsTheSign() {
            // Amounts shorten to K, M, B and T and are cut, not rounded, to two decimals:
            // 1,999,999 is 1.99M rather than 2M, and 999.99 below a thousand shows as 999 with no
            // decimals.
            assertEquals("1K", format(1_000));
            assertEquals("-1.5K", format(-1_500));
            assertEquals("1.99M", format(1_999_999));
            assertEquals("2.5B", format(2_500_000_000D));
            assertEquals("1.23T", format(1_239_000_000_000D));
            assertEquals("999", format(999.99));
        }

        @Test
        void decimalsBelowAThousandAreClampedAndRoundedDown() {
            // Decimals below a thousand are rounded down and held between 0 and 4: a setting of 7
            // prints four places of 1.234567, and -1 prints none of 1.9.
            nachkomma(2);
            assertEquals("12.78", format(12.789));
            nachkomma(7);
            assertEquals("1.2345", format(1.234567));
            nachkomma(-1);
            assertEquals("1", format(1.9));
        }

        @Test
        void formatExactGroups() {
            assertEquals("1,234,567", formatExact(1_234_567));
        }

        @Test
        void parseAmountReadsSuffixesAndSymbolsAndRefusesGarbage() {
            // Suffixes ignore case, a dollar sign and grouping commas are dropped, and garbage or
            // a negative amount parse to 0.
            assertEquals(1_500_000, parseAmount("1.5M"));
            assertEquals(10_000, parseAmount("10k"));
            assertEquals(3e9, parseAmount("3b"));
            assertEquals(2e12, parseAmount("2T"));
            assertEquals(2_500, parseAmount("$2,500"));
            assertEquals(0, parseAmount("lots"));
            assertEquals(0, parseAmount("-5k"));
        }
    }

    @Nested
    class Stores extends ServerTest {
        /**
         * Storage section names for the player tallies and the owed items.
         */
        static final String PLAYERS = "billford-player", OWED = "billford-owed";

        /** A file of its own, apart from the running plug-in's data.yml. */
        Storage storage() {
            YamlConfiguration section = new YamlConfiguration();
            section.set("file", "rules.yml");
            // Each call opens a new Storage over rules.yml, so a later call reads back what an
            // earlier store saved.
            return StorageFactory.baue(plugin(), section);
        }

        @Test
        void tradeStoreKeepsRecordsAndUnreadableOnes() {
            start();
            Storage s = storage();
            Map<String, String> raw = Map.of("name", "Odd", "total", "7");
            // A record under a key that is no UUID, written before load, so the store holds one it
            // cannot read.
            s.write(PLAYERS, "not-a-uuid", raw);
            // Runnable::run makes queued writes happen at once on this thread.
            TradeStore store = new TradeStore(plugin(), s, Runnable::run);
            store.load();
            UUID u = UUID.randomUUID();
            store.beginRotation("a", 123_456L);
            store.recordTrade(u, "Ann", 1_000L);
            store.recordTrade(u, "Ann", 2_000L);
            // Deleting the raw record behind the store's back shows that save writes the
            // unreadable record again from what load kept.
            s.delete(PLAYERS, "not-a-uuid");
            store.save(true, true);

            TradeStore again = new TradeStore(plugin(), storage(), Runnable::run);
            again.load();
            // The tally holds the name, the last trade time of 2,000, the rotation and two counts,
            // here both 2 after two trades.
            assertEquals(new TradeStore.Tally("Ann", 2_000L, store.rotation(), 2, 2), again.get(u));
            assertEquals(2, again.tradesThisRotation(u));
            assertEquals(List.of("a", store.rotation(), 123_456L),
                    List.of(again.offerId(), again.rotation(), again.nextAt()));
            assertEquals(raw, storage().read(PLAYERS, "not-a-uuid"));
        }

        @Test
        void owedStoreKeepsItemsUnreadableRecordsAndForgetsTakenOnes() {
            start();
            Storage s = storage();
            Map<String, String> raw = Map.of("count", "1", "item-0", "junk");
            s.write(OWED, "nobody", raw);
            OwedStore owed = new OwedStore(plugin(), s, Runnable::run);
            owed.load();
            UUID u = UUID.randomUUID(), v = UUID.randomUUID();
            owed.add(u, "Ann", new ItemStack(Material.DIAMOND, 3));
            owed.add(v, "Bob", new ItemStack(Material.STONE, 1));
            s.delete(OWED, "nobody");
            owed.save(true, true);
            assertEquals(raw, storage().read(OWED, "nobody"));

            OwedStore again = new OwedStore(plugin(), storage(), Runnable::run);
            again.load();
            assertEquals(List.of(new ItemStack(Material.DIAMOND, 3)), again.take(u));
            assertEquals(1, again.count(v));

            // Taking v's goods and saving removes v's record, while u's, never taken by this
            // store, stays.
            owed.take(v);
            owed.save(true, true);
            Map<String, Map<String, String>> left = storage().readAll(OWED);
            assertTrue(left.containsKey(u.toString()));
            assertFalse(left.containsKey(v.toString()));
        }

        @Test
        void owedRecordWithAnUndecodableItemLoadsTheReadableOnesAndIsKeptRaw() {
            start();
            Storage s = storage();
            UUID u = UUID.randomUUID();
            // Two item strings, item-0 not Base64 and item-1 a real emerald stack, so load keeps
            // one readable stack and one unreadable string.
            s.write(OWED, u.toString(), Map.of("count", "2", "name", "Ann",
                    "item-0", "%%not base64", "item-1", ItemCodec.encode(new ItemStack(Material.EMERALD, 4))));
            OwedStore owed = new OwedStore(plugin(), s, Runnable::run);
            owed.load();
            assertEquals(1, owed.count(u));
            assertEquals(1, owed.unreadableCount());

            // Handing out the readable stack, new goods and a full save keep the unreadable one.
            assertEquals(List.of(new ItemStack(Material.EMERALD, 4)), owed.take(u));
            owed.save(false, true);
            Map<String, String> left = s.read(OWED, u.toString());
            // After the take, the record shrinks to count 1 with the raw string moved to item-0.
            assertEquals(List.of("1", "Ann", "%%not base64"), List.of(left.get("count"), left.get("name"), left.get("item-0")));
            owed.add(u, "Ann", new ItemStack(Material.STONE, 2));
            owed.save(true, true);
            OwedStore again = new OwedStore(plugin(), storage(), Runnable::run);
            again.load();
            // After adding stone and a full save, the readable stone comes first as item-0 and the
            // raw string follows as item-1.
            assertEquals(List.of(new ItemStack(Material.STONE, 2)), again.take(u));
            assertEquals("%%not base64", storage().read(OWED, u.toString()).get("item-1"));
        }

        @Test
        void owedStoreWritesLaterWhatAFailedWriteLeftOut() {
            start();
            Storage real = storage();
            boolean[] failing = {false};
            // While failing[0] is set, every Storage call whose name doesn't start with read
            // throws, while reads still reach the real storage.
            Storage s = (Storage) Proxy.newProxyInstance(Storage.class.getClassLoader(), new Class<?>[] {Storage.class},
                    (proxy, method, args) -> {
                        if (failing[0] && !method.getName().startsWith("read")) throw new IllegalStateException("disk full");
                        return method.invoke(real, args);
                    });
            List<Runnable> queued = new ArrayList<>();
            // Saves whose last argument is false go into queued instead of running, so the test
            // decides when and whether each one succeeds.
            OwedStore owed = new OwedStore(plugin(), s, queued::add);
            UUID u = UUID.randomUUID(), v = UUID.randomUUID(), w = UUID.randomUUID();
            owed.add(u, "Ann", new ItemStack(Material.DIAMOND, 1));
            owed.save(false, true);
            owed.take(u);
            failing[0] = true;
            // This save fails while u's taken record is still in storage; the next save has to
            // remove it, or u comes back.
            owed.save(false, true);
            failing[0] = false;
            owed.save(false, true);
            assertFalse(storage().readAll(OWED).containsKey(u.toString()), "a taken record came back");

            owed.add(v, "Bob", new ItemStack(Material.STONE, 1));
            owed.save(false, false);
            owed.add(w, "Cid", new ItemStack(Material.DIRT, 1));
            owed.save(false, false);
            failing[0] = true;
            // The first queued write fails and the second succeeds; the final direct save must
            // still write v, whose record was in the failed write.
            queued.remove(0).run();
            failing[0] = false;
            queued.remove(0).run();
            owed.save(false, true);
            assertTrue(storage().readAll(OWED).containsKey(v.toString()), "the failed write was lost");
        }

        @Test
        void configFileAddsMissingKeysButLeavesItemsAsWritten() throws Exception {
            start();
            write("menu-billford.yml", "menu:\n  title: Mine\nitems:\n  close:\n    material: STONE\n    symbol: c\n");
            // Loading with true and "items" adds missing default keys such as the five-line layout
            // and the filler symbol but keeps the written title, and the items section keeps just
            // close and its two keys.
            new ConfigFile(plugin(), "menu-billford.yml").load(true, "items");
            YamlConfiguration y = yaml(Files.readString(file("menu-billford.yml")));
            assertEquals("Mine", y.getString("menu.title"));
            assertEquals(5, y.getStringList("menu.layout").size());
            assertEquals("-", y.getString("menu.filler-symbol"));
            assertEquals(List.of("close", "close.material", "close.symbol"),
                    List.copyOf(y.getConfigurationSection("items").getKeys(true)));
        }
    }
}
