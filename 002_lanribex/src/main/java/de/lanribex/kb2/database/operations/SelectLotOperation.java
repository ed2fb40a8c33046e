package de.lanribex.kb2.database.operations;

import de.lanribex.util.configManager;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class SelectLotOperation extends SelectLotTableOperation {

    /**
     * @param lookingForFree TRUE: looks for the nearest lot without an owner.
     *                       FALSE: looks for the nearest lot owned by the sender
     */
    public SelectLotOperation(BukkitRunnable callback, Player sender, String ruleset, boolean lookingForFree) {
        // "Nearest" is Manhattan distance in x and z only, ignoring y and world. A lot at x 10, z
        // -5 seen from x 13, z -1 scores 3 + 4 = 7. Only the closest row is returned.
        super(callback, lookingForFree ?
                "SELECT world,blockx,blocky,blockz FROM "+configManager.getSQLTable()+"_krimbuy WHERE ruleset LIKE ? AND ownerUUID IS NULL ORDER BY ABS(blockx - ?) + ABS(blockz - ?) ASC LIMIT 0,1" :
                "SELECT world,blockx,blocky,blockz FROM "+configManager.getSQLTable()+"_krimbuy WHERE ruleset LIKE ? AND ownerUUID=? ORDER BY ABS(blockx - ?) + ABS(blockz - ?) ASC LIMIT 0,1");
        if (lookingForFree) {
            // The ruleset is a prefix match, so "shop" also finds "shopbig". In the owned branch
            // the UUID takes index 2, which shifts the coordinates to 3 and 4.
            setParameter(1, ruleset+"%");
            setParameter(2, sender.getLocation().getBlockX());
            setParameter(3, sender.getLocation().getBlockZ());
        }
        else {
            setParameter(1, ruleset+"%");
            setParameter(2, sender.getUniqueId().toString());
            setParameter(3, sender.getLocation().getBlockX());
            setParameter(4, sender.getLocation().getBlockZ());
        }
    }

    public SelectLotOperation(BukkitRunnable callback, int id) {
        super(callback,
                "SELECT world,blockx,blocky,blockz FROM "+configManager.getSQLTable()+"_krimbuy WHERE id=? LIMIT 0,1");
        setParameter(1, id);
    }

    public SelectLotOperation(BukkitRunnable callback, UUID player) {
        super(callback,
                "SELECT world,blockx,blocky,blockz FROM "+configManager.getSQLTable()+"_krimbuy WHERE ownerUUID=?");
        setParameter(1, player.toString());
    }
}
