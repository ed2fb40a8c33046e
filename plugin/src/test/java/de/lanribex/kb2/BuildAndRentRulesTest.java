package de.lanribex.kb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class BuildAndRentRulesTest extends ServerHarness {
    @Override
    protected String config() {
        return "\nworldlimit:\n  world:\n    x1: -20\n    z1: -20\n    x2: 20\n    z2: 20\n    limit: true\n";
    }

    // kb.build lets a player build in someone else's lot and outside any lot.
    @Test
    void kbBuildBuildsInOthersLotsAndOutside() throws Exception {
        bobsLot();
        run("join carl", "perm carl kb.build true", "place carl 2 61 2 DIRT", "place carl 10 61 10 DIRT");
        assertEquals(Material.DIRT, at(2, 61, 2));
        assertEquals(Material.DIRT, at(10, 61, 10));
    }

    // A free lot whose ruleset lets everyone build is open to any player.
    @Test
    void publicLotOpenToAnyone() throws Exception {
        makeLot("override everyone-can-build true");
        run("join carl", "place carl 1 61 1 DIRT", "break carl 2 60 2");
        assertEquals(Material.DIRT, at(1, 61, 1));
        assertEquals(Material.AIR, at(2, 60, 2));
    }

    // In one's own lot a forbidden block is refused, and with the roof rule only blocks under a roof pass, up to just below it.
    @Test
    void forbiddenBlockAndRoofRule() throws Exception {
        bobsLot("forbidden 46", "roof-required true");
        run("set 2 65 2 STONE", "set 1 65 1 STONE", "place bob 1 61 1 TNT");
        assertEquals(Material.AIR, at(1, 61, 1));
        assertTrue(toldText("bob").contains("not allowed on this lot"));
        run("place bob 2 64 2 DIRT", "place bob 3 61 3 DIRT");
        assertEquals(Material.DIRT, at(2, 64, 2));
        assertEquals(Material.AIR, at(3, 61, 3));
        assertTrue(toldText("bob").contains("needs a roof"));
    }

    // Guests lose a public lot when it is destroyed, owned or not, or stops being public, though they built there before.
    @Test
    void publicAccessEndsWithTheLot() throws Exception {
        int a = makeLot("override everyone-can-build true");
        run("fill 8 60 -2 12 60 2 STONE", "set 10 61 0 BEDROCK", "click admin right 10 61 0", "admin /makesell 100", "wait 10",
                "fill -12 60 -2 -8 60 2 STONE", "set -10 61 0 BEDROCK", "click admin right -10 61 0", "admin /makesell 100", "wait 10");
        run("join carl", "join dave", "admin /selectlot " + (a + 1), "admin /givelot dave");
        run("place carl 1 61 1 DIRT", "admin /selectlot " + a, "admin /destroylot", "wait 10", "place carl 2 61 2 DIRT");
        assertEquals(Material.DIRT, at(1, 61, 1));
        assertEquals(Material.AIR, at(2, 61, 2));
        run("place carl 11 61 1 DIRT");
        plugin.getHelper().destroyLot(a + 1);
        run("place carl 11 61 -1 DIRT");
        assertEquals(Material.DIRT, at(11, 61, 1));
        assertEquals(Material.AIR, at(11, 61, -1));
        run("place carl -11 61 1 DIRT", "/ruleseteditor set override everyone-can-build false", "wait 210", "place carl -11 61 -1 DIRT");
        assertEquals(Material.DIRT, at(-11, 61, 1));
        assertEquals(Material.AIR, at(-11, 61, -1));
    }

    // In a lot PvP follows its ruleset's pvp column.
    @Test
    void pvpFollowsTheRuleset() throws Exception {
        bobsLot();
        run("tp bob 1 61 1");
        assertFalse(plugin.getHelper().getPlayerSession(player("bob").getUniqueId()).canPVPHere());
        update("UPDATE " + table("_rules") + " SET pvp=1");
        run("/kbreload", "wait 10");
        assertTrue(plugin.getHelper().getPlayerSession(player("bob").getUniqueId()).canPVPHere());
    }

    // kab.build and kab.interact set false refuse guests even in their own lot.
    @Test
    void guestNodesRefuse() throws Exception {
        bobsLot();
        run("perm bob kab.build false", "place bob 1 61 1 DIRT", "break bob 2 60 2");
        assertEquals(Material.AIR, at(1, 61, 1));
        assertEquals(Material.STONE, at(2, 60, 2));
        assertTrue(toldText("bob").contains("not allowed to build"));
        run("perm bob kab.interact false", "click bob right 0 61 0");
        assertTrue(toldText("bob").contains("not allowed to interact"));
    }

    // The sponge on an interact block stays; breaking the interact block twice with kb.destroylot destroys the lot.
    @Test
    void interactBlockSpongeAndDestruction() throws Exception {
        int id = makeLot();
        run("break admin 0 62 0", "break admin 0 61 0");
        assertEquals(Material.SPONGE, at(0, 62, 0));
        assertEquals(Material.BEDROCK, at(0, 61, 0));
        run("break admin 0 61 0", "break admin 0 61 0", "wait 10");
        assertTrue(toldText("admin").contains("destroyed"));
        assertEquals(Material.AIR, at(0, 61, 0));
        assertEquals(0L, ((Number) query("SELECT COUNT(*) FROM " + table("") + " WHERE id=?", id)).longValue());
        assertNull(plugin.getHelper().getAreaByLocation(console.world().getBlockAt(1, 61, 1).getLocation()));
    }

    // Outside the world limit of config.yml building needs kb.worldlimit.out.
    @Test
    void worldLimitNeedsPermission() {
        run("join bob", "place bob 30 61 30 DIRT");
        assertEquals(Material.AIR, at(30, 61, 30));
        assertTrue(toldText("bob").contains("outside the area you may build in"));
        run("perm bob kb.worldlimit.out true", "place bob 30 61 30 DIRT");
        assertEquals(Material.DIRT, at(30, 61, 30));
    }

    /** Pushes the lot's last payment three days back, then bob quits, the plug-in reloads and bob joins. */
    private void threeDaysLater(int id, String... before) throws Exception {
        update("UPDATE " + table("") + " SET lastpay=UNIX_TIMESTAMP()-3*86400-600 WHERE id=?", id);
        run("quit bob", "/kbreload");
        run(before);
        run("join bob", "wait 10");
    }

    // Rent at join: waived with kb.freerent, paid for each day, and the lot cleared and freed when unpaid.
    @Test
    void rentTakenAtJoin() throws Exception {
        int id = bobsLot();
        update("UPDATE " + table("_rules") + " SET rent=20 WHERE ruleset='town'");
        threeDaysLater(id, "perm bob kb.freerent true");
        assertTrue(toldText("bob").contains("Rent of 60"));
        assertEquals(400.0, console.economy().getBalance("bob"));
        long now = System.currentTimeMillis() / 1000;
        assertTrue(((Number) query("SELECT lastpay FROM " + table("") + " WHERE id=?", id)).longValue() > now - 60);
        threeDaysLater(id, "perm bob kb.freerent false");
        assertTrue(toldText("bob").contains("You paid 60"));
        assertEquals(340.0, console.economy().getBalance("bob"));
        run("break bob 2 60 2");
        assertEquals(Material.AIR, at(2, 60, 2));
        threeDaysLater(id, "money bob 60");
        assertEquals(0.0, console.economy().getBalance("bob"));
        threeDaysLater(id, "money bob 50");
        assertEquals(50.0, console.economy().getBalance("bob"));
        assertNull(query("SELECT ownerid FROM " + table("") + " WHERE id=?", id));
        assertEquals(Material.STONE, at(2, 60, 2));
        assertEquals(Material.SPONGE, at(0, 62, 0));
        run("place bob 1 61 1 DIRT");
        assertEquals(Material.AIR, at(1, 61, 1));
    }

    // Rent paid at join is not charged again when the lots are loaded anew.
    @Test
    void rentNotChargedTwice() throws Exception {
        int id = bobsLot();
        update("UPDATE " + table("_rules") + " SET rent=20 WHERE ruleset='town'");
        threeDaysLater(id);
        run("bob /lotpassword x", "wait 10", "quit bob", "join bob", "wait 10");
        assertTrue(toldText("bob").contains("You paid 60"));
        assertEquals(340.0, console.economy().getBalance("bob"));
    }
}
