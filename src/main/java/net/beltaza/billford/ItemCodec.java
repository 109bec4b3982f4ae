package net.beltaza.billford;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Item <-> Base64 codec via Bukkit's object streams, so an item can be stored as a single string.
 */
final class ItemCodec {

    private ItemCodec() {
    }

    /**
     * Throws rather than returning, so callers never receive a string that would decode to
     * nothing.
     */
    static String encode(ItemStack item) {
        var buffer = new ByteArrayOutputStream();
        try (var out = new BukkitObjectOutputStream(buffer)) {
            out.writeObject(item);
        } catch (Exception e) {
            // Fail loudly instead of storing an empty stack.
            throw new IllegalStateException("Gegenstand liess sich nicht speichern: " + item.getType(), e);
        }

        return Base64.getEncoder().encodeToString(buffer.toByteArray());
    }

    /**
     * Returns null for a null or empty string, invalid Base64, a stream failure, or an object that
     * is not an ItemStack. Callers must treat null as unreadable.
     */
    static ItemStack decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }

        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            return null; // not valid Base64 - treated as absent
        }

        try (var in = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            Object restored = in.readObject();
            return (restored instanceof ItemStack stack) ? stack : null;
        } catch (Exception e) {
            return null;
        }
    }
}
