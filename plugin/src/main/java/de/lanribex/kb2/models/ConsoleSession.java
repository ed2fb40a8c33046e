/*
 * Stands in as the user session for the server console, backed by Bukkit's console sender. It has
 * no UUID, no password and no interaction history, and every build check answers UNKNOWN. The only
 * state it keeps is the chosen ruleset and a weakly held area selection, each of which is returned
 * unchanged by its getter.
 */
package de.lanribex.kb2.models;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.api.UserSession;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

public class ConsoleSession implements UserSession {

	private Ruleset currentRulesetSelection = null;
	/**
	 * Starts as a weak reference to null so that getSelectedArea returns null instead of failing
	 * before any area is chosen; being weak, the selection also reads as null once the Area is
	 * otherwise unreachable and collected.
	 */
	private WeakReference<Area> currentAreaSelection = new WeakReference<Area>(
			null);

	private final LotManager helper;

	public ConsoleSession(LotManager helper) {
		this.helper = helper;
	}

	@Override
	public UUID getUUID() {
		// Returns null because the console has no player UUID, so callers must not expect every
		// session to have one.
		return null;
	}

	@Override
	public CommandSender getCommandSender() {
		return Bukkit.getConsoleSender();
	}

	@Override
	public String getCurrentPassword() {
		return "";
	}

	@Override
	public void setCurrentPassword(String newPassword) {
	}

	@Override
	public boolean updateBlock(Block block) {
		return false;
	}

	@Override
	public boolean updateBlock(Hanging block) {
		return false;
	}

	public boolean updateBlock(Entity block) {
		return false;
	}

	@Override
	public void queueLoadPlayerAreas() {
	}

	@Override
	public void addAreaAccess(Area area) {
	}

	@Override
	public void removeAccess(int id) {
	}

	@Override
	public boolean isAccessLoaded() {
		// Reports access as already loaded because queueLoadPlayerAreas does nothing, so no load
		// is ever pending.
		return true;
	}

	@Override
	public void invalidateAreas() {
	}

	@Override
	public boolean canPVPHere() {
		return false;
	}

	@Override
	public PermissionResolutionResult canBuildHereData(Block b, boolean interact) {
		// UNKNOWN is not ALLOWED, so isAllowed() on this result is false and the console is never
		// granted building through these checks.
		return PermissionResolutionResult.UNKNOWN;
	}

	@Override
	public PermissionResolutionResult canBuildHere(Block b, boolean interact) {
		return PermissionResolutionResult.UNKNOWN;
	}

	@Override
	public PermissionResolutionResult canBuildHere(Hanging b, boolean interact) {
		return PermissionResolutionResult.UNKNOWN;
	}

	@Override
	public PermissionResolutionResult canBuildHere(Entity b, boolean interact) {
		return PermissionResolutionResult.UNKNOWN;
	}

	@Override
	public void changeRuleset(Ruleset rs) {
		this.currentRulesetSelection = rs;
	}

	@Override
	public Ruleset getRuleset() {
		return this.currentRulesetSelection;
	}

	@Override
	public boolean canCreateLots() {
		return false;
	}

	@Override
	public Area getSelectedArea() {
		return this.currentAreaSelection.get();
	}

	@Override
	public void setSelectedArea(Area area) {
		// Wraps each new area in a fresh weak reference; passing null clears the selection.
		this.currentAreaSelection = new WeakReference<Area>(area);
	}

	@Override
	public Block getLastInteractBlock() {
		return null;
	}

	@Override
	public boolean hasPvPOverride() {
		return false;
	}
}
