/*
 * Declares the contract for one sender's session: identity and sender, a password, the last
 * interacted block, the selected area, loaded area access, the ruleset, and build, PvP and
 * lot-creation checks, where each build check returns a PermissionResolutionResult.
 */
package de.lanribex.kb2.api;

import de.lanribex.kb2.models.Area;
import de.lanribex.kb2.models.PermissionResolutionResult;
import de.lanribex.kb2.models.Ruleset;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

/**
 * Per-sender state: password, selected area, last interacted block, loaded area access and
 * ruleset. LoadPlayerAreasCallback only acts on PlayerSession implementations whose command sender
 * is non-null.
 */
public interface UserSession {
    UUID getUUID();

    CommandSender getCommandSender();

    String getCurrentPassword();

    void setCurrentPassword(String pw);

    boolean updateBlock(Block targetBlock);

    boolean updateBlock(Hanging targetBlock);

    Block getLastInteractBlock();

    Area getSelectedArea();

    void setSelectedArea(Area area);

    void queueLoadPlayerAreas();

    /**
     * LoadPlayerAreasCallback calls this once for each lot it grants, including rented lots whose
     * charge was paid or waived; a lot freed for unpaid rent is never passed here.
     */
    void addAreaAccess(Area area);

    void removeAccess(int id);

    boolean isAccessLoaded();

    void invalidateAreas();

    boolean canPVPHere();

    PermissionResolutionResult canBuildHereData(Block targetBlock, boolean returnResultObject);

    PermissionResolutionResult canBuildHere(Block targetBlock, boolean isEdit);

    PermissionResolutionResult canBuildHere(Hanging target, boolean isEdit);

    PermissionResolutionResult canBuildHere(Entity target, boolean isEdit);

    void changeRuleset(Ruleset target);

    Ruleset getRuleset();

    boolean canCreateLots();

    boolean hasPvPOverride();
}
