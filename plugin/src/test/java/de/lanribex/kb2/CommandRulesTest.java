/*
 * Drives the server harness with scripted commands and checks what players are told, their money
 * and XP, columns of the lot tables and the lots held in memory. column reads one column of the
 * main table for a lot, assertBlock compares a block's type and data value, and assertRefused has
 * bob select a lot and try to buy it, then checks the reason given and that nothing was taken.
 */
package de.lanribex.kb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

class CommandRulesTest extends ServerHarness {
    /**
     * The column name is set in backquotes because names such as level are read this way; an SQL
     * NULL comes back as null.
     */
    private Object column(String name, int id) throws SQLException {
        return query("SELECT `" + name + "` FROM " + table("") + " WHERE id=?", id);
    }

    private void assertBlock(Material type, int data, int x, int y, int z) {
        Block b = console.world().getBlockAt(x, y, z);
        // The type and data are compared as one string, so a failure shows both together with the
        // coordinates.
        assertEquals(type + ":" + data, b.getType() + ":" + b.getData(), x + " " + y + " " + z);
    }

    private void assertRefused(int id, String reason, int money, int xp) throws SQLException {
        // The wait lets the queued database work and its callbacks finish before the messages are
        // read.
        run("bob /selectlot " + id, "bob /buylot", "wait 4");
        String said = toldText("bob");
        assertTrue(said.contains(reason), said);
        assertEquals(money, console.economy().getBalance("bob"));
        assertEquals(xp, player("bob").getTotalExperience());
    }

    // Each refusal of buylot names its reason, takes no money or XP and leaves the lot unowned.
    @Test
    void buylotRefusals() throws Exception {
        // This lot asks for 30 XP; the bob balances and XP values below are set to fall short of
        // each requirement in turn.
        int id = makeLot("priceexp 30");
        // A second lot, which is given to bob so that he already owns one when the limit of one
        // lot per player is checked.
        run("fill 10 60 10 14 60 14 STONE", "set 12 61 12 BEDROCK", "click admin right 12 61 12", "admin /makesell 100", "wait 10");
        int owned = lastId();
        run("join bob", "money bob 50", "xp bob 10", "admin /selectlot " + owned, "admin /givelot bob");
        // The console selects ruleset town, and the editor changes below act on it.
        run("/selectruleset town", "/ruleseteditor set buying-allowed false");
        assertRefused(id, "cannot be bought", 50, 10);
        run("/ruleseteditor set buying-allowed true");
        // Bob's 50 is under the lot's price, so the money check refuses him.
        assertRefused(id, "do not have enough money", 50, 10);
        run("money bob 500", "/ruleseteditor set acquisition kb.buy.town");
        assertRefused(id, "may not buy this lot (needs kb.buy.town)", 500, 10);
        run("perm bob kb.buy.town true");
        // Bob has the permission now, but 10 XP is short of the 30 the lot asks.
        assertRefused(id, "do not have enough XP", 500, 10);
        // Written straight to the table, so the reload below is needed before the loaded rulesets
        // see the limit.
        update("UPDATE " + table("_rules") + " SET maxlotsperplayer=1");
        run("xp bob 40", "/kbreload");
        assertRefused(id, "already own the maximum of 1 lots", 500, 40);
        assertNull(column("ownerid", id));
        assertFalse(plugin.getHelper().getArea(id).hasOwner());
        // The lot given to bob is refused as already sold, and its buyer column keeps bob.
        assertRefused(owned, "already sold", 500, 40);
        assertEquals("bob", column("buyer", owned));
    }

    // selllot offers floor((price + default prices of levels current..2) * cansell/100); "yes" frees the lot at level 1.
    @Test
    void selllotPriceOverLevels() throws Exception {
        // The offer checked below is 66 = floor((100 + 50 + 30) * 37 / 100) = floor(66.6): it
        // takes the lot price of 100 and the prices of levels 3 and 2 (50 and 30), and applies the
        // cansell of 37 from level 3; the 1000 given to makeLot does not enter.
        int id = makeLot("price 1000");
        run("/rulesetadd town 2", "/rulesetadd town 3", "join bob", "admin /selectlot " + id, "admin /givelot bob");
        update("UPDATE " + table("_rules") + " SET price=30 WHERE level=2");
        update("UPDATE " + table("_rules") + " SET price=50, cansell=37 WHERE level=3");
        // The level is set in the table directly, and /kbreload loads the lot again at level 3.
        update("UPDATE " + table("") + " SET level=3 WHERE id=?", id);
        run("/kbreload", "bob /selectlot " + id, "bob /selllot");
        assertTrue(toldText("bob").contains("changes your balance by 66 Dollars"));
        // Bob got the lot through givelot and paid nothing, and selllot without yes only makes the
        // offer, so his balance stays 0.
        assertEquals(0.0, console.economy().getBalance("bob"));
        run("bob /selllot yes", "wait 10");
        // Selling resets the lot to level 1.
        assertEquals(1, column("level", id));
    }

    // A floor of mixed blocks is stored block by block, and givelot's clearing puts it back.
    @Test
    void floorStoredBlockByBlockAndRestored() throws Exception {
        makeLot();
        // The stone covers x 20..25 and z 0..3 at y 60, which is 6 by 4, or 24 floor blocks.
        run("fill 20 60 0 25 60 3 STONE", "set 23 60 3 WOOL:14", "set 22 61 2 BEDROCK",
                "click admin right 22 61 2", "admin /makesell 100", "wait 10");
        int mixed = lastId();
        String[] floor = ((String) query("SELECT floor FROM " + table("_floors") + " WHERE id=?", mixed)).split(";");
        // Stored row by row, z first and then x: the block at (23, 3) sits at 3 * 6 + (23 - 20) =
        // 21, and (22, 3) at 20.
        assertEquals(24, floor.length);
        assertEquals("35,14", floor[21]);
        assertEquals("1,0", floor[20]);
        // Two floor blocks are changed before givelot with no player clears the lot; the clearing
        // puts them back and leaves the interact block at 22 61 2.
        run("set 23 60 3 STONE", "set 20 60 0 DIRT", "admin /selectlot " + mixed, "admin /givelot", "wait 10");
        assertBlock(Material.WOOL, 14, 23, 60, 3);
        assertBlock(Material.STONE, 0, 20, 60, 0);
        assertBlock(Material.BEDROCK, 0, 22, 61, 2);
    }

    // rulesetadd answers a level that is not a whole number or under 1 in words.
    @Test
    void rulesetaddRefusesBadLevels() {
        // One argument is not a number and the other is under 1.
        run("/rulesetadd town two", "/rulesetadd town 0");
        assertEquals(List.of("Please give a whole number.", "The level has to be 1 or more."), told("console"));
    }

    // A ruleset selected before another is added is still the one loaded, so it can be deleted.
    @Test
    void rulesetaddKeepsLoadedRulesets() {
        run("/rulesetadd old 1");
        // The ruleset selected first is still the loaded one after another ruleset is added, so
        // the delete below finds it.
        run("/selectruleset old", "/rulesetadd newer 1");
        run("/ruleseteditor delete");
        assertTrue(told("console").contains("The ruleset was deleted."));
    }

    // selectruleset's position is clamped: past the end gives the last level, 0 or less the first.
    @Test
    void selectrulesetClampsPosition() {
        run("/rulesetadd town 1", "/rulesetadd town 2", "/rulesetadd town 3");
        // Discards the replies to rulesetadd so the check below sees only the replies to
        // selectruleset.
        told("console");
        // Position 9 is past the three levels and gives level 3; position 0 gives level 1.
        run("/selectruleset town 9", "/selectruleset town 0");
        assertEquals(List.of("Ruleset town, level 3 selected.", "Ruleset town, level 1 selected."), told("console"));
    }
}
