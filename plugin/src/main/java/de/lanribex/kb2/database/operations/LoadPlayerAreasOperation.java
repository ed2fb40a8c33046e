/*
 * Collects the ids of every lot a player owns or can open with the given password. It asks the
 * LotManager to load each one over the same connection, then passes the id list to the callback as
 * "lots". The constructor rejects callbacks that cannot take parameters, so execute can cast
 * without checking.
 */
package de.lanribex.kb2.database.operations;

import de.lanribex.kb2.LotManager;
import de.lanribex.util.configManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.scheduler.BukkitRunnable;

public class LoadPlayerAreasOperation extends DatabaseOperation {

    private final UUID buyerUUID;
    private final String currentPassword;
    private final LotManager helper;

    public LoadPlayerAreasOperation(BukkitRunnable toCall, LotManager helper, UUID buyerUUID, String password) {
        super(toCall);
        if (!(toCall instanceof ParameterizedCallback)) {
            throw new IllegalStateException("LoadPlayerAreasOperation cannot have a non parameterized callback handler");
        }
        this.buyerUUID = buyerUUID;
        this.currentPassword = password;
        this.helper = helper;
    }

    @Override
    public void execute() {
        List<Integer> lots = new ArrayList<>();

        // The password branch requires a non-empty stored pass and an owner. An empty password
        // therefore never matches anything, and unowned lots are reached only through ownerUUID.
        try (PreparedStatement ps = connection.prepareStatement("SELECT id FROM "+configManager.getSQLTable()+"_krimbuy WHERE ownerUUID=? or (pass=? AND pass != \"\" AND ownerUUID IS NOT NULL)")){
            ps.setString(1, buyerUUID.toString());
            ps.setString(2, currentPassword);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                lots.add(rs.getInt("id"));
                helper.getArea(rs.getInt("id"), connection);
            }
        }
        catch (SQLException e) {
            System.out.println("[KB] unable to get player regions: " + e);
            // On failure the callback is never fired, so the caller gets no result at all rather
            // than an empty list.
            return;
        }

        ParameterizedCallback paramCallback = (ParameterizedCallback) toCall;
        paramCallback.setParameter("lots", lots);
        // Also reached with an empty list when the player has no lots.
        executeCallback();
    }
}
