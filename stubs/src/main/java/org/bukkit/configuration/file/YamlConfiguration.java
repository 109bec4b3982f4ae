/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration read from and written as YAML (snakeyaml underneath). */
public class YamlConfiguration extends MemoryConfiguration {

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new org.yaml.snakeyaml.representer.Representer(dump), dump);
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Not valid YAML: " + e.getMessage(), e);
        }
        map.clear();
        if (root == null) return;
        if (!(root instanceof Map<?, ?> values)) throw new InvalidConfigurationException("The top level is no map", null);
        values.forEach((key, value) -> set(String.valueOf(key), value));
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public String saveToString() {
        return map.isEmpty() ? "" : yaml().dump(plain());
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** The file's configuration; empty when it is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // A read or parse failure gives an empty configuration with no log entry, while Bukkit
            // logs a SEVERE "Cannot load" message for it and only passes over a missing file
            // without logging.
            return new YamlConfiguration();
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int read; (read = reader.read(buffer)) > 0; ) text.append(buffer, 0, read);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            // As with the file variant, a failure leaves no log entry here, while Bukkit logs it
            // at SEVERE.
            return new YamlConfiguration();
        }
        return config;
    }
}
