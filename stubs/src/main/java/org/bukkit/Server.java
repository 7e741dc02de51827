/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in Minecraft server: one world, the online players, plugins, scheduler and command map.
 * It is not Minecraft: no blocks, physics, network or rendering.
 */
public class Server {
    private final File folder;
    private final Consumer<String> output;
    private final Logger logger;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandMap commandMap = new CommandMap();
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private long currentTick;

    /** A server in folder, which prints every console line to output. */
    public Server(File folder, Consumer<String> output) {
        this.folder = folder;
        this.output = output;
        Bukkit.setServer(this);
        logger = createLogger(null);
        pluginManager = new PluginManager(this);
    }

    /** Loads and enables the plugins in plugins/. */
    public void start() {
        pluginManager.loadPlugins(new File(folder, "plugins"));
    }

    /** Disables the plugins. */
    public void stop() {
        pluginManager.disablePlugins();
    }

    /** One game tick: due scheduler tasks, then the world's entities. */
    public void tick() {
        currentTick++;
        scheduler.mainThreadHeartbeat(currentTick);
        world.tick();
    }

    /** Prints one console line, colour codes stripped. */
    public synchronized void print(String line) {
        output.accept(ChatColor.stripColor(line));
    }

    /** A logger whose records are printed as [LEVEL] [prefix] message. */
    public Logger createLogger(String prefix) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = "[" + record.getLevel() + "] " + (prefix == null ? "" : "[" + prefix + "] ")
                        + record.getMessage();
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += System.lineSeparator() + trace.toString().trim();
                }
                print(text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandMap getCommandMap() { return commandMap; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld() { return world; }
    public List<World> getWorlds() { return List.of(world); }
    public int getViewDistance() { return 10; }
    public boolean getOnlineMode() { return false; }
    public String getVersion() { return "1.0.0-standin"; }
    public String getName() { return "RecycledTrash stand-in"; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    public Player getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID id) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    /** A player joins at x=0 z=0; offline-mode servers derive the id from the name. */
    public Player join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(id, name, op, new Location(world, 0.5D, 64.0D, 0.5D));
        players.put(name.toLowerCase(Locale.ROOT), player);
        print(name + " joined the game");
        return player;
    }

    /** The player leaves, closing the open view first. */
    public void quit(Player player) {
        player.closeInventory();
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.setOnline(false);
        print(player.getName() + " left the game");
    }
}
