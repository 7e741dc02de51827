/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** What a plugin.yml says: name, version, main class, commands and permission defaults. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Object> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        name = yaml.getString("name", null);
        // A missing version becomes an empty string here; Bukkit rejects such a plugin.yml with
        // InvalidDescriptionException, which it also throws where this throws
        // InvalidConfigurationException.
        version = yaml.getString("version", "");
        main = yaml.getString("main", null);
        if (name == null || main == null) throw new InvalidConfigurationException("plugin.yml needs a name and a main class.", null);
        if (yaml.get("commands") instanceof Map<?, ?> declared) declared.forEach((key, value) -> commands.put(String.valueOf(key), value));
        if (yaml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, value) -> {
                if (value instanceof Map<?, ?> permission && permission.get("default") != null) {
                    permissionDefaults.put(String.valueOf(node), String.valueOf(permission.get("default")));
                }
            });
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public Map<String, Object> getCommands() { return commands; }
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
