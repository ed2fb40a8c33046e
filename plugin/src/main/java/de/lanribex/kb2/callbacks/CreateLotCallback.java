/*
 * After a lot has been created, reports its money and XP prices and its ruleset name to the
 * command sender, gives the lot to the designated owner (or to no owner), and stores its floor.
 * When signs are enabled in the config, placeSign puts a wall sign on an air side of the interact
 * block, choosing the side closest to the online player nearest that block in the same world.
 */
package de.lanribex.kb2.callbacks;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.database.operations.ParameterizedCallback;
import de.lanribex.kb2.models.Area;
import de.lanribex.util.LanguageManager;
import de.lanribex.util.configManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class CreateLotCallback extends BukkitRunnable implements ParameterizedCallback {

    private final HashMap<String, Object> parameters = new HashMap<String, Object>();
    /**
     * Held weakly, so get() may return null by the time the task runs; that null is handed
     * straight to sendMessage.
     */
    private final WeakReference<CommandSender> target;
    private final LotManager helper;
    private final Player designatedOwner;

    public CreateLotCallback(CommandSender target, LotManager helper, Player designatedOwner) {
        this.target = new WeakReference<CommandSender>(target);
        this.helper = helper;
        this.designatedOwner = designatedOwner;
    }

    /**
     * Checks the four horizontal sides of the interact block, finds the nearest same-world player,
     * and places the sign on the free side closest to that player.
     */
    private void placeSign(Area area) {
        final BlockFace[] lookFor = new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
        List<BlockFace> candidates = new ArrayList<BlockFace>();
        for (BlockFace b : lookFor) {
            Block side = area.getInteractBlock().getRelative(b);
            if (side.getType() == Material.AIR) {
                candidates.add(b);
            }
            // A wall sign on any side ends the search and is only refreshed, even if air sides
            // were already collected before it was found.
            if (side.getType() == Material.WALL_SIGN) {
                area.updateSign();
                return;
                // Sign already exists!
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        Player nearestPlayer = null;
        // Distances are squared, so this start value lets any player within about 316,000 blocks
        // win the first comparison.
        double nearestDistance = 1e11;
        Location interactLocation = area.getInteractBlock().getLocation();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.getWorld().getUID().equals(interactLocation.getWorld().getUID())) {
                continue;
            }
            double d = p.getLocation().distanceSquared(area.getInteractBlock().getLocation());
            if (d < nearestDistance) {
                nearestDistance = d;
                nearestPlayer = p;
            }
        }
        // With no player in the lot's world there is no side to prefer, so no sign is placed.
        if (nearestPlayer == null) {
            return;
        }

        BlockFace nearest = null;
        // This bound is also squared, so a side is picked only if it lies within about 31,623
        // blocks of the player; beyond that, nearest stays null.
        double nearestSideDistance = 1e09, d;
        for (BlockFace b : candidates) {
            d = area.getInteractBlock().getRelative(b).getLocation().distanceSquared(nearestPlayer.getLocation());
            if (d < nearestSideDistance) {
                nearestSideDistance = d;
                nearest = b;
            }
        }
        if (nearest == null) {
            return;
        }
        Block sign = area.getInteractBlock().getRelative(nearest);
        // Maps each possible chosen side to the data value stored with the wall sign, so every
        // candidate face has an entry.
        HashMap<BlockFace, Byte> dataValues = new HashMap<BlockFace, Byte>();
        dataValues.put(BlockFace.NORTH, (byte) 2);
        dataValues.put(BlockFace.SOUTH, (byte) 3);
        dataValues.put(BlockFace.WEST, (byte) 4);
        dataValues.put(BlockFace.EAST, (byte) 5);

        // The final true asks Bukkit to apply physics to the placed block.
        sign.setTypeIdAndData(Material.WALL_SIGN.getId(), dataValues.get(nearest), true);
        area.updateSign();
    }

    @Override
    public void run() {
        // "id" must have been set as an Integer; if it is missing, unboxing throws.
        int id = (Integer) this.parameters.get("id");
        Area area = this.helper.getArea(id);
        LanguageManager.getInstance().sendMessage(this.target.get(), "info_lotcreated",
                new String[]{Integer.toString(area.getPrice()), Integer.toString(area.getPriceXP()), area.getRuleset().getName()});
        this.helper.obtainLot(id, (this.designatedOwner == null ? null : this.designatedOwner.getUniqueId()), false);

        // If the floor cannot be stored, the exception message is sent as the language key, and
        // the lot stays created and owned.
        try {
            area.seralizeFloor();
        } catch (IllegalArgumentException e) {
            LanguageManager.getInstance().sendMessage(this.target.get(), e.getMessage());
        }
        // Any non-zero setting enables sign placement.
        if (configManager.getDoSign() != 0) {
            placeSign(area);
        }
    }

    @Override
    public void setParameter(String key, Object value) {
        this.parameters.put(key, value);
    }
}
