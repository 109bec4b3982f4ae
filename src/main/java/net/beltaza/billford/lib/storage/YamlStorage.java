/*
 * Keeps every record of a storage in a nested in-memory map. The constructor fills the map from
 * one YAML file, and flush writes the map back to that file whole. Reads, writes and deletes work
 * only on the map under the object's lock, and writes and deletes just mark it dirty. Nothing
 * reaches the disk until flush or close, so writes made since the last flush are lost if the
 * process dies. In the file, each namespace holds its keys, and each key holds one value per
 * field.
 */
package net.beltaza.billford.lib.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** All records in one YAML file, held in memory and written whole on flush. */
final class YamlStorage implements Storage {

    private final File file;
    /**
     * Holds namespace, then key, then fields, in insertion order. flush rebuilds the file only
     * from this map, so entries the constructor skipped are gone after the next flush.
     */
    private final Map<String, Map<String, Map<String, String>>> records = new LinkedHashMap<>();
    /**
     * Set by a write or by a delete that removed something, and cleared only after a successful
     * flush, so a flush that threw is attempted again next time.
     */
    private boolean dirty;

    YamlStorage(File file, Logger log) {
        this.file = file;
        // A missing file starts as an empty store, and the first flush after a write creates the
        // file.
        if (!file.exists()) return;
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // Unlesbar: lieber laut abbrechen als das File beim naechsten Speichern zu leeren.
            throw new IllegalStateException("Storage " + file + " is unreadable", e);
        }
        for (String namespace : yaml.getKeys(false)) {
            ConfigurationSection space = yaml.getConfigurationSection(namespace);
            // A top-level value or a record value that is not a section is skipped rather than
            // failing the whole load.
            if (space == null) continue;
            for (String key : space.getKeys(false)) {
                ConfigurationSection record = space.getConfigurationSection(key);
                if (record == null) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                for (String field : record.getKeys(false)) fields.put(field, record.getString(field));
                records.computeIfAbsent(namespace, k -> new LinkedHashMap<>()).put(key, fields);
            }
        }
        log.fine("Storage " + file.getName() + " loaded.");
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        // Copies each fields map, so callers can change the result without touching the stored
        // records; an unknown namespace gives an empty map.
        records.getOrDefault(namespace, Map.of()).forEach((key, fields) -> copy.put(key, new LinkedHashMap<>(fields)));
        return copy;
    }

    @Override
    public synchronized Map<String, String> read(String namespace, String key) {
        // A missing namespace or key yields an empty map that the caller may change.
        return new LinkedHashMap<>(records.getOrDefault(namespace, Map.of()).getOrDefault(key, Map.of()));
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        // Replaces the whole record with a copy, so fields left out are dropped and later changes
        // to the caller's map do not reach the store.
        records.computeIfAbsent(namespace, k -> new LinkedHashMap<>()).put(key, new LinkedHashMap<>(fields));
        dirty = true;
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        Map<String, Map<String, String>> space = records.get(namespace);
        // Deleting an unknown key leaves dirty untouched, so it causes no rewrite.
        if (space != null && space.remove(key) != null) dirty = true;
    }

    @Override
    public synchronized void flush() {
        if (!dirty) return;
        YamlConfiguration yaml = new YamlConfiguration();
        records.forEach((namespace, space) -> space.forEach((key, fields) -> {
            // createSection and set split paths on '.', so namespaces, keys and field names must
            // not contain a dot, or the file would nest differently from the map and load back as
            // other records.
            ConfigurationSection record = yaml.createSection(namespace + "." + key);
            fields.forEach(record::set);
        }));
        try {
            // Erst in ein Nachbarfile, dann ersetzen: ein Absturz mittendrin laesst das alte heil.
            Path target = file.toPath();
            Files.createDirectories(target.getParent());
            // A leftover .tmp from an earlier failed flush is overwritten, because writeString
            // truncates an existing file.
            Path temp = target.resolveSibling(file.getName() + ".tmp");
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
        dirty = false;
    }

    @Override
    public void close() {
        // close only flushes and holds no open handle, so a second close finds nothing dirty and
        // writes nothing.
        flush();
    }
}
