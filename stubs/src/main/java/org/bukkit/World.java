// Stand-in for a Minecraft world: blocks kept in memory by position, unset blocks are AIR.
package org.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

public class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    /** Every block handed out stays here, so it stays reachable and unique per position. */
    private final Map<String, Block> blocks = new ConcurrentHashMap<>();
    private volatile int maxY;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public UUID getUID() { return uid; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    public Block getBlockAt(Location l) {
        return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    /** The air block above the highest non-air block of the column, or the block at y 0 when the column is empty. */
    public Block getHighestBlockAt(Location l) {
        for (int y = maxY; y >= 0; y--) {
            Block b = blocks.get(l.getBlockX() + "," + y + "," + l.getBlockZ());
            if (b != null && b.getType() != Material.AIR) {
                return getBlockAt(l.getBlockX(), y + 1, l.getBlockZ());
            }
        }
        return getBlockAt(l.getBlockX(), 0, l.getBlockZ());
    }

    /** Called by Block when it is set to something solid. */
    public void noteHeight(int y) {
        if (y > maxY) {
            maxY = y;
        }
    }

    @Override
    public String toString() { return name; }
}
