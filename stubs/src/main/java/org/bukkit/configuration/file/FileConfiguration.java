/* Stand-in for Bukkit's YAML configuration and its sections: nested maps, read and written with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public final class FileConfiguration {
    private final Map<String, Object> values;

    private FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    /** A missing or empty file gives an empty configuration. */
    public static FileConfiguration load(Path file) {
        try (Reader in = Files.newBufferedReader(file)) {
            Map<String, Object> values = new Yaml().load(in);
            return new FileConfiguration(values == null ? new LinkedHashMap<>() : values);
        } catch (NoSuchFileException exception) {
            return new FileConfiguration(new LinkedHashMap<>());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void save(Path file) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.writeString(file, new Yaml(options).dump(values));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The section at a dotted path, or null when there is none. */
    public FileConfiguration getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new FileConfiguration((Map<String, Object>) section) : null;
    }

    /** The keys of this section alone; the plug-in asks for no deeper ones. */
    public Set<String> getKeys(boolean deep) { return values.keySet(); }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    /** Dotted paths make the sections they pass through; null removes the value. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = values;
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> section ? section.get(key) : null;
        return value;
    }
}
