/* Part of the stand-in server (stubs/): the one world; every chunk is loaded, drops are kept and printed. */
package standin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Every chunk counts as loaded, and a drop is only recorded and printed at the exact given
 * location, not spawned with Bukkit's random offset.
 */
public final class World implements org.bukkit.World {
    private final StandInServer server;
    private final List<Item> drops = new CopyOnWriteArrayList<>();

    record Drop(UUID getUniqueId, Location getLocation, ItemStack item) implements Item {
        @Override
        public ItemStack getItemStack() {
            return item.clone();
        }

        @Override
        public org.bukkit.World getWorld() {
            return getLocation.getWorld();
        }
    }

    World(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Drop drop = new Drop(UUID.randomUUID(), location, item.clone());
        drops.add(drop);
        server.out("[world] dropped " + StandInServer.describe(item) + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return drop;
    }

    /** What lies on the ground. */
    public List<Item> drops() {
        return List.copyOf(drops);
    }
}
