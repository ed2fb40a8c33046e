/*
 * Collects the ids of all lots whose ruleset equals the given name exactly and whose level equals
 * the given level. It passes them to the callback under the keys "0", "1" and so on in row order,
 * then runs the callback.
 */
package de.lanribex.kb2.database.operations;

import de.lanribex.util.configManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.scheduler.BukkitRunnable;

public class SelectLotsByRulesetOperation extends DatabaseOperation {
    private final String ruleset;
    private final String query;
    private final int level;

    public SelectLotsByRulesetOperation(final BukkitRunnable toCall, final String ruleset, final int level) {
        super(toCall);
        this.ruleset = ruleset;
        this.level = level;
        this.query = "SELECT id FROM `" + configManager.getMainTableName() + "` WHERE ruleset=? AND level=?";
    }

    @Override
    public void execute() {
        // The callback must be a ParameterizedCallback; any other type fails here with a
        // ClassCastException before the query runs.
        ParameterizedCallback cb = (ParameterizedCallback) toCall;
        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            int i;
            statement.setString(1, ruleset);
            statement.setInt(2, level);
            ResultSet result = statement.executeQuery();

            i = 0;

            while (result.next()) {
                cb.setParameter(Integer.toString(i), result.getInt("id"));
                i ++;
            }
            executeCallback();
        } catch (SQLException e) {
            System.out.println("[KB] SQL Error in Select Operation" + e.getMessage());
            return;
        }
    }
}
