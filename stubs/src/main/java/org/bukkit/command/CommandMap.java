/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/** Command labels, each plain and prefixed with its owner's name. */
public final class CommandMap {
    private final Map<String, Command> known = new HashMap<>();

    /** Always adds prefix:name; adds the plain name only when it is free, and says whether it did. */
    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        known.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
        return known.putIfAbsent(name, command) == null;
    }

    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (without the slash) for the sender. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException | LinkageError error) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", error);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Completes the last word as a client does: a line ending in a space gives an empty last word. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        if (words.length == 1) {
            return known.keySet().stream().filter(label -> label.startsWith(words[0].toLowerCase(Locale.ROOT)))
                    .sorted().toList();
        }
        Command command = getCommand(words[0]);
        return command == null ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
