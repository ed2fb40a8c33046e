/*
 * Teleports an online player to a lot's stored block position once the parameters have been filled
 * with the world name and coordinates under keys prefixed "0_". Unlike the compass setter, any
 * loaded world is accepted. A missing lot or an unloaded world gets a message, and an offline
 * player stops the task silently.
 */
package de.lanribex.kb2.callbacks;

import de.lanribex.kb2.database.operations.ParameterizedCallback;
import de.lanribex.util.LanguageManager;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class TeleportCallback extends BukkitRunnable implements ParameterizedCallback {

    private final HashMap<String, Object> parameters = new HashMap<String, Object>();
    private final UUID target;

    public TeleportCallback(UUID target) {
        this.target = target;
    }

    @Override
    public void run() {
        Player senderPlayer = Bukkit.getServer().getPlayer(target);
        if (senderPlayer == null) {
            return;
        }
        // The presence of "0_blockx" alone marks the lot as found; the other coordinate keys are
        // then unboxed without checks.
        if (!this.parameters.containsKey("0_blockx")) {
            LanguageManager.getInstance().sendMessage(senderPlayer, "error_nolotnotfound");
            return;
        }

        World w = Bukkit.getWorld((String) this.parameters.get("0_world"));
        if (w == null) {
            LanguageManager.getInstance().sendMessage(senderPlayer, "error_noworld");
            return;
        }
        // The integer coordinates place the player at the block's corner, one block higher: a
        // stored blocky of 64 teleports to y 65.
        Location loc = new Location(w,
                (Integer) this.parameters.get("0_blockx"),
                ((Integer) this.parameters.get("0_blocky")) + 1,
                (Integer) this.parameters.get("0_blockz"));
        senderPlayer.teleport(loc);
        LanguageManager.getInstance().sendMessage(senderPlayer, "info_tpfreelot");
    }

    @Override
    public void setParameter(String key, Object value) {
        this.parameters.put(key, value);
    }
}
