/*
 * Points an online player's compass at a lot's stored block position once the parameters have been
 * filled with the world name and coordinates under keys prefixed "0_". An offline player stops the
 * task silently. A missing lot, an unloaded world or a world other than the player's gets a
 * message instead of a new compass target.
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

public class CompassSetterCallback extends BukkitRunnable implements ParameterizedCallback {

    private final HashMap<String, Object> parameters = new HashMap<String, Object>();
    private final UUID target;

    public CompassSetterCallback(UUID target) {
        this.target = target;
    }

    @Override
    public void run() {
        Player senderPlayer = Bukkit.getServer().getPlayer(target);
        // No message is possible here, because there is no player to send it to.
        if (senderPlayer == null) {
            return;
        }
        // Only "0_blockx" is checked, so its presence is what marks a lot as found; the other
        // three keys are then read and unboxed without checks.
        if (!this.parameters.containsKey("0_blockx")) {
            LanguageManager.getInstance().sendMessage(senderPlayer, "error_nolotnotfound");
            return;
        }

        World w = Bukkit.getWorld((String) this.parameters.get("0_world"));
        // An unloaded world (null) and a different world both lead to the same message, since a
        // compass target only makes sense in the player's current world.
        if (w == null || !senderPlayer.getWorld().getUID().equals(w.getUID())) {
            LanguageManager.getInstance().sendMessage(senderPlayer, "error_differentworld");
            return;
        }
        Location loc = new Location(w,
                (Integer) this.parameters.get("0_blockx"),
                (Integer) this.parameters.get("0_blocky"),
                (Integer) this.parameters.get("0_blockz"));
        senderPlayer.setCompassTarget(loc);
        LanguageManager.getInstance().sendMessage(senderPlayer, "info_compasspointstolot");
    }

    @Override
    public void setParameter(String key, Object value) {
        this.parameters.put(key, value);
    }
}
