// Stand-in for Bukkit's Vector: three coordinates.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Holds three final coordinates, unlike Bukkit's mutable Vector.
 */
public class Vector {
    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector(int x, int y, int z) {
        this((double) x, (double) y, (double) z);
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    /**
     * Spaces, where Bukkit uses commas.
     */
    @Override
    public String toString() { return x + " " + y + " " + z; }
}
