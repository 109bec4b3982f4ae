/*
 * Integration tests for the trade plug-in. Each test writes or edits the plug-in's YAML files,
 * starts the plug-in, and drives players and admin commands through run. It then asserts on the
 * returned text with has, or on the plug-in's offer book and store. Timing checks allow a few
 * seconds of slack, as FRESH does for cooldowns and the rotation test does with an 11.5 s wait for
 * a 10 s interval.
 */
package net.beltaza.billford;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;

import net.beltaza.billford.lib.item.Items;

/** One test a job of ../shared/JOBS.md, through the stand-in server's console. */
class JobsTest extends ServerTest {

    /**
     * Checks each part on its own and prints the whole output on failure, so the message shows
     * what actually came back.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), () -> "missing \"" + part + "\" in:\n" + out);
    }

    /** A cooldown of five minutes that has only just begun, e.g. 5m 0s or 4m 58s. */
    private static final String FRESH = "(5m 0s|4m 5\\ds)";

    /**
     * Uses find, so the pattern may match anywhere in the output.
     */
    private static void has(String out, Pattern pattern) {
        assertTrue(pattern.matcher(out).find(), () -> "no match of " + pattern + " in:\n" + out);
    }

    /** Fills the player's inventory so that the farm_emeralds reward must wait, and trades. */
    private String park(String player) {
        // WHEAT 64 and CARROT 32 take two of the 36 storage slots, and 2176 stone (34 stacks of
        // 64) fills the other 34. Paying 32 wheat and 16 carrots leaves both stacks in place, so
        // the 4 emeralds cannot fit.
        run("billford set farm_emeralds", "give " + player + " WHEAT 64", "give " + player + " CARROT 32",
                "give " + player + " STONE 2176");
        return trade(player);
    }

    /** Sets one key of a file in the plug-in folder. */
    private void edit(String name, String key, Object value) throws Exception {
        // Loads, changes and saves the whole file; a null value removes the key, which the reload
        // test uses to delete an offer.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file(name).toFile());
        yaml.set(key, value);
        yaml.save(file(name).toFile());
    }

    @Test
    void startWritesFilesHooksAndContinuesTheRotation() throws Exception {
        String out = start();
        has(out, "Economy hooked", "PlaceholderAPI hooked", "Offers: 5, current: ", "SKBillford 1.0.0 started.");
        for (String name : List.of("settings.yml", "offers.yml", "menu-billford.yml")) assertTrue(Files.exists(file(name)));
        String id = plugin().current().id();
        has(restart(), "current: " + id + ".");
        server.stop();
        // Setting every next-at to 1 ms of the epoch makes the stored offer long expired, so the
        // next start must draw a different one.
        String ranOut = Files.readString(file("data.yml")).replaceAll("next-at: '\\d+'", "next-at: '1'");
        Files.writeString(file("data.yml"), ranOut);
        out = start();
        has(out, "New offer: ");
        assertNotEquals(id, plugin().current().id());
    }

    @Test
    void startWithoutVaultWarnsAndMoneyOffersRefuse() {
        // The start flags leave out Vault and PlaceholderAPI; the output must then show both hooks
        // missing, and a money offer must refuse.
        String out = start("no-vault", "no-papi");
        has(out, "Vault not found", "no Vault economy was found");
        assertFalse(out.contains("PlaceholderAPI hooked"));
        run("join Bob", "billford set iron_for_diamonds", "give Bob IRON_INGOT 16");
        has(trade("Bob"), "This offer costs money, but there is no economy");
    }

    @Test
    void failedStartDisablesThePlugin() throws Exception {
        // An unclosed flow list makes data.yml unparsable, so the start fails and the plug-in must
        // end up disabled with its command unknown.
        write("data.yml", "billford-state: [unclosed");
        has(start(), "Startup failed - check plugins/SKBillford/settings.yml");
        assertFalse(plugin().isEnabled());
        has(run("billford"), "Unknown command");
    }

    @Test
    void stopKeepsOfferExpiryStockTalliesCooldownsAndWaitingItems() {
        start();
        run("join Bob", "billford set rare_totem", "give Bob EMERALD 64", "give Bob GOLD_INGOT 32", "give Bob STONE 2176");
        has(trade("Bob"), "items are waiting for you");
        // The expiry time and current offer read before the restart must come back unchanged after
        // it.
        long nextAt = plugin().store().nextAt();
        Player before = server.player("Bob");
        restart();
        // The player object from before the restart must show only the default crafting view.
        assertEquals("Crafting", before.getOpenInventory().getTitle());
        assertEquals("rare_totem", plugin().current().id());
        assertEquals(nextAt, plugin().store().nextAt());
        has(run("join Bob"), "You collected 1 waiting deliveries");
        String out = run("papi Bob %skbillford_stock_left% %skbillford_trades_left% %skbillford_trades_total% %skbillford_cooldown%");
        // 9 is the rare_totem stock of 10 minus this trade, 0 is the trades left from a limit of
        // 1, and 1 is the player's total; the cooldown must have just begun.
        has(out, Pattern.compile("\\[papi] 9 0 1 " + FRESH));
    }

    @Test
    void menuShowsTheOfferWithHaveNeedStatusAndButtons() {
        start();
        run("join Bob", "billford set farm_emeralds", "give Bob WHEAT 40");
        String out = run("as Bob billford", "view Bob");
        // The slot layout the click tests rely on: requirements from 10, trade button at 23,
        // reward at 25, close at 40, and 44 as filler or as the claim chest.
        has(out, "[Bob sound] block.chest.open", "[Bob view] Billford - Farmer's Deal",
                "10: WHEAT x32 \"Wheat\" [Needed: 32, You have: 40, enough]",
                "11: CARROT x16 \"Carrot\" [Needed: 16, You have: 0, missing]",
                "12: GRAY_STAINED_GLASS_PANE", "23: LIME_CONCRETE x1 \"Trade\" [Offer: Farmer's Deal, Price: -",
                "25: EMERALD x4", "40: BARRIER x1 \"Close\"", "44: GRAY_STAINED_GLASS_PANE");
    }

    @Test
    void menuOpensWithoutOfferButOnlyForPlayersWithUse() throws Exception {
        // An empty offers map still starts; the menu then shows a barrier in the reward slot, and
        // the trade button refuses.
        write("offers.yml", "offers: {}\n");
        has(start(), "offers.yml holds no usable offer");
        run("join Bob", "join Eve -skbillford.use");
        has(run("as Bob billford", "view Bob"), "25: BARRIER x1 \"Nothing on offer right now\"");
        // The wait lets the menu's click delay pass before slot 23 is clicked; tests that set
        // click-delay-millis to 0 click without waiting.
        has(run("wait 0.35", "click Bob 23"), "Billford has nothing on offer right now.", "[Bob sound] entity.villager.no");
        has(run("as Eve billford"), "[Eve] [Billford] You are not allowed to do that.");
        has(run("billford"), "[console] [Billford] Only players can do that.");
    }

    @Test
    void tradeTakesItemsAndMoneyAndCountsIt() {
        start();
        run("join Bob", "billford set iron_for_diamonds", "give Bob IRON_INGOT 20", "money Bob 300");
        has(trade("Bob"), "[Bob] [Billford] You traded for 2x Diamond.", "[Bob action bar] + 2x Diamond",
                "[Bob sound] entity.villager.yes", "[SKBillford] Bob traded for iron_for_diamonds.");
        // 20 iron minus the 16 required leaves 4, and 300 money minus the price of 250 leaves
        // 50.0.
        has(run("inv Bob", "money Bob"), "IRON_INGOT x4", "DIAMOND x2", "Bob: 50.0");
        has(run("view Bob"), Pattern.compile("Your trades left: unlimited, Cooldown: " + FRESH));
        // A second trade within the cooldown is refused, both in chat and on the action bar.
        has(run("wait 0.35", "click Bob 23"), Pattern.compile("You can trade again in " + FRESH
                + "\\.\n\\[Bob action bar] Next trade in " + FRESH));
    }

    @Test
    void tradeRefusalsComeInTheCodesOrder() throws Exception {
        // park-when-full false turns a full inventory into a refusal instead of a parked delivery;
        // close-menus false keeps the menu open across billford set, which the changed-offer
        // refusal needs.
        write("settings.yml", "trade:\n  click-delay-millis: 0\n  park-when-full: false\n"
                + "rotation:\n  close-menus: false\n");
        write("offers.yml", "offers:\n"
                + "  locked: {requires: [{material: DIRT}], gives: {material: DIAMOND}, permission: vip.only}\n"
                + "  paid: {requires: [{material: DIRT, amount: 2}, {material: WHEAT}], cost: 100, gives: {material: DIAMOND}}\n"
                + "  limited: {requires: [{material: DIRT}], gives: {material: EMERALD}, stock: 2, per-player: 1}\n");
        start();
        run("join Bob", "join Ann skbillford.bypass", "join Cid skbillford.bypass", "billford set locked", "as Bob billford");
        has(run("click Bob 23"), "This offer is not for you.");
        run("billford set paid");
        has(run("click Bob 23"), "The offer has just changed to paid.");
        run("as Bob billford");
        has(run("click Bob 23"), "You need 100, but you only have 0.");
        run("money Bob 100");
        has(run("click Bob 23"), "You are missing Dirt: 0 of 2.");
        run("give Bob DIRT 3");
        has(run("click Bob 23"), "You are missing Wheat: 0 of 1.");
        run("give Bob WHEAT 2", "give Bob STONE 2176");
        has(run("click Bob 23"), "Your inventory is full. Make some room first.");
        // The full-inventory refusal took nothing: the money is still 100.0 and all 3 dirt remain.
        has(run("money Bob", "inv Bob"), "Bob: 100.0", "DIRT x3");
        // Two players with skbillford.bypass use up the stock of 2 with one trade each, while
        // per-player 1 refuses the first player's second try. A third player then finds the offer
        // sold out.
        run("billford set limited", "give Ann DIRT 2", "give Cid DIRT 1", "as Ann billford", "as Cid billford");
        has(run("click Ann 23"), "You traded for 1x Emerald.");
        has(run("click Ann 23"), "You have already traded 1 times for this offer.");
        has(run("click Cid 23"), "You traded for 1x Emerald.");
        run("join Dan", "give Dan DIRT 1", "as Dan billford");
        has(run("click Dan 23"), "This offer is sold out.", "[Dan sound] entity.villager.no");
    }

    @Test
    void clickDelayStopsDoubleTradesAndTheMenuClosesWhenAsked() throws Exception {
        write("settings.yml", "trade:\n  cooldown: \"0\"\n");
        start();
        run("join Bob", "billford set farm_emeralds", "give Bob WHEAT 64", "give Bob CARROT 32");
        // Two clicks in a row must yield exactly one trade, because of the click delay, even with
        // the cooldown set to "0".
        String out = run("as Bob billford", "wait 0.35", "click Bob 23", "click Bob 23");
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
        // the occurrences.
        assertEquals(1, out.split("You traded for", -1).length - 1, out);
        has(run("view Bob"), "[Bob view] Billford");
        // With keep-menu-open false after the reload, the trade closes the menu and the view falls
        // back to Crafting.
        edit("settings.yml", "trade.keep-menu-open", false);
        run("billford reload");
        has(trade("Bob"), "You traded for 4x Emerald.");
        has(run("view Bob"), "[Bob view] Crafting");
    }

    @Test
    void claimHandsOverWhatFitsAndKeepsTheRest() {
        start();
        run("join Bob");
        // The 4 emeralds are parked as a single delivery, which the menu then shows as a claim
        // chest at slot 44 with Waiting: 1.
        has(park("Bob"), "Your inventory was full: 4 items are waiting for you.");
        has(run("view Bob"), "44: CHEST x1 \"Claim waiting items\" [Waiting: 1]");
        // Claiming while the inventory is still full hands over nothing and keeps the delivery
        // waiting.
        has(run("click Bob 44"), "Your inventory is full again: 1 deliveries are still waiting.");
        server.onThread(() -> {
            // Emptying slot 5 frees exactly one slot, which is enough for the stack of 4 emeralds.
            server.player("Bob").getInventory().setItem(5, null);
            return null;
        });
        has(run("as Bob billford collect"), "You collected 1 waiting deliveries.", "[Bob sound] entity.experience_orb.pickup");
        has(run("inv Bob"), "EMERALD x4");
        has(run("as Bob billford claim"), "Nothing is waiting for you.");
    }

    @Test
    void joinTellsOfWaitingItemsOrHandsThemOver() throws Exception {
        write("settings.yml", "waiting-items:\n  deliver-on-join: false\n");
        start();
        run("join Bob");
        park("Bob");
        has(run("quit Bob", "join Bob"), "You have 1 deliveries waiting. Use /billford claim.");
        edit("settings.yml", "waiting-items.deliver-on-join", true);
        run("billford reload");
        has(run("quit Bob", "join Bob", "inv Bob"), "You collected 1 waiting deliveries.", "EMERALD x4");
    }

    @Test
    void infoGivesTheOfferWithTheirOwnNumbersToPlayersOnly() {
        start();
        run("join Bob", "billford set iron_for_diamonds", "money Bob 300");
        has(run("as Bob billford current"), "[Bob] [Billford] Billford offers 2x Diamond (Iron and Coin). Price: 250",
                "balance 300, waiting 0, trades left unlimited");
        // The console has no balance, so the {balance} token is left as written.
        has(run("billford info"), "[console] [Billford] Billford offers 2x Diamond (Iron and Coin).", "balance {balance}");
    }

    @Test
    void rerollDrawsAnotherOfferForAdminsOnly() {
        start();
        run("join Alice *", "join Bob");
        String before = plugin().current().id();
        // The draw is reached as rotate, next and reroll here; the player without admin rights
        // must leave the offer unchanged.
        has(run("as Bob billford rotate"), "You are not allowed to do that.");
        assertEquals(before, plugin().current().id());
        String out = run("billford next");
        assertNotEquals(before, plugin().current().id());
        has(out, "[SKBillford] New offer: " + plugin().current().id(), "[console] [Billford] New offer drawn:",
                "[Bob] [Billford] Billford has a new offer:", "[Bob sound] block.note_block.pling");
        has(run("as Alice billford reroll"), "[Alice] [Billford] New offer drawn:");
    }

    @Test
    void setPicksAnOfferForAFullInterval() {
        start();
        has(run("billford set"), "Usage: /billford set <offer>");
        has(run("billford set nope"), "There is no offer called nope.");
        has(run("billford set RARE_TOTEM"), "The offer is now Rare Totem (rare_totem).");
        long left = plugin().store().nextAt() - System.currentTimeMillis();
        // set restarts the one-hour interval: the time left must lie within 10 s below 3,600,000
        // ms, e.g. 3,599,900 after 100 ms of test time.
        assertTrue(left > 3_590_000 && left <= 3_600_000, "left " + left);
    }

    @Test
    void reloadRereadsTheFilesAndKeepsTheOfferWhileItStays() throws Exception {
        start();
        run("join Bob", "billford set farm_emeralds");
        edit("menu-billford.yml", "menu.title", "Shop {offer}");
        edit("settings.yml", "sounds.click", "block.lever.click");
        has(run("billford reload"), "Reloaded. 5 offers loaded.");
        assertEquals("farm_emeralds", plugin().current().id());
        has(run("as Bob billford", "view Bob", "click Bob 40"), "[Bob view] Shop Farmer's Deal", "[Bob sound] block.lever.click");
        // Removing the current offer from the file forces a new draw on reload, and the count
        // drops from 5 to 4.
        edit("offers.yml", "offers.farm_emeralds", null);
        has(run("billford reload"), "New offer: ", "Reloaded. 4 offers loaded.");
        assertNotEquals("farm_emeralds", plugin().current().id());
    }

    @Test
    void otherSubcommandsShowHelpWithTheAdminLineForAdminsOnly() {
        start();
        run("join Alice *", "join Bob");
        // An unknown subcommand shows the help, with the admin line only for the player holding
        // every permission.
        String out = run("as Bob billford what");
        has(out, "/billford - open the trade menu", "/billford claim", "/billford info");
        assertFalse(out.contains("reroll"));
        has(run("as Alice billford what"), "[Alice] [Billford] /billford reroll | set <offer> | reload");
        has(run("as Bob billford reload"), "[Bob] [Billford] You are not allowed to do that.");
    }

    @Test
    void tabCompletesSubcommandsAndOfferIds() {
        start();
        run("join Alice *", "join Bob");
        // The trailing newline proves that the list ends after info, with no admin subcommands for
        // a plain player.
        has(run("tab Bob billford "), "[tab] claim, info\n");
        has(run("tab Alice billford "), "[tab] claim, info, reroll, set, reload");
        has(run("tab console billford set ir"), "[tab] iron_for_diamonds\n");
        has(run("tab Bob billford set "), "[tab] \n");
    }

    @Test
    void theClockRotatesAnnouncesToTheUnmutedAndClosesMenus() throws Exception {
        // With a 10 s interval and mode order, the offer after farm_emeralds must be
        // iron_for_diamonds.
        write("settings.yml", "rotation:\n  interval: 10s\n  mode: order\n");
        has(start(), "current: farm_emeralds.");
        run("join Bob", "join Mia skbillford.mute", "as Bob billford");
        String out = run("wait 11.5");
        has(out, "[SKBillford] New offer: iron_for_diamonds", "[Bob] [Billford] Billford has a new offer: 2x Diamond",
                "[Bob sound] block.note_block.pling");
        // The player with skbillford.mute must get neither the message nor the sound.
        assertFalse(out.contains("[Mia"), out);
        has(run("view Bob"), "[Bob view] Crafting");
    }

    @Test
    void placeholdersGiveTheOfferAndThePlayersNumbers() {
        start();
        run("join Bob", "billford set rare_totem");
        has(run("papi Bob %skbillford_offer%|%skbillford_offer_id%|%skbillford_reward%|%skbillford_reward_amount%"
                        + "|%skbillford_cost%|%skbillford_cost_raw%|%skbillford_stock%|%skbillford_stock_left%"),
                "[papi] &6Rare Totem|rare_totem|Totem Of Undying|1|-|0.0|10|10");
        String out = run("papi Bob %skbillford_next%|%skbillford_next_seconds%|%skbillford_cooldown%|%skbillford_cooldown_seconds%"
                + "|%skbillford_can_trade%|%skbillford_trades_left%|%skbillford_trades_total%|%skbillford_waiting%|%skbillford_nope%");
        // next is either 1h 0m 0s (3600) or 59m 5Xs (359X) once a few seconds have passed; an
        // unknown placeholder stays as %skbillford_nope%.
        assertTrue(out.matches("(?s)\\[papi] (1h 0m 0s\\|3600|59m 5\\ds\\|359\\d)\\|0s\\|0\\|true\\|1\\|0\\|0\\|%skbillford_nope%\n"), out);
    }

    @Test
    void menuCancelsEveryClickAndDrag() {
        start();
        run("join Bob", "as Bob billford");
        has(run("click Bob 10"), "[Bob sound] ui.button.click", "[Bob click] slot 10 cancelled");
        // Slots 50, 51 and 60 lie past the menu's last slot, 44, so they belong to the player's
        // own inventory; they are still cancelled, but they play no sound.
        String own = run("click Bob 60", "drag Bob 50 51");
        has(own, "[Bob click] slot 60 cancelled", "[Bob drag] [50, 51] cancelled");
        assertFalse(own.contains("sound"), own);
        // After close at slot 40 the plain view allows clicks again.
        has(run("click Bob 40", "view Bob", "click Bob 3"), "[Bob view] Crafting", "[Bob click] slot 3 allowed");
    }

    @Test
    void offersReadEveryRewardKeyAndIgnoreOtherPluginsDecoration() throws Exception {
        String exact = Items.encodeExact(new ItemStack(Material.NETHER_STAR, 2));
        write("offers.yml", "offers:\n"
                + "  potion: {requires: [{material: WHEAT}], gives: {material: POTION, potion: swiftness, hide-attributes: true}}\n"
                + "  rocket: {requires: [{material: WHEAT}], gives: {material: FIREWORK_ROCKET, amount: 3, flight: 7}}\n"
                + "  helmet: {requires: [{material: WHEAT}], gives: {material: IRON_HELMET, unbreakable: true,"
                + " custom-model-data: 7, trim: {pattern: WARD, material: EMERALD},"
                + " enchantments: ['minecraft:protection:4', 'mending:2']}}\n"
                + "  head: {requires: [{material: WHEAT}], gives: {material: PLAYER_HEAD, head-texture: abc123, glow: true}}\n"
                + "  star: {requires: [{material: WHEAT, amount: 2, name: Grain}], cost: 5, gives: {base64: '" + exact + "'},"
                + " weight: 2, stock: 3, per-player: 1, permission: star.vip}\n"
                + "  broken: {requires: [{material: UNOBTAINIUM}], gives: {material: STONE}}\n");
        // Six offers are written and five load: broken is skipped for its unknown material. The
        // rocket's flight of 7 is reported and ends up as power 3.
        has(start(), "Offers: 5,", "asks for 'UNOBTAINIUM', which is not an item", "flight 7 at offers.rocket.gives is outside 0-3");
        OfferBook book = plugin().book();
        ItemMeta potion = book.byId("potion").reward().getItemMeta();
        assertEquals(PotionType.SWIFTNESS, ((PotionMeta) potion).getBasePotionType());
        assertTrue(potion.getItemFlags().contains(org.bukkit.inventory.ItemFlag.HIDE_ATTRIBUTES));
        assertEquals(3, ((FireworkMeta) book.byId("rocket").reward().getItemMeta()).getPower());
        ArmorMeta helmet = (ArmorMeta) book.byId("helmet").reward().getItemMeta();
        assertTrue(helmet.isUnbreakable() && helmet.getCustomModelData() == 7);
        assertEquals("ward", helmet.getTrim().getPattern().getKey().getKey());
        assertEquals(Map.of(Enchantment.PROTECTION, 4, Enchantment.MENDING, 2), helmet.getEnchants());
        SkullMeta head = (SkullMeta) book.byId("head").reward().getItemMeta();
        assertEquals("https://textures.minecraft.net/texture/abc123", head.getOwnerProfile().getTextures().getSkin().toString());
        // glow shows up as at least one enchantment on the head.
        assertFalse(head.getEnchants().isEmpty());
        Offer star = book.byId("star");
        assertEquals(List.of(new Offer.Requirement(Material.WHEAT, 2, "Grain", false)), star.requires());
        assertEquals(List.of(Material.NETHER_STAR, 2, 5.0, 2.0, 3, 1, "star.vip"), List.of(star.reward().getType(),
                star.reward().getAmount(), star.cost(), star.weight(), star.stock(), star.perPlayer(), star.permission()));

        // Wheat carrying another plug-in's lore and persistent data must still count as plain
        // wheat for the potion offer's requirement.
        ItemStack decorated = new ItemStack(Material.WHEAT);
        ItemMeta meta = decorated.getItemMeta();
        meta.setLore(List.of("Sells for 5"));
        meta.getPersistentDataContainer().set(new NamespacedKey("sksell", "price"), PersistentDataType.STRING, "5");
        decorated.setItemMeta(meta);
        run("join Bob", "billford set potion");
        server.onThread(() -> server.player("Bob").getInventory().addItem(decorated));
        has(trade("Bob"), "You traded for 1x Potion.");
    }
}
