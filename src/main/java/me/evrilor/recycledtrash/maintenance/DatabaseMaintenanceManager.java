/*
 * Runs database retention on a repeating server task. reload reads the retention limits from the
 * plugin config, builds a RetentionPolicy, and schedules enforceRetention at the configured
 * interval only when that policy reports itself enabled. start just performs a first reload, and
 * every reload cancels the previous task first, so at most one timer exists. runNow applies the
 * same policy on demand and lets storage errors reach the caller, while the scheduled run logs
 * them instead. Both paths skip work while the repository reports itself unhealthy.
 */
package me.evrilor.recycledtrash.maintenance;

import java.util.logging.Level;

import me.evrilor.recycledtrash.RecycledTrashPlugin;
import me.evrilor.recycledtrash.storage.TrashRepository;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitTask;

public final class DatabaseMaintenanceManager {
    private static final long TICKS_PER_MINUTE = 20L * 60L;

    private final RecycledTrashPlugin plugin;
    private final TrashRepository repository;
    private BukkitTask task;
    private TrashRepository.RetentionPolicy policy;
    private int intervalMinutes;

    public DatabaseMaintenanceManager(RecycledTrashPlugin plugin, TrashRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    public void start() {
        reload();
    }

    public void reload() {
        stopTask();
        FileConfiguration config = plugin.getConfig();
        long maxItems = Math.max(0L, config.getLong("database.retention.max_stored_items", 0L));
        double maxMegabytes = Math.max(0.0D, config.getDouble("database.retention.max_database_size_mb", 0.0D));
        // Sizes are converted with 1 MB = 1024 × 1024 bytes, so 1.5 becomes 1,572,864 bytes, while
        // 0 or less stays 0.
        long maxBytes = maxMegabytes <= 0.0D ? 0L : megabytesToBytes(maxMegabytes);
        int deleteDays = Math.max(0, config.getInt("database.retention.delete_after_days", 0));
        boolean compact = config.getBoolean("database.retention.compact_after_cleanup", true);
        intervalMinutes = Math.max(1, config.getInt("database.retention.maintenance_interval_minutes", 10));
        policy = new TrashRepository.RetentionPolicy(maxItems, maxBytes, deleteDays, compact);
        if (!policy.isEnabled()) return;
        // Minutes become server ticks at 20 per second, so the default 10 minutes gives 12,000
        // ticks; the task first runs after one full interval, not immediately.
        long interval = Math.max(TICKS_PER_MINUTE, intervalMinutes * TICKS_PER_MINUTE);
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override public void run() { runMaintenanceScheduled(); }
        }, interval, interval);
    }

    public void shutdown() {
        stopTask();
    }

    public TrashRepository.RetentionResult runNow() throws TrashRepository.StorageException {
        if (policy == null || !policy.isEnabled() || !repository.isHealthy()) {
            return new TrashRepository.RetentionResult(0L, 0L, 0L, 0L, false);
        }
        return repository.enforceRetention(policy);
    }

    public boolean isEnabled() { return policy != null && policy.isEnabled(); }
    public int getIntervalMinutes() { return intervalMinutes; }

    private void runMaintenanceScheduled() {
        if (policy == null || !policy.isEnabled() || !repository.isHealthy()) return;
        try {
            TrashRepository.RetentionResult result = repository.enforceRetention(policy);
            if (result.getUnitsRemoved() > 0L || result.isCompacted()) {
                plugin.getLogger().info("Trash database maintenance removed " + result.getUnitsRemoved()
                        + " item units; database size is now " + result.getBytesAfter() + " bytes.");
            }
        } catch (TrashRepository.StorageException exception) {
            plugin.getLogger().log(Level.SEVERE, "Trash database maintenance failed.", exception);
        }
    }

    private long megabytesToBytes(double megabytes) {
        double bytes = megabytes * 1024.0D * 1024.0D;
        // Values too large for a long saturate at Long.MAX_VALUE, and any positive size that
        // rounds to 0 becomes 1 byte rather than 0.
        if (bytes >= (double) Long.MAX_VALUE) return Long.MAX_VALUE;
        return Math.max(1L, Math.round(bytes));
    }

    private void stopTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
