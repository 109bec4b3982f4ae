package net.beltaza.billford;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.beltaza.billford.lib.config.ConfigFile;
import net.beltaza.billford.lib.economy.EconomyHook;
import net.beltaza.billford.lib.gui.MenuConfig;
import net.beltaza.billford.lib.gui.MenuListener;
import net.beltaza.billford.lib.gui.Menus;
import net.beltaza.billford.lib.platform.Players;
import net.beltaza.billford.lib.platform.Scheduler;
import net.beltaza.billford.lib.sound.Sounds;
import net.beltaza.billford.lib.storage.Storage;
import net.beltaza.billford.lib.storage.StorageFactory;
import net.beltaza.billford.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Bootstrap and shutdown, offer rotation, trading and the waiting items of players whose
 * inventory was full.
 */
public final class BillfordPlugin extends BillfordBase {

    private Storage storage;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "SKBillford-Save"));

    private TradeStore store;
    private OwedStore owed;
    private OfferBook book;
    private Sounds sounds;

    private ConfigFile offersFile;
    private ConfigFile menuFile;
    private MenuConfig menu;
    private Scheduler.Task clock;

    /** The offer on the counter right now. Every player sees the same one. */
    private volatile Offer current;

    /** Players with a trade in progress. A double click in a lagging inventory must never be able
     *  to take the items twice. */
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();

    // --- settings --------------------------------------------------------------------------------

    private long intervalMillis;
    private boolean randomRotation;
    private boolean avoidRepeat;
    private boolean announceRotation;
    private boolean closeMenusOnRotation;

    private long cooldownMillis;
    private long clickDelayMillis;
    private boolean keepMenuOpen;
    private boolean parkWhenFull;
    private boolean deliverOnJoin;
    private boolean notifyOnJoin;

    private String permissionUse;
    private String permissionAdmin;
    private String permissionBypass;
    private String permissionMute;
    private boolean logToConsole;

    private String textHave;
    private String textMissing;
    private String textUnlimited;
    private String textNone;

    @Override
    protected void start() {
        // offers.yml first: applySettings builds the offer book from it.
        offersFile = ConfigFile.shared(this, "offers.yml").load(false);
        menuFile = new ConfigFile(this, "menu-billford.yml").load(true, "items");

        applySettings();

        // Storage is opened after applySettings but before restoreRotation, which reads the stored
        // rotation.
        storage = StorageFactory.baue(this, config().yaml().getConfigurationSection("storage"));
        store = new TradeStore(this, storage, writer);
        owed = new OwedStore(this, storage, writer);
        store.load();
        owed.load();

        // Continue the stored rotation instead of starting a fresh one.
        restoreRotation();

        getServer().getPluginManager().registerEvents(new BillfordListener(this), this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);

        // The expansion is only registered when PlaceholderAPI is present.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (BillfordPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skbillford_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        BillfordCommand command = new BillfordCommand(this);
        // Without the plugin.yml entry the plugin still starts, just without the command.
        if (getCommand("billford") != null) {
            getCommand("billford").setExecutor(command);
            getCommand("billford").setTabCompleter(command);
        } else {
            getLogger().warning("Command /billford is missing from plugin.yml.");
        }

        // Runs every 20 ticks, the first time after 20 ticks.
        clock = Scheduler.timer(this, this::tick, 20L, 20L);

        if (book.isEmpty()) {
            getLogger().warning("offers.yml holds no usable offer - the counter stays closed "
                    + "until you add one and run /billford reload.");
        }
        // Only warns. Money offers are refused at trade time while no economy is present.
        if (!economy().available() && needsEconomyAnywhere()) {
            getLogger().warning("At least one offer has a money price, but no Vault economy was "
                    + "found - those offers refuse politely instead of trading for free.");
        }
        getLogger().info("Offers: " + book.size()
                + ", current: " + (current == null ? "none" : current.id())
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    @Override
    protected void stop() {
        closeOpenMenus();
        // The timer is cancelled so no rotation fires while shutting down.
        if (clock != null) {
            clock.cancel();
            clock = null;
        }
        // The writer is drained before the final saves, so queued saves finish before the last
        // write. Storage is flushed and closed last.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                getLogger().warning("A pending save did not finish within 10s.");
            }
        } catch (InterruptedException exception) {
            // The interrupt flag is restored, and shutdown still continues with the final saves.
            Thread.currentThread().interrupt();
        }
        if (owed != null) {
            owed.save(true, true);
        }
        if (store != null) {
            store.save(true, true);
        }
        if (storage != null) {
            storage.flush();
            storage.close();
        }
        HandlerList.unregisterAll(this);
    }

    /** Closes every open Billford menu. */
    private void closeOpenMenus() {
        Menus.closeAll(this, holder -> holder instanceof BillfordMenu);
    }

    /** Reload from disk, keeping the rolling timer. Listeners, ticker and executor keep running. */
    public void reload() {
        closeOpenMenus();
        config().load(true);
        offersFile.load(false);
        menuFile.load(true, "items");
        applySettings();

        // The current offer stays. Only when the offer itself has left offers.yml does the next
        // one get drawn, at once instead of only at the old expiry.
        Offer stillThere = book.byId(store.offerId());
        if (stillThere == null) {
            rotate();
        } else {
            current = stillThere;
        }
    }

    private void applySettings() {
        ConfigurationSection yaml = config().yaml();

        // The interval is floored at 10 seconds. Example: "1h" gives 3,600,000 ms.
        intervalMillis = Math.max(10 * 1000L,
                Interval.parse(yaml.getString("rotation.interval", "1h"), 60 * 60 * 1000L));
        // Any mode except "order" (case-insensitive) means random, including misspellings.
        randomRotation = !"order".equalsIgnoreCase(yaml.getString("rotation.mode", "random"));
        avoidRepeat = yaml.getBoolean("rotation.avoid-repeat", true);
        announceRotation = yaml.getBoolean("rotation.announce", true);
        closeMenusOnRotation = yaml.getBoolean("rotation.close-menus", true);

        Decoration.configure(yaml.getStringList("trade.ignore-decoration-from"));

        // Negative values are raised to 0, which turns the cooldown off.
        cooldownMillis = Math.max(0L,
                Interval.parse(yaml.getString("trade.cooldown", "300"), 300 * 1000L));
        // The click delay is floored at 0.
        clickDelayMillis = Math.max(0, yaml.getInt("trade.click-delay-millis", 300));
        keepMenuOpen = yaml.getBoolean("trade.keep-menu-open", true);
        parkWhenFull = yaml.getBoolean("trade.park-when-full", true);
        deliverOnJoin = yaml.getBoolean("waiting-items.deliver-on-join", true);
        notifyOnJoin = yaml.getBoolean("waiting-items.notify-on-join", true);

        permissionUse = yaml.getString("permissions.use", "skbillford.use");
        permissionAdmin = yaml.getString("permissions.admin", "skbillford.admin");
        permissionBypass = yaml.getString("permissions.bypass-cooldown", "skbillford.bypass");
        permissionMute = yaml.getString("permissions.mute", "skbillford.mute");
        logToConsole = yaml.getBoolean("alerts.log-to-console", true);

        textHave = yaml.getString("menu.enough", "&#71F521enough");
        textMissing = yaml.getString("menu.missing", "&#FF2121missing");
        textUnlimited = yaml.getString("menu.unlimited", "unlimited");
        textNone = yaml.getString("menu.none", "-");

        sounds = new Sounds(yaml.getConfigurationSection("sounds"));
        MenuListener.useSounds(this, sounds);

        book = new OfferBook(offersFile.yaml().getConfigurationSection("offers"), getLogger());

        menu = MenuConfig.load(menuFile.yaml(), "menu.layout", getLogger());
    }

    private boolean needsEconomyAnywhere() {
        for (Offer offer : book.all()) {
            if (offer.needsEconomy()) {
                return true;
            }
        }
        return false;
    }


    // --- rotation --------------------------------------------------------------------------------

    /** Puts the stored rotation under way again, or draws a new one when none exists yet or the
     *  old timer already ran out - the rotation runs out over shutdowns as well. */
    private void restoreRotation() {
        long now = System.currentTimeMillis();
        Offer remembered = book.byId(store.offerId());
        if (remembered == null) {
            rotate();
            return;
        }
        // The timer also runs while the server is down. An expiry that passed during downtime
        // draws a new offer at once.
        if (store.nextAt() <= now) {
            rotate();
            return;
        }
        current = remembered;
        // The stored expiry is kept instead of now + interval, so a restart does not extend the
        // running offer.
        store.keepRotation(remembered.id(), store.nextAt());
        store.save(false, false);
    }

    private void tick() {
        // Compares wall-clock time, so the rotation follows real time and not server ticks.
        if (System.currentTimeMillis() >= store.nextAt()) {
            rotate();
        }
    }

    /** Draws and installs the next offer and stores the new rotation record. */
    public void rotate() {
        // next is null when the book has nothing to pick. The rotation is still stored with an
        // empty id and a fresh expiry.
        Offer next = book.pick(store.offerId(), randomRotation, avoidRepeat);
        long now = System.currentTimeMillis();
        store.beginRotation(next == null ? "" : next.id(), now + intervalMillis);
        current = next;
        store.save(false, false);

        // Menus close even when no offer follows, so no menu keeps showing the old offer.
        if (closeMenusOnRotation) {
            closeOpenMenus();
        }
        if (next == null) {
            return;
        }
        if (announceRotation) {
            announce(next);
        }
        if (logToConsole) {
            getLogger().info("New offer: " + next.id() + " (" + next.name() + ").");
        }
    }

    private void announce(Offer offer) {
        String template = config().yaml().getString("messages.offer-announce", "");
        if (template == null || template.isEmpty()) {
            return;
        }
        String line = Text.chat(Text.apply(prefix() + template, offerValues(offer)));
        // Copied into locals so every player in this announcement gets the same values, even if a
        // reload replaces the fields meanwhile.
        String mute = this.permissionMute;
        Sounds effects = this.sounds;
        Players.each(this, player -> {
            // An empty mute permission means nobody is muted.
            if (mute.isEmpty() || !player.hasPermission(mute)) {
                player.sendMessage(line);
                effects.play(player, "rotate");
            }
        });
    }


    // --- trading ---------------------------------------------------------------------------------

    /**
     * Tries to trade the current offer with {@code player}; when {@code offerId} is given, only
     * if it is still the current offer.
     *
     * <p>Cheap refusals come first, costs last (money withdrawn, items cut out of a snapshot).
     * A reward that does not fit in the inventory parks in the claim box when that is enabled.
     */
    public boolean trade(Player player, String offerId) {
        UUID id = player.getUniqueId();
        // add() is false when the player is already in the set, so a second click during a running
        // trade is turned away. The finally below always frees the player again, even when doTrade
        // throws.
        if (!busy.add(id)) {
            return false; // a double click slipping in while the first one still settles
        }
        try {
            return doTrade(player, offerId);
        } finally {
            busy.remove(id);
        }
    }

    private boolean doTrade(Player player, String offerId) {
        // The volatile field is read once, so a rotation during this trade cannot switch the offer
        // halfway through.
        Offer offer = current;
        if (offer == null) {
            refuse(player, "no-offer", new HashMap<>());
            return false;
        }
        // A null offerId skips this check and trades whatever offer is current.
        if (offerId != null && !offer.id().equals(offerId)) {
            // The counter turned while the player was still reading the old sign.
            refuse(player, "offer-changed", offerValues(offer));
            return false;
        }
        if (!player.hasPermission(permissionUse)) {
            refuse(player, "no-permission", new HashMap<>());
            return false;
        }
        if (!OfferBook.allowed(player, offer)) {
            refuse(player, "offer-locked", offerValues(offer));
            return false;
        }

        long now = System.currentTimeMillis();
        long left = cooldownLeft(player, now);
        if (left > 0) {
            Map<String, String> values = offerValues(offer);
            Interval.into(values, "time", left, timeUnits());
            refuse(player, "cooldown", values);
            return false;
        }

        if (offer.perPlayer() > 0
                && store.tradesThisRotation(player.getUniqueId()) >= offer.perPlayer()) {
            Map<String, String> values = offerValues(offer);
            values.put("limit", String.valueOf(offer.perPlayer()));
            refuse(player, "limit-reached", values);
            return false;
        }

        if (offer.needsEconomy() && !economy().available()) {
            refuse(player, "no-economy", offerValues(offer));
            return false;
        }

        if (offer.needsEconomy() && economy().balance(player) < offer.cost()) {
            Map<String, String> values = offerValues(offer);
            values.put("balance", EconomyHook.format(economy().balance(player)));
            refuse(player, "not-enough-money", values);
            return false;
        }

        // Work on a snapshot and write it back once only - everything before that point is
        // recoverable.
        ItemStack[] inventory = Backpack.snapshot(player.getInventory().getStorageContents());
        // All requirements are counted before any are removed. A refusal can then name the first
        // missing item with need/have numbers.
        for (Offer.Requirement requirement : offer.requires()) {
            int have = Backpack.count(inventory, requirement);
            if (have < requirement.amount()) {
                Map<String, String> values = offerValues(offer);
                values.put("item", requirement.name());
                values.put("need", String.valueOf(requirement.amount()));
                values.put("have", String.valueOf(have));
                refuse(player, "missing-items", values);
                return false;
            }
        }
        for (Offer.Requirement requirement : offer.requires()) {
            if (!Backpack.remove(inventory, requirement)) {
                // Just counted above - this should not happen. Nothing has been changed yet, so refuse.
                getLogger().severe("Requirement " + requirement.material()
                        + " could not be removed from the snapshot although it was counted - nothing was taken.");
                refuse(player, "trade-failed", offerValues(offer));
                return false;
            }
        }

        // A non-null result is the part of the reward that did not fit. null means everything went
        // in.
        ItemStack remainder = Backpack.add(inventory, offer.rewardCopy());
        if (remainder != null && !parkWhenFull) {
            refuse(player, "inventory-full", offerValues(offer));
            return false;
        }
        String storedRemainder = null;
        if (remainder != null) {
            // The remainder is encoded before stock is reserved or money withdrawn. An encoding
            // failure therefore costs the player nothing.
            try {
                storedRemainder = ItemCodec.encode(remainder);
            } catch (RuntimeException exception) {
                // Better to refuse the trade than to lose the part of the reward that did not fit.
                getLogger().severe("The remainder of this trade could not be stored, so the trade "
                        + "was refused instead of risking it: " + exception);
                refuse(player, "trade-failed", offerValues(offer));
                return false;
            }
        }

        // Stock is reserved only after every side-effect-free check has passed. From here on,
        // every refusal or failure must call store.release() or the unit is lost.
        if (!store.reserve(offer.stock())) {
            refuse(player, "sold-out", offerValues(offer));
            return false;
        }

        // Tracks whether money was actually taken, so the catch below refunds only a real
        // withdrawal.
        boolean charged = false;
        try {
            if (offer.needsEconomy()) {
                // The balance check above gives an early friendly refusal, but the balance can
                // still change in between. A failed withdrawal is handled here as well.
                if (!economy().withdraw(player, offer.cost())) {
                    store.release();
                    Map<String, String> values = offerValues(offer);
                    values.put("balance", EconomyHook.format(economy().balance(player)));
                    refuse(player, "not-enough-money", values);
                    return false;
                }
                charged = true;
            }
            // This is the one write to the real inventory. If it throws, the money is deposited
            // back and the reservation released.
            player.getInventory().setStorageContents(inventory);
        } catch (RuntimeException exception) {
            // Refund the money and hand back the reserved stock.
            if (charged) {
                economy().deposit(player, offer.cost());
            }
            store.release();
            getLogger().severe("The trade could not be written to " + player.getName()
                    + "'s inventory - nothing was taken"
                    + (charged ? ", the money was refunded" : "") + ": " + exception);
            refuse(player, "trade-failed", offerValues(offer));
            return false;
        }
        player.updateInventory();

        Map<String, String> values = offerValues(offer);
        values.put("player", player.getName());
        if (remainder != null) {
            // The overflow is parked only after the inventory write succeeded. The string encoded
            // above is reused here.
            owed.add(player.getUniqueId(), player.getName(), remainder, storedRemainder);
            owed.save(false, false);
            values.put("waiting", String.valueOf(remainder.getAmount()));
            tell(player, "owed-stored", values);
        }

        // This sets the time that cooldownLeft measures from and counts towards the per-player
        // limit. It runs only on success.
        store.recordTrade(player.getUniqueId(), player.getName(), now);
        store.save(false, false);

        tell(player, "trade-success", values);
        sounds.play(player, "trade");
        if (logToConsole) {
            getLogger().info(player.getName() + " traded for " + offer.id() + ".");
        }
        return true;
    }

    private void refuse(Player player, String key, Map<String, String> values) {
        tell(player, key, values);
        sounds.play(player, "error");
    }

    private long cooldownLeft(Player player, long now) {
        // With the cooldown off, the bypass permission is never consulted.
        if (cooldownMillis <= 0) {
            return 0;
        }
        if (player.hasPermission(permissionBypass)) {
            return 0;
        }
        long last = store.get(player.getUniqueId()).lastAt();
        // A last time of 0 or less means the player has never traded.
        if (last <= 0) {
            return 0;
        }
        long elapsed = now - last;
        // A backwards clock jump would otherwise give a cooldown longer than configured.
        if (elapsed < 0) {
            // The system clock has moved backwards - allow the trade instead of locking.
            return 0;
        }
        // Example: a 300,000 ms cooldown and a trade 120,000 ms ago leave 180,000 ms.
        return elapsed >= cooldownMillis ? 0 : cooldownMillis - elapsed;
    }

    public long cooldownLeft(Player player) {
        return cooldownLeft(player, System.currentTimeMillis());
    }

    // --- waiting items ---------------------------------------------------------------------------

    /**
     * Hands over the parked items the player's inventory has room for. Anything that still does not
     * fit stays parked.
     *
     * @return the number of parked entries handed over at least in part; 0 when nothing was waiting
     *         (a non-silent call then tells the player so) or the hand-over failed
     */
    public int claim(Player player, boolean silent) {
        UUID id = player.getUniqueId();
        // take() removes every waiting entry at once. Whatever does not fit is added back below,
        // and on failure putBack restores the whole list.
        List<ItemStack> taken = owed.take(id);
        if (taken.isEmpty()) {
            if (!silent) {
                tell(player, "owed-none");
            }
            return 0;
        }

        ItemStack[] inventory = Backpack.snapshot(player.getInventory().getStorageContents());
        List<ItemStack> remainder = new ArrayList<>();
        int handedOverItems = 0;
        for (ItemStack item : taken) {
            ItemStack left = Backpack.add(inventory, item);
            if (left != null) {
                remainder.add(left);
            }
            // An entry counts as handed over when at least part of it went in. Example: a 64 stack
            // where 30 fit leaves 34, so it counts. A 10 stack where none fit leaves 10, so it
            // does not.
            if (left == null || left.getAmount() < item.getAmount()) {
                handedOverItems++;
            }
        }

        // Prepare all write operations first - if serializing fails, the withdrawn pile goes back
        // and the inventory remains untouched.
        List<String> storedRemainder = new ArrayList<>(remainder.size());
        try {
            for (ItemStack item : remainder) {
                storedRemainder.add(ItemCodec.encode(item));
            }
            player.getInventory().setStorageContents(inventory);
        } catch (RuntimeException exception) {
            // The inventory was not written, so the complete taken list goes back, not only the
            // remainder.
            putBack(player, taken);
            getLogger().severe("Could not hand the waiting items to " + player.getName()
                    + " - they stay in storage: " + exception);
            return 0;
        }
        player.updateInventory();
        // The leftovers are parked only after the inventory write succeeded, so no entry exists
        // both in the inventory and in storage.
        for (int index = 0; index < remainder.size(); index++) {
            owed.add(id, player.getName(), remainder.get(index), storedRemainder.get(index));
        }
        owed.save(false, false);

        Map<String, String> values = new HashMap<>();
        values.put("player", player.getName());
        values.put("count", String.valueOf(handedOverItems));
        // This is read after the leftovers are re-added, so it is the count still waiting.
        values.put("waiting", String.valueOf(owed.count(id)));

        if (handedOverItems > 0) {
            tell(player, "owed-delivered", values);
            sounds.play(player, "claim");
        }
        if (!remainder.isEmpty()) {
            tell(player, "owed-remaining", values);
        }
        return handedOverItems;
    }

    /** Parks an item list that could not be handed over again, entry for entry. */
    private void putBack(Player player, List<ItemStack> items) {
        for (ItemStack item : items) {
            try {
                owed.add(player.getUniqueId(), player.getName(), item);
            } catch (RuntimeException exception) {
                getLogger().severe("A waiting " + item.getType() + " x" + item.getAmount()
                        + " of " + player.getName() + " could not be put back: " + exception);
            }
        }
        owed.save(false, false);
    }

    /** Called when a player joins: hand over or announce items waiting since last time. */
    public void greet(Player player) {
        // Returns early when nothing is waiting, so neither the delivery nor the notice runs.
        if (!owed.has(player.getUniqueId())) {
            return;
        }
        // Delivery on join takes precedence; the notice is only sent when delivery is off.
        if (deliverOnJoin) {
            claim(player, true); // silent: no "nothing waiting" message on join
            return;
        }
        if (notifyOnJoin) {
            Map<String, String> values = new HashMap<>();
            values.put("count", String.valueOf(owed.count(player.getUniqueId())));
            tell(player, "owed-waiting", values);
        }
    }


    // --- placeholder values ----------------------------------------------------------------------

    /** Values which describe the shop only - chat and action bar share these. */
    public Map<String, String> offerValues(Offer offer) {
        Map<String, String> values = new HashMap<>();
        long now = System.currentTimeMillis();
        // Clamped to 0 once the expiry has passed but tick has not rotated yet.
        Interval.into(values, "next", Math.max(0, store.nextAt() - now), timeUnits());
        if (offer == null) {
            values.put("offer", textNone);
            values.put("reward", textNone);
            values.put("amount", "0");
            values.put("cost", textNone);
            values.put("stock", textUnlimited);
            values.put("stock_left", textUnlimited);
            return values;
        }
        values.put("offer", offer.name());
        values.put("id", offer.id());
        values.put("reward", rewardName(offer));
        values.put("amount", String.valueOf(offer.reward().getAmount()));
        values.put("cost", offer.needsEconomy() ? EconomyHook.format(offer.cost()) : textNone);
        // A stock of 0 or less means unlimited.
        values.put("stock", offer.stock() > 0 ? String.valueOf(offer.stock()) : textUnlimited);
        values.put("stock_left", offer.stock() > 0
                ? String.valueOf(Math.max(0, offer.stock() - store.used())) : textUnlimited);
        return values;
    }

    /** Values with the player's own numbers on top. */
    public Map<String, String> values(Player player, Offer offer) {
        Map<String, String> values = offerValues(offer);
        values.put("player", player.getName());
        Interval.into(values, "cooldown", cooldownLeft(player), timeUnits());
        values.put("balance", economy().available()
                ? EconomyHook.format(economy().balance(player)) : textNone);
        values.put("waiting", String.valueOf(owed.count(player.getUniqueId())));
        values.put("total", String.valueOf(store.get(player.getUniqueId()).total()));
        // trades_left is unlimited when there is no offer or no per-player limit.
        values.put("trades_left", offer != null && offer.perPlayer() > 0
                ? String.valueOf(Math.max(0, offer.perPlayer() - store.tradesThisRotation(player.getUniqueId()))) : textUnlimited);
        return values;
    }

    /** The display name of an offer's goods - a custom name beats the material name. */
    public static String rewardName(Offer offer) {
        ItemStack reward = offer.reward();
        if (reward.hasItemMeta() && reward.getItemMeta() != null
                && reward.getItemMeta().hasDisplayName()) {
            return reward.getItemMeta().getDisplayName();
        }
        StringBuilder name = new StringBuilder();
        // Example: DIAMOND_SWORD gives "Diamond Sword". Empty parts from doubled underscores are
        // skipped.
        for (String part : reward.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return name.toString();
    }

    private ConfigurationSection timeUnits() {
        return config().yaml().getConfigurationSection("time");
    }

    /**
     * Chat for {@code sender}; a player additionally gets an action bar when a template exists
     * under {@code action-bars.<key>}. Console senders receive no action bar.
     */
    public void tell(CommandSender sender, String key, Map<String, String> values) {
        message(sender, key, values);
        if (sender instanceof Player player) {
            // The action bar is only sent when a non-empty template exists under that key.
            String bar = config().yaml().getString("action-bars." + key, "");
            if (bar != null && !bar.isEmpty()) {
                Text.actionBar(player, Text.apply(bar, values));
            }
        }
    }

    public void tell(CommandSender sender, String key) {
        tell(sender, key, Map.of());
    }

    // --- accessor for listeners, menus and the command -------------------------------------------

    public Offer current() {
        return current;
    }

    public OfferBook book() {
        return book;
    }

    public TradeStore store() {
        return store;
    }

    public OwedStore owed() {
        return owed;
    }

    public MenuConfig menuConfig() {
        return menu;
    }

    public Sounds sounds() {
        return sounds;
    }

    public long clickDelayMillis() {
        return clickDelayMillis;
    }

    public boolean keepMenuOpen() {
        return keepMenuOpen;
    }

    public String permissionUse() {
        return permissionUse;
    }

    public String permissionAdmin() {
        return permissionAdmin;
    }

    /** The icon status text for "have everything needed" (true) / "missing" (false). */
    public String statusText(boolean enough) {
        return enough ? textHave : textMissing;
    }

    /** Switches the current offer at once. true on success, false for an unknown id. */
    public boolean setOffer(String id) {
        Offer offer = book.byId(id);
        if (offer == null) {
            return false;
        }
        // Unlike rotate, this always starts a full interval and does not log to the console.
        store.beginRotation(offer.id(), System.currentTimeMillis() + intervalMillis);
        current = offer;
        store.save(false, false);
        if (closeMenusOnRotation) {
            closeOpenMenus();
        }
        if (announceRotation) {
            announce(offer);
        }
        return true;
    }

    /** Text shown when there is no offer or no price. */
    public String noneText() {
        return textNone;
    }

    @Override
    public EconomyHook economy() {
        return super.economy();
    }

    @Override
    public ConfigFile config() {
        return super.config();
    }
}
