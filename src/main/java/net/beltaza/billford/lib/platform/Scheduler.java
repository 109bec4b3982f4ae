package net.beltaza.billford.lib.platform;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plans work on Bukkit's scheduler, or on Folia's global, entity and region schedulers. Folia's
 * classes are not in Spigot's API, so they are reached through reflection.
 */
public final class Scheduler {

    /** A planned task. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {}

    private static boolean present(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Laeuft der Server unter Folia? */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs {@code task} every {@code period} ticks, the first time after {@code delay}. */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            // Folia nimmt keine Verzoegerung unter einem Tick.
            return folia(call(call(Bukkit.getServer(), "getGlobalRegionScheduler"), "runAtFixedRate",
                    plugin, consumer(task), Math.max(1L, delay), Math.max(1L, period)));
        }
        BukkitTask planned = Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
        return planned::cancel;
    }

    /** Runs {@code task} on the thread that owns the entity. */
    public static Task atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) {
            return folia(call(call(entity, "getScheduler"), "run", plugin, consumer(task), null));
        }
        BukkitTask planned = Bukkit.getScheduler().runTask(plugin, task);
        return planned::cancel;
    }

    /** Runs {@code task} on the thread that owns the location's region. */
    public static Task atLocation(Plugin plugin, Location location, Runnable task) {
        if (FOLIA) {
            return folia(call(call(Bukkit.getServer(), "getRegionScheduler"), "run",
                    plugin, location, consumer(task)));
        }
        BukkitTask planned = Bukkit.getScheduler().runTask(plugin, task);
        return planned::cancel;
    }

    private static Consumer<Object> consumer(Runnable task) {
        return scheduledTask -> task.run();
    }

    /** Folia's ScheduledTask; null (a retired entity) cancels nothing. */
    private static Task folia(Object scheduled) {
        return () -> {
            if (scheduled != null) call(scheduled, "cancel");
        };
    }

    private static Object call(Object target, String name, Object... args) {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Folia's " + name + " failed", e);
                }
            }
        }
        throw new IllegalStateException("Folia's " + name + " is missing on " + target.getClass().getName());
    }
}
