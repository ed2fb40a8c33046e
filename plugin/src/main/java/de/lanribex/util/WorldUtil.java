/*
 * Finds a block of a wanted material at a block or directly beside it.
 */
package de.lanribex.util;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class WorldUtil {
	/**
	 * Material order wins over face order. For each material in argument order it checks b itself,
	 * then north, south, east, west, up and down, and it returns null if nothing matches.
	 */
	public static Block near(Block b, Material... materials) {
		BlockFace[] faces = { BlockFace.SELF, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN };
		for (Material material : materials) {
			for (BlockFace face : faces) {
				Block relative = b.getRelative(face, 1);
				if (relative.getType().equals(material)) {
					return relative;
				}
			}
		}
		return null;
	}
}
