/* Stand-in for Bukkit's BukkitTask: a scheduled run, which cancel stops. */
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitTask {
    final JavaPlugin plugin;
    final Runnable task;
    /** Ticks between runs, 0 for a single run. */
    final long period;
    long due;
    boolean cancelled;

    BukkitTask(JavaPlugin plugin, Runnable task, long due, long period) {
        this.plugin = plugin;
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
}
