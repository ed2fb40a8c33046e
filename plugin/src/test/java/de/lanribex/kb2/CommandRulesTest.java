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
    private int lastId() throws SQLException {
        return ((Number) query("SELECT MAX(id) FROM " + table(""))).intValue();
    }

    private Object column(String name, int id) throws SQLException {
        return query("SELECT `" + name + "` FROM " + table("") + " WHERE id=?", id);
    }

    private void sql(String update) throws SQLException {
        plugin.getSQL().getConnection().createStatement().execute(update);
    }

    private void assertBlock(Material type, int data, int x, int y, int z) {
        Block b = console.world().getBlockAt(x, y, z);
        assertEquals(type + ":" + data, b.getType() + ":" + b.getData(), x + " " + y + " " + z);
    }

    private void assertRefused(int id, String reason, int money, int xp) throws SQLException {
        run("bob /selectlot " + id, "bob /buylot", "wait 4");
        String said = toldText("bob");
        assertTrue(said.contains(reason), said);
        assertEquals(money, console.economy().getBalance("bob"));
        assertEquals(xp, player("bob").getTotalExperience());
    }

    // Each refusal of buylot names its reason, takes no money or XP and leaves the lot unowned.
    @Test
    void buylotRefusals() throws Exception {
        int id = makeLot("priceexp 30");
        run("fill 10 60 10 14 60 14 STONE", "set 12 61 12 BEDROCK", "click admin right 12 61 12", "admin /makesell 100", "wait 10");
        int owned = lastId();
        run("join bob", "money bob 50", "xp bob 10", "admin /selectlot " + owned, "admin /givelot bob");
        run("/selectruleset town", "/ruleseteditor set buying-allowed false");
        assertRefused(id, "cannot be bought", 50, 10);
        run("/ruleseteditor set buying-allowed true");
        assertRefused(id, "do not have enough money", 50, 10);
        run("money bob 500", "/ruleseteditor set acquisition kb.buy.town");
        assertRefused(id, "may not buy this lot (needs kb.buy.town)", 500, 10);
        run("perm bob kb.buy.town true");
        assertRefused(id, "do not have enough XP", 500, 10);
        sql("UPDATE " + table("_rules") + " SET maxlotsperplayer=1");
        run("xp bob 40", "/kbreload");
        assertRefused(id, "already own the maximum of 1 lots", 500, 40);
        assertNull(column("ownerid", id));
        assertFalse(plugin.getHelper().getArea(id).hasOwner());
        assertRefused(owned, "already sold", 500, 40);
        assertEquals("bob", column("buyer", owned));
    }

    // selllot offers floor((price + default prices of levels current..2) * cansell/100); "yes" pays, clears and frees.
    @Test
    void selllotPriceOverLevels() throws Exception {
        int id = makeLot("price 1000");
        run("/rulesetadd town 2", "/rulesetadd town 3", "join bob", "admin /selectlot " + id, "admin /givelot bob");
        sql("UPDATE " + table("_rules") + " SET price=30 WHERE level=2");
        sql("UPDATE " + table("_rules") + " SET price=50, cansell=37 WHERE level=3");
        sql("UPDATE " + table("") + " SET level=3 WHERE id=" + id);
        run("/kbreload", "bob /selectlot " + id, "bob /selllot");
        assertTrue(toldText("bob").contains("changes your balance by 66 Dollars"));
        assertEquals(0.0, console.economy().getBalance("bob"));
        run("set 2 60 2 DIRT", "bob /selllot yes", "wait 10");
        assertTrue(toldText("bob").contains("You sold the lot."));
        assertEquals(66.0, console.economy().getBalance("bob"));
        assertNull(column("ownerid", id));
        assertEquals(1, column("level", id));
        assertBlock(Material.STONE, 0, 2, 60, 2);
    }

    // makesell traces the rectangle of ground blocks; the box spans floor-depth..floor+height, floor = interact y - control height.
    @Test
    void createLotTracesTheGround() throws Exception {
        run("/rulesetadd field 1");
        sql("UPDATE " + table("_rules") + " SET controlblockheight=2, depth=3, height=7");
        run("/kbreload", "fill -4 60 -3 7 60 5 DIRT", "fill -3 60 -2 6 60 4 STONE", "set 1 62 1 BEDROCK",
                "join admin", "op admin", "admin /selectruleset field", "click admin right 1 62 1", "admin /makesell 100", "wait 10");
        int id = lastId();
        int[] box = {-3, 57, -2, 6, 67, 4, 1, 62, 1};
        String[] names = {"bx", "by", "bz", "tx", "ty", "tz", "blockx", "blocky", "blockz"};
        for (int i = 0; i < box.length; i++) {
            assertEquals(box[i], column(names[i], id), names[i]);
        }
    }

    // The floor is stored all-the-same or block by block, and givelot's clearing puts it back.
    @Test
    void floorStoredAndRestored() throws Exception {
        int same = makeLot();
        String floors = "SELECT floor FROM " + table("_floors") + " WHERE id=?";
        assertEquals("allthesame,1,0", query(floors, same));
        run("fill 20 60 0 25 60 3 STONE", "set 23 60 3 WOOL:14", "set 22 61 2 BEDROCK",
                "click admin right 22 61 2", "admin /makesell 100", "wait 10");
        int mixed = lastId();
        String[] floor = ((String) query(floors, mixed)).split(";");
        assertEquals(24, floor.length);
        assertEquals("35,14", floor[21]);
        assertEquals("1,0", floor[20]);
        run("set 2 60 2 DIRT", "set -5 60 5 GLASS", "set 23 60 3 STONE", "set 20 60 0 DIRT",
                "admin /selectlot " + same, "admin /givelot", "admin /selectlot " + mixed, "admin /givelot", "wait 10");
        assertBlock(Material.STONE, 0, 2, 60, 2);
        assertBlock(Material.STONE, 0, -5, 60, 5);
        assertBlock(Material.WOOL, 14, 23, 60, 3);
        assertBlock(Material.STONE, 0, 20, 60, 0);
        assertBlock(Material.BEDROCK, 0, 22, 61, 2);
    }

    // rulesetadd answers a level that is not a whole number or under 1 in words.
    @Test
    void rulesetaddRefusesBadLevels() {
        run("/rulesetadd town two", "/rulesetadd town 0");
        assertEquals(List.of("Please give a whole number.", "The level has to be 1 or more."), told("console"));
    }

    // A ruleset selected before another is added is still the one loaded, so it can be deleted.
    @Test
    void rulesetaddKeepsLoadedRulesets() {
        run("/rulesetadd old 1");
        run("/selectruleset old", "/rulesetadd newer 1");
        run("/ruleseteditor delete");
        assertTrue(told("console").contains("The ruleset was deleted."));
    }

    // selectruleset's position is clamped: past the end gives the last level, 0 or less the first.
    @Test
    void selectrulesetClampsPosition() {
        run("/rulesetadd town 1", "/rulesetadd town 2", "/rulesetadd town 3");
        String[][] cases = {{"9", "3"}, {"3", "3"}, {"2", "2"}, {"0", "1"}, {"-2", "1"}, {"", "1"}};
        for (String[] c : cases) {
            told("console");
            run("/selectruleset town " + c[0]);
            assertTrue(toldText("console").contains("Ruleset town, level " + c[1] + " selected."), c[0]);
        }
    }
}
