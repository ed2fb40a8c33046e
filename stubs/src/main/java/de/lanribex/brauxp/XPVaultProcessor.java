// Stand-in for the XP vault of the BrauXP plug-in: a player's balance is their total experience.
package de.lanribex.brauxp;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class XPVaultProcessor {
    /** The total experience of the player with this name; 0 for a player never seen. */
    public double getBalance(String name) {
        OfflinePlayer p = Bukkit.getOfflinePlayer(name);
        return p instanceof Player ? ((Player) p).getTotalExperience() : 0;
    }

    /** Raises the player's total experience. */
    public void depositPlayer(String name, double amount) {
        OfflinePlayer p = Bukkit.getOfflinePlayer(name);
        if (p instanceof Player) {
            ((Player) p).setTotalExperience((int) (((Player) p).getTotalExperience() + amount));
        }
    }

    /** Lowers the player's total experience, not below 0. */
    public void withdrawPlayer(String name, double amount) {
        OfflinePlayer p = Bukkit.getOfflinePlayer(name);
        if (p instanceof Player) {
            ((Player) p).setTotalExperience((int) Math.max(0, ((Player) p).getTotalExperience() - amount));
        }
    }
}
