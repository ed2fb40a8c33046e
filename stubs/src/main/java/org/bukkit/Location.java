// Stand-in for Bukkit's Location: a world and a position.
package org.bukkit;

import org.bukkit.block.Block;

/**
 * An immutable world and position without yaw or pitch; unlike Bukkit, which throws when the
 * worlds differ, distanceSquared ignores the worlds.
 */
public class Location implements Cloneable {
    private final World world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() { return world.getBlockAt(this); }

    public double distanceSquared(Location o) {
        return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
    }

    @Override
    public Location clone() { return new Location(world, x, y, z); }

    @Override
    public String toString() { return world + " " + num(x) + " " + num(y) + " " + num(z); }

    static String num(double d) { return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d); }
}
