/*
 * Runs a prepared query that returns world, blockx, blocky and blockz rows, and hands each row to
 * the callback. Callers store placeholder values with setParameter before execute. execute binds
 * them, reads all rows and then runs the callback through executeCallback.
 */
package de.lanribex.kb2.database.operations;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.scheduler.BukkitRunnable;

public class SelectLotTableOperation extends DatabaseOperation {
    private final String query;
    /**
     * Maps a 1-based JDBC placeholder index to its value; setting the same index twice keeps the
     * last value.
     */
    private final HashMap<Integer, Object> parameters = new HashMap<>();

    public SelectLotTableOperation(final BukkitRunnable toCall, String query) {
        super(toCall);
        this.query = query;
    }

    public void setParameter(int parameterIndex, Object value) {
        parameters.put(parameterIndex, value);
    }

    @Override
    public void execute() {
        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            // Values are bound with setObject, so the driver picks the SQL type from the Java type
            // of each value.
            for (Map.Entry<Integer, Object> parameter : parameters.entrySet()) {
                statement.setObject(parameter.getKey(), parameter.getValue());
            }
            ResultSet result = statement.executeQuery();

            // Row counter that prefixes the keys: the first row yields 0_blockx, 0_blocky,
            // 0_blockz and 0_world, the second row 1_blockx and so on.
            int i = 0;
            while (result.next()) {
                String world = result.getString("world");
                int resultBlockX = result.getInt("blockx");
                int resultBlockY = result.getInt("blocky");
                int resultBlockZ = result.getInt("blockz");
                // A callback that is not a ParameterizedCallback still runs, but it receives no
                // values.
                if (toCall instanceof ParameterizedCallback cb) {
                    cb.setParameter(Integer.toString(i) + "_blockx", resultBlockX);
                    cb.setParameter(Integer.toString(i) + "_blocky", resultBlockY);
                    cb.setParameter(Integer.toString(i) + "_blockz", resultBlockZ);
                    cb.setParameter(Integer.toString(i) + "_world", world);
                }
                i++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        executeCallback();
    }
}
