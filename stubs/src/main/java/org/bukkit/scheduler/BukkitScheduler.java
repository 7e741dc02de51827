/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Runs plugin tasks on the tick thread; tasks may be submitted from other threads. */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 1L, 0L);
    }

    /** Runs the task after delay ticks, then every period ticks until cancelled. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, Math.max(1L, delay), Math.max(1L, period));
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.owner == plugin) task.cancel();
        }
    }

    /** Runs every task due at this tick, in the order they were scheduled. */
    public void mainThreadHeartbeat(long tick) {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick = tick;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) {
                if (task.nextRun <= tick) due.add(task);
            }
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            if (task.period > 0L) task.nextRun += task.period;
            else task.cancel();
            try {
                task.task.run();
            } catch (RuntimeException | LinkageError error) {
                Bukkit.getServer().getLogger().log(Level.WARNING,
                        "Task of " + task.owner.getName() + " generated an exception", error);
            }
        }
    }
}
