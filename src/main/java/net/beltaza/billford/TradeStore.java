package net.beltaza.billford;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.billford.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Everything Billford remembers on disk.
 *
 * <p>Two records: one per player, holding the last trade and the per-rotation count, and one small
 * record for the current rotation itself.</p>
 *
 * <p>Saving builds a snapshot and writes it either on the calling thread or on a background
 * writer.</p>
 */
public final class TradeStore {

    private static final String NS_PLAYER = "billford-player";
    private static final String NS_STATE = "billford-state";
    private static final String STATE_KEY = "rotation";

    private static final String F_NAME = "name";
    private static final String F_LAST = "last-at";
    private static final String F_ROTATION = "rotation";
    private static final String F_IN_ROTATION = "in-rotation";
    private static final String F_TOTAL = "total";
    private static final String F_OFFER = "offer";
    private static final String F_NEXT = "next-at";
    private static final String F_USED = "used";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /** What one player has traded. */
    public record Tally(String name, long lastAt, long rotation, int inRotation, int total) {
        /**
         * Rotation -1 never equals a rotation number of 0 or more, so a new tally counts no trades
         * in the current rotation.
         */
        static Tally empty() {
            return new Tally("?", 0L, -1L, 0, 0);
        }

        /**
         * The rotation is remembered with the count, so any read fixes itself: a player whose record
         * still says last rotation has traded zero times in the current one, whatever the number on
         * disk claims.
         */
        int inRotationOf(long current) {
            return rotation == current ? inRotation : 0;
        }
    }

    private final Map<UUID, Tally> records = new HashMap<>();

    /** Unreadable records (key -> raw fields): kept and re-written verbatim, never deleted. */
    private final Map<String, Map<String, String>> unreadable = new LinkedHashMap<>();
    private final Set<UUID> changed = new LinkedHashSet<>();

    // --------------------------------------------------------------------------------------- state --

    private String offerId = "";
    private long rotation;
    private long nextAt;
    private int used;
    private boolean stateChanged;

    /** Set after a failed flush; forces the next one to write everything again. */
    private volatile boolean writeFailed;

    public TradeStore(Plugin plugin, Storage storage, Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    // ---------------------------------------------------------------------------------------- reads --

    public synchronized Tally get(UUID player) {
        // An unknown player gets an empty tally, which is not stored.
        return records.getOrDefault(player, Tally.empty());
    }

    /** Trades this player has had in the rotation currently running. */
    public synchronized int tradesThisRotation(UUID player) {
        return get(player).inRotationOf(rotation);
    }

    // --------------------------------------------------------------------------------------- writes --

    /** Counts one finished trade. */
    public synchronized void recordTrade(UUID player, String name, long at) {
        Tally before = records.getOrDefault(player, Tally.empty());
        // A tally at rotation 4 with 3 trades, recorded while rotation 5 runs, becomes rotation 5
        // with 1 trade. The total counts on regardless of rotation.
        records.put(player, new Tally(name, at, rotation, before.inRotationOf(rotation) + 1, before.total() + 1));
        changed.add(player);
    }

    public synchronized int players() {
        return records.size();
    }

    // --------------------------------------------------------------------------------------- state --

    public synchronized String offerId() {
        return offerId;
    }

    public synchronized long rotation() {
        return rotation;
    }

    public synchronized long nextAt() {
        return nextAt;
    }

    public synchronized int used() {
        return used;
    }

    /** Opens a new rotation: new number, nothing used yet. */
    public synchronized void beginRotation(String offerId, long nextAt) {
        this.offerId = offerId;
        // Bumping the number is enough to reset every player's count, since older tallies read as
        // 0 through inRotationOf; no player record is rewritten.
        this.rotation += 1;
        this.nextAt = nextAt;
        this.used = 0;
        this.stateChanged = true;
    }

    /** Continues the current rotation, keeping its number and used count. */
    public synchronized void keepRotation(String offerId, long nextAt) {
        // Used is left alone, so reservations made in this rotation still count against the
        // maximum.
        this.offerId = offerId;
        this.nextAt = nextAt;
        this.stateChanged = true;
    }

    /**
     * Reserves one global use for the running rotation.
     *
     * @param max the global maximum; 0 = unlimited
     * @return true when another trade of this rotation is still allowed
     */
    public synchronized boolean reserve(int max) {
        // With max 0 nothing is refused, but used still counts up, so a later release stays
        // balanced.
        if (max > 0 && used >= max) {
            return false;
        }
        used++;
        stateChanged = true;
        return true;
    }

    /** Gives a reservation back. */
    public synchronized void release() {
        // An unmatched release leaves used at 0 rather than going negative.
        if (used > 0) {
            used--;
            stateChanged = true;
        }
    }

    // -------------------------------------------------------------------------------------- persist --

    public synchronized void load() {
        records.clear();
        unreadable.clear();
        changed.clear();

        for (Map.Entry<String, Map<String, String>> record : storage.readAll(NS_PLAYER).entrySet()) {
            Map<String, String> fields = record.getValue();
            UUID player;

            try {
                player = UUID.fromString(record.getKey());
            } catch (IllegalArgumentException e) {
                unreadable.put(record.getKey(), new LinkedHashMap<>(fields));
                continue;
            }

            // Missing or invalid fields fall back to defaults. A missing rotation becomes -1,
            // which makes the stored count read as 0.
            records.put(player, new Tally(
                    fields.getOrDefault(F_NAME, "?"),
                    number(fields.get(F_LAST), 0L),
                    number(fields.get(F_ROTATION), -1L),
                    (int) number(fields.get(F_IN_ROTATION), 0L),
                    (int) number(fields.get(F_TOTAL), 0L)));
        }

        Map<String, String> state = storage.read(NS_STATE, STATE_KEY);
        offerId = state.getOrDefault(F_OFFER, "");
        // With no state record, the rotation, next time and used count start at 0 and the offer id
        // is empty.
        rotation = number(state.get(F_ROTATION), 0L);
        nextAt = number(state.get(F_NEXT), 0L);
        used = (int) number(state.get(F_USED), 0L);
        // The freshly loaded state is not written back until something changes it.
        stateChanged = false;

        plugin.getLogger().info("Trade records: " + records.size() + " player(s)"
                + (unreadable.isEmpty() ? "" : " (" + unreadable.size() + " unreadable - kept untouched)") + ".");
    }

    private static long number(String text, long fallback) {
        if (text == null || text.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Writes the changed player records and, when something changed, the rotation state as well.
     *
     * @param full    rewrite every record instead of only the changed ones
     * @param inline  true writes on the calling thread; false hands the write to the writer
     */
    public void save(boolean full, boolean inline) {
        Map<String, Map<String, String>> players;
        Map<String, String> state = null;

        synchronized (this) {
            // A failed or rejected write has already cleared changed and stateChanged, so the next
            // save rewrites everything.
            if (writeFailed) {
                full = true;
            }
            // If nothing changed, there is no write and no flush.
            if (!full && changed.isEmpty() && !stateChanged) {
                return;
            }

            players = new LinkedHashMap<>();

            for (UUID player : full ? new ArrayList<>(records.keySet()) : new ArrayList<>(changed)) {
                Tally tally = records.get(player);
                if (tally == null) {
                    continue;
                }
                Map<String, String> flat = new LinkedHashMap<>();
                flat.put(F_NAME, tally.name());
                flat.put(F_LAST, String.valueOf(tally.lastAt()));
                flat.put(F_ROTATION, String.valueOf(tally.rotation()));
                flat.put(F_IN_ROTATION, String.valueOf(tally.inRotation()));
                flat.put(F_TOTAL, String.valueOf(tally.total()));
                players.put(player.toString(), flat);
            }

            if (full) {
                unreadable.forEach((key, fields) -> players.putIfAbsent(key, new LinkedHashMap<>(fields)));
            }

            // The state goes along on every full save, even when unchanged.
            if (full || stateChanged) {
                state = new LinkedHashMap<>();
                state.put(F_OFFER, offerId);
                state.put(F_ROTATION, String.valueOf(rotation));
                state.put(F_NEXT, String.valueOf(nextAt));
                state.put(F_USED, String.valueOf(used));
                stateChanged = false;
            }

            changed.clear();
        }

        // Copied into an effectively final local for the lambda.
        Map<String, String> snapshotState = state;
        boolean wroteAll = full;
        Runnable write = () -> write(players, snapshotState, wroteAll);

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

    private void write(Map<String, Map<String, String>> players, Map<String, String> state, boolean full) {
        try {
            // Player records are only ever written; this store never deletes one.
            players.forEach((key, flat) -> storage.write(NS_PLAYER, key, flat));
            if (state != null) {
                storage.write(NS_STATE, STATE_KEY, state);
            }
            storage.flush();
            // Cleared only once a full rewrite has been flushed; a partial one leaves out what a
            // failed write dropped.
            if (full) {
                writeFailed = false;
            }
        } catch (RuntimeException e) {
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE, "Could not save the trade records - the next save writes everything again", e);
        }
    }
}
