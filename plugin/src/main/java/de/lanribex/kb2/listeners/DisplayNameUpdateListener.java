package de.lanribex.kb2.listeners;

import de.lanribex.kb2.database.Database;
import de.lanribex.util.configManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Updates the entries of all known players if there is a UUID match
 */
public class DisplayNameUpdateListener implements Listener {

    /**
     * Database connection object
     */
    private volatile Database database = new Database();

    /**
     * Handles the check for player-name / UUID match
     *
     * @param event AsyncPlayerPreLogin event instance
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncPrelogin(AsyncPlayerPreLoginEvent event) {
        // This runs at MONITOR priority, after other handlers have decided the login, so names are
        // only written for players who are actually let in.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }

        // Stored `uuid` values must be in this same hyphenated text form, or the CASE below never
        // matches.
        String uuid = event.getUniqueId().toString();
        // With no WHERE clause every row is visited, but only the row with this UUID gets the new
        // name.
        try (PreparedStatement update = database.getConnection().prepareStatement("UPDATE " + configManager.getPlayersTableName() + " SET `name` = CASE `uuid` WHEN ? THEN ? ELSE `name` END;")) {
            update.setString(1, uuid);
            update.setString(2, event.getName());
            update.executeUpdate();
        } catch (SQLException e) {
            // Errors are only logged and never block the login.
            System.out.println("[KB] Could not check for player-name to UUID integrity due to a database error: " + e.getMessage());
        }
    }

}
