/*
 * Two static checks classify a Bukkit Material: one matches wool and the three rail types, the
 * other matches the three sign materials.
 */
package de.lanribex.util;

import org.bukkit.Material;

public class InventoryHelper {
	public static boolean isMinecartTransportationBlock(Material material) {
		if (material == Material.WOOL || material == Material.POWERED_RAIL || material == Material.DETECTOR_RAIL || material == Material.RAILS) {
			return true;
		}
		return false;
	}
	
	public static boolean isSign(Material material) {
		if (material == Material.SIGN || material == Material.SIGN_POST || material == Material.WALL_SIGN) {
			return true;
		}
		return false;
	}
}
