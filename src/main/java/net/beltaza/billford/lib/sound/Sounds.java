package net.beltaza.billford.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** The sounds of a {@code sounds:} section: key -> sound name, e.g. {@code click: ui.button.click}. */
public final class Sounds {

    private final Map<String, String> byKey = new HashMap<>();

    /** @param section the {@code sounds:} section; null means no sounds at all */
    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String sound = section.getString(key, "");
            if (sound != null && !sound.isBlank()) byKey.put(key, sound.trim());
        }
    }

    /** Plays the sound set under {@code key} at the player; nothing where none is set. */
    public void play(Player player, String key) {
        String sound = byKey.get(key);
        if (sound != null) player.playSound(player.getLocation(), sound, 1f, 1f);
    }
}
