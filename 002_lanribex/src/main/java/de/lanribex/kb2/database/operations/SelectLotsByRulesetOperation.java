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

    public SelectLotsByRulesetOperation(BukkitRunnable toCall, String ruleset, int level) {
        super(toCall);
        this.ruleset = ruleset;
        this.level = level;
        this.query = "SELECT id FROM "+configManager.getSQLTable()+"_krimbuy WHERE ruleset=? AND level=?";
    }

    @Override
    public void execute() {
        // The cast is unconditional, so a plain callback fails with ClassCastException before any
        // query runs.
        ParameterizedCallback paramCallback = (ParameterizedCallback) toCall;

        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1,ruleset);
            ps.setInt(2, level);
            ResultSet rs = ps.executeQuery();

            int count = 0;
            while (rs.next()) {
                // Ids are delivered under the keys "0", "1", … in row order, with no separate
                // count. When nothing matches, no key is set but the callback still runs.
                paramCallback.setParameter(Integer.toString(count), rs.getInt("id"));
                count++;
            }
            executeCallback();

        } catch (SQLException e) {
            // On an SQL error the callback is not run.
            System.out.println("[KB] SQL Error in Select Operation" + e.getMessage());
        }
    }
}
