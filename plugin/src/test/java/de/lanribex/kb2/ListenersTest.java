/*
 * Exercises the plug-in's event listeners end to end: each test sends console lines through the
 * harness and then checks blocks in the world, messages the players were told, session state or
 * database rows. Most tests start from the harness's lot on the stone floor -5..5 at y 60 with its
 * interact block at 0 61 0, so coordinates beyond 5 lie outside any lot. The cancelled helper runs
 * one line and reads its cancellation from standard output; the other tests rely on run's trailing
 * wait for database callbacks to arrive first.
 */
package de.lanribex.kb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.junit.jupiter.api.Test;

import de.lanribex.kb2.api.KrimBuyInterface;
import de.lanribex.kb2.database.operations.DatabaseOperation;
import de.lanribex.util.WorldUtil;

class ListenersTest extends ServerHarness {
    /** Whether the event of the console line was cancelled, read from the console's "[event]" lines. */
    private boolean cancelled(String line) {
        // Standard output is swapped only for this one line and restored in finally, so later
        // output still reaches the real console even if the line throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // console.line is used instead of run so that no wait line follows and the buffer
            // holds only this event's output.
            console.line(line);
        } finally {
            System.setOut(out);
        }
        return buf.toString().contains("Event cancelled");
    }

    // Quit drops the session; join makes a new one with the player's lots loaded.
    @Test
    void joinLoadsLotsQuitDropsSession() throws Exception {
        bobsLot();
        UUID uuid = player("bob").getUniqueId();
        // Quitting must drop the session, so the later non-null session can only come from the
        // join.
        run("quit bob");
        assertNull(plugin.getHelper().getPlayerSessionSoft(uuid));
        run("join bob");
        // 1 61 1 lies inside bob's lot, so the placement only succeeds if the join loaded his lots
        // into the new session.
        run("place bob 1 61 1 DIRT");
        assertNotNull(plugin.getHelper().getPlayerSessionSoft(uuid));
        assertEquals(Material.DIRT, at(1, 61, 1));
        assertEquals("bob", query("SELECT name FROM " + table("_players") + " WHERE uuid=?", uuid.toString()));
    }

    // Breaking inside one's own lot works, outside any lot it is refused.
    @Test
    void breaksInOwnLotOnly() throws Exception {
        bobsLot();
        // 9 60 9 lies beyond the floor's edge at 5, so it is in no lot, while 2 60 2 is inside
        // bob's lot.
        run("set 9 60 9 STONE", "break bob 2 60 2", "break bob 9 60 9");
        assertEquals(Material.AIR, at(2, 60, 2));
        assertEquals(Material.STONE, at(9, 60, 9));
        assertTrue(toldText("bob").contains("outside your lots"));
    }

    // The interact block shows the lot for sale, to its owner, and to someone else.
    @Test
    void interactBlockShowsLotInfo() throws Exception {
        int id = makeLot();
        run("join bob", "click bob right 0 61 0");
        assertTrue(toldText("bob").contains("is for sale"));
        // The wait lets the purchase reach the database and call back before carl joins and the
        // clicks are made.
        run("money bob 500", "bob /selectlot " + id, "bob /buylot", "wait 10", "join carl");
        // Clears bob's earlier messages so the next check sees only the reply to his click.
        told("bob");
        run("click bob right 0 61 0", "click carl right 0 61 0");
        assertTrue(toldText("bob").contains("You own this lot"));
        assertTrue(toldText("carl").contains("belongs to bob"));
    }

    // Signs are refreshed, chests guarded by kb.nochest, boats need water, other blocks need a lot.
    @Test
    void interactsWithSignsChestsBoatsAndBlocks() throws Exception {
        bobsLot();
        Block signBlock = WorldUtil.near(console.world().getBlockAt(0, 61, 0), Material.WALL_SIGN);
        Sign sign = (Sign) signBlock.getState();
        // The first line is overwritten so the following check can only pass if carl's click
        // rewrote the sign.
        sign.setLine(0, "stale");
        sign.update();
        run("join carl", "click carl right " + signBlock.getX() + " " + signBlock.getY() + " " + signBlock.getZ());
        assertEquals("[Sold]", ((Sign) signBlock.getState()).getLine(0));
        // 8 61 8 is outside the lot and 2 61 2 is inside bob's lot; both players hold kb.nochest,
        // so only the lot decides the outcome.
        run("set 8 61 8 CHEST", "set 2 61 2 CHEST", "perm carl kb.nochest true", "perm bob kb.nochest true");
        assertTrue(cancelled("click carl right 8 61 8"));
        assertTrue(toldText("carl").contains("may not open"));
        assertFalse(cancelled("click bob right 2 61 2"));
        // The boat case is decided by the block being looked at: water at 0 62 3 is allowed, stone
        // at 3 62 0 is refused.
        run("set 0 62 3 WATER", "set 3 62 0 STONE", "hold carl BOAT", "look carl 0 62 3");
        assertFalse(cancelled("click carl right 0 62 3"));
        run("look carl 3 62 0");
        assertTrue(cancelled("click carl right 3 62 0"));
        run("hold carl DIRT");
        // 2 60 2 is in bob's lot, so carl is refused and bob, the owner, is not.
        assertTrue(cancelled("click carl left 2 60 2"));
        assertTrue(toldText("carl").contains("may not use the block at 2, 60, 2"));
        assertFalse(cancelled("click bob left 2 60 2"));
    }

    // A piston may not push blocks out of its lot; outside lots pistons are free.
    @Test
    void pistonsStayInTheirLot() throws Exception {
        makeLot();
        // The lot ends at x 5: pushing the stone at 4 keeps it inside, but once 5 is also stone
        // the push would move a block to x 6.
        run("set 3 61 0 PISTON_BASE", "set 4 61 0 STONE", "set 10 61 10 PISTON_BASE", "set 11 61 10 STONE");
        assertFalse(cancelled("piston 3 61 0 EAST"));
        run("set 5 61 0 STONE");
        assertTrue(cancelled("piston 3 61 0 EAST"));
        assertTrue(cancelled("piston 5 61 1 EAST"));
        // The piston at 10 61 10 stands outside every lot, so its push is not checked.
        assertFalse(cancelled("piston 10 61 10 EAST"));
    }

    // A sneaking right-click hands over the held stack; both need kb.trade.
    @Test
    void sneakingRightClickTrades() {
        // Without sneaking the use does not trade, so carl gets nothing.
        run("join bob", "join carl", "hold bob DIAMOND 5", "use bob carl");
        assertFalse(player("carl").getInventory().contains(Material.DIAMOND));
        run("sneak bob true", "perm carl kb.trade false", "use bob carl");
        assertTrue(toldText("bob").contains("not allowed to trade"));
        assertFalse(player("carl").getInventory().contains(Material.DIAMOND));
        run("perm carl kb.trade true", "use bob carl");
        assertTrue(player("carl").getInventory().contains(Material.DIAMOND));
        assertFalse(player("bob").getInventory().contains(Material.DIAMOND));
    }

    // The pre-login writes the new name to the players table before any queued update runs.
    @Test
    void preLoginUpdatesName() throws Exception {
        String uuid = new OfflinePlayer("bob").getUniqueId().toString();
        run("join bob", "quit bob");
        update("UPDATE " + table("_players") + " SET name='old' WHERE uuid=?", uuid);
        CountDownLatch latch = new CountDownLatch(1);
        // This operation blocks the database queue until the latch opens, so any update queued
        // behind it cannot run yet.
        plugin.getHelper().queueDatabaseOperation(new DatabaseOperation(null) {
            public void execute() {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        try {
            // The name is checked while the queue is still blocked, which shows the pre-login
            // writes the name itself rather than queuing it.
            console.line("join bob");
            assertEquals("bob", query("SELECT name FROM " + table("_players") + " WHERE uuid=?", uuid));
        } finally {
            // Opened in finally so the queue is released even when the assertion fails.
            latch.countDown();
        }
    }

    // Other plug-ins find areas and rulesets, hand lots out and free them, and ask sessions.
    @Test
    void lotManagerServesOtherPlugins() throws Exception {
        int id = makeLot();
        run("join bob");
        KrimBuyInterface api = plugin.getHelper();
        UUID uuid = player("bob").getUniqueId();
        Block inside = console.world().getBlockAt(2, 61, 2);
        assertEquals(id, api.getAreaByLocation(inside.getLocation()).getId());
        // 20 61 20 is far outside the floor, so no area is found there.
        assertNull(api.getAreaByLocation(console.world().getBlockAt(20, 61, 20).getLocation()));
        assertEquals(1, api.getRuleset("town", 1).getLevel());
        assertFalse(api.getPlayerSession(uuid).canBuildHere(inside, false).isAllowed());
        api.obtainLot(id, uuid, false);
        // obtainLot and freeLot act through the database, so each is followed by a wait before the
        // session is checked.
        run("wait 10");
        assertTrue(api.getPlayerSession(uuid).canBuildHere(inside, false).isAllowed());
        assertEquals("bob", query("SELECT buyer FROM " + table("") + " WHERE id=?", id));
        api.freeLot(id);
        run("wait 10");
        assertFalse(api.getPlayerSession(uuid).canBuildHere(inside, false).isAllowed());
        assertNull(query("SELECT ownerid FROM " + table("") + " WHERE id=?", id));
    }
}
