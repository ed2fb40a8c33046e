/*
 * Builds lookups of lot positions (world and block coordinates) for a SelectLotTableOperation to
 * run: the nearest free lot, the nearest lot owned by a player, a lot by id, or all lots of a
 * player. Each constructor fills the JDBC placeholders in the same order they appear in its query.
 */
package de.lanribex.kb2.database.operations;

import de.lanribex.util.configManager;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class SelectLotOperation extends SelectLotTableOperation {
    /**
     * The ruleset is matched as a prefix, so "city" also matches "city2". Lots are ranked by the
     * distance |blockx - x| + |blockz - z| to the player, and only the closest is returned; from
     * x=10, z=-5, a lot at 13,0 scores 3 + 5 = 8.
     */
    public SelectLotOperation(final BukkitRunnable callback, Player sender, String ruleset, boolean lookingForFree) {
        super(
                callback,
                lookingForFree
                    ? "SELECT world,blockx,blocky,blockz FROM `" + configManager.getMainTableName() + "` WHERE ruleset LIKE ? AND ownerid IS NULL ORDER BY ABS(blockx - ?) + ABS(blockz - ?) ASC LIMIT 0,1;"
                    : "SELECT world,blockx,blocky,blockz FROM `" + configManager.getMainTableName() + "` AS `m` LEFT JOIN `" + configManager.getPlayersTableName() + "` AS `p` ON `m`.`ownerid`=`p`.`id`" +
                      " WHERE ruleset LIKE ? AND `p`.`uuid`=? ORDER BY ABS(`m`.blockx - ?) + ABS(`m`.blockz - ?) ASC LIMIT 0,1;"
        );
        // The free-lot query has no uuid placeholder, so the coordinates take indexes 2 and 3
        // instead of 3 and 4.
        if (lookingForFree) {
            setParameter(1, ruleset + '%');
            setParameter(2, sender.getLocation().getBlockX());
            setParameter(3, sender.getLocation().getBlockZ());
        }else {
            setParameter(1, ruleset + '%');
            setParameter(2, sender.getUniqueId().toString());
            setParameter(3, sender.getLocation().getBlockX());
            setParameter(4, sender.getLocation().getBlockZ());
        }
    }

    public SelectLotOperation(final BukkitRunnable callback, final int id){
        super(
                callback,
                "SELECT world,blockx,blocky,blockz FROM `" + configManager.getMainTableName() + "` WHERE id=? LIMIT 0,1;"
        );
        setParameter(1, id);
    }

    /**
     * This query has no LIMIT, so every lot of this player is returned, numbered 0, 1, and so on
     * in the callback keys.
     */
    public SelectLotOperation(final BukkitRunnable callback, final UUID player){
        super(
                callback,
                "SELECT world,blockx,blocky,blockz FROM `" + configManager.getMainTableName() + "` AS `m` LEFT JOIN `" + configManager.getPlayersTableName() + "` AS `p` ON `m`.`ownerid`=`p`.`id`" +
                " WHERE `p`.`uuid`=?;"
        );
        setParameter(1, player.toString());
    }
}
