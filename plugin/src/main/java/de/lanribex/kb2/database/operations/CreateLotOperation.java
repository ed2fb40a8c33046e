/*
 * Inserts a new lot row from a ruleset, a price, a block position and two bounding corners, then
 * reads the row back to learn its generated id. The constructor fills the inherited parameters map
 * with sixteen values, each keyed by its placeholder index. execute binds them and runs the
 * insert, then looks the lot up by its block position. When the callback takes parameters, it
 * receives that id as "id" before it is fired.
 */
package de.lanribex.kb2.database.operations;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.models.Ruleset;
import de.lanribex.util.configManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.scheduler.BukkitRunnable;

public class CreateLotOperation extends DatabaseModificationOperation {


    /**
     * Kept because the follow-up lookup finds the new row by this block position.
     */
    private final int blockx;
    private final int blocky;
    private final int blockz;

    public CreateLotOperation(BukkitRunnable toCall, String world, Ruleset ruleset, int price, int pricexp, int blockx, int blocky, int blockz, int bx, int by, int bz, int tx, int ty, int tz) {
        // The sixteen placeholders are bound from map entries 1 to 16 below, in column order.
        super(toCall, "INSERT INTO " + configManager.getSQLTable() + "_krimbuy (`world`, `price`, `pricexp`, `blockx`, `blocky`, `blockz`, `bx`, `by`, `bz`, `tx`, `ty`, `tz`, `ruleset`, `kaufzeit`, `level`, `seller`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new HashMap<>());
        System.out.println(query);
        this.blockx = blockx;
        this.blocky = blocky;
        this.blockz = blockz;

        parameters.put(1, world);
        parameters.put(2, price);
        parameters.put(3, pricexp);
        parameters.put(4, blockx);
        parameters.put(5, blocky);
        parameters.put(6, blockz);
        parameters.put(7, bx);
        parameters.put(8, by);
        parameters.put(9, bz);
        parameters.put(10, tx);
        parameters.put(11, ty);
        parameters.put(12, tz);
        parameters.put(13, ruleset.getName());
        // The timestamp is taken when the operation is constructed, not when it executes.
        parameters.put(14, LotManager.getTimestamp());
        parameters.put(15, ruleset.getLevel());
        // A new lot has no seller, so the last placeholder is bound to null.
        parameters.put(16, null);


    }

    @Override
    public void execute() {

        try (PreparedStatement ps = connection.prepareStatement(query)) {

            // Each entry carries its own index, so the order in which the map iterates does not
            // change which column gets which value.
            for (Map.Entry<Integer, Object> entry : parameters.entrySet()) {
                ps.setObject(entry.getKey(), entry.getValue());
            }
            ps.executeUpdate();

            // Look up the SQL id of the new lot
            try (PreparedStatement ds = connection.prepareStatement("SELECT * FROM "+configManager.getSQLTable()+"_krimbuy WHERE blockx=? AND blocky=? AND blockz=? LIMIT 0,1")){

                // Only the block position is matched, and LIMIT 0,1 keeps the first row returned.
                // The id is therefore that of whichever lot the database yields first for this
                // position.
                ds.setInt(1,blockx);
                ds.setInt(2,blocky);
                ds.setInt(3,blockz);
                ResultSet rs = ds.executeQuery();
                if (rs.next()) {
                    if (toCall instanceof ParameterizedCallback) {
                        ParameterizedCallback paramCallback = (ParameterizedCallback) toCall;
                        paramCallback.setParameter("id",rs.getInt("id"));
                    }
                    // The callback fires only when the row is found. Otherwise an
                    // IllegalStateException is thrown, which the SQLException handlers do not
                    // catch, so it leaves execute.
                    executeCallback();
                } else throw new IllegalStateException("Created lot but doesn't exist.");


            }  catch (SQLException e) {
                // By this point the insert has already succeeded, so the row exists but no
                // callback is fired.
                System.out.println("[KB] Exception executing CreateLotOperation(2): " + e.getMessage());
            }


        } catch (SQLException e) {
            // The insert itself failed, so neither the lookup nor the callback runs.
            System.out.println("[KB] Exception executing CreateLotOperation: " + e.getMessage());
        }
    }
}
