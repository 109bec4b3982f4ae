package net.beltaza.billford.lib.gui;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.beltaza.billford.lib.text.Placeholders;
import net.beltaza.billford.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * A single menu ingredient read from YAML. Built once; {@link #build} hands out
 * a fresh {@link ItemStack} per call.
 */
public final class ItemSpec {

    private final Material material;
    private final String name;
    private final List<String> lore;
    private final char symbol;
    private final String action;
    private final String headTexture;
    private final int customModel;
    private final boolean glow;

    private ItemSpec(Material material, String name, List<String> lore, char symbol,
                     String action, String headTexture, int customModel, boolean glow) {
        this.material = material;
        this.name = name;
        this.lore = lore;
        this.symbol = symbol;
        this.action = action;
        this.headTexture = headTexture;
        this.customModel = customModel;
        this.glow = glow;
    }

    /**
     * Parses one item section. Warnt, wenn die Section erkennbar nicht das
     * Item ist - etwa weil die uebergeordnete Section durchgereicht wurde.
     */
    public static ItemSpec from(ConfigurationSection s, String key, Logger log) {
        // This only warns: the section has no material key, is not empty, and at least one value
        // is itself a section.
        if (!s.isSet("material") && !s.getKeys(false).isEmpty()
                && s.getValues(false).values().stream()
                    .anyMatch(v -> v instanceof ConfigurationSection)) {
            log.warning("Menu item '" + key + "' at " + s.getCurrentPath()
                    + " has no `material:` but contains sub-sections - looks like"
                    + " the parent section was passed instead of the item itself.");
        }
        // A missing material defaults to STONE.
        String matName = s.getString("material", "STONE");
        Material mat = Material.matchMaterial(matName.toUpperCase());
        // AIR passes through. MenuConfig puts null into the slot instead of an air stack.
        if (mat == null) {
            log.warning("Unknown material '" + matName + "' at " + s.getCurrentPath()
                    + " - falling back to STONE so the menu still opens.");
            mat = Material.STONE;
        } else if (mat != Material.AIR && !mat.isItem()) {
            // Reine Block-Materialien lassen sich nicht als Item in ein Inventar legen.
            log.warning("Material '" + matName + "' at " + s.getCurrentPath()
                    + " exists as a block but not as an item and cannot go in a"
                    + " menu - falling back to STONE so the menu still opens.");
            // A block-only material falls back to STONE, the same as an unknown name.
            mat = Material.STONE;
        }
        String symStr = s.getString("symbol", "");
        // Only the first character counts ("ab" gives 'a'). An empty symbol gives '\0', meaning
        // the item has no layout position.
        char symbol = symStr.isEmpty() ? '\0' : symStr.charAt(0);
        // The action defaults to the item's key, and custom-model -1 means "not set".
        return new ItemSpec(
                mat,
                s.getString("name", ""),
                new ArrayList<>(s.getStringList("lore")),
                symbol,
                s.getString("action", key),
                s.getString("head-texture", ""),
                s.getInt("custom-model", -1),
                s.getBoolean("glow", false)
        );
    }

    public char symbol() {
        return symbol;
    }

    public String action() {
        return action;
    }

    /** Kommt {@code token} irgendwo im Namen oder im Lore vor? */
    public boolean uses(String token) {
        // Plain case-sensitive substring test on the raw name and lore, before any token
        // replacement.
        if (name.contains(token)) return true;
        for (String line : lore) if (line.contains(token)) return true;
        return false;
    }

    public Material material() {
        return material;
    }

    public ItemStack build() {
        return build(Collections.emptyMap());
    }

    public ItemStack build(Map<String, String> vars) {
        return build(vars, null);
    }

    /**
     * Baut einen Stack und ersetzt {@code {key}}-Tokens in Name und Lore.
     *
     * <p>Ist das Item ein Schaedel, gewinnt eine nicht leere {@code headTexture};
     * null oder leer faellt auf die Textur des Specs zurueck.
     */
    public ItemStack build(Map<String, String> vars, String headTexture) {
        return build(vars, headTexture, null);
    }

    /**
     * Wie {@link #build(Map, String)}, aber mit {@code materialOverride}: uebersteuert
     * NUR den Material-Typ; Name, Lore, custom-model, glow und head-texture bleiben
     * aus dem Spec. Null bedeutet "kein Override" (spec.material wird genommen).
     */
    public ItemStack build(Map<String, String> vars, String headTexture, Material materialOverride) {
        // A new stack on every call, so callers can change it without affecting other slots.
        ItemStack stack = new ItemStack(materialOverride != null ? materialOverride : material);
        ItemMeta meta = stack.getItemMeta();
        // A material without meta, such as AIR, is returned bare with no name or lore.
        if (meta == null) return stack;
        // An empty name leaves the material's default display name.
        if (!name.isEmpty()) meta.setDisplayName(Text.item(
                Placeholders.imMenue(Text.apply(name, vars))));
        if (!lore.isEmpty()) meta.setLore(Text.lore(
                Placeholders.imMenue(Text.apply(lore, vars))));
        // Only values of 0 or more are applied; the default -1 leaves custom model data unset.
        if (customModel >= 0) meta.setCustomModelData(customModel);
        if (glow) {
            // The enchant only produces the glow; HIDE_ENCHANTS below keeps it out of the tooltip.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        }
        // The flags are added on every build, not only when the item glows.
        meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES,
                ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_ADDITIONAL_TOOLTIP,
                ItemFlag.HIDE_DYE
        );
        if (meta instanceof SkullMeta sm) {
            // A non-empty argument wins over the spec's texture. If both are empty, the skull
            // keeps its default look.
            String tex = (headTexture != null && !headTexture.isEmpty()) ? headTexture : this.headTexture;
            if (!tex.isEmpty()) applyHeadTexture(sm, tex);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Hands the skull a profile with the skin URL attached directly. A bare
     * texture id is expanded to a textures.minecraft.net URL. Any failure is
     * swallowed so the menu still opens.
     */
    private static void applyHeadTexture(SkullMeta sm, String texture) {
        try {
            // Anything not starting with "http" is treated as a bare texture id.
            String url = texture.startsWith("http")
                    ? texture
                    : "https://textures.minecraft.net/texture/" + texture;
            // Deterministische UUID: derselbe Skin-Link ergibt dasselbe Profil.
            PlayerProfile profile = Bukkit.createPlayerProfile(
                    UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)), "");
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(URI.create(url).toURL());
            profile.setTextures(textures);
            // Bad ids or URLs throw from URI.create/toURL and end in the catch, leaving a plain
            // skull.
            sm.setOwnerProfile(profile);
        } catch (Exception ignored) {
            // texture unusable - menu still opens
        }
    }
}
