// Stand-in for a Bukkit block: type and data byte at a position; signs keep lines, chests an inventory.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;

/**
 * Holds type and data in memory at a fixed position, and resets data to 0 and drops sign lines and
 * chest inventory whenever the type changes. Unlike Bukkit, every applyPhysics argument is
 * ignored, breakNaturally drops no items, and only signs and chests get a special state.
 */
public class Block {
    private final World world;
    private final int x, y, z;
    private volatile Material type = Material.AIR;
    private volatile byte data;
    /** Sign lines and chest contents; they go when the type changes. */
    String[] lines = {"", "", "", ""};
    private Inventory inventory;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return type; }

    public byte getData() { return data; }

    public int getTypeId() { return type.getId(); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    /** Sets the type with data 0. */
    public synchronized void setType(Material material) {
        if (material != type) {
            lines = new String[] {"", "", "", ""};
            inventory = null;
        }
        type = material;
        data = 0;
        if (material != Material.AIR) {
            world.noteHeight(y);
        }
    }

    public void setData(byte data) { this.data = data; }

    public void setData(byte data, boolean applyPhysics) { this.data = data; }

    public boolean setTypeIdAndData(int typeId, byte data, boolean applyPhysics) {
        Material m = Material.getMaterial(typeId);
        if (m == null) {
            return false;
        }
        setType(m);
        this.data = data;
        return true;
    }

    public boolean breakNaturally() {
        boolean wasSomething = type != Material.AIR;
        setType(Material.AIR);
        return wasSomething;
    }

    /** A Sign for sign blocks, a Chest for chests, else a plain state. */
    public BlockState getState() {
        if (type == Material.SIGN_POST || type == Material.WALL_SIGN) {
            return new Sign(this);
        }
        return type == Material.CHEST ? new Chest(this) : new BlockState(this);
    }

    synchronized Inventory inventory() {
        if (inventory == null) {
            inventory = new Inventory(27);
        }
        return inventory;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block && ((Block) o).world == world && ((Block) o).x == x && ((Block) o).y == y && ((Block) o).z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override
    public String toString() { return x + " " + y + " " + z + " " + type + (data != 0 ? ":" + data : ""); }
}
