/* Part of the stand-in server (stubs/): the scheduler, run on the server thread every 50 ms. */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs due jobs on each tick() call; a one-shot job is removed before running, a repeating one is
 * rescheduled, and a RuntimeException is logged. Registering while disabled throws
 * IllegalStateException, unlike CraftBukkit's IllegalPluginAccessException.
 */
final class Ticks implements BukkitScheduler {
    private final StandInServer server;
    private final List<Job> jobs = new CopyOnWriteArrayList<>();
    private volatile long tick;

    private final class Job implements BukkitTask {
        final Plugin plugin;
        final Runnable task;
        final long period;
        long due;
        volatile boolean cancelled;

        Job(Plugin plugin, Runnable task, long delay, long period) {
            this.plugin = plugin;
            this.task = task;
            this.due = tick + Math.max(1, delay);
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            jobs.remove(this);
        }
    }

    Ticks(StandInServer server) {
        this.server = server;
    }

    long now() {
        return tick;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(new Job(plugin, task, 1, 0));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new Job(plugin, task, delay, Math.max(1, period)));
    }

    private Job add(Job job) {
        if (!job.plugin.isEnabled()) {
            throw new IllegalStateException(job.plugin.getName() + " attempted to register a task while disabled");
        }
        jobs.add(job);
        return job;
    }

    /** One server tick: every due task runs, a repeating one is planned again. */
    void tick() {
        tick++;
        for (Job job : jobs) {
            if (job.cancelled || job.due > tick) continue;
            if (job.period > 0) job.due = tick + job.period;
            else jobs.remove(job);
            try {
                job.task.run();
            } catch (RuntimeException e) {
                server.getLogger().log(Level.WARNING, "Task of " + job.plugin.getName() + " threw", e);
            }
        }
    }

    void cancel(Plugin plugin) {
        jobs.removeIf(job -> job.plugin == plugin);
    }
}
