package net.beltaza.billford;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.billford.lib.storage.Storage;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Goods a player already paid for, held until they can be handed out.
 *
 * <p>Mutations are tracked in memory; saving builds a snapshot and writes it either on the calling
 * thread or on a background writer.</p>
 */
public final class OwedStore {

    private static final String NS = "billford-owed";
    private static final String F_COUNT = "count";
    private static final String F_NAME = "name";
    private static final String F_ITEM = "item-";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /**
     * The i-th string in encoded always belongs to the i-th stack in byPlayer; every method
     * changes both lists together.
     */
    private final Map<UUID, List<ItemStack>> byPlayer = new LinkedHashMap<>();

    /** The encoded strings of the stacks, in step with {@code byPlayer}; saving writes these
     *  instead of encoding the stacks again. */
    private final Map<UUID, List<String>> encoded = new LinkedHashMap<>();
    private final Map<UUID, String> names = new LinkedHashMap<>();

    /** The strings of stacks that could not be read, per player: never handed out, written back
     *  with the player's record after the readable ones. */
    private final Map<UUID, List<String>> kept = new LinkedHashMap<>();

    /** Unreadable records (key -> raw fields): kept and re-written verbatim, never deleted. */
    private final Map<String, Map<String, String>> unreadable = new LinkedHashMap<>();
    private final Set<UUID> changed = new LinkedHashSet<>();
    private final Set<String> removed = new LinkedHashSet<>();
    private volatile boolean writeFailed;

    public OwedStore(Plugin plugin, Storage storage, Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    public synchronized boolean has(UUID player) {
        List<ItemStack> items = byPlayer.get(player);
        return items != null && !items.isEmpty();
    }

    public synchronized int count(UUID player) {
        List<ItemStack> items = byPlayer.get(player);
        return items == null ? 0 : items.size();
    }

    public synchronized int playersWaiting() {
        return byPlayer.size();
    }

    /** Number of records that could not be read, wholly or in part; what could not be read is kept. */
    public synchronized int unreadableCount() {
        return unreadable.size() + kept.size();
    }

    public synchronized void add(UUID player, String playerName, ItemStack stack) {
        // Encoding happens before anything is stored, so a stack that cannot be encoded throws and
        // leaves the store unchanged.
        add(player, playerName, stack, ItemCodec.encode(stack));
    }

    /** Stores a copy of the stack together with its already encoded form. */
    public synchronized void add(UUID player, String playerName, ItemStack stack, String flat) {
        // A clone is stored, so later changes to the caller's stack do not reach the stored one.
        byPlayer.computeIfAbsent(player, key -> new ArrayList<>()).add(stack.clone());
        encoded.computeIfAbsent(player, key -> new ArrayList<>()).add(flat);
        names.put(player, playerName);
        changed.add(player);
        // A player who receives goods again is no longer queued for deletion of their record.
        removed.remove(player.toString());
    }

    /** Takes and forgets everything waiting for the player. */
    public synchronized List<ItemStack> take(UUID player) {
        // The maps are emptied before the check, so an absent player leaves no trace and queues no
        // deletion.
        List<ItemStack> items = byPlayer.remove(player);
        encoded.remove(player);
        // The name stays with a record that still holds unreadable stacks.
        if (!kept.containsKey(player)) {
            names.remove(player);
        }
        if (items == null || items.isEmpty()) {
            return List.of();
        }
        if (kept.containsKey(player)) {
            // A record that still holds unreadable stacks is rewritten with those alone, not deleted.
            changed.add(player);
            return items;
        }
        // Dropped from changed so a pending save does not write back the record that is now queued
        // for deletion.
        changed.remove(player);
        removed.add(player.toString());
        return items;
    }

    public synchronized void load() {
        // Unsaved changes and deletions are dropped; loading starts from storage alone.
        byPlayer.clear();
        encoded.clear();
        names.clear();
        kept.clear();
        unreadable.clear();
        changed.clear();
        removed.clear();

        for (Map.Entry<String, Map<String, String>> record : storage.readAll(NS).entrySet()) {
            Map<String, String> fields = record.getValue();

            UUID player;
            try {
                player = UUID.fromString(record.getKey());
            } catch (IllegalArgumentException e) {
                // A key that is not a UUID is kept raw and written back on full saves.
                unreadable.put(record.getKey(), new LinkedHashMap<>(fields));
                continue;
            }

            // A missing, non-numeric or negative count reads as 0, so that record loads no items.
            int count = number(fields.get(F_COUNT));
            List<ItemStack> items = new ArrayList<>();
            List<String> flat = new ArrayList<>();
            List<String> unreadableItems = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                String encodedStack = fields.get(F_ITEM + i);
                ItemStack stack = ItemCodec.decode(encodedStack);
                if (stack == null) {
                    // The string is kept below; a missing one has nothing to keep.
                    if (encodedStack != null) {
                        unreadableItems.add(encodedStack);
                    }
                    continue;
                }
                items.add(stack);
                // Only the strings that could be read, in step with the stacks.
                flat.add(encodedStack);
            }

            // A record with some unreadable stacks is loaded for its readable ones; the unreadable
            // strings are kept apart and written back with the record.
            if (!unreadableItems.isEmpty()) {
                kept.put(player, unreadableItems);
                names.put(player, fields.getOrDefault(F_NAME, "?"));
            }
            if (!items.isEmpty()) {
                byPlayer.put(player, items);
                encoded.put(player, flat);
                names.put(player, fields.getOrDefault(F_NAME, "?"));
            }
        }

        int stacks = byPlayer.values().stream().mapToInt(List::size).sum();
        plugin.getLogger().info("Waiting items: " + stacks + " stack(s) for " + byPlayer.size() + " player(s)"
                + (unreadableCount() == 0 ? "" : " (" + unreadableCount() + " record(s) unreadable - kept, never deleted)") + ".");
    }

    private static int number(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @param full    rewrite every record instead of only the changed ones
     * @param inline  true writes on the calling thread; false hands the write to the writer
     */
    public void save(boolean full, boolean inline) {
        Map<String, Map<String, String>> current;
        List<String> deleted;

        synchronized (this) {
            // A failed or rejected write has already cleared changed and removed, so only a full
            // rewrite brings storage back in line.
            if (writeFailed) {
                full = true;
            }
            if (!full && changed.isEmpty() && removed.isEmpty()) {
                return;
            }

            current = new LinkedHashMap<>();

            Set<UUID> players = new LinkedHashSet<>(full ? byPlayer.keySet() : changed);
            if (full) {
                players.addAll(kept.keySet());
            }
            for (UUID player : players) {
                // Written from the stored encoded strings, not encoded again from the stacks; the
                // kept unreadable strings follow.
                List<String> flats = new ArrayList<>(encoded.getOrDefault(player, List.of()));
                flats.addAll(kept.getOrDefault(player, List.of()));
                if (flats.isEmpty()) {
                    continue;
                }

                Map<String, String> record = new LinkedHashMap<>();
                record.put(F_COUNT, String.valueOf(flats.size()));
                record.put(F_NAME, names.getOrDefault(player, "?"));
                for (int i = 0; i < flats.size(); i++) {
                    record.put(F_ITEM + i, flats.get(i));
                }
                current.put(player.toString(), record);
            }

            if (full) {
                // putIfAbsent means a record rebuilt from memory takes precedence over a raw copy
                // under the same key.
                unreadable.forEach((key, fields) -> current.putIfAbsent(key, new LinkedHashMap<>(fields)));
            }

            // The snapshot and the clearing happen under the lock; anything changed after this
            // goes into the next save.
            deleted = new ArrayList<>(removed);
            removed.clear();
            changed.clear();
        }

        // The write runs outside the lock, so storage calls never hold up add or take.
        boolean wroteAll = full;
        Runnable write = () -> write(current, deleted, wroteAll);

        if (inline) {
            write.run();
            return;
        }
        try {
            writer.execute(write);
        } catch (RejectedExecutionException e) {
            // The writer no longer accepts work: the next save writes everything again.
            writeFailed = true;
        }
    }

    private void write(Map<String, Map<String, String>> current, List<String> deleted, boolean full) {
        try {
            // Deletions go first, so a key that is both deleted and written ends up present.
            deleted.forEach(key -> storage.delete(NS, key));
            current.forEach((key, fields) -> storage.write(NS, key, fields));
            storage.flush();
            // Cleared only after a full rewrite has been flushed; a partial one leaves out what a
            // failed write dropped.
            if (full) {
                writeFailed = false;
            }
        } catch (RuntimeException e) {
            synchronized (this) {
                // A full rewrite never deletes, so the failed deletions are queued again, except
                // for a player who has goods again.
                deleted.forEach(key -> {
                    if (!byPlayer.containsKey(UUID.fromString(key))) {
                        removed.add(key);
                    }
                });
            }
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE, "Could not save the waiting items - the next save writes everything again", e);
        }
    }
}
