package de.lanribex.kb2.database.operations;

import java.sql.Connection;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One unit of work for the DatabaseUpdaterThread. The thread sets the connection before it calls
 * execute; the callback, if any, is run on the server's main thread.
 */
public abstract class DatabaseOperation {
    protected final BukkitRunnable toCall;
    public Connection connection;

    public DatabaseOperation(BukkitRunnable toCall) {
        this.toCall = toCall;
    }

    public abstract void execute();

    protected void executeCallback() {
        if (toCall != null) {
            toCall.runTask(Bukkit.getServer().getPluginManager().getPlugin("KrimBuy"));
        }
    }
}
