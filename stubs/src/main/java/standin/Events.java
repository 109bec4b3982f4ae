/* Part of the stand-in server (stubs/): the plugin manager, its listeners and their events. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Handlers of all plugins share one list, sorted by priority afresh on each callEvent;
 * disablePlugin drops the plugin's handlers, services and scheduled tasks even when onDisable
 * throws.
 */
public final class Events implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventPriority priority, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    Events(StandInServer server) {
        this.server = server;
    }

    void add(JavaPlugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    List<JavaPlugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Every public method marked @EventHandler with one event parameter. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private @EventHandler is skipped, while Bukkit
        // also finds declared non-public ones; nor must the plugin be enabled, as Bukkit requires.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler marked = method.getAnnotation(EventHandler.class);
            if (marked == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0],
                    marked.priority(), marked.ignoreCancelled()));
        }
    }

    /** Runs the handlers from LOWEST to MONITOR; a cancelled event skips those that ignore cancelled ones. */
    @Override
    public void callEvent(Event event) {
        List<Handler> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : ordered) {
            if (!handler.type().isInstance(event)) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !plugin.isEnabled()) return;
        try {
            JavaPluginLoader.disable(java);
        } catch (RuntimeException e) {
            server.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), e);
        }
        unregister(plugin);
        server.getServicesManager().unregisterAll(plugin);
        server.ticks().cancel(plugin);
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
