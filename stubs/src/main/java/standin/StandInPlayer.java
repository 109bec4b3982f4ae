/* Part of the stand-in server (stubs/): an online player whose messages, sounds and bars are printed. */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Set<String> permissions;
    private final Inv.Own inventory = new Inv.Own(this);
    /** The view without a container: the player's crafting grid. */
    private final View own = new View(new Inv(this, 5, "Crafting"), inventory, this);
    private View view = own;

    StandInPlayer(StandInServer server, String name, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissions = Set.copyOf(permissions);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Player getPlayer() {
        return server.player(name) == this ? this : null;
    }

    /** "*" grants all, "-node" denies one; otherwise plugin.yml's default true counts. */
    @Override
    public boolean hasPermission(String permission) {
        if (permissions.contains("-" + permission)) return false;
        return permissions.contains("*") || permissions.contains(permission)
                || "true".equals(server.permissionDefault(permission));
    }

    @Override
    public void sendMessage(String message) {
        server.out("[" + name + "] " + message);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        // Only the sound name is printed; the location, volume and pitch are ignored.
        server.out("[" + name + " sound] " + sound);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                if (position == ChatMessageType.ACTION_BAR) server.out("[" + name + " action bar] " + text);
                else StandInPlayer.this.sendMessage(text);
            }
        };
    }

    @Override
    public Location getLocation() {
        // A fixed spot, whatever has happened, unlike a server's player, which reports where it
        // stands.
        return new Location(server.world(), 0.5, 64, 0.5);
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Does nothing here, whereas a server resends the inventory to the client.
     */
    @Override
    public void updateInventory() {
    }

    /** Closes an open container first, as a server does. */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new View((Inv) top, inventory, this);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == own) return;
        View closing = view;
        view = own;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }
}
