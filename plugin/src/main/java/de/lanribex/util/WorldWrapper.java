package de.lanribex.util;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The square of one world (x1..x2, z1..z2, both inclusive) that players keep to, from the
 * worldlimit section of config.yml. With limit true, building outside the square needs the
 * permission, and players without it may fight outside the square; limit false turns both off.
 */
public class WorldWrapper {
	private final int minX, minZ, maxX, maxZ;
	private final boolean limit;
	private final String permission;

	public WorldWrapper(ConfigurationSection section) {
		minX = Math.min(section.getInt("x1"), section.getInt("x2"));
		maxX = Math.max(section.getInt("x1"), section.getInt("x2"));
		minZ = Math.min(section.getInt("z1"), section.getInt("z2"));
		maxZ = Math.max(section.getInt("z1"), section.getInt("z2"));
		limit = section.getBoolean("limit");
		permission = section.getString("permission", "kb.worldlimit.out");
	}

	public boolean hasLimit() {
		return limit;
	}

	public boolean isIn(Location l) {
		return l.getBlockX() >= minX && l.getBlockX() <= maxX && l.getBlockZ() >= minZ && l.getBlockZ() <= maxZ;
	}

	public boolean hasPermOut(Player player) {
		return player.hasPermission(permission);
	}
}
