package de.lanribex.kb2;

import de.lanribex.kb2.api.KrimBuyInterface;
import de.lanribex.kb2.api.UserSession;
import de.lanribex.kb2.callbacks.AutoClearLotCallback;
import de.lanribex.kb2.callbacks.CreateLotCallback;
import de.lanribex.kb2.database.DatabaseUpdaterThread;
import de.lanribex.kb2.database.operations.AutoClearLotOperation;
import de.lanribex.kb2.database.operations.CreateLotOperation;
import de.lanribex.kb2.database.operations.DatabaseModificationOperation;
import de.lanribex.kb2.database.operations.DatabaseOperation;
import de.lanribex.kb2.models.Area;
import de.lanribex.kb2.models.ConsoleSession;
import de.lanribex.kb2.models.InvalidRuleset;
import de.lanribex.kb2.models.PlayerSession;
import de.lanribex.kb2.models.Ruleset;
import de.lanribex.util.WorldUtil;
import de.lanribex.util.configManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.material.MaterialData;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class LotManager implements KrimBuyInterface {
    private final Main plugin;
    private final DatabaseUpdaterThread updaterThread;
    
    private final HashMap<UUID, UserSession> sessions = new HashMap<>();
    private final UUID[] worlds;
    private final Map<String, List<Ruleset>> rulesets = new HashMap<>();
    private final UserSession consoleSession;
    public HashMap<Block, Integer> blockIDs = new HashMap<>();
    public final List<Area> pubList = new ArrayList<>();
    public HashMap<Integer, Area> areas = new HashMap<>();
    private final List<Area> areaList = new ArrayList<>();

    public LotManager(Main main)  throws IllegalStateException {
        if (main == null) {
            throw new IllegalStateException("KBHelper cannot exist without a plugin.");
        }
        plugin = main;

        consoleSession = new ConsoleSession(this);
        String worldNames = configManager.getWorlds();
        Set<UUID> worlds = new HashSet<>();
        if(worldNames != null && !worldNames.isEmpty()) {
            // Exact world names are tried first. An entry with "*" is matched as a substring once
            // the "*" is removed, so "farm*" matches both "farmworld" and "myfarm", and "*" alone
            // enables every world. Unknown names without "*" are ignored.
            for(String worldName : worldNames.split(",")) {
                World w = Bukkit.getServer().getWorld(worldName);
                if(w != null) {
                    worlds.add(w.getUID());
                    System.out.println("[KB] Enabled for World: " + worldName);
                } else if(worldName.contains("*")) {
                    String namePart = worldName.replace("*", "");
                    for(World world : Bukkit.getServer().getWorlds()){
                        if(!namePart.isEmpty()) {
                            if(world.getName().contains(namePart)) {
                                System.out.println("[KB] Enabled for World: " + world.getName());
                                worlds.add(world.getUID());
                            }
                        } else {
                            System.out.println("[KB] Enabled for World: " + world.getName());
                            worlds.add(world.getUID());
                        }
                    }
                }
            }
        }
        // The set removes duplicates when several entries match the same world.
        this.worlds = worlds.toArray(new UUID[worlds.size()]);
        updaterThread = new DatabaseUpdaterThread();
        updaterThread.start();
        fetchAllRulesets();
        loadPubAreas();

        // register sessions for players that are already online
        for(Player player : Bukkit.getServer().getOnlinePlayers()) {
            PlayerSession session = new PlayerSession(player, this);
            setPlayerSession(session);
            session.queueLoadPlayerAreas();
        }
        System.out.println("[KB] Registered "+sessions.size()+" online players.");
    }
    
    /*
     * This function returns the PlayerSession for a given player UUID.
     * If the UUID is null, the ConsoleSession will be returned.
     * If a PlayerSession with this UUID already exists, it will be returned. Otherwise a new one will be generated.
     * 
     * Returns: the UserSession of this player
     */
    @Override
    public UserSession getPlayerSession(UUID uuid) {
        if(uuid == null) {
            return consoleSession;
        }
        // An existing PlayerSession has its permission cache rebuilt on every lookup, not only on
        // creation.
        UserSession session = sessions.get(uuid);
        if(session instanceof PlayerSession) {
            ((PlayerSession) session).rebuildPermissionCache();
        }
        if(session != null) {
            return session;
        }
        session = new PlayerSession(Bukkit.getServer().getPlayer(uuid), this);
        // The session is stored under its own getUUID(), not the uuid argument.
        sessions.put(session.getUUID(), session);
        return session;
    }
    
    /*
     * This function returns the PlayerSession for a given player UUID.
     * If the UUID is null, the ConsoleSession will be returned.
     * If a PlayerSession with this UUID already exists, it will be returned. Otherwise null will be returned.
     * 
     * Returns: the UserSession of this player, or null if none exists.
     */
    @Override
    public UserSession getPlayerSessionSoft(UUID uuid) {
        if(uuid == null) {
            return consoleSession;
        }
        return sessions.get(uuid);
    }
    
    // This function will remove a PlayerSession with a given UUID.
    public void removePlayerSession(UUID uuid) {
        sessions.remove(uuid);
    }
    
    // Adds a PlayerSession to the manager
    public UserSession setPlayerSession(UserSession session) {
        sessions.put(session.getUUID(), session);
        return session;
    }
    
    // This function creates a new PlayerSession for a given player.
    public void registerPlayer(Player player) {
        if (player == null) {
            return;
        }
        PlayerSession ps = new PlayerSession(player, this);
        setPlayerSession(ps);
        ps.queueLoadPlayerAreas();
    }
    
    public void deregisterPlayer(Player player) {
        if (player == null) {
            return;
        }
        removePlayerSession(player.getUniqueId());
    }
    
    /**
     * The list is cleared first, so repeated calls rebuild it. It holds unowned lots whose ruleset
     * is non-private and level 1. Sessions drop their cached lot, which may have left the list.
     */
    public void loadPubAreas() {
        pubList.clear();
        for (UserSession session : sessions.values()) {
            if (session instanceof PlayerSession) {
                ((PlayerSession) session).forgetLastLot();
            }
        }
        Connection conn = plugin.getSQL().getConnection();
        String query = "SELECT `m`.`id` as id FROM `"+configManager.getMainTableName()+"` as `m`"
                + " LEFT JOIN `"+configManager.getRulesTableName()+"` AS `r` ON `m`.`ruleset`=`r`.`ruleset`"
                + " WHERE `m`.`ownerid` IS NULL AND r.private = 0 AND r.level = 1";
        try (PreparedStatement ps = conn.prepareStatement(query);){
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                pubList.add(getArea(rs.getInt("id")));
            }
        } catch (SQLException e) {
            System.out.println("[KB] unable to get open regions: "+e);
        }
    }
    
    /*
     * This returns the Area object for a given ID.
     * If the Area ID is not already in the cache, it will be fetched from the database.
     * The Area object will be added to the manager cache.
     */
    @Override
    public Area getArea(int id) {
        return getArea(id, plugin.getSQL().getConnection());
    }
    
    /*
     * This returns the Area object for a given ID.
     * If the Area ID is not already in the cache, it will be fetched from the database.
     * The Area object will be added to the manager cache.
     */
    public Area getArea(int id, Connection con) {
        Area cached = areas.get(id);
        if(cached != null) {
            return cached;
        }
        Area area = new Area(this);
        if(area.loadByID(id, con)) {
            addArea(area);
            return area;
        } else {
            return null;
        }
    }
    
    // Adds an Area to the cache.
    private synchronized void addArea(Area area) {
        areas.put(area.getId(), area);
        areaList.add(area);
    }
    
    /*
     * This returns the Area object for a given ID.
     * If the Area ID is not already in the cache, null will be returned.
     */
    public Area getAreaSoft(int id) {
        return areas.get(id);
    }
    
    // This returns an Area by a Location object or null if there is none.
    @Override
    public Area getAreaByLocation(Location l) {
        Area ret = null;
        
        int id = getAreaIdByLocation(l);
        if(id != -1) {
            ret = getArea(id);
        }
        
        return ret;
    }
    
    // This returns the ID of an Area by a Location object or -1 if there is none.
    public int getAreaIdByLocation(Location l) {
        int ret = -1;
        Connection conn = plugin.getSQL().getConnection();
        String query = "SELECT id FROM `"+configManager.getMainTableName()+"` WHERE bx <= ? AND `by` <= ? AND bz <= ? AND tx >= ? AND ty >= ? AND tz >= ? AND world = ? LIMIT 0,1";
        try(PreparedStatement ps=conn.prepareStatement(query);){

            ps.setInt(1, l.getBlockX());
            ps.setInt(2, l.getBlockY());
            ps.setInt(3, l.getBlockZ());
            ps.setInt(4, l.getBlockX());
            ps.setInt(5, l.getBlockY());
            ps.setInt(6, l.getBlockZ());
            ps.setString(7, l.getWorld().getName());

            ResultSet rs=ps.executeQuery();
            if(rs.next()) {
                ret = rs.getInt("id");
            }
        } catch (SQLException e) {
            System.out.println("[KB] unable to get KBArea from LOC: "+e);
        }
        return ret;
    }
    
    // This returns the ID of an Area by an interaction Block or 0 if there is none.
    public int getIdByInteractBlock(Block b) {
        int ret = 0;

        Integer interactBlock = blockIDs.get(b);
        if (interactBlock != null) {
            return interactBlock;
        }

        Connection conn = plugin.getSQL().getConnection();
        String query = "SELECT id FROM `"+configManager.getMainTableName()+"` WHERE blockx = ? AND blocky = ? AND blockz = ? AND world = ? LIMIT 0,1";
        try (PreparedStatement ps = conn.prepareStatement(query);){
            ps.setInt(1, b.getX());
            ps.setInt(2, b.getY());            
            ps.setInt(3, b.getZ());
            ps.setString(4, b.getWorld().getName());

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                ret = rs.getInt("id");
                blockIDs.put(b, ret);
            }
        } catch (SQLException e) {
            System.out.println("[KB] unable to get ID from block: " + e);
        }
        return ret;
    }
    
    /**
     * Only sessions whose access is already loaded are updated. A matching password grants access;
     * otherwise access is revoked unless the session owns the lot. With no password set, every
     * non-owner loses access.
     */
    public void passwordChanged(int id) throws IllegalArgumentException {
        Area a = getArea(id);
        if (a == null) {
            throw new IllegalArgumentException("No lot found.");
        }
        for(Map.Entry<UUID, UserSession> entry : sessions.entrySet()) {
            UserSession session = entry.getValue();
            if(!session.isAccessLoaded()) {
                continue;
            }
            if(a.hasPassword() && a.isPasswordCorrect(session.getCurrentPassword())) {
                session.addAreaAccess(a);
            } else if(!a.isOwner(session.getCommandSender())) {
                session.removeAccess(a.getId());
            }
        }
        return;
    }
    
    /*
     * This function will assign an Area to a player.
     * It will also register the player session to the Area if he is currently online.
     */
    @Override
    public void obtainLot(int id, UUID playerUUID, boolean takexp) throws IllegalArgumentException, IllegalAccessError {
        Area a = getArea(id);
        if (a == null) {
            throw new IllegalArgumentException("No such lot found.");
        }
        if (a.getInteractBlock() == null) {
            throw new IllegalArgumentException("Lot has no interact block.");
        }

        Player pl = Bukkit.getServer().getPlayer(playerUUID);
        String playerName = (pl != null) ? pl.getName() : "";
        if (playerUUID != null && pl == null) {
            throw new IllegalArgumentException("Player not online");
        }
        if (pl != null && takexp && a.getPriceXP() > 0) {
            try {
                // A balance equal to the price is enough.
                if (plugin.XPVault.getBalance(pl.getName()) >= a.pricexp) {
                    plugin.XPVault.withdrawPlayer(pl.getName(), a.pricexp);
                } else {
                    // Not enough XP.
                    return;
                }
            } catch (Exception e) {
                // Any failure here, including a missing XP vault, surfaces as IllegalAccessError.
                throw new IllegalAccessError("Unable to get EXP from Player");
            }
        }
        // Access is revoked from every session before the transfer, so the previous owner and
        // password holders lose it. Only the new owner is granted access again below.
        removeFromSessions(a.getId());
        a.transferOwnership(playerUUID, playerName, a.getOwner(), a.getOwnerName(), a.getPrice());
        if (pl != null) {
            UserSession session = getPlayerSession(playerUUID);
            session.addAreaAccess(a);
        }
        // The lot is removed and then re-added only if everyone may build, which keeps at most one
        // entry from this call.
        pubList.remove(a);
        if (a.getRuleset().isBuildingAllowedForEveryone()) {
            pubList.add(a); //The area will be readded to the list, if it has building permission
        }

        if (configManager.getDoSponge() == 1) {
            Block sponge = a.getInteractBlock().getRelative(BlockFace.UP);
            // The sponge above the interact block is removed when the lot is taken. It is placed
            // back on freeing only if that space is air.
            if (playerUUID != null && sponge != null && sponge.getType() == Material.SPONGE) {
                sponge.setType(Material.AIR);
            } else if (playerUUID == null && sponge != null && sponge.getType() == Material.AIR) {
                sponge.setType(Material.SPONGE);
            }
        }

        if (configManager.getDoSign() == 1) {
            Block interactBlock = a.getInteractBlock();
            Block sign = WorldUtil.near(interactBlock, Material.WALL_SIGN, Material.SIGN_POST);
            if (sign != null && configManager.getBreakSign() == 1) {
                sign.breakNaturally();
            }
            a.updateSign();
        }
        a.recreateInteractBlock();

        if (playerUUID == null) {
            a.setLevel(1);
        }
    }
    
    public int howManyLots(String type, int level) {
        int amount = 0;
        Connection conn = plugin.getSQL().getConnection();
        // A level of 0 or less counts every level of the ruleset.
        String query = "SELECT count(*) as c FROM `"+configManager.getMainTableName()+"` WHERE ruleset = ? "+(level > 0 ? "AND level=?" : "");
        try(PreparedStatement ps = conn.prepareStatement(query);){
            ps.setString(1, type);
            if (level > 0) {
                ps.setInt(2, level);
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                amount = rs.getInt("c");
            }
        } catch (SQLException e) {
            System.out.println("[KB] unable to get lot amount: "+e);
        }
        return amount;
    }
    
    public int howManyFreeLots(String type, int level) {
        int amount = 0;
        Connection conn = plugin.getSQL().getConnection();
        // The count is limited to lots with no owner, and a level of 0 or less counts every level.
        String query = "SELECT count(*) as c FROM `"+configManager.getMainTableName()+"` WHERE ruleset = ? AND `ownerid` IS NULL "+(level > 0 ? "AND level=?" : "");
        try(PreparedStatement ps = conn.prepareStatement(query);){
            ps.setString(1, type);
            if (level > 0) {
                ps.setInt(2, level);
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                amount = rs.getInt("c");
            }
        } catch (SQLException e) {
            System.out.println("[KB] unable to get lot amount: "+e);
        }
        return amount;
    }
    
    @Override
    public void freeLot(int id) throws IllegalArgumentException {
        obtainLot(id, null, false);
    }
    
    @Override
    public void destroyLot(int id) throws IllegalArgumentException {
        Area a = getArea(id);
        if (a == null) {
            throw new IllegalArgumentException("This lot does not exist.");
        }
        // Owned or not, the lot leaves session access and pubList, which also holds owned public lots.
        removeFromSessions(id);
        pubList.remove(a);
        if (a.getInteractBlock() != null) {
            Block b = a.getInteractBlock();
            // The cache entry is dropped so a later block at this position is not mapped to the
            // destroyed lot.
            this.blockIDs.remove(b);
            if (b.getType() != Material.AIR) {
                if (b.getRelative(BlockFace.UP).getType() == Material.SPONGE) {
                    b.getRelative(BlockFace.UP).setType(Material.AIR);
                }
                b.setType(Material.AIR);
            }
            // The sign is broken only when both the sign and break-sign settings are 1.
            if (configManager.getDoSign() == 1 && configManager.getBreakSign() == 1) {
                Block sign = WorldUtil.near(b, Material.WALL_SIGN, Material.SIGN_POST);
                if (sign != null) {
                    sign.breakNaturally();
                }
            }
        }
        // The database removal is scheduled before the in-memory caches are cleared.
        a.scheduleDestruction();
        this.areas.remove(id);
        this.areaList.remove(a);
        return;
    }
    
    private void removeFromSessions(int id) {
        for(Map.Entry<UUID, UserSession> entry : sessions.entrySet()) {
            entry.getValue().removeAccess(id);
        }
    }
    
    /**
     * The value is a comma-separated list. A plain entry grants if held. An "&" entry must be
     * held, and a missing one forces false. An "!" entry denies if held. Negations are applied
     * last, so they override everything. An empty string grants.
     */
    public boolean hasPerm(Player p, String perm) {
        boolean hasperm = false;
        boolean hasAllRequired = true;
        if (perm.length() > 0) {
            String permsForAll[] = ((perm.contains(",")) ? perm.split(",") : new String[] {perm});
            for (String entry : permsForAll) {
                if (!entry.startsWith("&") && !entry.startsWith("!") && p.hasPermission(entry)) {
                    hasperm = true;
                }
            }
            for (String entry : permsForAll) {
                if (entry.startsWith("&")) {
                    if (!p.hasPermission(entry.substring(1, entry.length()))) {
                        hasAllRequired = false;
                    } else {
                        hasperm = true;
                    }
                }
            }
            if (!hasAllRequired) {
                hasperm = false;
            }
            for (String entry : permsForAll) {
                if (entry.startsWith("!")) {
                    if (p.hasPermission(entry.substring(1, entry.length()))) {
                        // Example for "a,&b,!c": a player with a and b but not c gets true. Adding
                        // c gives false, and lacking b gives false.
                        hasperm = false;
                    } else if (permsForAll.length == 1) {
                        hasperm = true;
                    }
                }
            }
        } else {
            hasperm = true;
        }
        return hasperm;
    }
    
    public int getLotAmount(Player p, String ruleset, String group) {
        int ret = 0;
        Connection conn = plugin.getSQL().getConnection();
        // This counts lots owned by the named player in this ruleset, or in any level-1 ruleset of
        // this group. Rulesets with an empty group are excluded, so a blank group matches none of
        // them.
        String query = "SELECT COUNT(*) as c FROM `"+configManager.getMainTableName()+"` AS `m`"
                + " LEFT JOIN `"+configManager.getPlayersTableName()+"` AS `p` ON `p`.`id`=`m`.`ownerid` "
                + " WHERE `p`.`name`=? AND (ruleset=? OR ruleset IN (SELECT ruleset FROM `"+configManager.getRulesTableName()+"` WHERE `group`=? AND `level` = 1 AND `group` != \"\"))";
        try(PreparedStatement ps = conn.prepareStatement(query);){
            ps.setString(1, p.getName());
            ps.setString(2, ruleset);
            ps.setString(3, group);
            ResultSet rs=ps.executeQuery();
            if(rs.next()) {
                ret = rs.getInt("c");
            }
        } catch (SQLException e) {
            System.out.println("[KB] unable to get gs amount: "+e);
        }
        return ret;
    }
    
    public void Tick() {
        System.out.println("[KB] Queueing lot autoclear.");
        queueDatabaseOperation(new AutoClearLotOperation(new AutoClearLotCallback(this), this));
    }
    
    // Get a list of rulesets for a name.
    @Override
    public List<Ruleset> getRulesets(String id) {
        return rulesets.get(id);
    }
    
    @Override
    public Ruleset getRuleset(String id, int level) {
        // A name that is not registered has no ruleset at any level.
        List<Ruleset> rs = getRulesets(id);
        if (rs == null) return null;
        for (Ruleset r : rs) {
            if (r.getName().equals(id) && level == r.getLevel()) return r;
        }
        return null;
    }
    
    @Override
    public boolean deleteRuleset(Ruleset ruleset, BukkitRunnable callback) {
        List<Ruleset> rss = this.getRulesets(ruleset.getName());
        // The ruleset leaves the cache immediately. The database row is only deleted once the
        // queued operation runs, and the callback is handed to that operation.
        if(!rss.remove(ruleset)) {
            return false; // This ruleset is not registered in this manager.
        }
        Map<Integer, Object> params = new HashMap<>();
        params.put(1, ruleset.getName());
        params.put(2, ruleset.getLevel());
        queueDatabaseOperation(new DatabaseModificationOperation(callback, "DELETE FROM `" + configManager.getRulesTableName() + "` WHERE ruleset=? AND level=?", params));
        return true;
    }
    
    public void fetchAllRulesets() {
        Connection connection = plugin.getSQL().getConnection();
        try (PreparedStatement ps = connection.prepareStatement("SELECT ruleset, level FROM `" +  configManager.getRulesTableName() + "`;");) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Loaded rulesets stay the same objects, as sessions and lots hold them; only new ones are added.
                if (getRuleset(rs.getString("ruleset"), rs.getInt("level")) != null) {
                    continue;
                }
                Ruleset ruleset = null;
                try {
                    ruleset = new Ruleset(rs.getString("ruleset"), rs.getInt("level"));
                    ruleset.fetchFromDatabase(connection);
                } catch (Exception loadFailure) {
                    System.out.println("[KB] Can't load ruleset " + rs.getString("ruleset") + " level " + rs.getInt("level") + " from DB: " + loadFailure.getMessage() + "[" + loadFailure.getClass() + "]" + loadFailure.getStackTrace()[0]);
                    System.out.println("[KB] Lots with this ruleset will not be editable until you fix the error.");
                    ruleset = new InvalidRuleset(rs.getString("ruleset"), rs.getInt("level"));
                }
                // Rulesets are grouped by name, with one list entry per level.
                List<Ruleset> thisNameRulesets = rulesets.get(ruleset.getName());
                if (thisNameRulesets == null) {
                    rulesets.put(ruleset.getName(), new ArrayList<>());
                    thisNameRulesets = rulesets.get(ruleset.getName());
                }
                thisNameRulesets.add(ruleset);
            }
            // A level added later takes its place by level, as at a fresh load.
            rulesets.values().forEach(levels -> levels.sort(Comparator.comparingInt(Ruleset::getLevel)));
        } catch (SQLException e) {
            System.out.println("Could not load rulesets: " + e.getMessage());
        }
    }
    
    // This will generate a timestamp for the current system time.
    public static int getTimestamp() {
        // Whole seconds since the epoch, truncated to int.
        return (int)(System.currentTimeMillis() / 1000L);
    }
    
    // Queues a database operation to be executed on the database updater thread.
    public void queueDatabaseOperation(DatabaseOperation dbo) {
        updaterThread.queue(dbo);
    }
    
    public void deregister() {
        System.out.println("[KB] Deregistering KBHelper. Waiting for scheduled database operations to finish.");
        for (Player p : Bukkit.getOnlinePlayers()) {
        	removePlayerSession(p.getUniqueId());
        }
        // First wait up to 10 seconds for the queue to drain after the finish signal. Then
        // interrupt and wait up to 10 more, and stop the thread only as a last resort, so shutdown
        // can take up to about 20 seconds.
        updaterThread.signalToFinish();
        if (updaterThread.isAlive()) {
            try {
                System.out.println("[KB] Waiting 10 seconds for pending database updates to finish.");
                updaterThread.join(10000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        updaterThread.interrupt();
        try {
            updaterThread.join(10000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (updaterThread.isAlive()) {
            System.out.println("[KB] Had to kill the database updater thread!");
            updaterThread.stop();
        }
        System.out.println("[KB] Finished.");
    }
    
    public boolean isActiveInWorld(UUID worldUUID) {
        for (int i = 0; i < this.worlds.length; i++) {
            // worldUUID must not be null, since equals is called on it.
            if (worldUUID.equals(this.worlds[i])) {
                return true;
            }
        }
        return false;
    }
    
    // Returns the running Bukkit Plugin object.
    public Plugin getPluginInstance() {
        return this.plugin;
    }
    
    public void createLot(Player creator, Player designatedOwner, Block interactBlock, Ruleset ruleset, int price, int pricexp, Vector min, Vector max) {
        // applies sanitization:
        Validate.isTrue(price >= 0);
        Validate.isTrue(pricexp >= 0);
        Validate.notNull(interactBlock);
        Validate.notNull(creator);
        
        // Queue; might take some time to be executed! Do NOT assume the lot to be created in the database straightaway if you queue it here!
        this.queueDatabaseOperation(new CreateLotOperation(
            new CreateLotCallback(creator, this, designatedOwner), interactBlock.getWorld().getName(), ruleset, price, pricexp, interactBlock.getX(), interactBlock.getY(), interactBlock.getZ(), min.getBlockX(), min.getBlockY(), min.getBlockZ(), max.getBlockX(), max.getBlockY(), max.getBlockZ()
        ));
    }

    @Override
    public void createLot(Player creator, Player designatedOwner, Block interactBlock, Ruleset ruleset, int price, int pricexp) throws IllegalArgumentException {
        if (interactBlock == null || ruleset == null) throw new IllegalArgumentException();
        // The lot box is derived by tracing the ground from the column under the interact block.
        // The floor sits getControlBlockHeight() below the interact block, and the box spans
        // getMaxBuildingDepth() below to getMaxBuildingHeight() above that floor. Example:
        // interact block at y=70, control height 1, depth 5, height 20 gives floorY 69, minY 64,
        // maxY 89.
        int floorY = interactBlock.getLocation().getBlockY() - ruleset.getControlBlockHeight();
        int minY = floorY - ruleset.getMaxBuildingDepth();
        int maxY = floorY + ruleset.getMaxBuildingHeight();
        
        Block edge = interactBlock.getWorld().getBlockAt(interactBlock.getX(), floorY, interactBlock.getZ());
        // Walk -X while the block is a ground block. Each scan stops only at the first non-ground
        // block, then steps back one so the bound lands on the last ground block.
        while (ruleset.getGroundBlocks().appliesTo(new MaterialData(edge.getType()))) {
            edge = edge.getRelative(-1, 0, 0);
        }

        edge = edge.getRelative(1, 0, 0);
        int minX = edge.getX();
        // The Z scan runs from the minX column, not from the interact block, so the edges are
        // traced from a corner of the ground area.
        while (ruleset.getGroundBlocks().appliesTo(new MaterialData(edge.getType()))) {
            edge = edge.getRelative(0, 0, -1);
        }

        edge = edge.getRelative(0, 0, 1);
        int minZ = edge.getZ();
        // maxX is measured along the minZ row and maxZ along the maxX column. The box follows
        // these traced edges and assumes the ground area is a rectangle.
        while (ruleset.getGroundBlocks().appliesTo(new MaterialData(edge.getType()))) {
            edge = edge.getRelative(1, 0, 0);
        }

        edge = edge.getRelative(-1, 0, 0);
        int maxX = edge.getX();
        while (ruleset.getGroundBlocks().appliesTo(new MaterialData(edge.getType()))) {
            edge = edge.getRelative(0, 0, 1);
        }
        
        edge = edge.getRelative(0, 0, -1);
        int maxZ = edge.getZ();
        
        createLot(creator, designatedOwner, interactBlock, ruleset, price, pricexp, new Vector(minX, minY, minZ), new Vector(maxX, maxY, maxZ));
    }
}
