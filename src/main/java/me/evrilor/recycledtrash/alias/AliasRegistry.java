/*
 * Registers extra command names, read per language from aliases.yml, that forward to /trash with a
 * language-specific title, plus an optional /rt shortcut for /recycledtrash. The commands go
 * straight into the server's command map, reached by reflection. registeredAliases keeps every
 * alias command this instance has created. Each run of registerConfiguredAliases disables all of
 * them first and re-enables those still configured, so removed aliases stay in the map but reply
 * that they are disabled. After changes, the command lists of online players are refreshed.
 */
package me.evrilor.recycledtrash.alias;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.evrilor.recycledtrash.command.RecycledTrashCommand;
import me.evrilor.recycledtrash.command.TrashCommand;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AliasRegistry {
    private final JavaPlugin plugin;
    private final TrashCommand trashCommand;
    private final RecycledTrashCommand adminCommand;
    /**
     * Insertion-ordered and keyed by the normalized alias name; entries are never removed, only
     * disabled.
     */
    private final Map<String, LanguageAliasCommand> registeredAliases = new LinkedHashMap<>();

    public AliasRegistry(JavaPlugin plugin, TrashCommand trashCommand, RecycledTrashCommand adminCommand) {
        this.plugin = plugin;
        this.trashCommand = trashCommand;
        this.adminCommand = adminCommand;
    }

    public void registerConfiguredAliases() {
        CommandMap commandMap = findCommandMap();
        // When the map cannot be reached nothing is changed, so earlier aliases keep their current
        // titles and enabled state.
        if (commandMap == null) {
            plugin.getLogger().warning("Could not access the server command map; /trash will work, "
                    + "but configured aliases will not.");
            return;
        }
        YamlConfiguration file = YamlConfiguration.loadConfiguration(
                new File(plugin.getDataFolder(), "aliases.yml"));

        // The first enabled language that lists an alias decides its title.
        Map<String, AliasDefinition> enabledAliases = new LinkedHashMap<>();
        for (String language : readEnabledLanguages()) {
            // The title comes from titles.<language>, or from defaultTitle when that key is
            // absent; the aliases are the string list stored under the language code as a
            // top-level key.
            String title = file.getString("titles." + language, defaultTitle(language));
            for (String raw : file.getStringList(language)) {
                String alias = normalize(raw);
                // "trash" is skipped because it is the main command's name; normalize has already
                // turned invalid entries into "".
                if (alias.isEmpty() || alias.equals("trash") || enabledAliases.containsKey(alias)) continue;
                enabledAliases.put(alias, new AliasDefinition(alias, title));
            }
        }

        // Disabling everything first means an alias dropped from aliases.yml or alias_language
        // ends this pass disabled.
        for (LanguageAliasCommand command : registeredAliases.values()) command.setEnabled(false);
        int created = 0;
        int updated = 0;
        for (AliasDefinition definition : enabledAliases.values()) {
            LanguageAliasCommand existing = registeredAliases.get(definition.name);
            if (existing != null) {
                // The command object already in the map is reused instead of being registered
                // again; update sets the new title and turns it back on.
                existing.update(definition.title, true);
                updated++;
                continue;
            }
            // Any command already answering to this label blocks the alias; aliases this registry
            // owns were handled just above.
            if (commandMap.getCommand(definition.name) != null) {
                plugin.getLogger().warning("Skipping alias /" + definition.name
                        + " because another command already uses it.");
                continue;
            }
            LanguageAliasCommand alias = new LanguageAliasCommand(definition.name, definition.title, trashCommand);
            alias.setPermission("recycledtrash.use");
            alias.setDescription("Alias for /trash");
            // register can place the command only under the fallback prefix when the plain label
            // is taken, so the getCommand check confirms that the bare name points to this object
            // before it is tracked.
            if (commandMap.register(plugin.getName().toLowerCase(Locale.ROOT), alias)
                    && commandMap.getCommand(definition.name) == alias) {
                registeredAliases.put(definition.name, alias);
                created++;
            } else {
                plugin.getLogger().warning("Could not register alias /" + definition.name + ".");
            }
        }
        // Runs even when nothing was created or updated.
        refreshOnlineCommandTrees();
        plugin.getLogger().info("Registered " + created + " new /trash aliases and refreshed " + updated + ".");
    }

    /**
     * Registers /rt for /recycledtrash only if no other command already uses it.
     */
    public void registerLowPriorityAdminAlias() {
        CommandMap commandMap = findCommandMap();
        if (commandMap == null) {
            plugin.getLogger().warning("Could not access the server command map; low-priority alias /rt was not registered.");
            return;
        }
        // A command that already answers to rt always wins; this method never replaces it.
        if (commandMap.getCommand("rt") != null) {
            plugin.getLogger().info("Alias /rt is already used by another plugin, so Recycled Trash left it disabled.");
            return;
        }
        // No permission is set on this command, so access control is left to the target command.
        AdminAliasCommand command = new AdminAliasCommand(adminCommand);
        command.setDescription("Low-priority alias for /recycledtrash");
        boolean registered = commandMap.register(plugin.getName().toLowerCase(Locale.ROOT), command);
        // As with language aliases, registration under the fallback prefix alone counts as
        // failure.
        if (registered && commandMap.getCommand("rt") == command) {
            refreshOnlineCommandTrees();
            plugin.getLogger().info("Registered low-priority alias /rt.");
        } else {
            plugin.getLogger().info("Alias /rt could not be claimed cleanly and was left disabled.");
        }
    }

    private List<String> readEnabledLanguages() {
        // alias_language may be a YAML list or a single string; for example "DE, en,de" gives [de,
        // en], and the list [" FR ", "fr"] gives [fr].
        Object configured = plugin.getConfig().get("alias_language");
        List<String> languages = new ArrayList<>();
        if (configured instanceof Collection) {
            for (Object value : (Collection<?>) configured) addLanguage(languages, String.valueOf(value));
        } else if (configured != null) {
            for (String value : String.valueOf(configured).split(",")) addLanguage(languages, value);
        }
        // Falls back to English when no language is configured.
        if (languages.isEmpty()) languages.add("en");
        return languages;
    }

    private void addLanguage(List<String> languages, String value) {
        String language = value.trim().toLowerCase(Locale.ROOT);
        // Blank entries and repeats are dropped and first-seen order is kept, and that order
        // decides title precedence.
        if (!language.isEmpty() && !languages.contains(language)) languages.add(language);
    }

    private String normalize(String raw) {
        // The value is lower-cased before validation, so "Bin" becomes "bin"; a value with any
        // other character, such as "my bin", is rejected as a whole with a warning and returned as
        // "".
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) return "";
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            boolean valid = (character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || character == '_' || character == '-';
            if (!valid) {
                plugin.getLogger().warning("Skipping invalid alias '" + raw
                        + "'. Use ASCII letters, digits, _ or -.");
                return "";
            }
        }
        return value;
    }

    private String defaultTitle(String language) {
        // Used only when aliases.yml has no title for the language; unknown codes, including "en",
        // get "Trash".
        if ("de".equals(language)) return "Müll";
        if ("fr".equals(language)) return "Poubelle";
        if ("pt".equals(language)) return "Lixo";
        if ("ru".equals(language)) return "Мусор";
        if ("ja".equals(language)) return "ゴミ箱";
        if ("zh".equals(language)) return "垃圾桶";
        if ("es".equals(language)) return "Basura";
        if ("ar".equals(language)) return "سلة المهملات";
        if ("hi".equals(language)) return "कचरा";
        if ("pl".equals(language)) return "Śmietnik";
        if ("tr".equals(language)) return "Çöp";
        if ("id".equals(language)) return "Sampah";
        if ("bn".equals(language)) return "আবর্জনা";
        if ("mr".equals(language)) return "कचरा";
        if ("arz".equals(language)) return "زبالة";
        if ("pcm".equals(language)) return "Dustbin";
        if ("vi".equals(language)) return "Thùng rác";
        if ("te".equals(language)) return "చెత్త";
        if ("ha".equals(language)) return "Shara";
        if ("ur".equals(language)) return "کچرا";
        return "Trash";
    }

    private CommandMap findCommandMap() {
        try {
            // Looks up a public no-argument getCommandMap on the runtime server class; a missing
            // method, a failed call or a result that is not a CommandMap all give null.
            Object value = Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            return value instanceof CommandMap ? (CommandMap) value : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private void refreshOnlineCommandTrees() {
        try {
            // The method is looked up once; if the lookup fails no player is updated, and a
            // failure while invoking for one player ends the loop for the rest.
            Method updateCommands = Player.class.getMethod("updateCommands");
            for (Player player : Bukkit.getOnlinePlayers()) updateCommands.invoke(player);
        } catch (ReflectiveOperationException ignored) {
            // updateCommands is not available on every server version.
        }
    }

    private static final class AliasDefinition {
        private final String name;
        private final String title;

        private AliasDefinition(String name, String title) {
            this.name = name;
            this.title = title;
        }
    }

    /**
     * Forwards to TrashCommand with its own title; this class never unregisters it and switches it
     * on and off through enabled instead.
     */
    private static final class LanguageAliasCommand extends Command {
        private String title;
        private boolean enabled = true;
        private final TrashCommand target;

        private LanguageAliasCommand(String name, String title, TrashCommand target) {
            super(name);
            this.title = title;
            this.target = target;
        }

        private void update(String title, boolean enabled) {
            this.title = title;
            this.enabled = enabled;
        }

        private void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // The disabled check comes first, so a removed alias reports that it is disabled even
            // to senders without permission.
            if (!enabled) {
                sender.sendMessage(ChatColor.RED + "This Recycled Trash alias is disabled in config.yml.");
                return true;
            }
            // Checks the recycledtrash.use permission set at registration; the silent test lets
            // this command send its own message.
            if (!testPermissionSilent(sender)) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            // Delegates with this alias's title; the label the sender typed is not passed on.
            return target.execute(sender, args, title);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String label, String[] args) {
            // No argument suggestions are offered.
            return Collections.emptyList();
        }
    }

    /**
     * Fixed name rt; both execution and completion are delegated, and the typed label is dropped.
     */
    private static final class AdminAliasCommand extends Command {
        private final RecycledTrashCommand target;

        private AdminAliasCommand(RecycledTrashCommand target) {
            super("rt");
            this.target = target;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            return target.execute(sender, args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String label, String[] args) {
            return target.complete(sender, args);
        }
    }
}
