/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task of the scheduler; period 0 runs it once. */
public final class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextRun;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long nextRun, long period) {
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
