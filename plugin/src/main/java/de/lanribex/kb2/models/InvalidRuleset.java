/*
 * Gives a placeholder ruleset whose settings all come back as fixed, restrictive constants: no
 * buying, selling, rent, PvP or open building. Serializing or fetching it always throws, so it
 * cannot be saved or loaded.
 */
package de.lanribex.kb2.models;

import de.lanribex.kb2.LotManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.scheduler.BukkitRunnable;

public class InvalidRuleset extends Ruleset {

	public InvalidRuleset(String id, int level) {
		super(id, level);
	}

	@Override
	public void queueSerialization(LotManager helper,
			final BukkitRunnable callback) {
		throw new IllegalStateException("Cannot serialize an invalid ruleset");
	}

	@Override
	public void fetchFromDatabase(Connection database) throws SQLException {
		throw new SQLException("Cannot serialize an invalid ruleset.");
	}

	@Override
	public int getRent(int buyPrice) {
		return 0;
	}

	@Override
	public BlockMask getForbiddenBlocks() {
		// Parses to an inverse mask holding only id 0 with data 0, so appliesTo is true for every
		// other material data and almost everything counts as forbidden.
		return new BlockMask("!0");
	}

	@Override
	public BlockMask getGroundBlocks() {
		// Empty text gives a non-inverse mask with no entries, so appliesTo is false for every
		// material.
		return new BlockMask("");
	}

	@Override
	public int getControlBlockHeight() {
		return 0;
	}

	@Override
	public AutoClearType getAutoClearType() {
		return AutoClearType.NONE;
	}

	@Override
	public boolean isBuyingAllowed() {
		return false;
	}

	@Override
	public String getGroup() {
		return "INVALID";
	}

	@Override
	public int getDefaultPrice() {
		// A default price this high puts lots under this ruleset out of normal reach, even though
		// buying is already disallowed.
		return 100000000;
	}

	@Override
	public int getDefaultPriceXP() {
		return 100000000;
	}

	@Override
	public boolean isSellingAllowed() {
		return false;
	}

	@Override
	public boolean isBuildingAllowedForEveryone() {
		return false;
	}

	@Override
	public int getPlayerLotLimit() {
		return 1;
	}

	@Override
	public boolean isPvPAllowed() {
		return false;
	}

	@Override
	public boolean isRoofRequired() {
		return false;
	}

	@Override
	public int getMaxBuildingHeight() {
		return 0;
	}

	@Override
	public int getMaxBuildingDepth() {
		return 0;
	}

	@Override
	public String getAcquisitionPermission() {
		// A permission node that appears nowhere else in this code, so acquisition is gated on a
		// permission that nobody is expected to have.
		return "invalidpermissiondonotgivethistoanyone.neverever";
	}

	@Override
	public List<String> getGivePermissions() {
		return new ArrayList<>();
	}

	@Override
	public double getSellingModificator() {
		return 1.0;
	}

	@Override
	public boolean hasRent() {
		return false;
	}
}
