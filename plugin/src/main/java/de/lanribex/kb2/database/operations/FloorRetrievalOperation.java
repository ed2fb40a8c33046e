/*
 * Reads the stored floor string for one lot from the floors table, using the id taken from the
 * Area at construction. It hands that string to a parameterized callback under "floor".
 */
package de.lanribex.kb2.database.operations;

import de.lanribex.kb2.models.Area;
import de.lanribex.util.configManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * This class retrieves the floor of a lot from the database, given the lots ID
 */

public class FloorRetrievalOperation extends DatabaseOperation {

    final int id;

    public FloorRetrievalOperation(BukkitRunnable toCall, Area area) {
        super(toCall);
        id = area.getId();
    }

    @Override
    public void execute() {
        try(PreparedStatement ps = connection.prepareStatement("SELECT floor FROM "+configManager.getSQLTable()+"_krimbuy_floors WHERE id=?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();

            // With no matching row, or a callback that takes no parameters, nothing is set but the
            // callback below still fires. The callback must therefore cope with a missing floor.
            if (rs.next() && toCall instanceof ParameterizedCallback)  {
                ParameterizedCallback paramCallback = (ParameterizedCallback) toCall;
                paramCallback.setParameter("floor", rs.getString("floor"));
            }
            executeCallback();
        } catch (SQLException e) {
            // On a query error the callback is not run.
            System.out.println("Could not retrieve floor for #" + Integer.toString(id) + ": " + e.getMessage());
        }
    }
}
