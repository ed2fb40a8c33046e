/*
 * Holds the settings of one ruleset, identified by its name and level, which both the SELECT and
 * the UPDATE use as their key. fetchFromDatabase fills the fields from one row of the rules table
 * and turns column encodings into booleans and fractions. Callers then change the values in memory
 * through the setters. queueSerialization encodes the values back and hands an UPDATE to the
 * LotManager queue. autoClearType, groundBlocks and forbiddenBlocks must be set, by
 * fetchFromDatabase or the setters, before queueSerialization is called.
 */
package de.lanribex.kb2.models;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.database.operations.DatabaseModificationOperation;
import de.lanribex.util.configManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.scheduler.BukkitRunnable;

public class Ruleset {
	private final String name;
	private final int level;
	private int defaultPrice;
	private int defaultPriceXP;
	private boolean allowBuying;
	private boolean allowSelling;
	/**
	 * Fraction of the price paid back on selling, where 1.0 means the full price; the column
	 * stores it as a percentage.
	 */
	private double sellingModificator;
	private boolean allowBuildingForEveryone;
	private int playerLotLimit;
	private int controlBlockHeight;
	private boolean allowPvP;
	private boolean requiresRoof;
	private int maxBuildingHeight;
	private int maxBuildingDepth;
	private AutoClearType autoClearType;
	private int rent;
	private String group;
	private String acquisitionPermission;
	private BlockMask groundBlocks;
	private BlockMask forbiddenBlocks;
	private List<String> givePermissions;
	
	/**
	 * Levels below 1 are rejected. Every other field keeps its Java default (0, false or null)
	 * until fetchFromDatabase or a setter fills it.
	 */
	public Ruleset(String name, int level) {
		this.givePermissions = new ArrayList<>();
		this.name = name;
		if (level < 1) throw new IllegalStateException("Rulesets can't have a level smaller than 1");
		this.level = level;
		
	}
	
	/**
	 * The table name comes from configuration, while name and level are bound as parameters. The
	 * method throws IllegalStateException when no row matches.
	 */
	public void fetchFromDatabase(Connection database) throws SQLException, IllegalStateException {
		try (PreparedStatement ps = database.prepareStatement("SELECT * FROM `" + configManager.getRulesTableName() + "` WHERE ruleset = ? AND level = ? LIMIT 0,1")) {
			ps.setString(1, this.getName());
			ps.setInt(2, this.getLevel());
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new IllegalStateException("Ruleset fetch from database returned no result [" + this.getName() + "," + this.getLevel() + "]");
			}
			this.defaultPrice = rs.getInt("price");
			this.defaultPriceXP = rs.getInt("pricexp");
			this.maxBuildingHeight = rs.getInt("height");
			// A negative depth is clamped, so -5 becomes 0.
			this.maxBuildingDepth = Math.max(0, rs.getInt("depth"));
			this.rent = rs.getInt("rent");
			this.controlBlockHeight = rs.getInt("controlblockheight");
			this.autoClearType = AutoClearType.fromValue(rs.getInt("autocleartype"));
			// A cansell of 0.01 or less turns selling off, so 0.01 gives off and 0.02 gives on.
			this.allowSelling = !(rs.getDouble("cansell") <= 0.01);
			this.sellingModificator = rs.getDouble("cansell") / 100.0;
			// A stored 1 gives a multiplier of 1.0, not 0.01. The column value 100 also gives 1.0
			// through the division above.
			if (Math.abs(rs.getDouble("cansell") - 1.0) < 0.002) {
				this.sellingModificator = 1.0;
			}
			this.playerLotLimit = rs.getInt("maxlotsperplayer");
			// The stored flags are inverted: private 0 and buyingprohibited 0 mean allowed.
			this.allowBuildingForEveryone = rs.getInt("private") == 0;
			this.acquisitionPermission = rs.getString("requiredpermission");
			this.group = rs.getString("group");
			this.allowBuying = rs.getInt("buyingprohibited") == 0;
			this.requiresRoof = rs.getInt("roofrequired") != 0;
			this.allowPvP = rs.getInt("pvp") != 0;
			// An empty group falls back to the ruleset name.
			if (this.group.isEmpty()) {
				this.group = this.getName();
			}
			// Entries are appended to the current list, not replacing it. "a,b" gives [a, b],
			// while an empty column gives one empty entry [""].
			this.givePermissions.addAll(Arrays.asList(rs.getString("giveperms").split(",")));
			this.groundBlocks = new BlockMask(rs.getString("bottom"));
			this.forbiddenBlocks = new BlockMask(rs.getString("blocks"));
		}
	}
	
	/**
	 * Map keys 1 to 20 must match the order of the '?' placeholders, so a change to the SET list
	 * needs renumbering. Keys 19 and 20 fill the WHERE clause. The statement is only queued, and
	 * the callback goes with the operation.
	 */
	public void queueSerialization(LotManager helper, BukkitRunnable callback) {
		String giveperms;
		HashMap<Integer, Object> params = new HashMap<>();
		params.put(1, this.maxBuildingHeight);
		params.put(2, this.maxBuildingDepth);
		params.put(3, this.rent);
		params.put(4, this.controlBlockHeight);
		params.put(5, this.autoClearType.getValue());
		// Stored as a percentage rounded up, e.g. 0.333 becomes 34, while a loaded 7 (0.07, whose
		// product is a hair above 7) stays 7. When selling is off it writes 0, which
		// fetchFromDatabase reads back as off.
		params.put(6, this.allowSelling ? (int)Math.ceil(this.sellingModificator * 100.0 - 1e-9) : 0);
		params.put(7, this.playerLotLimit);
		// The boolean is inverted back to the column meaning that fetchFromDatabase reads.
		params.put(8, this.allowBuildingForEveryone ? 0 : 1);
		params.put(9, this.acquisitionPermission);
		params.put(10, this.group);
		params.put(11, this.allowBuying ? 0 : 1);
		params.put(12, this.requiresRoof ? 1 : 0);
		params.put(13, this.allowPvP ? 1 : 0);
		// The entries are joined with commas and the trailing comma is cut off. [a, b] gives
		// "a,b", and the [""] read from an empty column gives "," and then "" again.
		giveperms = "";
		for (String s : this.givePermissions) {
			giveperms = giveperms + s + ",";
		}
		if (!giveperms.isEmpty()) {
			giveperms = giveperms.substring(0, giveperms.length() - 1);
		}
		params.put(14, giveperms);
		params.put(15, this.groundBlocks.toString());
		params.put(16, this.forbiddenBlocks.toString());
		params.put(17, this.getDefaultPrice());
		params.put(18, this.getDefaultPriceXP());
		params.put(19, this.getName());
		params.put(20, this.getLevel());
		helper.queueDatabaseOperation(new DatabaseModificationOperation(callback, "UPDATE `" + configManager.getRulesTableName() + "` SET `height`=?,`depth`=?,`rent`=?,`controlblockheight`=?,`autocleartype`=?,`cansell`=?,`maxlotsperplayer`=?,`private`=?,`requiredpermission`=?," + "`group`=?,`buyingprohibited`=?,`roofrequired`=?,`pvp`=?,`giveperms`=?,`bottom`=?,`blocks`=?,`price`=?,`pricexp`=? WHERE `ruleset`=? AND `level`=?", params));
	}
	
	/**
	 * A rent of 0 means no rent, and 1 means the rent equals the buy price. Any other value is a
	 * fixed amount, so rent 1 with buyPrice 500 gives 500 and rent 30 gives 30.
	 */
	public int getRent(int buyPrice) {
		if (this.rent == 0) {
			return 0;
		}
		if (this.rent == 1) {
			return buyPrice;
		}
		return this.rent;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	public BlockMask getForbiddenBlocks() {
		return this.forbiddenBlocks;
	}
	
	public BlockMask getGroundBlocks() {
		return this.groundBlocks;
	}
	
	public int getControlBlockHeight() {
		return this.controlBlockHeight;
	}
	
	public AutoClearType getAutoClearType() {
		return this.autoClearType;
	}
	
	public boolean isBuyingAllowed() {
		return this.allowBuying;
	}
	
	public String getGroup() {
		return this.group;
	}
	
	public int getDefaultPrice() {
		return this.defaultPrice;
	}
	
	public int getDefaultPriceXP() {
		return this.defaultPriceXP;
	}
	
	public boolean isSellingAllowed() {
		return this.allowSelling;
	}
	
	public boolean isBuildingAllowedForEveryone() {
		return this.allowBuildingForEveryone;
	}
	
	public int getPlayerLotLimit() {
		return this.playerLotLimit;
	}
	
	public boolean isPvPAllowed() {
		return this.allowPvP;
	}
	
	public boolean isRoofRequired() {
		return this.requiresRoof;
	}
	
	public int getMaxBuildingHeight() {
		return this.maxBuildingHeight;
	}
	
	public int getMaxBuildingDepth() {
		return this.maxBuildingDepth;
	}
	
	public String getAcquisitionPermission() {
		return this.acquisitionPermission;
	}
	
	public List<String> getGivePermissions() {
		return this.givePermissions;
	}
	
	public double getSellingModificator() {
		return this.sellingModificator;
	}
	
	/**
	 * The sentinel 1 also counts as having rent.
	 */
	public boolean hasRent() {
		if (this.rent != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * A ruleset named "city" gives "kb.freerent.city".
	 */
	public String getFreeRentPermission() {
		return "kb.freerent." + this.getName();
	}
	
	public void setDefaultPrice(int defaultPrice) {
		this.defaultPrice = defaultPrice;
	}
	
	public void setDefaultPriceXP(int defaultPriceXP) {
		this.defaultPriceXP = defaultPriceXP;
	}
	
	public void setAllowBuying(boolean allowBuying) {
		this.allowBuying = allowBuying;
	}
	
	public void setAllowSelling(boolean allowSelling) {
		this.allowSelling = allowSelling;
	}
	
	/**
	 * allowSelling is left unchanged. While selling is off, queueSerialization writes 0 whatever
	 * this value is.
	 */
	public void setSellingModificator(double sellingModificator) {
		this.sellingModificator = sellingModificator;
	}
	
	public void setAllowBuildingForEveryone(boolean allowBuildingForEveryone) {
		this.allowBuildingForEveryone = allowBuildingForEveryone;
	}
	
	public void setPlayerLotLimit(int playerLotLimit) {
		this.playerLotLimit = playerLotLimit;
	}
	
	public void setControlBlockHeight(int controlBlockHeight) {
		this.controlBlockHeight = controlBlockHeight;
	}
	
	public void setAllowPvP(boolean allowPvP) {
		this.allowPvP = allowPvP;
	}
	
	public void setRequiresRoof(boolean requiresRoof) {
		this.requiresRoof = requiresRoof;
	}
	
	public void setMaxBuildingHeight(int maxBuildingHeight) {
		this.maxBuildingHeight = maxBuildingHeight;
	}
	
	public void setMaxBuildingDepth(int maxBuildingDepth) {
		this.maxBuildingDepth = maxBuildingDepth;
	}
	
	public void setAutoClearType(AutoClearType autoClearType) {
		this.autoClearType = autoClearType;
	}
	
	public void setRent(int rent) {
		this.rent = rent;
	}
	
	public void setGroup(String group) {
		// At most 24 characters are accepted. A 25-character name throws, and the old group stays.
		if (group.length() >= 25) {
			throw new IllegalArgumentException("[KB] Did not update group name because it was longer than 24 characters");
		}
		this.group = group;
	}
	
	public void setAcquisitionPermission(String acquisitionPermission) {
		this.acquisitionPermission = acquisitionPermission;
	}
	
	public void setGroundBlocks(BlockMask groundBlocks) {
		if (groundBlocks == null) {
			throw new IllegalArgumentException("[KB] Ground-Blocks can't be null.");
		}
		this.groundBlocks = groundBlocks;
	}
	
	public void setForbiddenBlocks(BlockMask forbiddenBlocks) {
		if (forbiddenBlocks == null) {
			throw new IllegalArgumentException("[KB] Forbidden-Blocks can't be null.");
		}
		this.forbiddenBlocks = forbiddenBlocks;
	}
	
	/**
	 * The list itself is stored, so later changes to it, or to the list from getGivePermissions,
	 * are written by queueSerialization.
	 */
	public void setGivePermissions(ArrayList<String> perms) {
		if (perms == null) {
			throw new IllegalArgumentException("[KB] Give-Permissions can't be null.");
		}
		this.givePermissions = perms;
	}
}
