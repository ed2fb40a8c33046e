// Stand-in for Bukkit's BukkitTask: a scheduled task, run on the main thread when it is due.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final int id;
    private final Plugin owner;
    final Runnable task;
    /** Ticks between runs, or -1 for a task run once. */
    final long period;
    long due;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long due, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public int getTaskId() { return id; }

    public Plugin getOwner() { return owner; }

    public boolean isCancelled() { return cancelled; }

    public void cancel() { cancelled = true; }
}
