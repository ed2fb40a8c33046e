/*
 * Keeps one player's state for lot protection: cached permission flags, the lots the player can
 * access, the last lot that answered a build check, and the current area selection. The
 * constructor queues database writes that record the player and reset lot flags. Build checks in
 * canBuildHere first apply permission and world bypasses, then fall through to canBuildHereData.
 * That method scans the cached lot, then the player's lots, then the public list. canPVPHere scans
 * the same lists in the same order, and the permission flags stay false until
 * rebuildPermissionCache is called.
 */
package de.lanribex.kb2.models;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.api.UserSession;
import de.lanribex.kb2.callbacks.LoadPlayerAreasCallback;
import de.lanribex.kb2.database.operations.DatabaseModificationOperation;
import de.lanribex.kb2.database.operations.LoadPlayerAreasOperation;
import de.lanribex.util.WorldWrapper;
import de.lanribex.util.configManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;

public class PlayerSession implements UserSession {

    /**
     * Null only for sessions made with the no-argument constructor.
     */
    private final UUID uuid;

    private final LotManager helper;
    private final Player player;

    /**
     * Set only through changeRuleset; nothing else in this class reads it.
     */
    private Ruleset ruleset = null;
    /**
     * Never null, because setCurrentPassword maps null to an empty string.
     */
    private String currentPassword = "";

    /**
     * Null means access is not loaded, and isAccessLoaded and addAreaAccess depend on that. An
     * empty list means a load was queued or found nothing.
     */
    private List<Area> lots = null;
    /**
     * The lot that last answered a build query; it is tried before any list scan and cleared
     * whenever the lot lists may have changed.
     */
    private Area lastlot = null;

    /**
     * Held weakly, so the session does not keep the area or block reachable; get() returns null
     * once the referent has been collected.
     */
    private WeakReference<Area> currentAreaSelection = new WeakReference<>(null);
    private WeakReference<Block> lastInteractBlock = new WeakReference<>(null);

    //Permission Caching
    private boolean
            hasPermBuild,
            hasPermNeverPvP,
            hasPermPvP,
            hasPermCreateLots,
            hasPermPvPOverride;

    /**
     * Leaves uuid, player and helper null, so only methods that guard against a null player, such
     * as queueLoadPlayerAreas, can run on such a session.
     */
    public PlayerSession() {
        uuid = null;
        player = null;
        helper = null;
    }

    public PlayerSession(Player player, LotManager helper) {
        this.uuid = player.getUniqueId();
        this.helper = helper;
        this.player = player;
        // Update last online time and name
        HashMap<Integer, Object> params = new HashMap<>();
        // Keys are the one-based indexes of the ? placeholders, so the order is lastonline, name,
        // uuid for both statements below.
        params.put(1, LotManager.getTimestamp());
        params.put(2, player.getName());
        params.put(3, player.getUniqueId().toString());
        // INSERT IGNORE creates the player row only when no duplicate key exists, and the
        // following UPDATE refreshes name and time for an existing row. Both statements reuse one
        // map because their placeholders appear in the same order.
        helper.queueDatabaseOperation(new DatabaseModificationOperation(null, "INSERT IGNORE INTO `"+ configManager.getPlayersTableName()+"` (`lastonline`, `name`, `uuid`) VALUES (?, ?, ?)", params));
        helper.queueDatabaseOperation(new DatabaseModificationOperation(null, "UPDATE `"+ configManager.getPlayersTableName()+"` SET `lastonline`=?, `name`=? WHERE `uuid`=?", params));
        Area.queueOwnerColumns(helper, "`p`.`uuid`=?", player.getUniqueId().toString());
        // A fresh map is built so the maps handed to the operations already queued are left as
        // they are; the next statement binds only the uuid.
        params = new HashMap<>();
        params.put(1, player.getUniqueId().toString());
        // Resets noloose to 0 on every lot owned by this player, except lots whose noloose is 2.
        helper.queueDatabaseOperation(new DatabaseModificationOperation(null, "UPDATE `"+ configManager.getMainTableName()+"` AS `m` LEFT JOIN `"+configManager.getPlayersTableName()+"` AS `p` ON `p`.`id`=`m`.`ownerid` SET `m`.noloose=0 WHERE `p`.`uuid` = ? AND `m`.noloose != 2", params));
    }

    /**
     * Must run before any permission check; until then every flag is false. Later permission
     * changes are not seen until this is called again.
     */
    public void rebuildPermissionCache() {
        this.hasPermBuild = player.hasPermission("kb.build");
        this.hasPermNeverPvP = player.hasPermission("kb.neverpvp");
        this.hasPermPvP = player.hasPermission("kb.pvp");
        this.hasPermPvPOverride = player.hasPermission("kb.pvp.admin");
        this.hasPermCreateLots = player.hasPermission("kb.create");
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public String getCurrentPassword() {
        return currentPassword;
    }

    @Override
    public void setCurrentPassword(String newPassword) {
        if(newPassword == null)
            currentPassword = "";
        else
            currentPassword = newPassword;
        // Reloads the lot list, so lots granted by the old password are replaced by the result of
        // the new one.
        queueLoadPlayerAreas();
    }

    @Override
    public boolean updateBlock(Block block) {
        if(block == null) {
            return false;
        }
        // Only blocks of the configured interact material count as a selection.
        if(block.getType() != configManager.getInteractBlock()) {
            return false;
        }
        // Stored before the area lookup, so getSelectedArea can retry the lookup later even when
        // no area is found now.
        this.lastInteractBlock = new WeakReference<>(block);
        final int id = helper.getIdByInteractBlock(block);
        final Area area = helper.getArea(id);

        // On failure the previous selection is kept.
        if(area == null) {
            return false;
        }
        this.currentAreaSelection = new WeakReference<>(area);
        return true;
    }

    @Override
    public boolean updateBlock(Hanging block) {
        if(block == null) {
            return false;
        }
        // Hanging entities are looked up by their entity id directly, with no material filter.
        final int id = block.getEntityId();
        final Area area = helper.getArea(id);

        if(area == null) {
            return false;
        }
        this.currentAreaSelection = new WeakReference<>(area);
        return true;
    }

    /**
     * Same lookup as the Hanging overload, for any entity.
     */
    public boolean updateBlock(Entity block) {
        if(block == null) {
            return false;
        }
        final int id = block.getEntityId();
        final Area area = helper.getArea(id);

        if(area == null) {
            return false;
        }
        this.currentAreaSelection = new WeakReference<>(area);
        return true;
    }

    @Override
    public void queueLoadPlayerAreas() {

        if(player == null) {
            System.out.println("[KB] Warning: Tried to queueLoadPlayerAreas on (Null-Player)-Session.");
            return;
        }
        // An empty list is set at once, so isAccessLoaded is already true and addAreaAccess
        // accepts areas while the queued load runs.
        lots = new ArrayList<>();
        // The cached lot may be one the new load no longer grants, e.g. after a password change.
        lastlot = null;
        helper.queueDatabaseOperation(new LoadPlayerAreasOperation(new LoadPlayerAreasCallback(getUUID(), helper), helper, getUUID(), getCurrentPassword()));
    }

    @Override
    public void addAreaAccess(Area area) {
        // Areas arriving before a load is queued, or after invalidateAreas, are dropped.
        if(isAccessLoaded()) {
            lots.add(area);
        }
    }

    @Override
    public void removeAccess(final int id) {
        // Cleared before the early return, so a removed lot can never keep answering build checks
        // from the cache.
        lastlot = null;
        if(!isAccessLoaded())
            return;
        // Removing through the iterator allows removal during iteration and drops every entry with
        // that id, duplicates included.
        Iterator<Area> it = lots.iterator();
        while(it.hasNext()) {
            if(it.next().getId() == id)
                it.remove();
        }
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isAccessLoaded() {
        return lots != null;
    }

    @Override
    public void invalidateAreas() {
        // Access stays unloaded until queueLoadPlayerAreas runs again, and meanwhile build checks
        // use only the public list.
        lots = null;
        lastlot = null;
    }

    // Drops the cached lot, which the rebuilt public list may no longer hold.
    public void forgetLastLot() {
        lastlot = null;
    }


    /*
    Check PVP Section
     */

    private int checkPVPArea(Area a) {
        // 0: the player is outside the area; 1: inside, PvP allowed; 2: inside, its ruleset forbids PvP.
        if(a == null)
            return 0;
        if(!a.isInside(player.getLocation()))
            return 0;
        return a.getRuleset().isPvPAllowed() ? 1 : 2;
    }

    @Override
    public boolean canPVPHere() {
        // The never-PvP permission is checked first, so it beats kb.pvp when a player holds both.
        if(hasPermNeverPvP) {
            return false;
        }

        if(hasPermPvP) {
            return true;
        }

        // In worlds where the manager is inactive, PvP is always allowed.
        if(!helper.isActiveInWorld(player.getWorld().getUID())) {
            return true;
        }

        // Check world limit
        {
            final WorldWrapper world = configManager.getWorldLimit().get(getPlayer().getWorld());
            // A player outside the world limit and without out-permission may fight there unless
            // basepvp is set.
            if(world != null && world.hasLimit() && !world.isIn(player.getLocation()) && !world.hasPermOut(player) && !configManager.isBasepvp()) {
                return true;
            }
        }

        if(this.isAccessLoaded()) {
            // The first area containing the player decides, and the player's own lots come before
            // public ones. For example, a player standing in an own lot that forbids PvP and in a
            // public lot that allows it gets false.
            for(Area a : lots) {
                final int result = checkPVPArea(a);
                if(result == 0)
                    continue;
                if(result == 1)
                    return true;
                return false;
            }
        }
        for(Area a : helper.pubList) {
            final int result = checkPVPArea(a);
            if(result == 0)
                continue;
            if(result == 1)
                return true;
            return false;
        }
        // Outside every lot, PvP is denied.
        return false;
    }


    /*
    Permission System
     */


    /**
     * Checks whether this lot queries and allows block place/break actions.
     * @param a - Lot to be checked
     * @param b - Block to be checked
     * @param interact - true if this is an interaction rather than a place/break
     * @return ALLOWED if building is permitted on that lot, UNKNOWN if the lot does not contain the block,
     *         otherwise the reason for denial.
     */

    private PermissionResolutionResult canBuildInLot(Area a, Block b, boolean interact) {
        if(a == null)
            return PermissionResolutionResult.UNKNOWN;
        if(!a.isInside(b.getLocation()))
            return PermissionResolutionResult.UNKNOWN;

        // Only place and break actions are checked against the lot's block rules; interactions
        // skip this check.
        if(!interact && !a.canPlaceBlock(b))
            return PermissionResolutionResult.BLOCK_NOT_ALLOWED;

        if(a.getRuleset().isRoofRequired()) {
            // Anything at or above one below the highest block is denied. For example, with the
            // highest block at Y=70 the threshold is 69, so Y=69 is a violation and Y=68 is
            // allowed.
            if(b.getLocation().getBlockY() >=
                    b.getWorld().getHighestBlockAt(b.getLocation()).getLocation().getBlockY() - 1) {
                return PermissionResolutionResult.ROOF_VIOLATION;
            }
        }
        return PermissionResolutionResult.ALLOWED;
    }

    /**
     * Same as the Block overload but with no block-rule check, so interact does not change the
     * result.
     */
    private PermissionResolutionResult canBuildInLot(Area a, Hanging b, boolean interact) {
        if(a == null)
            return PermissionResolutionResult.UNKNOWN;
        if(!a.isInside(b.getLocation()))
            return PermissionResolutionResult.UNKNOWN;

        if(a.getRuleset().isRoofRequired()) {
            if (b.getLocation().getBlockY() >=
                    b.getWorld().getHighestBlockAt(b.getLocation()).getLocation().getBlockY() - 1) {
                return PermissionResolutionResult.ROOF_VIOLATION;
            }
        }
        return PermissionResolutionResult.ALLOWED;
    }

    /**
     * Same checks as the Hanging overload, for any entity.
     */
    private PermissionResolutionResult canBuildInLot(Area a, Entity b, boolean interact) {
        if(a == null)
            return PermissionResolutionResult.UNKNOWN;
        if(!a.isInside(b.getLocation()))
            return PermissionResolutionResult.UNKNOWN;

        if(a.getRuleset().isRoofRequired()) {
            if (b.getLocation().getBlockY() >=
                    b.getWorld().getHighestBlockAt(b.getLocation()).getLocation().getBlockY() - 1) {
                return PermissionResolutionResult.ROOF_VIOLATION;
            }
        }
        return PermissionResolutionResult.ALLOWED;
    }

    @Override
    public PermissionResolutionResult canBuildHereData(Block b, boolean interact) {
        if(b == null) {
            throw new IllegalStateException("Block == null @ canBuildHereData");
        }
        // A hit on the cached lot returns at once, denials included, and leaves the cache
        // unchanged.
        if(this.lastlot != null) {
            PermissionResolutionResult result = canBuildInLot(lastlot, b, interact);
            if (result != PermissionResolutionResult.UNKNOWN)
                return result;
        }
        if(this.isAccessLoaded()) {
            // The first lot containing the block decides, even when it denies, and becomes the
            // cached lot.
            for(Area a : lots) {
                PermissionResolutionResult result = canBuildInLot(a, b, interact);
                if(result == PermissionResolutionResult.UNKNOWN)
                    continue;
                this.lastlot = a;
                return result;
            }
        }
        // Public lots are scanned only after the player's own lots, so an own lot overlapping a
        // public one wins.
        for(Area a : helper.pubList) {
            PermissionResolutionResult result = canBuildInLot(a, b, interact);
            if(result == PermissionResolutionResult.UNKNOWN)
                continue;
            this.lastlot = a;
            return result;
        }
        // The block lies in no known lot.
        return PermissionResolutionResult.MAY_NOT_BUILD_OUTSIDE;
    }

    /**
     * The Hanging version scans in the same order as the Block version: cache, own lots, public
     * list.
     */
    public PermissionResolutionResult canBuildHereData(Hanging b, boolean interact) {
        if(b == null) {
            throw new IllegalStateException("Block == null @ canBuildHereData");
        }
        if(this.lastlot != null) {
            PermissionResolutionResult result = canBuildInLot(lastlot, b, interact);
            if (result != PermissionResolutionResult.UNKNOWN)
                return result;
        }
        if(this.isAccessLoaded()) {
            for(Area a : lots) {
                PermissionResolutionResult result = canBuildInLot(a, b, interact);
                if(result == PermissionResolutionResult.UNKNOWN)
                    continue;
                this.lastlot = a;
                return result;
            }
        }
        for(Area a : helper.pubList) {
            PermissionResolutionResult result = canBuildInLot(a, b, interact);
            if(result == PermissionResolutionResult.UNKNOWN)
                continue;
            this.lastlot = a;
            return result;
        }
        return PermissionResolutionResult.MAY_NOT_BUILD_OUTSIDE;
    }

    /**
     * The Entity version scans in the same order as the Block version.
     */
    public PermissionResolutionResult canBuildHereData(Entity b, boolean interact) {
        if(b == null) {
            throw new IllegalStateException("Block == null @ canBuildHereData");
        }
        if(this.lastlot != null) {
            PermissionResolutionResult result = canBuildInLot(lastlot, b, interact);
            if (result != PermissionResolutionResult.UNKNOWN)
                return result;
        }
        if(this.isAccessLoaded()) {
            for(Area a : lots) {
                PermissionResolutionResult result = canBuildInLot(a, b, interact);
                if(result == PermissionResolutionResult.UNKNOWN)
                    continue;
                this.lastlot = a;
                return result;
            }
        }
        for(Area a : helper.pubList) {
            PermissionResolutionResult result = canBuildInLot(a, b, interact);
            if(result == PermissionResolutionResult.UNKNOWN)
                continue;
            this.lastlot = a;
            return result;
        }
        return PermissionResolutionResult.MAY_NOT_BUILD_OUTSIDE;
    }

    /**
     * Order matters: build permission, then cached lot, then world activity, then world limit,
     * then the full lot scan. Each step may end the check with ALLOWED.
     */
    @Override
    public PermissionResolutionResult canBuildHere(final Hanging b, boolean interact) {
        if(b == null) {
            throw new IllegalStateException("Block == null @ canBuildHere");
        }
        // Global permission bypass
        if(hasPermBuild && !interact) {
            return PermissionResolutionResult.ALLOWED;
        }

        // Check for lot restrictions
        // Only ALLOWED short-circuits here; a denial from the cached lot falls through to the
        // later checks.
        if(canBuildInLot(lastlot, b, interact).isAllowed())
            return PermissionResolutionResult.ALLOWED;

        // Check world activity
        if(!helper.isActiveInWorld(b.getWorld().getUID())) {
            // In worlds where the manager is inactive, everything may be built.
            return PermissionResolutionResult.ALLOWED;
        }

        // Check world limit
        {
            // The limit is chosen by the player's world but tested against the target's location.
            final WorldWrapper world = configManager.getWorldLimit().get(getPlayer().getWorld());
            // Applies only when the entry has a limit and the target lies outside it; the
            // out-permission then decides.
            if(world != null && world.hasLimit() && !world.isIn(b.getLocation())) {
                if(!world.hasPermOut(getPlayer())) {
                    return PermissionResolutionResult.OUT_OF_RANGE;
                }
                // Outside the limit, a player with out-permission is allowed without any lot
                // check.
                return PermissionResolutionResult.ALLOWED;
            }
        }
        // Reached only when no world limit applies or the target is inside it.
        return canBuildHereData(b, interact);
    }

    /**
     * Follows the same order as the Hanging overload.
     */
    @Override
    public PermissionResolutionResult canBuildHere(final Entity b, boolean interact) {
        if(b == null) {
            throw new IllegalStateException("Block == null @ canBuildHere");
        }
        // Global permission bypass
        if(hasPermBuild && !interact) {
            return PermissionResolutionResult.ALLOWED;
        }

        // Check for lot restrictions
        if(canBuildInLot(lastlot, b, interact).isAllowed())
            return PermissionResolutionResult.ALLOWED;

        // Check world activity
        if(!helper.isActiveInWorld(b.getWorld().getUID())) {
            return PermissionResolutionResult.ALLOWED;
        }

        // Check world limit
        {
            // Same world-limit rule: outside the limit, the out-permission alone decides.
            final WorldWrapper world = configManager.getWorldLimit().get(getPlayer().getWorld());
            if(world != null && world.hasLimit() && !world.isIn(b.getLocation())) {
                if(!world.hasPermOut(getPlayer())) {
                    return PermissionResolutionResult.OUT_OF_RANGE;
                }
                return PermissionResolutionResult.ALLOWED;
            }
        }
        return canBuildHereData(b, interact);
    }

    /**
     * Like the entity overloads, but a minecart is allowed after the build-permission bypass, and
     * that holds for interactions as well.
     */
    @Override
    public PermissionResolutionResult canBuildHere(final Block b, boolean interact) {
        if(b == null) {
            throw new IllegalStateException("Block == null @ canBuildHere");
        }
        if(hasPermBuild && !interact) {
            return PermissionResolutionResult.ALLOWED;
        }
        // Minecarts are always allowed
        if(b.getType() == Material.MINECART) {
            return PermissionResolutionResult.ALLOWED;
        }
        // Check for lot restrictions
        if(canBuildInLot(lastlot, b, interact).isAllowed())
            return PermissionResolutionResult.ALLOWED;

        // Check world activity
        if(!helper.isActiveInWorld(b.getWorld().getUID())) {
            return PermissionResolutionResult.ALLOWED;
        }
        // Check world limit
        {
            // Same world-limit rule as the entity overloads.
            final WorldWrapper world = configManager.getWorldLimit().get(getPlayer().getWorld());
            if(world != null && world.hasLimit() && !world.isIn(b.getLocation())) {
                if(!world.hasPermOut(getPlayer())) {
                    return PermissionResolutionResult.OUT_OF_RANGE;
                }
                return PermissionResolutionResult.ALLOWED;
            }
        }
        // Falls back to the full scan of the cached lot, own lots and public lots.
        return canBuildHereData(b, interact);

    }

    @Override
    public void changeRuleset(Ruleset rs) {
        this.ruleset = rs;
    }

    @Override
    public Ruleset getRuleset() {
        return ruleset;
    }

    @Override
    public boolean canCreateLots() {
        return hasPermCreateLots;
    }

    @Override
    public CommandSender getCommandSender() {
        return player;
    }

    @Override
    public Area getSelectedArea() {
        Area area = currentAreaSelection.get();
        // When the weak selection has been cleared, the area is looked up again from the last
        // interact block, if that is still reachable.
        if(area == null && lastInteractBlock.get() != null) {
            area = helper.getArea(helper.getIdByInteractBlock(getLastInteractBlock()));
        }
        return area;
    }

    @Override
    public void setSelectedArea(final Area area) {
        // Held weakly, like the selection set by updateBlock.
        currentAreaSelection = new WeakReference<>(area);
    }

    @Override
    public Block getLastInteractBlock() {
        // Returns null when no block was recorded or the reference has been cleared.
        return lastInteractBlock.get();
    }

    @Override
    public boolean hasPvPOverride() {
        return hasPermPvPOverride;
    }
}
