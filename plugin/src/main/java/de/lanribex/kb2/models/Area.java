/*
 * Models one rectangular lot: its inclusive block box, world, owner, seller, password, prices and
 * Ruleset, filled by loadByID from the lots table joined twice to the players table. Setters
 * change the in-memory fields first and then queue SQL through the LotManager, so the object is
 * ahead of the database until that queue runs. World work reads and writes the floor layer, which
 * lies getControlBlockHeight blocks below the interact block. seralizeFloor stores that layer as
 * text, resetFloor(String) plays it back, and clear empties the box before queueing that playback.
 * Ownership changes also add or remove Vault transient permissions for the players involved.
 */
package de.lanribex.kb2.models;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.Main;
import de.lanribex.kb2.callbacks.FloorResetCallback;
import de.lanribex.kb2.database.operations.DatabaseModificationOperation;
import de.lanribex.kb2.database.operations.FloorRetrievalOperation;
import de.lanribex.util.LanguageManager;
import de.lanribex.util.SendMessageRunnable;
import de.lanribex.util.WorldUtil;
import de.lanribex.util.configManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.permission.Permission;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.material.MaterialData;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class Area {

	/**
	 * Supplies rulesets and the database queue; every write this class makes to the database is
	 * queued through it.
	 */
	LotManager helper;

	private int id;
	private Ruleset ruleset;
	/**
	 * Position of the lot's interact block; the floor layer's y is this y minus the ruleset's
	 * control block height, e.g. 64 - 1 = 63.
	 */
	private Vector bedrockPosition;
	private UUID owner;
	private String ownerName;
	private UUID seller;
	private String sellerName;
	/**
	 * Stays empty until loadByID runs; isIn compares it with the world's name.
	 */
	private String world = "";
	private String password = "";

	/**
	 * bx..tx, by..ty and bz..tz are inclusive corners of the box; kaufzeit, lastonline and lastpay
	 * take LotManager.getTimestamp values here and UNIX_TIMESTAMP() in the database.
	 */
	public int bx, by, bz, tx, ty, tz, lastpay, price, pricexp, paid, lastonline,  kaufzeit, timestamp;
	/**
	 * Stored as an int in the noloose column through LossMode.getValue and LossMode.fromValue.
	 */
	private LossMode lossMode;

	public Area(LotManager helper) {
		this.helper = helper;
	}

	/**
	 * Loads the according area from the database
	 *
	 *
	 * @param designatedId
	 * @return
	 */
	public boolean loadByID(int designatedId, Connection conn) {

		// Reads one row keyed by lot id; the LEFT JOINs keep lots with no owner or seller, whose
		// uuid and name columns then read as null.
		String sql =
				"SELECT `m`.`id`, `m`.`world`, `m`.`pass`, `p`.`uuid` AS ownerUUID, `p`.`name` AS owner" +
				", `p_seller`.`uuid` AS sellerUUID, `p_seller`.`name` AS seller, `m`.`bx`, `m`.`by`, `m`.`bz`, `m`.`tx`, `m`.`ty`, `m`.`tz`" +
				",  `m`.`blockx`, `m`.`blocky`, `m`.`blockz`, `m`.`lastpay`, `m`.`price`, `m`.`paid`, `p`.`lastonline`" +
				",  `m`.`noloose`, `m`.`kaufzeit`, `m`.`pricexp`, `m`.`ruleset`, `m`.`level`" +
				" FROM `" + configManager.getMainTableName() + "` AS `m` LEFT JOIN `" + configManager.getPlayersTableName() +
				"` AS `p` ON `p`.`id`=`m`.`ownerid` LEFT JOIN `" + configManager.getPlayersTableName() +
				"` AS `p_seller` ON `p_seller`.`id`=`m`.`sellerid` WHERE `m`.`id` = ? LIMIT 0,1";
		// Closing the statement closes its result set too.
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, designatedId);

			ResultSet rs = ps.executeQuery();

			if(!rs.next()) {
				return false;
			}

			// Fields are assigned one by one, so an SQLException partway through leaves the
			// earlier fields overwritten even though false is returned.
			id = designatedId;
			world = rs.getString("world");
			password = rs.getString("pass");
			// An unparsable owner UUID becomes a random UUID, so the lot still counts as owned,
			// while an unparsable seller UUID becomes null below.
			try {
				String uuid = rs.getString("ownerUUID");
				owner = uuid == null ? null : UUID.fromString(uuid);
			} catch (IllegalArgumentException e) {
				System.out.println("[KB] INVALID UUID: " + e.getMessage() + " [" + rs.getString("ownerUUID") + "]");
				owner = UUID.randomUUID();
			}
			try {
				String uuid = rs.getString("sellerUUID");
				seller = uuid == null ? null : UUID.fromString(uuid);
			} catch (IllegalArgumentException e) {
				System.out.println("[KB] INVALID UUID: " + e.getMessage() + " [" + rs.getString("sellerUUID") + "]");
				seller = null;
			}
			// Missing names become "" rather than null, so getOwnerName and the sign parameters
			// always get text.
			ownerName = rs.getString("owner");
			if(ownerName == null) { ownerName = ""; }
			sellerName = rs.getString("seller");
			if(sellerName == null) { sellerName =  ""; }
			bx = rs.getInt("bx");
			by = rs.getInt("by");
			bz = rs.getInt("bz");
			tx = rs.getInt("tx");
			ty = rs.getInt("ty");
			tz = rs.getInt("tz");
			bedrockPosition = new Vector(rs.getInt("blockx"), rs.getInt("blocky"), rs.getInt("blockz"));
			lastpay = rs.getInt("lastpay");
			price = rs.getInt("price");
			paid = rs.getInt("paid");
			lastonline = rs.getInt("lastonline");
			lossMode = LossMode.fromValue(rs.getInt("noloose"));
			kaufzeit = rs.getInt("kaufzeit");
			pricexp = rs.getInt("pricexp");

			// Get Ruleset from Level
			String myRuleset = rs.getString("ruleset");
			int level = rs.getInt("level");
			// The ruleset is found by name and level together; setLevel later swaps it while
			// keeping the name.
			ruleset = helper.getRuleset(myRuleset, level);
		} catch (SQLException e) {
			System.out.println("[KB] unable to get KBArea from ID: " + e);
			return false;
		}

		return true;
	}

	/**
	 * Swaps in the same-named ruleset at the new level; a level below 1 fails Validate with
	 * IllegalArgumentException, and an unchanged level returns before anything is queued.
	 */
	public void setLevel(int newLevel) throws IllegalArgumentException {
		Validate.isTrue(newLevel > 0, "Level cannot be smaller than 0 for lot #" + getId());

		if(newLevel == getRuleset().getLevel()) { return; }

		final Ruleset newRuleset = helper.getRuleset(getRuleset().getName(), newLevel);
		Validate.notNull(newRuleset, "setLevel used with invalid level");

		// Memory changes before the UPDATE is queued, so getLevel reports the new level at once.
		this.ruleset = newRuleset;

		Map<Integer, Object> params = new HashMap<Integer, Object>();
		params.put(1, newRuleset.getName());
		params.put(2, newRuleset.getLevel());
		params.put(3, getId());

		helper.queueDatabaseOperation(
			new DatabaseModificationOperation(null, "UPDATE `" + configManager.getMainTableName() + "` SET `ruleset`=?,`level`=? WHERE `id`=?", params)
		);
	}

	/**
	 * Checks if a given Location is inside the Area
	 * @param l
	 * @return
	 */
	public boolean isInside(Location l) {
		return this.isIn(l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
	}

	/**
	 * Checks if the coords are inside an Area.
	 *
	 * @param w
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	public boolean isIn(World w, int x, int y, int z) {
		// Both ends are inclusive: with bx=10 and tx=19, x=10 and x=19 are inside and x=20 is not;
		// the world is matched by name.
		if(this.bx <= x &&
			this.by <= y &&
			this.bz <= z &&
			this.tx >= x &&
			this.ty >= y &&
			this.tz >= z &&
			w.getName().equals(this.world)) {
			return true;
		}

		return false;
	}

	/**
	 * Check if a given block should be placed inside the Area
	 *
	 * @param materialData MaterialData
	 * @return boolean
	 */
	public boolean canPlaceBlock(MaterialData materialData) {

		// Air is always allowed; any other material is refused only when the ruleset's
		// forbidden-block list applies to it.
		if(materialData.getItemType() == Material.AIR) {
			return true;
		}
		if(ruleset.getForbiddenBlocks().appliesTo(materialData)) {
			return false;
		}

		return true;
	}

	/**
	 * Check if a given block should be placed inside the Area
	 *
	 * @param b Block
	 * @return boolean
	 */
	@SuppressWarnings("deprecation")
	public boolean canPlaceBlock(Block b) {
		// Judges the block by the MaterialData of its current state.
		return canPlaceBlock(b.getState().getData());
	}

	// Null while the lot's world is not loaded.
	public Block getInteractBlock() {
		World w = Bukkit.getWorld(this.world);
		return w == null ? null : w.getBlockAt(bedrockPosition.getBlockX(), bedrockPosition.getBlockY(), bedrockPosition.getBlockZ());
	}

	public String getSizeText() {
		// Counts inclusive columns on x and z, e.g. bx=0, tx=9, bz=0, tz=4 gives "10x5".
		return (tx - bx + 1) + "x" + (tz - bz + 1);
	}

	public void resetFloorFromDatabase() {
		System.out.println("[KB] Regenerating floor from database on ID:" + id);
		// Only queues the lookup; the floor changes later, when the FloorResetCallback handles the
		// retrieved result.
		helper.queueDatabaseOperation(
			new FloorRetrievalOperation(new FloorResetCallback(this), this)
		);
	}

	public void seralizeFloor() throws IllegalArgumentException {
		// The guard uses (tz-bz)*(tx-bx), e.g. a box 0..200 by 0..150 gives 200*150 = 30000 and
		// throws "floor_too_big".
		if((tz-bz)*(tx-bx)  > 25000) {
			throw new IllegalArgumentException("floor_too_big");
		}
		// Starting capacity of about four characters per block, for the "id,data;" entries.
		StringBuilder floorData = new StringBuilder((tz-bz)*(tx-bx)*4);

		World w = Bukkit.getWorld(world);
		int y = bedrockPosition.getBlockY()-getRuleset().getControlBlockHeight();

		MaterialData first = getRuleset().getGroundBlocks().getFirstMaterial();
		boolean allTheSame = true;

		// Row-major order, z outer and x inner; resetFloor(String) reads the tokens back in the
		// same order.
		for(int z=bz;z<=tz;z++) {
			for(int x=bx;x<=tx;x++) {
				Block b = w.getBlockAt(x, y, z);

				if(b == null) {
					System.out.println("Could not serialize floor on #" + getId());
					return;
				}

				// allTheSame stays true only if every block matches the ruleset's first ground
				// material in both type and data.
				if(first.getItemType() != b.getType() || first.getData() != b.getData()) {
					allTheSame = false;
				}

				floorData.append(b.getType().getId()).append(",").append(b.getData()).append(";");
			}
		}

		String actualData = floorData.toString();

		// A uniform floor shrinks to "allthesame,id,data", taken from the corner block, which
		// resetFloor(String) recognises by its prefix.
		if(allTheSame) {
			actualData = "allthesame," + Integer.toString(w.getBlockAt(bx, y, bz).getTypeId())+","+Byte.toString(w.getBlockAt(bx, y, bz).getData());
		}

		HashMap<Integer, Object> params = new HashMap<Integer, Object>();
		// The floor text is bound twice, once for the insert and once for the ON DUPLICATE KEY
		// UPDATE.
		params.put(1, getId());
		params.put(2, actualData);
		params.put(3, actualData);

		helper.queueDatabaseOperation(
			new DatabaseModificationOperation(null, "INSERT INTO `" + configManager.getFloorsTableName() + "` (`id`, `floor`) VALUES (?, ?) ON DUPLICATE KEY UPDATE `floor`= ?", params)
		);
	}

	/**
	 * Rebuilds the floor layer without stored data by writing the ruleset's first ground material;
	 * forbidden blocks and blocks of the interact-block type are left as they are.
	 */
	@SuppressWarnings("deprecation")
	public void resetFloor() {

		if(Bukkit.getWorld(world) == null) {
			System.out.println("[KB] World " + world + " is not loaded. Cannot clear ID: " + id);
			return;
		}

		int y = bedrockPosition.getBlockY()-getRuleset().getControlBlockHeight();
		MaterialData bottom = getRuleset().getGroundBlocks().getFirstMaterial();
		World w = Bukkit.getWorld(world);

		for(int z=this.bz;z<=this.tz;z++) {
			for(int x=this.bx;x<=this.tx;x++) {
				Block block = Bukkit.getWorld(world).getBlockAt(x, y, z);

				if(!this.canPlaceBlock(block)) { continue; }
				if(block.getType() == configManager.getInteractBlock()) { continue; }

				replaceBlockAt(w, x, y ,z, bottom.getItemTypeId(), bottom.getData());
			}
		}
		System.out.println("[KB] Regenerating Floor from scratch on ID:" + id);
	}

	/**
	 * Empties a container's inventory before replacing the block; an unknown type id is logged and
	 * the block is left in place, with its inventory already cleared. The true passed to setData
	 * applies physics.
	 */
	@SuppressWarnings("deprecation")
	private static void replaceBlockAt(World w, int x, int y, int z, int type, byte data) {
		Block b = w.getBlockAt(x, y, z);
		if(b == null){
			return;
		}

		if(b.getState() instanceof InventoryHolder) {
			InventoryHolder holder = (InventoryHolder)b.getState();
			holder.getInventory().clear();
		}

		Material mat = Material.getMaterial(type);
		if(mat == null) {
			System.out.println("INVALID Material @ floor: " + Integer.toString(type));
			return;
		}
		b.setType(mat);
		b.setData(data, true);
	}

	/**
	 * Replays text from seralizeFloor. Returns false on null, an unloaded world, an "allthesame"
	 * entry that doesn't split into exactly three parts, or too few ";" tokens; non-numeric ids
	 * throw NumberFormatException, which isn't caught here.
	 */
	@SuppressWarnings("deprecation")
	public boolean resetFloor(String floor) {

		if(floor == null) { return false; }
		if(floor.length() < 0) { return false; }

		World w = Bukkit.getServer().getWorld(getWorldName());
		if(w == null) {
			return false;
		}
		int y = bedrockPosition.getBlockY()-getRuleset().getControlBlockHeight();

		if(floor.startsWith("allthesame")) {
			String[] tokens = floor.split(",");
			if(tokens.length != 3) {
				System.out.println("Invalid floor descriptor #" + getId());
				return false;
			}

			int id = Integer.parseInt(tokens[1]);
			byte data = Byte.parseByte(tokens[2]);

			for(int z=bz;z<=tz;z++) {
				for(int x=bx;x<=tx;x++) {
					replaceBlockAt(w, x, y ,z, id, data);
				}
			}
			System.out.println("[KB] Regenerated floor from database on ID:" + this.id);

			return true;
		} else {
			String[] tokens = floor.split(";");
			if(tokens.length < (tz-bz)*(tx-bx)) {
				System.out.println("Invalid normal floor descriptor #" + getId());
				return false;
			}

			// The token index is (z-bz)*width+(x-bx); with width 10, the block at x=bx+3, z=bz+2
			// reads token 23.
			int width = tx - bx + 1;

			for(int z=bz;z<=tz;z++) {
				for(int x=bx;x<=tx;x++) {

					String[] subtokens = tokens[(z-bz)*width+(x-bx)].split(",");

					// Entries that don't split into exactly an id and a data value are skipped,
					// leaving that block untouched.
					if(subtokens.length == 2) {
						replaceBlockAt(w, x, y ,z, Integer.parseInt(subtokens[0]), Byte.parseByte(subtokens[1]));
					}
				}
			}
			System.out.println("[KB] Regenerated floor from database on ID:" + this.id);

			return true;
		}
	}

	/**
	 * Sets each placeable block in the whole box to air, sparing blocks of the interact-block type
	 * and sponge.
	 */
	private void clearCompletely() {
		World w = Bukkit.getWorld(world);

		for(int z=this.bz;z<=this.tz;z++) {
			for(int y=this.by;y<=this.ty;y++) {
				for(int x=this.bx;x<=this.tx;x++) {
					Block block = w.getBlockAt(x, y, z);

					if(!this.canPlaceBlock(block)) { continue; }
					if(block.getType() == configManager.getInteractBlock()) { continue; }
					if(block.getType() == Material.SPONGE) { continue; }

					replaceBlockAt(w, x, y, z, Material.AIR.getId(), (byte)0);
				}
			}
		}
	}

	/**
	 * Fills from by up to ty-h-1 with stone, e.g. by=0, ty=100 and max building height 30 fill y
	 * 0..69. It does nothing when max building depth is 0 or less and skips the same blocks as
	 * clearCompletely.
	 */
	private void fillCellar() {
		World w = Bukkit.getWorld(world);
		int d = getRuleset().getMaxBuildingDepth();
		int h = getRuleset().getMaxBuildingHeight();

		if(d <= 0) {
			return;
		}

		for(int z=this.bz;z<=this.tz;z++) {
			for(int y=this.by;y<=this.ty-h-1;y++) {
				for(int x=this.bx;x<=this.tx;x++) {
					Block block = w.getBlockAt(x, y, z);

					if(!this.canPlaceBlock(block)) { continue; }
					if(block.getType() == configManager.getInteractBlock()) { continue; }
					if(block.getType() == Material.SPONGE) { continue; }

					replaceBlockAt(w, x, y, z, Material.STONE.getId(), (byte)0);
				}
			}
		}
	}

	/**
	 * Clears the lot
	 *
	 * @param mode
	 */
	public void clear(AutoClearType mode) {

		// ALL and ALL_FILL_CELLAR both clear the box. Every mode except NONE runs fillCellar and
		// the floor reset, while the lot's world is loaded.
		if(mode == AutoClearType.NONE) {
			return; // don't even touch the floor!
		}
		if(Bukkit.getWorld(world) == null) {
			System.out.println("[KB] World " + world + " is not loaded. Cannot clear ID: " + id);
			return;
		}

		if(mode == AutoClearType.ALL) {
			clearCompletely();
		}

		if(mode == AutoClearType.ALL_FILL_CELLAR) {
			clearCompletely();
		}

		// The stone fill happens now, and the floor reset is only queued, so the floor reset lands
		// after the fill.
		fillCellar();


		resetFloorFromDatabase();
	}

	/**
	 * Updates memory first, then queues one UPDATE that maps the owner and seller UUIDs to player
	 * ids through joins, clears the password and stamps times with UNIX_TIMESTAMP(). A null owner
	 * or seller joins no row, so its id is stored as null. Always returns true.
	 */
	public boolean transferOwnership(final UUID newOwner, String newOwnerName,
			                            final UUID newSeller, final String newSellerName, int priceSold) {

		owner = newOwner;
		ownerName = newOwnerName;

		// updateDB is false because the UPDATE below writes the password as its third parameter.
		setPassword("", false);
		paid = priceSold;
		seller = newSeller;
		sellerName = newSellerName;
		kaufzeit = LotManager.getTimestamp();
		lastonline = LotManager.getTimestamp();
		lastpay = LotManager.getTimestamp();

		HashMap<Integer, Object> values = new HashMap<Integer, Object>();
		values.put(1, owner == null ? null : owner.toString());
		values.put(2, seller == null ? null : seller.toString());
		values.put(3, password);
		values.put(4, paid);
		values.put(5, id);

		// Once the UPDATE has run, the buyer and the seller get their success messages.
		helper.queueDatabaseOperation(new DatabaseModificationOperation(new BukkitRunnable() {

			@Override
			public void run() {
				if(newOwner != null) {
					Player player = Bukkit.getServer().getPlayer(newOwner);
					LanguageManager.getInstance().sendMessage(player, "givelot_suc_buyer");
				}
				if(newSeller != null) {
					Player player = Bukkit.getServer().getPlayer(newSeller);
					LanguageManager.getInstance().sendMessage(player, "givelot_suc_seller");
				}
			}
		}, "UPDATE `" + configManager.getMainTableName()+"` AS `m` LEFT JOIN `" + configManager.getPlayersTableName() + "` AS `p` ON `p`.`uuid`=?" +
		   " LEFT JOIN `" + configManager.getPlayersTableName() + "` AS `p_seller` ON `p_seller`.`uuid`=?" +
		   " SET `m`.pass=?," +
		   "`m`.ownerid=`p`.`id`,"+
		   "paid=?," +
		   "`m`.sellerid=`p_seller`.`id`," +
		   "`m`.kaufzeit=UNIX_TIMESTAMP()," +
		   "`p`.lastonline=UNIX_TIMESTAMP(),"+
		   "`m`.lastpay=UNIX_TIMESTAMP() WHERE `m`.id=?", values));
		// Queued after the main UPDATE, whose new ownerid this join reads.
		queueOwnerColumns(helper, "`m`.id=?", id);

		// An online buyer gains the ruleset's permissions and an online seller loses them; offline
		// players come back null from getPlayer and are skipped.
		if (newOwner != null)
			updateTransientPermissions(Bukkit.getServer().getPlayer(newOwner), true);
		if (newSeller != null)
			updateTransientPermissions(Bukkit.getServer().getPlayer(newSeller), false);

		return true;
	}

	/**
	 * Queues the copy of the owner's uuid, name and last login from the players table into the
	 * ownerUUID, buyer and lastonline columns of the lots the condition picks (a freed lot gets nulls).
	 */
	static void queueOwnerColumns(LotManager helper, String condition, Object value) {
		// The condition must hold exactly one ? placeholder, which is bound to value as parameter
		// 1.
		helper.queueDatabaseOperation(new DatabaseModificationOperation(null, "UPDATE `" + configManager.getMainTableName() + "` AS `m` LEFT JOIN `" + configManager.getPlayersTableName() +
		   "` AS `p` ON `p`.`id`=`m`.`ownerid` SET `m`.ownerUUID=`p`.`uuid`, `m`.buyer=`p`.`name`, `m`.lastonline=`p`.`lastonline` WHERE " + condition, Map.<Integer, Object>of(1, value)));
	}

	private void updateTransientPermission(Player player, boolean add, String perm) {
		// When Main's permission field is null, nothing changes.
		Permission permission = ((Main) helper.getPluginInstance()).permission;
		if(permission == null) {
			return;
		}
		if(add) {
			permission.playerAddTransient(player, perm);
		} else {
			permission.playerRemoveTransient(player, perm);
		}
	}

	private void updateTransientPermissions(Player player, boolean add) {
		if (player == null)
			return;

		if(ruleset == null) {
			return;
		}

		// Grants or revokes, e.g. for ruleset "small" in group "city": kb.owns.group.city,
		// kb.owns.small and each of the ruleset's give-permissions.
		updateTransientPermission(player, add, "kb.owns.group." + getRuleset().getGroup());
		updateTransientPermission(player, add, "kb.owns." + getRuleset().getName());
		for(String perm : getRuleset().getGivePermissions()) {
			updateTransientPermission(player, add, perm);
		}
	}

	public void removeTransientPermissions(Player player) {
		updateTransientPermissions(player, false);
	}

	public void addTransientPermissions(Player player) {
		updateTransientPermissions(player, true);
	}

	// Adminfunction
	public void setPasswordOverride(String newPW) throws IllegalArgumentException {
		// There is no owner check here, unlike the UUID overload; the change is still written to
		// the database.
		setPassword(newPW, true);
	}

	public void setPassword(String newPW, UUID authority) throws IllegalArgumentException {
		// Both errors are language keys; the lot must have an owner, and authority must be that
		// owner.
		if(!hasOwner()) {
			throw new IllegalArgumentException("exception_no_owner");
		}

		if(!this.isOwner(authority)) {
			throw new IllegalArgumentException("exception_not_owner");
		}

		setPassword(newPW, true);
	}

	/**
	 * Rejects passwords of 50 or more characters. An unchanged password returns early with no
	 * notification and no write; otherwise helper.passwordChanged is told before the UPDATE is
	 * queued, and that UPDATE then sends "UPDATED." to the owner.
	 */
	private void setPassword(String newPW, boolean updateDB) throws IllegalArgumentException {
		if (newPW != null && newPW.length() >= 50)
			throw new IllegalArgumentException("exception_password_too_long");

		if (isPasswordCorrect(newPW)) {
			return;
		}

		password = newPW;

		helper.passwordChanged(this.getId());

		if(updateDB) {

			HashMap<Integer, Object> params = new HashMap<Integer, Object>();
			params.put(1, newPW);
			params.put(2, getId());

			helper.queueDatabaseOperation(
				new DatabaseModificationOperation(new SendMessageRunnable(Bukkit.getServer().getPlayer(getOwner()), "UPDATED."),
				"UPDATE `" + configManager.getMainTableName() + "` SET pass=? WHERE id=?", params)
			);
		}
	}

	/**
	 * Stores the mode's int in noloose, the column that loadByID reads back.
	 */
	public void setLossMode(LossMode lossmode) {
		lossMode = lossmode;

		HashMap<Integer, Object> params = new HashMap<Integer, Object>();
		params.put(1, lossMode.getValue());
		params.put(2, getId());

		helper.queueDatabaseOperation(
			new DatabaseModificationOperation(new SendMessageRunnable(Bukkit.getServer().getPlayer(getOwner()), "UPDATED."),
			"UPDATE `" + configManager.getMainTableName() + "` SET noloose=? WHERE id=?", params)
		);
	}

	/**
	 * Queues deletion of the lot row only, leaving the fields and blocks as they are. The owner's
	 * message is translated now, before the delete runs.
	 */
	public void scheduleDestruction() {
		Map<Integer, Object> values = new HashMap<Integer, Object>();
		values.put(1, getId());

		SendMessageRunnable smr = null;
		if(hasOwner()) {
			smr = new SendMessageRunnable(Bukkit.getServer().getPlayer(getOwner()),
				LanguageManager.getInstance().getTranslatedFor(Bukkit.getServer().getPlayer(getOwner()), "yourlot_destroyed",
					new String[] { Integer.toString(getId()) } )
			);
		}

		helper.queueDatabaseOperation(new DatabaseModificationOperation(smr,
			"DELETE FROM `"+configManager.getMainTableName()+"` WHERE id = ? LIMIT 1", values)
		);
	}

	/**
	 * Fills the four lines of a sign that WorldUtil.near finds from the interact block, using sold
	 * or unsold templates, always in "en". It returns silently when the world is unloaded or no
	 * sign is found.
	 */
	@SuppressWarnings("deprecation")
	public void updateSign() {

		if(getInteractBlock() == null) {
			return;
		}

		Block signBlock = WorldUtil.near(getInteractBlock(), Material.SIGN_POST, Material.WALL_SIGN);

		if(signBlock == null) {
			return; // Sign not placed?
		}
		if(!(signBlock.getState() instanceof Sign)) {
			return;
		}

		Sign sign = (Sign) signBlock.getState();

		// Positional template arguments; index 4 is the literal "VALUE" and index 6 is the
		// ruleset's rent for the price.
		String[] parameters = new String[] {
	        getOwnerName(),
	        getRuleset().getName(),
	        Integer.toString(getRuleset().getLevel()),
	        Integer.toString(getPrice()),
	        "VALUE",
	        Integer.toString(getPriceXP()),
	        Integer.toString(getRuleset().getRent(getPrice())),
	        getRuleset().getGroup(),
	        getSizeText()
		};

		if(hasOwner()) {
			sign.setLine(0, LanguageManager.getInstance().GetTranslated("en", "sign_sold_1", null, parameters));
			sign.setLine(1, LanguageManager.getInstance().GetTranslated("en", "sign_sold_2", null, parameters));
			sign.setLine(2, LanguageManager.getInstance().GetTranslated("en", "sign_sold_3", null, parameters));
			sign.setLine(3, LanguageManager.getInstance().GetTranslated("en", "sign_sold_4", null, parameters));
		} else {
			sign.setLine(0, LanguageManager.getInstance().GetTranslated("en", "sign_unsold_1", null, parameters));
			sign.setLine(1, LanguageManager.getInstance().GetTranslated("en", "sign_unsold_2", null, parameters));
			sign.setLine(2, LanguageManager.getInstance().GetTranslated("en", "sign_unsold_3", null, parameters));
			sign.setLine(3, LanguageManager.getInstance().GetTranslated("en", "sign_unsold_4", null, parameters));
		}

		// Nothing shows in the world until update() commits the new lines.
		sign.update();
	}

	/**
	 * Puts the configured interact block back only when the bedrock position holds air, so an
	 * existing block there is never overwritten.
	 */
	public void recreateInteractBlock() {
		World w = Bukkit.getServer().getWorld(world);

		if(w == null) {
			return;
		}

		Block b = bedrockPosition.toLocation(w).getBlock();

		if(b == null) {
			return;
		}

		if(b.getType() == Material.AIR) {
			b.setType(configManager.getInteractBlock());
		}
	}

	/**
	 * Checks if the given player is the owner of the plot
	 * @param player
	 * @return
	 */
	public boolean isOwner(Player player) {
		return this.isOwner(player.getUniqueId());
	}

	/**
	 * Checks if CS is the owner
	 * @param cs
	 * @return
	 */
	public boolean isOwner(CommandSender cs) {
		if(!(cs instanceof Player)) {
			return false;
		}

		return isOwner((Player)cs);
	}

	/**
	 * Checks if the given UUID is the owner of the plot
	 * @param uuid
	 * @return
	 */
	public boolean isOwner(UUID uuid) {
		// A null UUID or an unowned lot never matches.
		if(uuid == null) { return false; }
		if(!this.hasOwner()) { return false; }

		return this.owner.equals(uuid);
	}

	// A null password (a NULL pass column) counts as no password, as in hasPassword.
	public boolean isPasswordCorrect(String pw) { return (password == null ? "" : password).equals(pw); }

	public Ruleset getRuleset() {
		return ruleset;
	}

	public int getLevel() {
		return ruleset.getLevel();
	}

	public int getId() { return id; }

	public String getOwnerName() { return ownerName; }

	public int getPrice() { return price; }

	public UUID getOwner() { return owner; }

	public boolean hasSeller() {
		return seller != null;
	}

	public boolean hasOwner() {
		return owner != null;
	}

	public boolean hasPassword() {
		// Null and "" both mean no password, matching how isPasswordCorrect treats a null
		// password.
		if(password == null) { return false; }

		if(password.isEmpty()) { return false; }

		return true;
	}

	public String getSellerName() { return sellerName; }

	public UUID getSeller() { return seller; }

	public int getPriceXP() { return pricexp; }

	public String getWorldName() { return world;}


}
