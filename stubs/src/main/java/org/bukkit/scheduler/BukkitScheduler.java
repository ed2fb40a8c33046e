// Stand-in for Bukkit's scheduler: tasks handed in from any thread, run on the main thread by tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;
    private int lastId;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    /** A task of a disabled plug-in is dropped, as its plug-in is gone. */
    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(++lastId, plugin, task, tick + Math.max(1, delay), period);
        if (plugin == null || plugin.isEnabled()) {
            tasks.add(t);
        } else {
            t.cancel();
        }
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> {
            if (t.getOwner() == plugin) {
                t.cancel();
            }
            return t.isCancelled();
        });
    }

    /** True while a task to be run once is waiting. */
    public synchronized boolean hasPendingTasks() {
        return tasks.stream().anyMatch(t -> t.period < 0 && !t.isCancelled());
    }

    /** One tick of the main thread: runs the tasks that are due, in the order they were handed in. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) {
                if (t.due <= tick) {
                    due.add(t);
                }
            }
        }
        for (BukkitTask t : due) {
            if (!t.isCancelled()) {
                try {
                    t.task.run();
                } catch (Throwable e) {
                    Server.logger(t.getOwner() == null ? "Server" : t.getOwner().getName()).log(Level.SEVERE, "Task #" + t.getTaskId() + " failed", e);
                }
            }
            synchronized (this) {
                if (t.period > 0 && !t.isCancelled()) {
                    t.due = tick + t.period;
                } else {
                    tasks.remove(t);
                }
            }
        }
    }
}
