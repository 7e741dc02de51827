/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration read from and written to YAML with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(saved(root));
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (YAMLException error) {
            throw new InvalidConfigurationException("Invalid YAML: " + error.getMessage(), error);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("The top level of the YAML is not a map.", null);
        }
        root = new LinkedHashMap<>();
        // Only the top-level keys become strings in this stub; nested maps stay as SnakeYAML
        // returns them, whereas Bukkit turns every nested map into a section with string keys.
        if (loaded != null) ((Map<?, ?>) loaded).forEach((key, value) -> root.put(String.valueOf(key), value));
    }

    /** The file's configuration; a missing or bad file gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) config.loadFromString(Files.readString(file.toPath()));
        } catch (IOException | InvalidConfigurationException error) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load " + file, error);
        }
        return config;
    }

    /** Item stacks become maps marked with "==", so that getItemStack can rebuild them. */
    private static Object saved(Object value) {
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            // This stub writes "ItemStack" under "==", whereas Bukkit writes
            // org.bukkit.inventory.ItemStack.
            map.put("==", "ItemStack");
            map.putAll(item.serialize());
            return saved(map);
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, child) -> copy.put(String.valueOf(key), saved(child)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(child -> copy.add(saved(child)));
            return copy;
        }
        return value;
    }
}
