/*
 * Finds owned lots whose owner has been offline longer than their ruleset's auto-free period, and
 * hands their ids to the callback. The query joins each lot to the rules row with the same level
 * and ruleset. execute runs it on the inherited connection and calls helper.getArea for each match
 * over that same connection. It then stores the ids under "ids" when the callback takes
 * parameters, and fires it.
 */
package de.lanribex.kb2.database.operations;

import de.lanribex.kb2.LotManager;
import de.lanribex.util.configManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * This operation checks the database for lots which are eligible for auto-clearing
 * and passes their ids to the callback.
 */
public class AutoClearLotOperation extends DatabaseOperation {

    private final String query;
    private final LotManager helper;


    public AutoClearLotOperation(BukkitRunnable toCall, LotManager helper) {
        super(toCall);
        this.helper = helper;

        // autofree counts days, so it is multiplied into seconds to compare with UNIX_TIMESTAMP().
        // For example, autofree 7 gives 604800, so a lot last online at 1000000 qualifies once the
        // clock passes 1604800. Lots with noloose 1 or autofree 0 never match.
        query = "SELECT b.id as id FROM "+ configManager.getSQLTable()+"_krimbuy as b, "+ configManager.getSQLTable()+"_krimbuy_rules as r WHERE b.noloose != 1 AND b.level = r.level AND b.ruleset = r.ruleset AND r.autofree != 0 AND b.ownerUUID IS NOT NULL AND (b.lastonline + (r.autofree * 60*60*24)) < UNIX_TIMESTAMP()";
    }

    @Override
    public void execute() {

        try (PreparedStatement ps = connection.prepareStatement(query)) {

            List<Integer> ids = new ArrayList<>();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt("id"));
                helper.getArea(rs.getInt("id"), connection);
            }

            if (toCall instanceof ParameterizedCallback) {
                ParameterizedCallback paramCallback = (ParameterizedCallback) toCall;
                paramCallback.setParameter("ids", ids);
            }
            // Fires even when nothing matched, in which case the callback sees an empty list;
            // after an SQLException it is not reached.
            executeCallback();
        }
        catch (SQLException e) {
            System.out.println("[KB] Error during AutoclearLotOperation: " + e.getMessage());
        }
    }
}
