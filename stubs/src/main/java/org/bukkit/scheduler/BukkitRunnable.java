// Stand-in for Bukkit's BukkitRunnable: a Runnable that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTask(Plugin plugin) { return Bukkit.getScheduler().runTask(plugin, this); }
}
