/* Stand-in for Bukkit's scheduler: runs tasks on the server's ticks. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs once on the next tick. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return runTaskTimer(plugin, task, 1, 0); }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** One tick: what is due runs in the order it was scheduled; a task that throws is logged and the rest go on. */
    public void tick() {
        currentTick++;
        for (BukkitTask scheduled : List.copyOf(tasks)) {
            if (scheduled.cancelled) tasks.remove(scheduled);
            if (scheduled.cancelled || scheduled.due > currentTick) continue;
            if (scheduled.period > 0) scheduled.due += scheduled.period;
            else tasks.remove(scheduled);
            try {
                scheduled.task.run();
            } catch (RuntimeException exception) {
                scheduled.plugin.getLogger().warning("Task generated an exception: " + exception);
            }
        }
    }
}
