/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads each jar in plugins/ (or folder holding a plugin.yml) in a class loader of its own, enables
 * and disables plugins, and passes events to their listeners.
 */
public final class PluginManager {
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void loadPlugins(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            // Folders holding a plugin.yml are loaded too here; Bukkit's Java plugin loader takes
            // only .jar files.
            if (file.isFile() ? !file.getName().endsWith(".jar") : !new File(file, "plugin.yml").isFile()) continue;
            try {
                JavaPlugin plugin = loadPlugin(file);
                server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v"
                        + plugin.getDescription().getVersion());
                try {
                    // Each plugin is enabled right after it loads, in file-name order, with no
                    // depend or softdepend sorting and no onLoad step; Bukkit loads every plugin
                    // first and enables them afterwards.
                    plugin.setEnabled(true);
                } catch (Throwable error) {
                    server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), error);
                    disablePlugin(plugin);
                }
            } catch (Exception | LinkageError error) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + file + "' in folder '" + directory + "'", error);
            }
        }
    }

    private JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader()) {
            /** The plugin's own classes come first, as they are not on the server's class path. */
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException notOwn) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) throw new IOException("Jar does not contain plugin.yml");
        PluginDescriptionFile description;
        try (InputStream stream = descriptionUrl.openStream()) {
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(file.getParentFile(), description.getName()), loader);
        permissionDefaults.putAll(description.getPermissionDefaults());
        for (String command : description.getCommands().keySet()) {
            server.getCommandMap().register(description.getName(), new PluginCommand(command, plugin));
        }
        plugins.add(plugin);
        return plugin;
    }

    /** The default a plugin.yml gives the node (true, false, op, not op), or null. */
    public String getPermissionDefault(String node) {
        return permissionDefaults.get(node.toLowerCase(Locale.ROOT));
    }

    /** Runs onDisable, then cancels the plugin's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getName());
        try {
            javaPlugin.setEnabled(false);
        } catch (Throwable error) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), error);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    public void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
        for (JavaPlugin plugin : reversed) {
            try {
                plugin.closeClassLoader();
            } catch (IOException ignored) {
                // A jar that cannot be closed stays open until the process ends.
            }
        }
    }

    /** Registers the listener's @EventHandler methods. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, and a malformed @EventHandler is skipped without a
        // word; Bukkit also registers private handler methods, logs the malformed ones, and
        // refuses listeners of a plugin that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlers.add(new RegisteredHandler(plugin, listener, method, handler));
        }
        handlers.sort(Comparator.comparing(registered -> registered.annotation.priority()));
    }

    /** Runs the handlers from LOWEST to MONITOR, skipping ignoreCancelled ones once it is cancelled. */
    public void callEvent(Event event) {
        for (RegisteredHandler handler : new ArrayList<>(handlers)) {
            // A handler here gets every event that is an instance of its parameter type, so one
            // taking Event gets all of them; Bukkit routes events through HandlerLists and refuses
            // a handler whose event class has none.
            if (!handler.method.getParameterTypes()[0].isInstance(event)
                    || handler.annotation.ignoreCancelled() && event.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException error) {
                Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin.getName(), cause);
            }
        }
    }

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }
}
