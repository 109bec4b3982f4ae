/* Part of the stand-in server (stubs/): item meta as a server keeps it, of the material's kind. */
package standin;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** Every meta can be damaged, as on a server; skulls, potions, fireworks and armour have their own kind. */
public class Meta implements Damageable, Serializable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private boolean unbreakable;
    private int damage;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Data data = new Data();
    /** What the kind adds: a profile, potion, power or trim. */
    protected Object extra;

    /** A fresh meta of the material's kind; null for air. */
    public static Meta forType(Material type) {
        String name = type.name();
        if (type.isAir()) return null;
        if (type == Material.PLAYER_HEAD) return new Skull();
        if (type == Material.POTION) return new Potion();
        if (type == Material.FIREWORK_ROCKET) return new Firework();
        if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")) {
            return new Armor();
        }
        return new Meta();
    }

    /** Nothing set at all: a stack with this meta counts as having none. */
    public boolean isEmpty() {
        return extra == null && sameBase(new Meta());
    }

    private boolean sameBase(Meta other) {
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && Objects.equals(customModelData, other.customModelData) && unbreakable == other.unbreakable
                && damage == other.damage && enchants.equals(other.enchants) && flags.equals(other.flags)
                && data.values.equals(other.data.values);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Meta meta && meta.getClass() == getClass() && sameBase(meta) && Objects.equals(extra, meta.extra);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants.size());
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("No custom model data");
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer value) {
        customModelData = value;
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean value) {
        unbreakable = value;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public void setDamage(int value) {
        damage = value;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The level is stored whatever ignoreLevelRestriction says, whereas Bukkit stores nothing
        // and returns false for a level outside the enchantment's range unless the restriction is
        // ignored; here true only means the stored level changed, so adding the same level again
        // gives false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public void addItemFlags(ItemFlag... added) {
        Collections.addAll(flags, added);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = new Data();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keys with values, as an item keeps them. */
    static final class Data implements PersistentDataContainer, Serializable {
        final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // The type argument is ignored and the value is kept as given, whereas Bukkit's
            // container converts the value through the type to a primitive before storing it.
            values.put(key, value);
        }

        @Override
        public Set<NamespacedKey> getKeys() {
            return Set.copyOf(values.keySet());
        }

        @Override
        public void remove(NamespacedKey key) {
            values.remove(key);
        }
    }

    static final class Skull extends Meta implements SkullMeta {
        @Override
        public PlayerProfile getOwnerProfile() {
            return (PlayerProfile) extra;
        }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            extra = profile;
        }
    }

    static final class Potion extends Meta implements PotionMeta {
        @Override
        public PotionType getBasePotionType() {
            return (PotionType) extra;
        }

        @Override
        public void setBasePotionType(PotionType type) {
            extra = type;
        }
    }

    static final class Firework extends Meta implements FireworkMeta {
        @Override
        public int getPower() {
            return extra == null ? 1 : (Integer) extra;
        }

        @Override
        public void setPower(int power) {
            // No range check here, unlike Bukkit, which rejects a negative power.
            extra = power;
        }
    }

    static final class Armor extends Meta implements ArmorMeta {
        @Override
        public ArmorTrim getTrim() {
            return (ArmorTrim) extra;
        }

        @Override
        public void setTrim(ArmorTrim trim) {
            extra = trim;
        }
    }

    /** A profile that only carries a skin. */
    record Profile(java.util.UUID id, String name, Textures textures) implements PlayerProfile, Serializable {
        @Override
        public PlayerTextures getTextures() {
            // Returns a copy, so setting a skin on the returned textures leaves the profile
            // unchanged until setTextures is called, unlike Bukkit's profile, which hands out its
            // own live textures.
            return new Textures(textures.skin);
        }

        @Override
        public void setTextures(PlayerTextures given) {
            textures.skin = given.getSkin();
        }
    }

    static final class Textures implements PlayerTextures, Serializable {
        private URL skin;

        Textures(URL skin) {
            this.skin = skin;
        }

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL url) {
            skin = url;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Textures t && Objects.equals(String.valueOf(t.skin), String.valueOf(skin));
        }

        @Override
        public int hashCode() {
            return String.valueOf(skin).hashCode();
        }
    }
}
