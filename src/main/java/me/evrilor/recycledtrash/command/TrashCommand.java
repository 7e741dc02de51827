/*
 * Opens the trash inventory for the player who runs /trash. execute checks, in order, that the
 * sender is a player, that it has recycledtrash.use, and that no arguments were given, then hands
 * the player and an optional title to the GUI manager. Each path returns true, so Bukkit adds no
 * usage text.
 */
package me.evrilor.recycledtrash.command;

import me.evrilor.recycledtrash.gui.TrashGuiManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TrashCommand implements CommandExecutor {
    private final TrashGuiManager guiManager;

    public TrashCommand(TrashGuiManager guiManager) {
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String alias,
            String[] arguments
    ) {
        // A Bukkit invocation never passes an alias title.
        return execute(sender, arguments, null);
    }

    /** Handles the command without needing the Bukkit command objects. */
    public boolean execute(CommandSender sender, String[] arguments, String title) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can open the trash inventory.");
            return true;
        }
        if (!player.hasPermission("recycledtrash.use")) {
            player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }
        if (arguments.length != 0) {
            player.sendMessage(ChatColor.RED + "Usage: /trash");
            return true;
        }

        // The title is null on the Bukkit path. Other callers of execute may pass their own title.
        guiManager.openTrash(player, title);
        return true;
    }
}
