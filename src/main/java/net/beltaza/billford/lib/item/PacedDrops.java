package net.beltaza.billford.lib.item;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.beltaza.billford.lib.platform.Scheduler;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Item drops spread over ticks instead of one tick. The drops queue up and come out a bounded
 * number per tick.
 */
public final class PacedDrops {

    private final Plugin plugin;
    private final Deque<Eintrag> schlange = new ArrayDeque<>();
    private int proTick;
    private Scheduler.Task aufgabe;

    public PacedDrops(Plugin plugin, int perTick) {
        this.plugin = plugin;
        // At least 1 per tick, so a started timer always drains the queue.
        this.proTick = Math.max(1, perTick);
    }

    /**
     * A new rate takes effect on the timer's next run.
     */
    public void proTick(int perTick) { this.proTick = Math.max(1, perTick); }

    /**
     * Drops the items right away when they fit into one tick's share and nothing is queued;
     * otherwise queues them to come out over the following ticks.
     */
    public void drop(Location where, List<ItemStack> items) {
        if (where == null || where.getWorld() == null || items.isEmpty()) return;
        synchronized (schlange) {
            // The fast path is taken only on an empty queue, so new drops never overtake queued
            // ones.
            if (items.size() <= proTick && schlange.isEmpty()) {
                for (ItemStack item : items) spawn(where, item);
                return;
            }
            for (ItemStack item : items) schlange.add(new Eintrag(where, item));
            starte();
        }
    }

    private void starte() {
        // Only one timer at a time; later drops join the same queue.
        if (aufgabe != null) return;
        // Runs every tick, starting one tick after being scheduled.
        aufgabe = Scheduler.timer(plugin, () -> {
            synchronized (schlange) {
                for (int i = 0; i < proTick && !schlange.isEmpty(); i++) {
                    Eintrag e = schlange.poll();
                    spawn(e.wo(), e.stapel());
                }
                // The timer cancels itself once drained; the next queued drop starts a new one.
                if (schlange.isEmpty()) stoppe();
            }
        }, 1L, 1L);
    }

    private void spawn(Location where, ItemStack item) {
        if (where.getWorld() == null) return;
        // Scheduled at the location; drops only into a loaded chunk.
        Scheduler.atLocation(plugin, where, () -> {
            // The world is checked again because it can be gone by the time the task runs; an item
            // for an unloaded chunk is discarded, not requeued.
            if (where.getWorld() != null
                    && where.getWorld().isChunkLoaded(where.getBlockX() >> 4, where.getBlockZ() >> 4)) {
                where.getWorld().dropItemNaturally(where, item);
            }
        });
    }

    /** Stops the timer and drops all pending items immediately. */
    public void flush() {
        synchronized (schlange) {
            stoppe();
            while (!schlange.isEmpty()) {
                Eintrag e = schlange.poll();
                // Unlike spawn, this drops directly and has no loaded-chunk check.
                if (e.wo().getWorld() != null) e.wo().getWorld().dropItemNaturally(e.wo(), e.stapel());
            }
        }
    }

    private void stoppe() {
        if (aufgabe != null) { aufgabe.cancel(); aufgabe = null; }
    }

    private record Eintrag(Location wo, ItemStack stapel) { }
}
