// Stand-in for a Bukkit player: position and facing, permissions, inventory, experience, messages.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Records every message sent to the player and hands out copies of its location. Permission checks
 * take, in order, a node set for the player, a granted node, then plugin.yml's default. Unlike
 * Bukkit, the held item is always slot 0. The target-block ray starts at the block centre plus
 * 1.62, not at the eye location, and steps 0.05 blocks. It gives the last block passed after
 * maxDistance, or null when facing is zero.
 */
public class Player extends OfflinePlayer implements CommandSender, Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    /** Every line the player was sent. */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final Server server;
    private final int entityId = IDS.incrementAndGet();
    private final Inventory inventory = new Inventory(36);
    /** Nodes set true or false for this player, and nodes granted for now (Vault's transient ones). */
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Set<String> granted = new LinkedHashSet<>();
    private volatile Location location;
    private volatile Vector facing = new Vector(0, 0, 1);
    private volatile Location compassTarget;
    private volatile boolean online, op, sneaking;
    private volatile int totalExperience;

    public Player(Server server, String name, Location location) {
        super(name);
        this.server = server;
        this.location = location;
    }

    @Override
    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + getName() + "] " + message);
    }

    @Override
    public void sendMessage(String[] lines) {
        for (String line : lines) {
            sendMessage(line);
        }
    }

    /** A node set for the player wins, then a granted one, then plugin.yml's default, else ops only. */
    @Override
    public synchronized boolean hasPermission(String node) {
        if (permissions.containsKey(node)) {
            return permissions.get(node);
        }
        if (granted.contains(node)) {
            return true;
        }
        String def = server.getPluginManager().getPermissionDefault(node);
        if (def == null || def.equals("op")) {
            return op;
        }
        return def.equals("true") || (def.startsWith("not") || def.startsWith("!")) && !op;
    }

    public synchronized void setPermission(String node, boolean value) { permissions.put(node, value); }

    public synchronized Map<String, Boolean> getPermissions() { return new LinkedHashMap<>(permissions); }

    public synchronized void grant(String node) { granted.add(node); }

    public synchronized void revoke(String node) { granted.remove(node); }

    public synchronized Set<String> getGranted() { return new LinkedHashSet<>(granted); }

    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    @Override
    public int getEntityId() { return entityId; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public Vector getFacing() { return facing; }

    /** Turns the player's eyes towards the middle of the given block. */
    public void lookAt(int x, int y, int z) {
        facing = new Vector(x + 0.5 - (location.getX() + 0.5), y + 0.5 - (location.getY() + 1.62), z + 0.5 - (location.getZ() + 0.5));
    }

    /** The first block along the facing, from the eyes, whose id is not in the set; else the last block passed. */
    public Block getTargetBlock(Set<Byte> transparent, int maxDistance) {
        double len = Math.sqrt(facing.getX() * facing.getX() + facing.getY() * facing.getY() + facing.getZ() * facing.getZ());
        Block b = null;
        for (double d = 0; d <= maxDistance && len > 0; d += 0.05) {
            Location at = new Location(getWorld(), location.getX() + 0.5 + facing.getX() * d / len,
                    location.getY() + 1.62 + facing.getY() * d / len, location.getZ() + 0.5 + facing.getZ() * d / len);
            b = at.getBlock();
            if (transparent == null || !transparent.contains((byte) b.getTypeId())) {
                return b;
            }
        }
        return b;
    }

    public Inventory getInventory() { return inventory; }

    /** The stack in the held slot (slot 0), or an AIR stack when it is empty. */
    public ItemStack getItemInHand() {
        ItemStack s = inventory.getItem(0);
        return s != null ? s : new ItemStack(Material.AIR, 0);
    }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public Location getCompassTarget() { return compassTarget; }

    public void setCompassTarget(Location target) { compassTarget = target; }

    public int getTotalExperience() { return totalExperience; }

    public void setTotalExperience(int xp) { totalExperience = xp; }
}
