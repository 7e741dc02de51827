/*
 * Handles the /rt admin and statistics command and its tab completion. onCommand and execute
 * lowercase the first argument and route it to one private handler per subcommand. Each handler
 * checks the argument count and a permission node, then queries the repository, the plugin or the
 * GUI manager and answers only through chat messages. Every path returns true, so Bukkit never
 * adds its own usage text. Completion checks the same permission nodes as the handlers and filters
 * a material-name list built once in the constructor. Repository StorageExceptions are caught
 * inside each handler and turned into a message.
 */
package me.evrilor.recycledtrash.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import me.evrilor.recycledtrash.RecycledTrashPlugin;
import me.evrilor.recycledtrash.collector.AutoRecycleManager;
import me.evrilor.recycledtrash.gui.TrashGuiManager;
import me.evrilor.recycledtrash.maintenance.DatabaseMaintenanceManager;
import me.evrilor.recycledtrash.storage.TrashRepository;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class RecycledTrashCommand implements CommandExecutor, TabCompleter {
    /** Upper bound for the size of a tab-completion suggestion list. */
    private static final int MAX_SUGGESTIONS = 100;
    /**
     * Rows per leaderboard page. It drives the page count, the query offset and the starting rank,
     * and tab completion uses it too, so all of them change together.
     */
    private static final int LEADERBOARD_PAGE_SIZE = 10;

    private final RecycledTrashPlugin plugin;
    private final TrashGuiManager guiManager;
    private final TrashRepository repository;
    /**
     * Lowercase, sorted, unmodifiable names of every item material except AIR, computed once so
     * each completion request only has to filter a fixed list.
     */
    private final List<String> materialNames;

    public RecycledTrashCommand(
            RecycledTrashPlugin plugin,
            TrashGuiManager guiManager,
            TrashRepository repository
    ) {
        this.plugin = plugin;
        this.guiManager = guiManager;
        this.repository = repository;
        this.materialNames = buildMaterialNames();
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String alias,
            String[] arguments
    ) {
        // The alias is ignored, so every alias of the command reaches the same dispatch.
        return execute(sender, arguments);
    }

    /** Handles the command without needing the Bukkit command objects. */
    public boolean execute(CommandSender sender, String[] arguments) {
        // Returning true even for bad input stops Bukkit from printing the plugin.yml usage string
        // on top of this message.
        if (arguments.length == 0) {
            sender.sendMessage(ChatColor.YELLOW
                    + "Usage: /rt <view|leaderboard|collected_items|info|reload|compact>");
            return true;
        }

        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so
        // subcommand matching is case-insensitive in the same way everywhere.
        String subcommand = arguments[0].toLowerCase(Locale.ROOT);
        if (subcommand.equals("reload")) {
            return reload(sender, arguments);
        }
        if (subcommand.equals("info")) {
            return info(sender, arguments);
        }
        if (subcommand.equals("leaderboard")) {
            return leaderboard(sender, arguments);
        }
        if (subcommand.equals("collected_items")) {
            return collectedItems(sender, arguments);
        }
        if (subcommand.equals("compact")) {
            return compact(sender, arguments);
        }
        if (subcommand.equals("view")) {
            return view(sender, arguments);
        }

        // Unknown subcommands receive usage output.
        sender.sendMessage(ChatColor.RED
                + "Usage: /rt <view|leaderboard|collected_items|info|reload|compact>");
        return true;
    }

    /**
     * The argument count is checked before the permission, so a sender without permission who adds
     * extra words sees the usage line rather than the denial.
     */
    private boolean reload(CommandSender sender, String[] arguments) {
        if (arguments.length != 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /rt reload");
            return true;
        }
        if (!sender.hasPermission("recycledtrash.admin.reload")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to reload Recycled Trash.");
            return true;
        }

        // A false result is reported as a reload with warnings, not as a failure, and the sender
        // is pointed to the console for details.
        boolean loaded = plugin.reloadSettings();
        if (loaded) {
            sender.sendMessage(ChatColor.GREEN + "Recycled Trash configuration reloaded.");
        } else {
            sender.sendMessage(ChatColor.YELLOW
                    + "Configuration reloaded with warnings. Check the console.");
        }
        return true;
    }

    private boolean info(CommandSender sender, String[] arguments) {
        if (arguments.length != 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /rt info");
            return true;
        }
        if (!sender.hasPermission("recycledtrash.admin.info")) {
            sender.sendMessage(ChatColor.RED
                    + "You do not have permission to view Recycled Trash information.");
            return true;
        }

        // getInfo runs first, so if it throws, no partial report is sent, only the unavailable
        // message.
        try {
            TrashRepository.RepositoryInfo info = repository.getInfo();
            // Either manager may be null. The lines below test for null before calling them and
            // show that feature as disabled.
            AutoRecycleManager autoRecycle = plugin.getAutoRecycleManager();
            DatabaseMaintenanceManager maintenance = plugin.getMaintenanceManager();
            sender.sendMessage(ChatColor.GOLD + "Recycled Trash " + ChatColor.WHITE
                    + plugin.getDescription().getVersion());
            sender.sendMessage(ChatColor.GRAY + "Stored: " + ChatColor.WHITE
                    + format(info.getItemUnits()) + " items, "
                    + format(info.getRawStacks()) + " database entries, "
                    + format(info.getVisibleStacks()) + " visible stacks");
            sender.sendMessage(ChatColor.GRAY + "Database: " + ChatColor.WHITE
                    + formatBytes(info.getFileSize())
                    + ChatColor.GRAY + " | Grouping: " + ChatColor.WHITE
                    + (repository.isGroupingEnabled() ? "enabled" : "disabled"));
            // The scope name and tracked count are appended only when auto recycle exists and is
            // enabled.
            sender.sendMessage(ChatColor.GRAY + "Auto recycle: " + ChatColor.WHITE
                    + (autoRecycle != null && autoRecycle.isEnabled() ? "enabled" : "disabled")
                    + (autoRecycle != null && autoRecycle.isEnabled()
                    ? " (" + autoRecycle.getScopeName() + ", "
                    + autoRecycle.getTrackedCount() + " tracked)"
                    : ""));
            sender.sendMessage(ChatColor.GRAY + "Retention: " + ChatColor.WHITE
                    + (maintenance != null && maintenance.isEnabled()
                    ? "enabled, every " + maintenance.getIntervalMinutes() + " min"
                    : "disabled"));
            sender.sendMessage(ChatColor.GRAY + "Leaderboard players: " + ChatColor.WHITE
                    + info.getLeaderboardPlayers());
        } catch (TrashRepository.StorageException exception) {
            sender.sendMessage(ChatColor.RED + "The recycled trash database is unavailable.");
        }
        return true;
    }

    /**
     * Unlike reload and info, this checks the permission before the argument count and accepts
     * zero or one extra argument.
     */
    private boolean leaderboard(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission("recycledtrash.leaderboard")) {
            sender.sendMessage(ChatColor.RED
                    + "You do not have permission to view the trash leaderboard.");
            return true;
        }
        if (arguments.length > 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /rt leaderboard [page]");
            return true;
        }

        int page = 1;
        if (arguments.length == 2) {
            // parsePage has already sent its own error when it returns -1, so the handler just
            // stops here.
            page = parsePage(sender, arguments[1]);
            if (page < 1) return true;
        }

        try {
            int size = repository.getLeaderboardSize();
            // Ceiling division: 25 entries give (25 + 9) / 10 = 3 pages. An empty leaderboard
            // gives 0, which is raised to 1 so that page 1 stays valid.
            int pages = Math.max(1, (size + LEADERBOARD_PAGE_SIZE - 1) / LEADERBOARD_PAGE_SIZE);
            // A page past the end is rejected before the leaderboard rows are fetched.
            if (page > pages) {
                sender.sendMessage(ChatColor.RED
                        + "That page does not exist. Last page: " + pages + ".");
                return true;
            }

            // Offset and limit for the requested page: page 3 reads 10 rows starting at offset 20.
            List<TrashRepository.LeaderboardEntry> entries = repository.getLeaderboard(
                    (page - 1) * LEADERBOARD_PAGE_SIZE,
                    LEADERBOARD_PAGE_SIZE
            );
            sender.sendMessage(ChatColor.GOLD + "Trash Leaderboard "
                    + ChatColor.GRAY + "- page " + page + "/" + pages);
            sender.sendMessage(ChatColor.DARK_GRAY
                    + "Lifetime manual trash; auto-recycled mob/grinder drops are excluded.");
            // Since at least one page always exists, an empty leaderboard on page 1 arrives here
            // and gets a message instead of an empty list.
            if (entries.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "No player trash has been recorded yet.");
                return true;
            }

            // Ranks continue across pages: page 3 starts at #21.
            int rank = (page - 1) * LEADERBOARD_PAGE_SIZE + 1;
            for (TrashRepository.LeaderboardEntry entry : entries) {
                sender.sendMessage(ChatColor.YELLOW + "#" + rank + " "
                        + ChatColor.WHITE + entry.getPlayerName()
                        + ChatColor.GRAY + " - "
                        + ChatColor.GREEN + format(entry.getTotalItems()) + " items");
                rank++;
            }
        } catch (TrashRepository.StorageException exception) {
            sender.sendMessage(ChatColor.RED + "The recycled trash database is unavailable.");
        }
        return true;
    }

    private boolean collectedItems(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission("recycledtrash.collected_items")) {
            sender.sendMessage(ChatColor.RED
                    + "You do not have permission to view collected-item statistics.");
            return true;
        }
        if (arguments.length != 3) {
            sender.sendMessage(ChatColor.RED
                    + "Usage: /rt collected_items <item> <currently|ever>");
            return true;
        }

        // The input is normalised before lookup, so "oak-log" becomes "OAK_LOG".
        Material material = Material.matchMaterial(
                arguments[1].trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT)
        );
        // AIR and materials that have no item form are rejected, which matches the set that
        // completion offers.
        if (material == null || material == Material.AIR || !material.isItem()) {
            sender.sendMessage(ChatColor.RED + "Unknown item: " + arguments[1]);
            return true;
        }
        boolean lifetime;
        // The mode word is case-insensitive. "ever" asks for the lifetime count and "currently"
        // for the present count.
        if (arguments[2].equalsIgnoreCase("currently")) {
            lifetime = false;
        } else if (arguments[2].equalsIgnoreCase("ever")) {
            lifetime = true;
        } else {
            sender.sendMessage(ChatColor.RED
                    + "Use either 'currently' or 'ever'.");
            return true;
        }

        try {
            long total = repository.getCollectedItemCount(material, lifetime);
            sender.sendMessage(ChatColor.GOLD + prettyMaterial(material)
                    + ChatColor.GRAY + " collected " + (lifetime ? "ever: " : "currently: ")
                    + ChatColor.GREEN + format(total));
        } catch (TrashRepository.StorageException exception) {
            sender.sendMessage(ChatColor.RED + "The recycled trash database is unavailable.");
        }
        return true;
    }

    private boolean compact(CommandSender sender, String[] arguments) {
        if (arguments.length != 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /rt compact");
            return true;
        }
        if (!sender.hasPermission("recycledtrash.admin.compact")) {
            sender.sendMessage(ChatColor.RED
                    + "You do not have permission to compact the trash database.");
            return true;
        }

        try {
            // The result holds the database size before and after, and both are shown in readable
            // units.
            TrashRepository.CompactResult result = repository.compact();
            sender.sendMessage(ChatColor.GREEN + "Database compacted: "
                    + formatBytes(result.getBytesBefore()) + " -> "
                    + formatBytes(result.getBytesAfter()) + ".");
        } catch (TrashRepository.StorageException exception) {
            // Unlike the other handlers, a failure here is also logged with its stack trace at
            // SEVERE.
            plugin.getLogger().log(Level.SEVERE, "Manual trash database compaction failed.", exception);
            sender.sendMessage(ChatColor.RED + "Database compaction failed. Check the console.");
        }
        return true;
    }

    private boolean view(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission("recycledtrash.admin.view")) {
            sender.sendMessage(ChatColor.RED
                    + "You do not have permission to view the recycled trash database.");
            return true;
        }
        // The pattern binds the sender as a Player, because only a player can have the viewer GUI
        // opened for them.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "The database viewer can only be opened by a player.");
            return true;
        }

        // An optional all-digit second argument is taken as the page, and everything after it is
        // the filter. "/rt view 3 player:Steve" gives page 3 and filter "player:Steve". "/rt view
        // player:Steve" gives page 1 and the same filter. "-2" is not all digits, so it becomes
        // part of the filter.
        int page = 1;
        int filterIndex = 1;
        if (arguments.length >= 2 && isDigits(arguments[1])) {
            // An all-digit value can still fail here: "0" or a value beyond int range sends the
            // page error and stops.
            page = parsePage(sender, arguments[1]);
            if (page < 1) return true;
            filterIndex = 2;
        }

        // The filter is an empty string when no words follow the subcommand or page.
        String filter = join(arguments, filterIndex);
        guiManager.openAdminView(player, page, true, filter);
        return true;
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] arguments
    ) {
        return complete(sender, arguments);
    }

    /**
     * With one argument it offers the subcommands the sender may run that start with the typed
     * prefix. Later arguments depend on the subcommand, and anything unmatched gets an empty list.
     */
    public List<String> complete(CommandSender sender, String[] arguments) {
        if (arguments.length == 1) {
            String prefix = arguments[0].toLowerCase(Locale.ROOT);
            // The capacity is the six subcommands that can be offered.
            List<String> matches = new ArrayList<>(6);
            addIfPermitted(matches, prefix, "view", sender, "recycledtrash.admin.view");
            addIfPermitted(matches, prefix, "leaderboard", sender, "recycledtrash.leaderboard");
            addIfPermitted(matches, prefix, "collected_items", sender,
                    "recycledtrash.collected_items");
            addIfPermitted(matches, prefix, "info", sender, "recycledtrash.admin.info");
            addIfPermitted(matches, prefix, "reload", sender, "recycledtrash.admin.reload");
            addIfPermitted(matches, prefix, "compact", sender, "recycledtrash.admin.compact");
            return matches;
        }

        // The second argument suggests materials and the third suggests modes. Later positions, or
        // a sender without permission, get nothing.
        if (arguments[0].equalsIgnoreCase("collected_items")
                && sender.hasPermission("recycledtrash.collected_items")) {
            if (arguments.length == 2) return materialSuggestions(arguments[1]);
            if (arguments.length == 3) {
                String prefix = arguments[2].toLowerCase(Locale.ROOT);
                List<String> modes = new ArrayList<>(2);
                // An empty prefix matches both words, because every string starts with "".
                if ("currently".startsWith(prefix)) modes.add("currently");
                if ("ever".startsWith(prefix)) modes.add("ever");
                return modes;
            }
            return Collections.emptyList();
        }

        // Only the page argument is completed. Each request reads the leaderboard size from the
        // repository, and a storage failure simply yields no suggestions.
        if (arguments[0].equalsIgnoreCase("leaderboard")
                && sender.hasPermission("recycledtrash.leaderboard")
                && arguments.length == 2) {
            try {
                int size = repository.getLeaderboardSize();
                int pages = Math.max(1, (size + LEADERBOARD_PAGE_SIZE - 1)
                        / LEADERBOARD_PAGE_SIZE);
                return pageSuggestions(arguments[1], pages);
            } catch (TrashRepository.StorageException exception) {
                return Collections.emptyList();
            }
        }

        if (arguments[0].equalsIgnoreCase("view")
                && sender.hasPermission("recycledtrash.admin.view")) {
            // Only the last token is completed. A token starting with "source:" gets source values
            // at any position, for example "source:a" gives "source:auto".
            String current = arguments[arguments.length - 1].toLowerCase(Locale.ROOT);
            if (current.startsWith("source:")) {
                List<String> sources = new ArrayList<>();
                for (String source : new String[]{"source:manual", "source:auto", "source:mob"}) {
                    if (source.startsWith(current)) sources.add(source);
                }
                return sources;
            }
            // For the second argument, non-empty text that is not all digits gets filter prefixes
            // ("p" gives "player:"). Empty or digit input gets page numbers from the GUI manager's
            // page count.
            if (arguments.length == 2) {
                if (!current.isEmpty() && !isDigits(current)) {
                    List<String> filters = new ArrayList<>(2);
                    if ("player:".startsWith(current)) filters.add("player:");
                    if ("source:".startsWith(current)) filters.add("source:");
                    return filters;
                }
                try {
                    return pageSuggestions(current, guiManager.getAdminPageCount());
                } catch (TrashRepository.StorageException exception) {
                    return Collections.emptyList();
                }
            }
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    private void addIfPermitted(
            List<String> matches,
            String prefix,
            String candidate,
            CommandSender sender,
            String permission
    ) {
        // The candidate is added only when the sender holds the permission and the candidate
        // starts with the prefix.
        if (sender.hasPermission(permission) && candidate.startsWith(prefix)) {
            matches.add(candidate);
        }
    }

    /**
     * Returns the page when it is 1 or more. Otherwise it sends one uniform error and returns -1
     * for zero, negatives, non-numeric text and values beyond int range alike.
     */
    private int parsePage(CommandSender sender, String raw) {
        try {
            int page = Integer.parseInt(raw);
            if (page >= 1) return page;
        } catch (NumberFormatException ignored) {
            // Handled below for a uniform player-facing error.
        }
        sender.sendMessage(ChatColor.RED + "Page must be a positive number.");
        return -1;
    }

    private String join(String[] values, int fromInclusive) {
        // An empty string means no words were given after the start index.
        if (fromInclusive >= values.length) return "";
        StringBuilder builder = new StringBuilder();
        for (int index = fromInclusive; index < values.length; index++) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(values[index]);
        }
        return builder.toString();
    }

    /**
     * Only items other than AIR are listed, the same rule collected_items applies. Sorting makes
     * capped suggestion lists the alphabetically first matches.
     */
    private List<String> buildMaterialNames() {
        List<String> names = new ArrayList<>();
        for (Material material : Material.values()) {
            if (material != Material.AIR && material.isItem()) {
                names.add(material.name().toLowerCase(Locale.ROOT));
            }
        }
        Collections.sort(names);
        return Collections.unmodifiableList(names);
    }

    private List<String> materialSuggestions(String raw) {
        // A null prefix is treated as empty. Hyphens become underscores so the typed prefix
        // matches names as collected_items accepts them.
        String prefix = raw == null ? "" : raw.toLowerCase(Locale.ROOT)
                .replace('-', '_');
        List<String> matches = new ArrayList<>(Math.min(
                MAX_SUGGESTIONS, materialNames.size()));
        for (String name : materialNames) {
            if (!name.startsWith(prefix)) continue;
            matches.add(name);
            // The cap means an empty prefix returns only the first 100 names alphabetically.
            if (matches.size() >= MAX_SUGGESTIONS) break;
        }
        return matches;
    }

    /**
     * Turns a material name into title case, for example OAK_LOG into "Oak Log". Empty pieces from
     * repeated underscores are skipped.
     */
    private String prettyMaterial(Material material) {
        String[] words = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1));
        }
        return builder.toString();
    }

    /** Returns existing-page suggestions while keeping the response bounded for large pages. */
    private List<String> pageSuggestions(String prefix, int pageCount) {
        if (pageCount < 1) return Collections.emptyList();
        // With an empty prefix, 250 pages give 1 to 99 plus 250, which is 100 entries and still
        // shows the last page.
        if (prefix.isEmpty()) {
            List<String> pages = new ArrayList<>(Math.min(pageCount, MAX_SUGGESTIONS));
            int contiguous = Math.min(pageCount, MAX_SUGGESTIONS);
            if (pageCount > MAX_SUGGESTIONS) contiguous--;
            for (int page = 1; page <= contiguous; page++) {
                pages.add(Integer.toString(page));
            }
            if (pageCount > MAX_SUGGESTIONS) {
                pages.add(Integer.toString(pageCount));
            }
            return pages;
        }
        // Non-digit text, values too large for a long, and zero all give no suggestions.
        if (!isDigits(prefix)) return Collections.emptyList();

        final long typedValue;
        try {
            typedValue = Long.parseLong(prefix);
        } catch (NumberFormatException exception) {
            return Collections.emptyList();
        }
        if (typedValue < 1L) return Collections.emptyList();

        // Lists pages that begin with the typed digits, one digit length at a time. Prefix "2"
        // with 250 pages gives 2, then 20 to 29, then 200 to 250, stopping early at 100
        // suggestions.
        List<String> matches = new ArrayList<>(MAX_SUGGESTIONS);
        int firstLength = prefix.length();
        int lastLength = Integer.toString(pageCount).length();
        long multiplier = 1L;
        for (int length = firstLength; length <= lastLength
                && matches.size() < MAX_SUGGESTIONS; length++) {
            long first = typedValue * multiplier;
            long last = (typedValue + 1L) * multiplier - 1L;
            // Every longer length only starts higher, so once the first candidate passes the page
            // count nothing further can match.
            if (first > pageCount) break;
            long boundedLast = Math.min(last, pageCount);
            for (long page = first; page <= boundedLast
                    && matches.size() < MAX_SUGGESTIONS; page++) {
                matches.add(Long.toString(page));
            }
            // Stops the multiplier from growing past this bound so that typedValue * multiplier
            // stays within long range.
            if (multiplier > Integer.MAX_VALUE / 10L) break;
            multiplier *= 10L;
        }
        return matches;
    }

    /**
     * Only ASCII 0 to 9 count as digits. Null or empty gives false, so an empty token is never
     * treated as a page number.
     */
    private boolean isDigits(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < '0' || character > '9') return false;
        }
        return true;
    }

    /**
     * Locale.US grouping: 1234567 becomes "1,234,567" whatever the server locale is.
     */
    private String format(long value) {
        return String.format(Locale.US, "%,d", value);
    }

    /**
     * For example, 1023 gives "1023 B", 1536 gives "1.5 KiB" and 1048576 gives "1.00 MiB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        double kib = bytes / 1024.0D;
        if (kib < 1024.0D) return String.format(Locale.US, "%.1f KiB", kib);
        return String.format(Locale.US, "%.2f MiB", kib / 1024.0D);
    }
}
