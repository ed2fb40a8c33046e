/*
 * Binds each map entry with setObject and runs executeUpdate on the connection the updater thread
 * assigned. The callback runs only after a successful update.
 */
package de.lanribex.kb2.database.operations;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Runs one INSERT, UPDATE or DELETE. The map keys are the 1-based positions of the ? placeholders.
 */
public class DatabaseModificationOperation extends DatabaseOperation {
    protected final String query;
    protected final Map<Integer, Object> parameters;

    public DatabaseModificationOperation(BukkitRunnable toCall, String query, Map<Integer, Object> params) {
        super(toCall);
        this.query = query;
        this.parameters = params;
    }

    @Override
    public void execute() {
        // Try-with-resources closes only the statement; the connection belongs to the thread's
        // Database and stays open.
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            for (Map.Entry<Integer, Object> entry : parameters.entrySet()) {
                ps.setObject(entry.getKey(), entry.getValue());
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            System.out.println("[KB] Exception executing DatabaseModificationOperation: " + e.getMessage());
            // On an SQL error the callback is skipped, so whatever it would have done never
            // happens.
            return;
        }
        executeCallback();
    }
}
