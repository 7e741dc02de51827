/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plugin: its data folder plugins/<name>/, config.yml, jar resources and logger. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the loader before the plugin is enabled. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = server.createLogger(description.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public final void closeClassLoader() throws IOException {
        classLoader.close();
    }

    @Override
    public final boolean isEnabled() { return enabled; }
    @Override
    public final String getName() { return description.getName(); }
    public final Server getServer() { return server; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }

    /** config.yml of the data folder, loaded once. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Copies the jar's config.yml only when the data folder has none. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a resource of the jar into the data folder; an unknown one throws IllegalArgumentException. */
    public void saveResource(String resourcePath, boolean replace) {
        URL resource = classLoader.findResource(resourcePath);
        if (resource == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        File target = new File(dataFolder, resourcePath);
        if (target.exists() && !replace) {
            logger.warning("Could not save " + target + " because it already exists.");
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream stream = resource.openStream()) {
            Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save " + target, error);
        }
    }

    /** The command of that name from this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        Command command = server.getCommandMap().getCommand(description.getName() + ":" + name);
        return command instanceof PluginCommand pluginCommand && pluginCommand.getPlugin() == this ? pluginCommand : null;
    }
}
