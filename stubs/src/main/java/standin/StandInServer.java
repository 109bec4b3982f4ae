/*
 * The stand-in server (stubs/): loads plugins as a server does, ticks every 50 ms on one server
 * thread, and takes console lines that let people join, type commands, click menu slots and look
 * at inventories. Everything players and the console receive, and every plugin log line, is printed.
 */
package standin;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.profile.PlayerProfile;

public final class StandInServer implements Server {
    private final Path folder;
    private final Consumer<String> printer;
    private final StringBuilder printed = new StringBuilder();
    private final Events plugins = new Events(this);
    private final Services services = new Services();
    private final Ticks ticks = new Ticks(this);
    private final World world = new World(this);
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Logger logger = logger("Server");
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(
            runnable -> new Thread(runnable, "Server thread"));
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private StandInServer(Path folder, Consumer<String> printer) {
        this.folder = folder;
        this.printer = printer;
    }

    /**
     * Starts a server in {@code folder}: Vault with its economy and PlaceholderAPI where asked,
     * then the plugin of plugin.yml, each enabled as a server does.
     */
    public static StandInServer start(Path folder, boolean vault, boolean papi, Consumer<String> printer) {
        StandInServer server = new StandInServer(folder, printer);
        Bukkit.setServer(server);
        server.thread.scheduleAtFixedRate(server.ticks::tick, 50, 50, TimeUnit.MILLISECONDS);
        server.onThread(() -> {
            List<PluginDescriptionFile> descriptions = new ArrayList<>();
            if (vault) descriptions.add(new PluginDescriptionFile("Vault", "1.7", VaultPlugin.class.getName()));
            if (papi) descriptions.add(new PluginDescriptionFile("PlaceholderAPI", "2.11", PapiPlugin.class.getName()));
            try (InputStream yml = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
                if (yml != null) descriptions.add(new PluginDescriptionFile(yml));
            }
            for (PluginDescriptionFile description : descriptions) {
                File data = folder.resolve("plugins").resolve(description.getName()).toFile();
                server.plugins.add(JavaPluginLoader.load(server, description, data, server.logger(description.getName())));
            }
            for (JavaPlugin plugin : server.plugins.plugins()) server.enable(plugin);
            return null;
        });
        return server;
    }

    private void enable(JavaPlugin plugin) {
        try {
            JavaPluginLoader.enable(plugin);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error while enabling " + plugin.getName(), e);
            plugins.disablePlugin(plugin);
        }
    }

    /** Disables the plugins, last loaded first, and stops the server thread. */
    public void stop() {
        onThread(() -> {
            List<JavaPlugin> loaded = plugins.plugins();
            for (int i = loaded.size() - 1; i >= 0; i--) plugins.disablePlugin(loaded.get(i));
            return null;
        });
        thread.shutdown();
        try {
            thread.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs one console line on the server thread, lets two ticks pass so that the tasks it planned
     * run, and returns what was printed meanwhile.
     */
    public String console(String line) {
        int from;
        synchronized (printed) {
            from = printed.length();
        }
        String text = line.stripLeading();
        String[] words = text.split(" ");
        if (words[0].equals("wait") && words.length > 1) {
            sleep((long) (Double.parseDouble(words[1]) * 1000));
        } else if (!words[0].isEmpty() && !words[0].startsWith("#")) {
            onThread(() -> {
                run(words, text);
                return null;
            });
            long until = ticks.now() + 2;
            while (ticks.now() < until && !thread.isShutdown()) sleep(10);
        }
        synchronized (printed) {
            return printed.substring(from);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public interface Work<T> {
        T run() throws Exception;
    }

    /** Runs work on the server thread and waits for it. */
    public <T> T onThread(Work<T> work) {
        try {
            return thread.submit(work::run).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private void run(String[] words, String line) {
        String rest = words.length > 2 ? line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1) : "";
        StandInPlayer player = words.length > 1 ? online.get(words[1]) : null;
        boolean needsPlayer = Set.of("quit", "as", "click", "drag", "view", "inv", "give", "money", "papi").contains(words[0]);
        if (needsPlayer && player == null) {
            out("[Server] " + (words.length > 1 ? words[1] : "?") + " is not online");
            return;
        }
        switch (words[0]) {
            case "join" -> join(words);
            case "quit" -> {
                // No PlayerQuitEvent is called when a player leaves here, unlike a server; only
                // the close event of an open container reaches plugins.
                player.closeInventory();
                online.remove(player.getName());
                out("[Server] " + player.getName() + " left");
            }
            case "as" -> dispatch(player, rest);
            case "tab" -> tab(words[1].equals("console") ? console : online.get(words[1]), rest);
            case "click" -> {
                InventoryClickEvent click = new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(words[2]));
                plugins.callEvent(click);
                out("[" + player.getName() + " click] slot " + words[2] + (click.isCancelled() ? " cancelled" : " allowed"));
            }
            case "drag" -> {
                Set<Integer> slots = new LinkedHashSet<>();
                for (int i = 2; i < words.length; i++) slots.add(Integer.parseInt(words[i]));
                InventoryDragEvent drag = new InventoryDragEvent(player.getOpenInventory(), slots);
                plugins.callEvent(drag);
                out("[" + player.getName() + " drag] " + slots + (((Cancellable) drag).isCancelled() ? " cancelled" : " allowed"));
            }
            case "view" -> {
                out("[" + player.getName() + " view] " + player.getOpenInventory().getTitle());
                print(player.getOpenInventory().getTopInventory());
            }
            case "inv" -> {
                out("[" + player.getName() + " inventory]");
                print(player.getInventory());
            }
            case "give" -> {
                Material material = Material.matchMaterial(words[2]);
                if (material == null) {
                    out("[Server] unknown material " + words[2]);
                    return;
                }
                ItemStack item = new ItemStack(material, words.length > 3 ? Integer.parseInt(words[3]) : 1);
                out("[Server] gave " + describe(item) + " to " + player.getName());
                player.getInventory().addItem(item).values().forEach(left -> out("[Server] did not fit: " + describe(left)));
            }
            case "money" -> money(player, words);
            case "papi" -> out("[papi] " + (plugins.isPluginEnabled("PlaceholderAPI") ? PlaceholderAPI.setPlaceholders(player, rest) : rest));
            default -> dispatch(console, line);
        }
    }

    private void join(String[] words) {
        if (words.length < 2 || online.containsKey(words[1])) {
            out("[Server] usage: join NAME [PERMISSION...], once a name");
            return;
        }
        StandInPlayer player = new StandInPlayer(this, words[1], Set.of(Arrays.copyOfRange(words, 2, words.length)));
        online.put(player.getName(), player);
        out("[Server] " + player.getName() + " joined");
        // Only PlayerJoinEvent is called, whereas a server calls login events such as
        // PlayerLoginEvent before it, so plugins listening to those hear nothing here.
        plugins.callEvent(new PlayerJoinEvent(player));
    }

    private void money(StandInPlayer player, String[] words) {
        RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> economy =
                services.getRegistration(net.milkbowl.vault.economy.Economy.class);
        if (economy == null || !(economy.getProvider() instanceof Economy own)) {
            out("[Server] no economy");
            return;
        }
        if (words.length > 2) own.setBalance(player, Double.parseDouble(words[2]));
        out("[money] " + player.getName() + ": " + own.getBalance(player));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins.plugins()) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
            if (command != null) return command;
        }
        return null;
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = command(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        try {
            // The executor is called directly, so the command's permission is not tested and a
            // false result sends no usage message, both of which a server's PluginCommand does.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Command '" + line + "' threw", e);
        }
    }

    private void tab(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = sender == null ? null : command(words[0].toLowerCase());
        // Without a tab completer this prints nothing, whereas a server's PluginCommand falls back
        // to the names of online players.
        if (command == null || command.getTabCompleter() == null || words.length < 2) {
            out("[tab] nothing");
            return;
        }
        List<String> options = command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
        out("[tab] " + String.join(", ", options));
    }

    private void print(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) out("  " + slot + ": " + describe(item));
        }
    }

    /** Material, amount, then name, lore and enchantments where set. */
    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return text.toString();
        if (meta.hasDisplayName()) text.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta.hasLore()) text.append(" ").append(meta.getLore());
        if (!meta.getEnchants().isEmpty()) {
            Map<String, Integer> enchants = new LinkedHashMap<>();
            meta.getEnchants().forEach((enchantment, level) -> enchants.put(enchantment.getKey().getKey(), level));
            text.append(" ").append(enchants);
        }
        return text.toString();
    }

    /** Prints a line and keeps it for {@link #console}. */
    public void out(String line) {
        synchronized (printed) {
            printed.append(line).append('\n');
            printer.accept(line);
        }
    }

    private Logger logger(String name) {
        Logger log = new Logger(name, null) {
        };
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + " ";
                Throwable thrown = record.getThrown();
                out("[" + name + "] " + level + record.getMessage() + (thrown == null ? "" : ": " + thrown));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    String permissionDefault(String permission) {
        for (JavaPlugin plugin : plugins.plugins()) {
            String value = plugin.getDescription().permissionDefault(permission);
            if (value != null) return value;
        }
        return null;
    }

    public StandInPlayer player(String name) {
        return online.get(name);
    }

    public World world() {
        return world;
    }

    Ticks ticks() {
        return ticks;
    }

    @Override
    public Events getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public Ticks getScheduler() {
        return ticks;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken now, while a server returns an unmodifiable view that follows players
        // joining and leaving.
        return List.copyOf(online.values());
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inv(owner, size, title);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID id, String name) {
        // Neither id nor name is checked here, whereas a server rejects a profile whose id is null
        // and whose name is blank.
        return new Meta.Profile(id, name, new Meta.Textures(null));
    }
}
