/*
 * Enforces build and interaction rules through Bukkit event handlers and carries out the lot
 * actions that players trigger with blocks. Handlers at HIGHEST priority cancel actions for
 * players who lack the kab.* permissions. Because Bukkit calls HIGHEST after LOW, those checks
 * decide last, while the LOW handlers ask the player's UserSession from the LotManager whether a
 * block may be changed. Joining and quitting register and drop players in the LotManager, which
 * the session lookups in the other handlers rely on. The lastclick map serves as the shared 500 ms
 * timer for both the sneak-click item trade and the two-break lot destruction.
 */
package de.lanribex.kb2.listeners;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.Main;
import de.lanribex.kb2.api.UserSession;
import de.lanribex.kb2.models.Area;
import de.lanribex.kb2.models.PermissionResolutionResult;
import de.lanribex.util.InventoryHelper;
import de.lanribex.util.LanguageManager;
import de.lanribex.util.WorldUtil;
import de.lanribex.util.configManager;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryHolder;

public class BlockListener implements Listener {
    Main plugin;
    LotManager helper;
    /**
     * Holds the last click or break time per player, in milliseconds from
     * System.currentTimeMillis; onClickPlayer and onBlockBreak both read and write it.
     */
    public Map<Player,Long> lastclick = new HashMap<Player, Long>();

    public BlockListener(Main plugin) {
        this.plugin = plugin;
        // The LotManager is fetched only once, so plugin.getHelper() must already return it when
        // this listener is built.
        helper = plugin.getHelper();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        helper.deregisterPlayer(event.getPlayer());
        // Removing the timer entry keeps players who have left from staying as keys in the map.
        lastclick.remove(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        helper.registerPlayer(event.getPlayer());
    }

    /**
     * Cancels block damage for anyone without kab.build, so such players cannot begin mining at
     * all.
     */
    @EventHandler (priority = EventPriority.HIGHEST)
    public void onBlockDamage(BlockDamageEvent event) { // ##########Verhindert Zerstören von unberechtigten Spielern#########
        Player player = event.getPlayer();
        if (!player.hasPermission("kab.build")) {
            event.setCancelled(true);
            LanguageManager.getInstance().sendMessage(player, "no_buildpermissions");
            return;
        }
    }


    @EventHandler (priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) { // ##########Verhindert Tauschen von unberechtigten Spielern#########
        // Only Player clickers are checked; any other HumanEntity passes untouched.
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player) event.getWhoClicked();
            if (!player.hasPermission("kab.build")) {
                event.setCancelled(true);
                LanguageManager.getInstance().sendMessage(player, "no_interactperm");
                return;
            }
        }
    }


    /**
     * Being HIGHEST, this cancel for players without kab.build runs after the LOW onBlockPlace and
     * overrides anything that handler allowed.
     */
    @EventHandler (priority = EventPriority.HIGHEST)
    public void onBlockPlaceGuest(BlockPlaceEvent blockplaceevent) { // ##########Verhindert bauen von unberechtigten Spielern#########
        Player player = blockplaceevent.getPlayer();
        if (!player.hasPermission("kab.build")) {
            blockplaceevent.setCancelled(true);
            LanguageManager.getInstance().sendMessage(player, "no_buildpermissions");
            return;
        }
    }


    /**
     * Runs after the LOW onBlockBreak, so a player without kab.build is refused even where the lot
     * rules would permit the break.
     */
    @EventHandler (priority = EventPriority.HIGHEST)
    public void onBlockBreakGuest(BlockBreakEvent blockbreakevent) { // ##########Verhindert abbauen von unberechtigten Spielern#########
        Player player = blockbreakevent.getPlayer();
        if (!player.hasPermission("kab.build")) {
            blockbreakevent.setCancelled(true);
            LanguageManager.getInstance().sendMessage(player, "no_buildpermissions");
            return;
        }
    }


    /**
     * Checks kab.interact rather than kab.build. Because it runs after the LOW
     * onPlayerInteractEvent, its cancel overrides that handler's setCancelled(false) calls.
     */
    @EventHandler (priority = EventPriority.HIGHEST)
    public void onPlayerInteractEventGuest(PlayerInteractEvent event) { // ##########Verhindert Interaktion von unberechtigten Spielern mit Objekten#########
        Player player = event.getPlayer();
        if (!player.hasPermission("kab.interact")) {
            event.setCancelled(true);
            LanguageManager.getInstance().sendMessage(player, "no_interactperm");
            return;
        }
    }

    /**
     * Lets a sneaking player hand the item in their hand to another player by right-clicking them.
     * Both players need kb.trade.
     */
    @EventHandler
    public void onClickPlayer(PlayerInteractEntityEvent event) {

        if (!(event.getRightClicked() instanceof Player)) return; // #### Return falls rigt click NICHT "spieler" ####

        Player giver = event.getPlayer();

        Player receiver = (Player)event.getRightClicked();

        if ( (giver == null) || (receiver == null)) {
            return;
        }

        if (event.getPlayer().isSneaking()) {
            if (!(giver.hasPermission("kb.trade") && receiver.hasPermission("kb.trade") )) {
                // Spieler darf nicht Traiden

                LanguageManager.getInstance().sendMessage(giver, "no_tradeperms");
                return;
            }
        }

        // Clicks made without sneaking leave the event alone; only sneaking clicks reach the trade
        // below.
        if (!event.getPlayer().isSneaking()) return;

        // An event that is already cancelled skips the trade entirely.
        if (!event.isCancelled())
        {
            Long lc = lastclick.get(giver);
            // Applies a 500 ms cooldown per giver. Clicks at 1000 ms and 1300 ms differ by 300, so
            // the second one only cancels the event and moves nothing.
            if ( lc == null || Math.abs(System.currentTimeMillis() - lc) >= 500 ) {
                Material item = (giver.getItemInHand().getType());

                // firstEmpty returns -1 when no slot is free. The trade then only reports the full
                // inventory, but the timer below is still set.
                if (receiver.getInventory().firstEmpty() == -1) {
                    LanguageManager.getInstance().sendMessage(giver, "error_inv_full", receiver.getName());
                }else
                if (giver.getInventory().contains(item)) {
                    receiver.getInventory().addItem(event.getPlayer().getItemInHand());
                    giver.getInventory().removeItem(event.getPlayer().getItemInHand());
                }
                event.setCancelled(true);
                lastclick.put(giver, System.currentTimeMillis());
                return;
            } else
            {
                event.setCancelled(true);
            }
        }
        return;
    }



    /**
     * When the doPiston setting is 1, keeps the pushes of a piston that stands inside a lot within
     * that lot. Pistons outside every lot are not restricted.
     */
    @EventHandler (priority = EventPriority.LOW)
    public void onPiston(BlockPistonExtendEvent event)
    {
        if (configManager.getDoPiston() != 1)
            return;

        Area area = helper.getAreaByLocation(event.getBlock().getLocation());
        if (area != null) {
            List<Block> blocks = event.getBlocks();
            // The cell directly in front of the piston, where the head moves, must lie inside the
            // area.
            if (!area.isInside(event.getBlock().getRelative(event.getDirection()).getLocation())) {
                event.setCancelled(true);
                return;
            }
            // Each pushed block moves one step in the piston's direction, so its neighbour in that
            // direction is the target that must stay inside the area.
            for (Block b : blocks) {
                if (!area.isInside(b.getRelative(event.getDirection()).getLocation())) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * Runs at LOW and skips events that are already cancelled. The session decides whether the
     * placed block is allowed; a denial is cancelled and, when interact messages are on, reported
     * with the result's language tag wrapped in the prr_frame message.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent blockplaceevent) { // ##########Verhindert Interaktion von unberechtigten Spielern mit Objekten#########
        Player player = blockplaceevent.getPlayer();
        UserSession playerSession = helper.getPlayerSession(player.getUniqueId());
        PermissionResolutionResult result = playerSession.canBuildHere(blockplaceevent.getBlock(), false);
        if (!result.isAllowed())
        {
            blockplaceevent.setCancelled(true);
            if (configManager.getInteractMessage() == 1) {
                LanguageManager.getInstance().sendMessage(player, "prr_frame", "#" + result.getLanguageTag());
            }
            return;
        }

        // Only allowed placements reach this point and record the block in the session.
        playerSession.updateBlock(blockplaceevent.getBlock());

        // When doSign is 1, a sign post or wall sign placed against an interact block refreshes
        // the lot's sign. The area is looked up at the sign first, and at the block it was placed
        // against if the sign's own spot has no area.
        if ( (configManager.getDoSign() == 1) && (!blockplaceevent.isCancelled()) &&
                (blockplaceevent.getBlockAgainst() != null) &&
                (blockplaceevent.getBlock() != null) &&
                ((blockplaceevent.getBlockAgainst().getType() == configManager.getInteractBlock()) ) &&
                (blockplaceevent.getBlock().getType() == Material.SIGN_POST || blockplaceevent.getBlock().getType() == Material.WALL_SIGN)
                ) {
            Area area =  helper.getAreaByLocation(blockplaceevent.getBlock().getLocation());
            if ( (area == null) && (blockplaceevent.getBlockAgainst() != null) ){
                area = helper.getAreaByLocation(blockplaceevent.getBlockAgainst().getLocation());
            }
            if (area != null) {
                blockplaceevent.setCancelled(false);
                final Area ar = area;
                // updateSign is scheduled 20 ticks later, so it runs after the placement has
                // completed rather than inside this event.
                Bukkit.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                    public void run() {
                        ar.updateSign();
                    }
                }, 20L);
            }
        }
    }

    /**
     * Unlike onBlockPlace, this handler also runs for events that are already cancelled. A denial
     * sends the result's language tag directly, without the prr_frame wrapper.
     */
    @EventHandler (priority = EventPriority.LOW)
    public void onBlockBreak(BlockBreakEvent blockbreakevent) { //  ##########Verhindert Interaktion von unberechtigten Spielern mit Objekten#########
        Player player = blockbreakevent.getPlayer();
        UserSession playerSession = helper.getPlayerSession(player.getUniqueId());
        PermissionResolutionResult result = playerSession.canBuildHere(blockbreakevent.getBlock(), false);
        if (!result.isAllowed())
        {
            blockbreakevent.setCancelled(true);
            if (configManager.getInteractMessage() == 1) {
                LanguageManager.getInstance().sendMessage(player, result.getLanguageTag());
            }
            return;
        }

        // A sponge resting on an interact block cannot be broken, even by players who passed the
        // build check.
        if ( (blockbreakevent.getBlock().getType() == Material.SPONGE) &&
             (blockbreakevent.getBlock().getRelative(BlockFace.DOWN).getType() == configManager.getInteractBlock())) {
            blockbreakevent.setCancelled(true);
            return;
        }

        Block b = blockbreakevent.getBlock();
        // Only breaking an interact block can destroy a lot; every other allowed break ends here.
        if (b.getType() != configManager.getInteractBlock())
            return;

        // Players without canCreateLots or kb.destroylot break the interact block like any other
        // allowed block, and no lot is destroyed.
        if (playerSession.canCreateLots() && player.hasPermission("kb.destroylot")) {

            // The time is stored before the check. A break goes through only as the confirming
            // second one, within 500 ms of the previous break; otherwise it is cancelled.
            Long lc = lastclick.get(blockbreakevent.getPlayer());
            lastclick.put(blockbreakevent.getPlayer(), System.currentTimeMillis());
            // For breaks at 0 ms and 300 ms, the first finds no earlier time and is cancelled. The
            // second sees 300, which is not above 500, so it goes on to destroy the lot.
            if (lc == null || Math.abs(System.currentTimeMillis()-lc) > 500) {
                blockbreakevent.setCancelled(true);
                return;
            }

            int id = helper.getIdByInteractBlock(b);
            // An id of 0 is treated as no lot, so nothing is destroyed and the break proceeds.
            if (id != 0) {
                helper.destroyLot(id);
                LanguageManager.getInstance().sendMessage(player, "lot_destroyed");
            }
        }
        return;
    }


    /**
     * Handles clicks on blocks: chest access for kb.nochest players, sign refresh, minecart and
     * boat use, plain block use, and the lot info shown when an interact block is clicked. A click
     * with no block returns at once.
     */
    @EventHandler (priority = EventPriority.LOW)
    public void onPlayerInteractEvent(PlayerInteractEvent event) { // ##########Verhindert Interaktion von unberechtigten Spielern mit Objekten#########
        Player player = event.getPlayer();
        UserSession session = helper.getPlayerSession(player.getUniqueId());
        Block block = event.getClickedBlock();
        if (block == null) return;
        Material clickedType = block.getType();

        if (block.getType() == Material.AIR)
            return;

        // Containers are checked only for players who have kb.nochest but not kb.chest; such
        // players need canBuildHereData on the block to open it.
        if ((block.getState() instanceof InventoryHolder) && player.hasPermission("kb.nochest") && !player.hasPermission("kb.chest")) {
            // Dieser Block ist etwas wie eine Kiste, die man öffnen kann

            PermissionResolutionResult result = session.canBuildHereData(block, true);
            if (!result.isAllowed())
            {
                // spieler darf alleine deswegen nicht nierein. Kisten Öffnen Rechte?!
                LanguageManager.getInstance().sendMessage(player, "rank_prohibits_chests_doors_whatever");
                event.setCancelled(true);
                return;
            }
        } else { // Kein Inventar Block, spieler wollte entweder schild oder irgendein anderes material
            // A right-click on a sign, or on a minecart-transport block while holding a minecart,
            // is uncancelled whatever the lot rights are. The HIGHEST guest handler still cancels
            // it for players without kab.interact.
            if ((event.getAction() == Action.RIGHT_CLICK_BLOCK)
                && ((InventoryHelper.isSign(clickedType)
                    || ((player.getItemInHand().getType() == Material.MINECART) && (InventoryHelper.isMinecartTransportationBlock(clickedType)))))
                ) //Hier wird überprüft ob der spieler nen Schild anklickt
            {
                event.setCancelled(false);
                if ((InventoryHelper.isSign(clickedType)) && (configManager.getDoSign() == 1)) //Hier wird überprüft ob es sich um das Updaten von Schildern handelt
                {
                    // The interact block near the clicked sign identifies the lot whose sign gets
                    // refreshed.
                    Block nearSign = WorldUtil.near(event.getClickedBlock(), configManager.getInteractBlock());
                    if (nearSign != null) {
                        Area area = helper.getAreaByLocation(nearSign.getLocation());
                        if (area != null)
                            area.updateSign();
                    }
                }
                return;
            } else
            if ((event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) && (player.getItemInHand().getType() == Material.BOAT) )
            { // ##########BOOT CHECK#########
                // getTargetBlock traces at most 5 blocks, passing through the listed block ids.
                // Using the boat is allowed only when the first other block hit is water.
                HashSet<Byte> ignore = new HashSet<Byte>();
                ignore.add((byte) 0);
                ignore.add((byte) Material.TORCH.getId());
                ignore.add((byte) Material.WALL_SIGN.getId());
                ignore.add((byte) Material.SIGN_POST.getId());
                Block b = player.getTargetBlock(ignore, 5);

                if (b != null) {
                    if (b.getType() == Material.WATER || b.getType() == Material.STATIONARY_WATER) {
                        event.setCancelled(false);
                    } else {
                        event.setCancelled(true);
                    }
                } else {
                    event.setCancelled(true);
                }
                return;
            }

            // Clicks on any block other than the interact block: kb.interact allows them outright;
            // otherwise the player needs build rights on the block or on the one above it.
            if (   ((event.getAction() == Action.RIGHT_CLICK_BLOCK) || (event.getAction() == Action.LEFT_CLICK_BLOCK)) && (event.getClickedBlock().getType() != configManager.getInteractBlock()))
            {
                if (event.getPlayer().hasPermission("kb.interact"))
                {
                    return;
                } else {
                    // Checking the block above means that for a clicked block at y=64, build
                    // rights at y=65 alone are enough.
                    boolean canBuildUp = session.canBuildHere(block.getRelative(BlockFace.UP), true).isAllowed();
                    boolean canBuild = session.canBuildHere(block, true).isAllowed();

                    if (!canBuildUp && !canBuild) {
                        event.setCancelled(true);
                        if (configManager.getInteractMessage() == 1) {
                            LanguageManager.getInstance().sendMessage(player, "no_interact_on", new String[]{Integer.toString(block.getX()), Integer.toString(block.getY()), Integer.toString(block.getZ())});
                        }
                    }
                    return;
                }
            }

            // A click on the interact block without sneaking shows the lot information, and the
            // event is cancelled. Sneaking clicks fall through unchanged.
            if (block.getType() == configManager.getInteractBlock())
            if (!event.getPlayer().isSneaking())
            {
                UserSession playerSession = helper.getPlayerSession(event.getPlayer().getUniqueId());
                if ( player.hasPermission("kb.select.block") ) {
                    playerSession.updateBlock(event.getClickedBlock());
                }
                event.setCancelled(true);
                int id = helper.getIdByInteractBlock(block);
                if (id != 0) {
                    Area lot = helper.getArea(id);
                    if (lot != null)
                    {
                        playerSession.updateBlock(event.getClickedBlock());
                        // The description line is sent only when the ruleset has a non-empty name.
                        if (lot.getRuleset().getName().length() > 0) {
                            String[] params = new String[6];
                            params[0] = lot.getOwnerName();
                            params[1] = lot.getRuleset().getName();
                            params[2] = lot.getRuleset().getGroup();
                            params[3] = Integer.toString(lot.getRuleset().getMaxBuildingHeight());
                            params[4] = Integer.toString(lot.getRuleset().getMaxBuildingDepth());
                            params[5] = Integer.toString(lot.getRuleset().getRent(lot.getPrice()));
                            LanguageManager.getInstance().sendMessage(player, "lot_description", params);
                        }

                        // Label shown for the lot: the group if one is set, else the ruleset name,
                        // else OnlyBlock when the name is empty too. For example, group "" and
                        // name "Park" give Park.
                        String typ = "";
                        if (lot.getRuleset().getGroup().length() > 0)
                            typ = lot.getRuleset().getGroup();
                        else
                        if (lot.getRuleset().getName().length() == 0)
                            typ = "OnlyBlock";
                        else
                            typ = lot.getRuleset().getName();

                        if (!lot.hasOwner()) {
                            // An unowned lot shows three sale lines with price and pricexp when
                            // its ruleset allows buying.
                            if (lot.getRuleset().isBuyingAllowed()) {
                                String[] params = new String[]{typ, Integer.toString(lot.price), Integer.toString(lot.pricexp)};
                                LanguageManager.getInstance().sendMessage(player, "lot_for_sale_1", params);
                                LanguageManager.getInstance().sendMessage(player, "lot_for_sale_2", params);
                                LanguageManager.getInstance().sendMessage(player, "lot_for_sale_3", params);
                            } else {
                                LanguageManager.getInstance().sendMessage(player, "lot_not_for_sale");
                            }
                        } else {
                            if (lot.isOwner(event.getPlayer())) {
                                // The third parameter is NOSELL when selling is not allowed, and
                                // empty otherwise.
                                String[] params = new String[]{Integer.toString(lot.getLevel()), typ, (lot.getRuleset().isSellingAllowed() ? "" : "NOSELL")};
                                LanguageManager.getInstance().sendMessage(player, "sell_description_1", params);
                                LanguageManager.getInstance().sendMessage(player, "sell_description_2", params);
                            } else {
                                String[] params = new String[]{Integer.toString(lot.paid), typ, Integer.toString(lot.getLevel()), lot.getOwnerName()};
                                LanguageManager.getInstance().sendMessage(event.getPlayer(), "buyinfo_1", params);
                                // lastonline and kaufzeit hold seconds. Multiplying by the long
                                // 1000L gives the milliseconds DateFormat expects, computed as a
                                // long, so a stored 60 becomes 60000 ms.
                                long millis = 1000L * lot.lastonline;
                                String date = DateFormat.getDateInstance().format(millis);
                                millis = 1000L * lot.kaufzeit;
                                String date2 = DateFormat.getDateInstance().format(millis);
                                LanguageManager.getInstance().sendMessage(event.getPlayer(), "buyinfo_2", new String[]{date, date2});
                            }
                        }
                        return;
                    }
                }
                return;
            }
        }
    }
}
