/*
 * load keeps the FileConfiguration and works out the interact block and the per-world limits once.
 * Every other getter reads the configuration each time it is called, so none of them may run
 * before load while config is still null. Table names are the database.table prefix plus a fixed
 * suffix; with prefix kb, for example, the rules table is kb_krimbuy_rules.
 */
package de.lanribex.util;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The settings of config.yml, read once by load and then handed out by the static getters.
 */
public class configManager {
	private static FileConfiguration config;
	private static Material interactBlock;
	private static Map<World, WorldWrapper> worldLimit = new HashMap<World, WorldWrapper>();

	public static void load(FileConfiguration configuration) {
		config = configuration;
		// Read once: the block listeners and the lot clearing loops ask for it on every block.
		interactBlock = Material.valueOf(config.getString("interactblock"));
		// A new map on each load drops worlds taken out of the config; a map handed out earlier by
		// getWorldLimit keeps its old entries.
		worldLimit = new HashMap<World, WorldWrapper>();
		ConfigurationSection limits = config.getConfigurationSection("worldlimit");
		// Without a worldlimit section the map stays empty and no world is limited.
		if (limits == null) {
			return;
		}
		// Worlds that are not loaded get no limit.
		for (String worldName : limits.getKeys(false)) {
			World world = Bukkit.getWorld(worldName);
			if (world != null) {
				// Keyed by the World object, so lookups need the loaded world and not its name.
				worldLimit.put(world, new WorldWrapper(limits.getConfigurationSection(worldName)));
			}
		}
	}

	/**
	 * These getters read the stored configuration each time, so they show the values of the last
	 * load.
	 */
	public static String getHost() { return config.getString("database.host"); }

	public static int getPort() { return config.getInt("database.port"); }

	public static String getDatabase() { return config.getString("database.name"); }

	public static String getUser() { return config.getString("database.user"); }

	public static String getPassword() { return config.getString("database.password"); }

	// The prefix of every table name.
	public static String getSQLTable() { return config.getString("database.table"); }

	/**
	 * With prefix kb this gives kb_krimbuy, the main lot table.
	 */
	public static String getMainTableName() { return getSQLTable() + "_krimbuy"; }

	public static String getRulesTableName() { return getSQLTable() + "_krimbuy_rules"; }

	public static String getFloorsTableName() { return getSQLTable() + "_krimbuy_floors"; }

	public static String getPlayersTableName() { return getSQLTable() + "_krimbuy_players"; }

	public static String getWorlds() { return config.getString("worlds"); }

	public static Material getInteractBlock() { return interactBlock; }

	public static int getDoSign() { return config.getInt("sign"); }

	public static int getBreakSign() { return config.getInt("breaksign"); }

	public static int getDoSponge() { return config.getInt("sponge"); }

	public static int getDoPiston() { return config.getInt("piston"); }

	public static int getInteractMessage() { return config.getInt("interactmessage"); }

	public static String getLang() { return config.getString("lang"); }

	public static boolean isBasepvp() { return config.getBoolean("basepvp"); }

	public static Map<World, WorldWrapper> getWorldLimit() { return worldLimit; }
}
