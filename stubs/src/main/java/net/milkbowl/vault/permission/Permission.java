// Stand-in for Vault's Permission: grants and takes back nodes on the stand-in Player.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

public class Permission {
    public boolean playerAddTransient(Player player, String node) {
        player.grant(node);
        return true;
    }

    public boolean playerRemoveTransient(Player player, String node) {
        player.revoke(node);
        return true;
    }
}
