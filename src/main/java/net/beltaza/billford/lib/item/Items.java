package net.beltaza.billford.lib.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.billford.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionType;

/**
 * Single place where item data is read, written and handed out.
 *
 * <p>Items are data, not commands: everything here goes straight into the inventory, never through the
 * command line — so a value can say whatever it likes without ever being run as one.
 */
public final class Items {

    private Items() {}

    /**
     * Builds one item from a configuration section.
     *
     * <p>Keys: {@code base64} (the exact form, tried first), {@code material}, {@code amount},
     * {@code name}, {@code lore}, {@code enchantments}
     * (["SHARPNESS:5"]), {@code glow}, {@code unbreakable}, {@code custom-model-data},
     * {@code potion} (the potion type, e.g. SWIFTNESS), {@code flight} (the firework power 0–3),
     * {@code hide-attributes},
     * {@code head-texture} (a texture id or a texture URL — PLAYER_HEAD) and
     * {@code trim: {pattern: WARD, material: EMERALD}} (an armour piece with its smithing trim).
     * An unknown material is reported and yields null.
     */
    public static ItemStack read(ConfigurationSection section, Logger log,
                                 Map<String, String> placeholders) {
        if (section == null) return null;

        // Exact form first: `base64` is the whole item. Broken text gets a warning and the
        // readable keys next to it (material:, name:…) take over instead.
        String encoded = section.getString("base64", "");
        if (!encoded.isEmpty()) {
            ItemStack exact = decodeExact(encoded);
            if (exact != null) {
                // The exact form keeps its own amount unless `amount` is an integer here; a value
                // of 0 or less becomes 1.
                if (section.isInt("amount")) exact.setAmount(Math.max(1, section.getInt("amount")));
                return exact;
            }
            log.warning("Unreadable base64 at " + section.getCurrentPath()
                    + " - using the readable keys next to it instead.");
        }

        String materialName = section.getString("material", "");
        // An absent `material` gives an empty name, which matches nothing and ends up in the
        // warning below.
        Material material = Material.matchMaterial(materialName.toUpperCase());
        // Air is refused as well, because an air stack has no meta and cannot be handed out.
        if (material == null || material.isAir()) {
            log.warning("Unknown material '" + materialName + "' at " + section.getCurrentPath()
                    + " - this entry was skipped.");
            return null;
        }

        // The amount floor is 1, so `amount: 0` or a negative value still gives one item.
        ItemStack item = new ItemStack(material, Math.max(1, section.getInt("amount", 1)));
        ItemMeta meta = item.getItemMeta();
        // Without meta none of the keys below can apply, so the bare stack is returned.
        if (meta == null) return item;

        String name = section.getString("name", "");
        if (!name.isEmpty()) meta.setDisplayName(Text.item(Text.apply(name, placeholders)));

        List<String> lore = section.getStringList("lore");
        if (!lore.isEmpty()) meta.setLore(Text.lore(Text.apply(lore, placeholders)));

        // -1 marks "not set"; 0 is a real model-data value and is applied.
        int customModelData = section.getInt("custom-model-data", -1);
        if (customModelData >= 0) meta.setCustomModelData(customModelData);

        if (section.getBoolean("unbreakable", false)) meta.setUnbreakable(true);

        applyTrim(meta, section, log); // armour trims (smithing template patterns)

        for (String entry : section.getStringList("enchantments")) {
            applyEnchantment(meta, entry, section.getCurrentPath(), log);
        }
        // Glow is added only when no real enchantment exists, so HIDE_ENCHANTS never hides a
        // configured one.
        if (section.getBoolean("glow", false) && meta.getEnchants().isEmpty()) {
            // A hidden enchantment makes the item glow.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        // `potion:` names the base potion type for potion and tipped-arrow items.
        String basePotion = section.getString("potion", "");
        // On items whose meta is not PotionMeta, `potion:` is ignored without a warning.
        if (!basePotion.isEmpty() && meta instanceof PotionMeta potionMeta) {
            try {
                potionMeta.setBasePotionType(PotionType.valueOf(basePotion.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                log.warning("Unknown potion type '" + basePotion + "' at "
                        + section.getCurrentPath() + " - the item stays a water bottle.");
            }
        }

        // `flight:` is the firework power (0–3) of a firework rocket item; out-of-range values
        // are clamped.
        int flight = section.getInt("flight", -1);
        // -1 marks "not set" and negative values skip this block, so the clamp only lowers values
        // above 3, e.g. flight 7 becomes 3 with a warning.
        if (flight >= 0 && meta instanceof org.bukkit.inventory.meta.FireworkMeta fw) {
            int clamped = Math.max(0, Math.min(3, flight));
            if (clamped != flight) {
                log.warning("flight " + flight + " at " + section.getCurrentPath()
                        + " is outside 0-3 - using " + clamped + ".");
            }
            fw.setPower(clamped);
        }

        if (section.getBoolean("hide-attributes", false)) {
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        }

        String texture = section.getString("head-texture", "");
        // `head-texture` on anything but a head is ignored without a warning.
        if (meta instanceof SkullMeta skull && !texture.isEmpty()) applyHeadTexture(skull, texture);

        // The meta is a copy, so none of the changes above reach the item until it is set back
        // here.
        item.setItemMeta(meta);
        return item;
    }

    // ---------------------------------------------------------------------------------------------
    // Exact form (byte-faithful)
    // ---------------------------------------------------------------------------------------------

    /**
     * The EXACT form: the item serialized byte-faithfully. Not human-readable, never
     * hand-typed; read back from the {@code base64} key. Empty for air/null.
     */
    public static String encodeExact(ItemStack item) {
        // Empty is the same value `read` treats as "no base64", so air and null never round-trip
        // into an item.
        if (item == null || item.getType().isAir()) return "";
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (org.bukkit.util.io.BukkitObjectOutputStream out =
                     new org.bukkit.util.io.BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
        } catch (Exception e) {
            return "";
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Decodes an exact-form item, or null when the text is unreadable. */
    public static ItemStack decodeExact(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        byte[] raw;
        try {
            // Surrounding whitespace is trimmed before decoding; text that is not valid Base64
            // yields null.
            raw = java.util.Base64.getDecoder().decode(encoded.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Format 1: the Bukkit object stream.
        try (java.io.ByteArrayInputStream bytes = new java.io.ByteArrayInputStream(raw);
             org.bukkit.util.io.BukkitObjectInputStream in =
                     new org.bukkit.util.io.BukkitObjectInputStream(bytes)) {
            // Air is rejected in both formats, so a caller gets null and falls back to the
            // readable keys.
            if (in.readObject() instanceof ItemStack item && !item.getType().isAir()) return item;
        } catch (Exception ignored) {
            // Not that format — the second format follows.
        }
        // Format 2: Paper's own item bytes, read through reflection.
        return paperBytes(raw);
    }

    /** Paper's byte reader, resolved once by reflection; null where the method is missing. */
    private static final java.lang.reflect.Method PAPER_READER = findPaperReader();

    /**
     * Resolved once when the class loads; where the method does not exist the second format always
     * yields null.
     */
    private static java.lang.reflect.Method findPaperReader() {
        try {
            return ItemStack.class.getMethod("deserializeBytes", byte[].class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static ItemStack paperBytes(byte[] raw) {
        if (PAPER_READER == null) return null;
        try {
            // Static method, hence the null receiver. The cast passes the array as one argument
            // instead of spreading it as varargs.
            Object item = PAPER_READER.invoke(null, (Object) raw);
            return item instanceof ItemStack stack && !stack.getType().isAir() ? stack : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * A list of items: either a YAML item LIST (each entry one item, readable form) or a map of
     * named sub-sections.
     */
    public static List<ItemStack> readList(ConfigurationSection owner, String key, Logger log) {
        List<ItemStack> out = new ArrayList<>();
        // List entries are wrapped in a throwaway section named "item", so their warnings report
        // that path rather than `key`.
        if (owner.isList(key)) {
            for (Map<?, ?> entry : owner.getMapList(key)) {
                ItemStack item = read(new org.bukkit.configuration.MemoryConfiguration()
                        .createSection("item", entry), log, Map.of());
                if (item != null) out.add(item);
            }
            return out;
        }
        ConfigurationSection section = owner.getConfigurationSection(key);
        // A missing key yields an empty list, never null.
        if (section == null) return out;
        for (String name : section.getKeys(false)) {
            ItemStack item = read(section.getConfigurationSection(name), log, Map.of());
            if (item != null) out.add(item);
        }
        return out;
    }

    /** {@code trim:} section — pattern + material of a vanilla armour trim. */
    private static void applyTrim(ItemMeta meta, ConfigurationSection section, Logger log) {
        ConfigurationSection trimSection = section.getConfigurationSection("trim");
        // A `trim:` on anything that is not armour is ignored.
        if (trimSection == null || !(meta instanceof org.bukkit.inventory.meta.ArmorMeta armor)) return;
        String patternName = trimSection.getString("pattern", "");
        String materialName = trimSection.getString("material", "");
        // Both names are required; if either is missing the item gets no trim and no warning.
        if (patternName.isEmpty() || materialName.isEmpty()) return;
        // Names go lowercase into the minecraft namespace, e.g. WARD becomes minecraft:ward.
        var pattern = Registry.TRIM_PATTERN
                .get(NamespacedKey.minecraft(patternName.toLowerCase(Locale.ROOT)));
        var trimMaterial = Registry.TRIM_MATERIAL
                .get(NamespacedKey.minecraft(materialName.toLowerCase(Locale.ROOT)));
        if (pattern == null || trimMaterial == null) {
            log.warning("Unknown armour trim '" + patternName + "/" + materialName + "' at "
                    + section.getCurrentPath() + " - the item was made without a trim.");
            return;
        }
        armor.setTrim(new org.bukkit.inventory.meta.trim.ArmorTrim(trimMaterial, pattern));
    }

    /**
     * "ID:level" or "namespace:ID:level" (level defaults to 1). A wrong ID is reported, never fatal.
     */
    private static void applyEnchantment(ItemMeta meta, String entry, String where, Logger log) {
        // "SHARPNESS:5" gives id sharpness at level 5; "SHARPNESS", "SHARPNESS:0" and
        // "SHARPNESS:x" all give level 1. Only the last ':' is split, so "minecraft:sharpness:5"
        // keeps its namespace in the id.
        String[] parts = entry.split(":(?=[^:]*$)");
        String id = parts[0].trim().toLowerCase();
        int level = 1;
        if (parts.length > 1) {
            try { level = Math.max(1, Integer.parseInt(parts[1].trim())); }
            catch (NumberFormatException ignored) { /* keep 1 */ }
        }
        Enchantment enchantment = null;
        try {
            NamespacedKey key = id.contains(":") ? NamespacedKey.fromString(id)
                    : NamespacedKey.minecraft(id);
            if (key != null) enchantment = Registry.ENCHANTMENT.get(key);
        } catch (Exception ignored) { /* stays null */ }
        if (enchantment == null) {
            log.warning("Unknown enchantment '" + entry + "' at " + where
                    + " - the item is given without it.");
            return;
        }
        // The level restriction is ignored, so levels above the vanilla maximum are kept.
        meta.addEnchant(enchantment, level, true);
    }

    /**
     * A player head from a texture id on textures.minecraft.net or a direct skin URL. Uses the
     * PlayerProfile API; on failure the item stays plain — a texture must never break an item.
     */
    @SuppressWarnings("deprecation")
    private static void applyHeadTexture(SkullMeta skull, String value) {
        try {
            // The profile exists only to carry the texture; its id is random and its name empty.
            org.bukkit.profile.PlayerProfile profile =
                    org.bukkit.Bukkit.createPlayerProfile(java.util.UUID.randomUUID(), "");
            org.bukkit.profile.PlayerTextures textures = profile.getTextures();
            // Values beginning with "http" are used as the whole skin URL; anything else is
            // treated as a texture id.
            if (value.startsWith("http")) {
                textures.setSkin(java.net.URI.create(value).toURL());
            } else {
                textures.setSkin(java.net.URI.create("https://textures.minecraft.net/texture/" + value)
                        .toURL());
            }
            profile.setTextures(textures);
            skull.setOwnerProfile(profile);
        } catch (Exception ignored) {
            // Bad value — the head stays un-textured, everything else about the item is fine.
        }
    }

    /**
     * Gives a player an item without silent loss: what fits goes into the inventory, the rest drops
     * at their feet. Splits stacks above the material's normal maximum.
     */
    public static void give(Player player, ItemStack item) {
        // An amount of 0 or less skips the loop and gives nothing.
        int remaining = item.getAmount();
        // The floor of 1 keeps the loop finite if the reported maximum is 0.
        int max = Math.max(1, item.getMaxStackSize());
        // E.g. 100 of a 64-stack item gives a piece of 64, then a piece of 36.
        while (remaining > 0) {
            // Each piece is a clone, so the caller's item keeps its amount.
            ItemStack piece = item.clone();
            piece.setAmount(Math.min(remaining, max));
            remaining -= piece.getAmount();
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(piece);
            // addItem returns what did not fit; dropping it here is what prevents loss.
            for (ItemStack left : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
    }

    /**
     * Free slots in the player's main storage (hotbar + 3 rows — the armour and off-hand don't
     * count).
     */
    public static int freeSlots(Player player) {
        int free = 0;
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            // Null and air slots both count as free.
            if (slot == null || slot.getType().isAir()) free++;
        }
        return free;
    }

    /** Convenience: the lines with placeholders applied, as a new list. */
    public static List<String> lines(List<String> lines, Map<String, String> placeholders) {
        // A new list, so the caller may change it.
        return new ArrayList<>(Text.apply(lines, placeholders));
    }
}
