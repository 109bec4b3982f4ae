/*
 * Dispatches the plugin command by its first argument, matched case-insensitively and with aliases
 * such as collect or rotate, and offers completions for it. Opening the menu and claiming need a
 * Player sender and the use permission. Reroll, set and reload need the admin permission, while
 * info also works from the console. The actual work is delegated to the plugin; this class checks
 * senders and permissions and picks which configured message to send. Unknown subcommands show the
 * help lines.
 */
package net.beltaza.billford;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Handles the plugin command and its tab completion. */
public final class BillfordCommand implements CommandExecutor, TabCompleter {
    private final BillfordPlugin plugin;

    public BillfordCommand(BillfordPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // With no arguments the command opens the menu.
        if (args.length == 0) {
            open(sender);
            return true;
        }
        // Locale.ROOT keeps case folding independent of the server's default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "claim", "collect" -> claim(sender);
            case "info", "current" -> info(sender);
            case "reroll", "next", "rotate" -> reroll(sender);
            case "set" -> set(sender, args);
            case "reload" -> reload(sender);
            default -> help(sender);
        }
        return true;
    }

    private void open(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return;
        }
        if (!allowed(player, plugin.permissionUse())) {
            return;
        }
        new BillfordMenu(player, plugin).open();
        plugin.sounds().play(player, "open");
    }

    private void claim(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return;
        }
        if (!allowed(player, plugin.permissionUse())) {
            return;
        }
        plugin.claim(player, false);
    }

    private void info(CommandSender sender) {
        var offer = plugin.current();
        if (offer == null) {
            plugin.tell(sender, "no-offer");
            return;
        }
        // Players get values that include their own data; other senders get only the offer-wide
        // values.
        var values = sender instanceof Player player ? plugin.values(player, offer) : plugin.offerValues(offer);
        plugin.tell(sender, "offer-info", values);
    }

    private void reroll(CommandSender sender) {
        if (!allowed(sender, plugin.permissionAdmin())) {
            return;
        }
        plugin.rotate();
        // The current offer is read again after rotate, so the message reports the offer the
        // rotation chose, or no-offer when there is none.
        var offer = plugin.current();
        plugin.tell(sender, offer == null ? "no-offer" : "rerolled", plugin.offerValues(offer));
    }

    private void set(CommandSender sender, String[] args) {
        if (!allowed(sender, plugin.permissionAdmin())) {
            return;
        }
        if (args.length < 2) {
            plugin.tell(sender, "usage-set");
            return;
        }
        // When setOffer returns false, the typed id is echoed back in the unknown-offer message.
        if (!plugin.setOffer(args[1])) {
            plugin.tell(sender, "unknown-offer", Map.of("id", args[1]));
            return;
        }
        plugin.tell(sender, "offer-set", plugin.offerValues(plugin.current()));
    }

    private void reload(CommandSender sender) {
        if (!allowed(sender, plugin.permissionAdmin())) {
            return;
        }
        plugin.reload();
        // The count is read from the book after reload, so it reflects the freshly loaded offers.
        plugin.tell(sender, "reloaded", Map.of("offers", String.valueOf(plugin.book().size())));
    }

    private void help(CommandSender sender) {
        plugin.tell(sender, "help-open");
        plugin.tell(sender, "help-claim");
        plugin.tell(sender, "help-info");
        // The admin help line appears only for senders with the admin permission, which matches
        // the completion list.
        if (sender.hasPermission(plugin.permissionAdmin())) {
            plugin.tell(sender, "help-admin");
        }
    }

    private boolean allowed(CommandSender sender, String permission) {
        // An empty permission string means no permission is required. On denial the sender is told
        // before false is returned, so callers only need to return.
        if (permission.isEmpty() || sender.hasPermission(permission)) {
            return true;
        }
        plugin.tell(sender, "no-permission");
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Only primary names are suggested; aliases such as collect, next or rotate are not.
            var options = new ArrayList<>(List.of("claim", "info"));
            if (sender.hasPermission(plugin.permissionAdmin())) {
                options.add("reroll");
                options.add("set");
                options.add("reload");
            }
            return filter(options, args[0]);
        }
        // The second argument of set completes the ids of every offer in the book.
        if (args.length == 2 && "set".equalsIgnoreCase(args[0]) && sender.hasPermission(plugin.permissionAdmin())) {
            var ids = new ArrayList<String>();
            for (var offer : plugin.book().all()) {
                ids.add(offer.id());
            }
            return filter(ids, args[1]);
        }
        return Collections.emptyList();
    }

    private static List<String> filter(List<String> options, String typed) {
        // Prefix match ignoring case that keeps the option's own spelling. For example, typed "Re"
        // matches reroll and reload. An empty typed string matches every option.
        var needle = typed.toLowerCase(Locale.ROOT);
        var matches = new ArrayList<String>();
        for (var option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(needle)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
