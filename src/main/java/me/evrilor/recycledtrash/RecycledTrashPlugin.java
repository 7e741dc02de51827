/*
 * Bukkit entry point that wires the plugin together. On enable it prepares config.yml and
 * aliases.yml and opens the trash database repository. It then hands that one repository to the
 * GUI, auto-recycle and maintenance managers, the commands and the alias registry. On disable it
 * stops the managers before closing storage, and reloadSettings re-reads the config and pushes it
 * to each component. A storage failure keeps the plugin running without storage, while missing
 * command definitions disable it.
 */
package me.evrilor.recycledtrash;

import java.io.File;
import java.util.logging.Level;

import me.evrilor.recycledtrash.alias.AliasRegistry;
import me.evrilor.recycledtrash.collector.AutoRecycleManager;
import me.evrilor.recycledtrash.command.RecycledTrashCommand;
import me.evrilor.recycledtrash.command.TrashCommand;
import me.evrilor.recycledtrash.gui.TrashGuiManager;
import me.evrilor.recycledtrash.maintenance.DatabaseMaintenanceManager;
import me.evrilor.recycledtrash.metrics.BStatsReporter;
import me.evrilor.recycledtrash.storage.TrashRepository;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class RecycledTrashPlugin extends JavaPlugin {
    /**
     * These fields are set in onEnable and can still be null in onDisable or reloadSettings when
     * enabling stopped early, hence the null checks there.
     */
    private TrashRepository repository;
    private TrashGuiManager guiManager;
    private AliasRegistry aliasRegistry;
    private AutoRecycleManager autoRecycleManager;
    private DatabaseMaintenanceManager maintenanceManager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the migrator has work only on
        // configs that existed before.
        saveDefaultConfig();
        ConfigMigrator.apply(this); // adds newly introduced defaults without overwriting user settings
        BStatsReporter.start(this);
        saveAliasesResource();

        // Grouping defaults to true when the key is missing.
        repository = new TrashRepository(
                new File(getDataFolder(), "trash.db"), getLogger(),
                getConfig().getBoolean("database.group_similar_items", true));
        try {
            repository.open();
        } catch (Throwable exception) {
            // The plugin stays enabled even when storage cannot be opened.
            getLogger().log(Level.SEVERE, "Could not open the trash database. Recycled Trash will stay enabled, "
                    + "but storage is unavailable until the problem is fixed and the server is restarted.", exception);
            // The repository object is kept after a failed open, so every component below still
            // gets a non-null instance; isHealthy reports the failure later.
            repository.close();
        }

        guiManager = new TrashGuiManager(this, repository);
        // Listeners are registered and managers started before the command check, so an early
        // return below still leaves them running until onDisable.
        getServer().getPluginManager().registerEvents(guiManager, this);
        autoRecycleManager = new AutoRecycleManager(this, repository);
        getServer().getPluginManager().registerEvents(autoRecycleManager, this);
        autoRecycleManager.start();
        maintenanceManager = new DatabaseMaintenanceManager(this, repository);
        maintenanceManager.start();

        TrashCommand trashCommand = new TrashCommand(guiManager);
        RecycledTrashCommand recycledTrashCommand = new RecycledTrashCommand(this, guiManager, repository);
        PluginCommand primaryCommand = getCommand("trash");
        PluginCommand adminCommand = getCommand("recycledtrash");
        // disablePlugin runs onDisable, which shuts down the managers already started above;
        // aliasRegistry stays null in that case.
        if (primaryCommand == null || adminCommand == null) {
            getLogger().severe("Command definitions are missing from plugin.yml. Recycled Trash cannot start safely.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        primaryCommand.setExecutor(trashCommand);
        adminCommand.setExecutor(recycledTrashCommand);
        // Only the admin command gets a tab completer.
        adminCommand.setTabCompleter(recycledTrashCommand);

        // Built after the executors are set, so the aliases forward to the same command instances
        // that serve /trash and /recycledtrash.
        aliasRegistry = new AliasRegistry(this, trashCommand, recycledTrashCommand);
        try {
            aliasRegistry.registerConfiguredAliases();
        } catch (Throwable exception) {
            getLogger().log(Level.WARNING, "Configured /trash aliases could not be registered. "
                    + "The main /trash command will continue to work.", exception);
        }
        // Deferred to the first tick; /rt is only claimed if no other command uses it by then.
        getServer().getScheduler().runTask(this, new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the main server thread, as runTask tasks do, so the command map is
                    // changed from that thread.
                    aliasRegistry.registerLowPriorityAdminAlias();
                } catch (Throwable exception) {
                    getLogger().log(Level.WARNING, "Low-priority alias /rt could not be registered. "
                            + "/recycledtrash will continue to work.", exception);
                }
            }
        });
        // The plugin counts as enabled either way; only the message reports whether storage
        // opened.
        getLogger().info("Recycled Trash enabled" + (repository.isHealthy() ? "." : " with storage unavailable."));
    }

    @Override
    public void onDisable() {
        // The repository is closed last, after each manager that was given it has been shut down.
        BStatsReporter.stop();
        if (maintenanceManager != null) maintenanceManager.shutdown();
        if (autoRecycleManager != null) autoRecycleManager.shutdown();
        if (guiManager != null) guiManager.shutdown();
        if (repository != null) repository.close();
    }

    /**
     * Returns false when the grouping index or the alias refresh fails; those failures are logged
     * and do not stop the remaining steps. Exceptions from the manager reloads reach the caller.
     * The config migrator is not run again here.
     */
    public boolean reloadSettings() {
        reloadConfig();
        BStatsReporter.reconfigure(this);
        boolean settingsApplied = true;
        if (repository != null) {
            try {
                // Applies the flag to the repository that is already open, with the same default
                // of true used at startup.
                repository.setGroupSimilarItems(
                        getConfig().getBoolean("database.group_similar_items", true));
            } catch (TrashRepository.StorageException exception) {
                getLogger().log(Level.WARNING,
                        "Configuration was reloaded, but the database grouping index could not be refreshed.",
                        exception);
                settingsApplied = false;
            }
        }
        if (autoRecycleManager != null) autoRecycleManager.reload();
        if (maintenanceManager != null) maintenanceManager.reload();
        if (aliasRegistry != null) {
            try {
                aliasRegistry.registerConfiguredAliases();
            } catch (Throwable exception) {
                getLogger().log(Level.WARNING,
                        "Configuration was reloaded, but command aliases could not be refreshed.", exception);
                settingsApplied = false;
            }
        }
        return settingsApplied;
    }

    /**
     * Returns null until onEnable has created the manager.
     */
    public AutoRecycleManager getAutoRecycleManager() {
        return autoRecycleManager;
    }

    public DatabaseMaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }

    /**
     * An existing aliases.yml is never overwritten; a missing bundled resource or a write failure
     * shows up as a RuntimeException and is only logged.
     */
    private void saveAliasesResource() {
        File file = new File(getDataFolder(), "aliases.yml");
        if (file.exists()) return;
        try {
            saveResource("aliases.yml", false);
        } catch (RuntimeException exception) {
            getLogger().log(Level.WARNING, "Could not create aliases.yml. "
                    + "Built-in /trash and /recycledtrash commands will still work.", exception);
        }
    }
}
