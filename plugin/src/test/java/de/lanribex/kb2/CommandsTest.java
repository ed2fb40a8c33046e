package de.lanribex.kb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.Test;

import de.lanribex.util.AutoClearTimer;

/** One test for each command, and for the plug-in's enable and disable, typed into the stand-in server. */
class CommandsTest extends ServerHarness {

    private static String pos(Location l) {
        return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    private double balance(String name) {
        return console.economy().getBalance(name);
    }

    /** The stand-in scheduler's AutoClearTimer tasks of the plug-in, with their period in ticks. */
    private long autoClearTimers() throws ReflectiveOperationException {
        Field tasks = BukkitScheduler.class.getDeclaredField("tasks"), run = BukkitTask.class.getDeclaredField("task"),
                period = BukkitTask.class.getDeclaredField("period");
        tasks.setAccessible(true);
        run.setAccessible(true);
        period.setAccessible(true);
        long found = 0;
        for (Object t : (List<?>) tasks.get(console.server().getScheduler())) {
            if (((BukkitTask) t).getOwner() == plugin && run.get(t) instanceof AutoClearTimer && !((BukkitTask) t).isCancelled()) {
                assertEquals(1200L, period.get(t));
                found++;
            }
        }
        return found;
    }

    // Enable makes the tables, loads rulesets and public lots, registers online players and schedules the autoclear timer; disable drains the queue.
    @Test
    void enableAndDisable() throws Exception {
        assertEquals(4L, ((Number) query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema='kb' AND table_name LIKE ?",
                prefix + "\\_krimbuy%")).longValue());
        assertEquals(1, autoClearTimers());
        int id = makeLot("override everyone-can-build true");
        for (int i = 0; i < 50; i++) {
            console.line("/rulesetadd farm" + i + " 1");
        }
        restart();
        assertNotNull(plugin.getHelper().getRulesets("farm49"));
        assertEquals(1, plugin.getHelper().getRulesets("town").size());
        assertEquals(1, plugin.getHelper().pubList.size());
        assertEquals(id, plugin.getHelper().pubList.get(0).getId());
        run("join bob", "/kbreload");
        assertNotNull(plugin.getHelper().getPlayerSessionSoft(player("bob").getUniqueId()));
        assertEquals(1, autoClearTimers());
    }

    // /kbreload x reloads only the language files, /kbreload the whole plug-in.
    @Test
    void kbreload() throws Exception {
        update("INSERT INTO " + table("_rules") + " (ruleset, level, bottom, blocks) VALUES ('farm', 1, '1', '')");
        Files.writeString(workDir.resolve("plugins/KrimBuy/lang/en.txt"), "info_reload_lang#Fresh words\n");
        run("/kbreload x", "/selectruleset farm");
        assertEquals(List.of("Fresh words", "There is no ruleset named farm."), told("console"));
        run("/kbreload", "/selectruleset farm");
        assertEquals(List.of("The plug-in was reloaded.", "Ruleset farm, level 1 selected."), told("console"));
    }

    // /rulesetadd stores the ruleset and makes it selectable.
    @Test
    void rulesetadd() throws Exception {
        run("/rulesetadd town 2");
        assertEquals(List.of("The ruleset was created."), told("console"));
        assertEquals(2, query("SELECT level FROM " + table("_rules") + " WHERE ruleset='town'"));
        assertNotNull(plugin.getHelper().getRuleset("town", 2));
    }

    // /selectruleset (and its alias /kbruleset) picks a ruleset by name and position.
    @Test
    void selectruleset() {
        run("/rulesetadd town 1", "/rulesetadd town 2");
        told("console");
        run("/selectruleset town 2");
        assertEquals(List.of("Ruleset town, level 2 selected."), told("console"));
        run("/kbruleset town");
        assertEquals(List.of("Ruleset town, level 1 selected."), told("console"));
        assertEquals(1, plugin.getHelper().getPlayerSession(null).getRuleset().getLevel());
    }

    // /ruleseteditor shows, sets (stored in the database) and deletes the selected ruleset.
    @Test
    void ruleseteditor() throws Exception {
        run("/rulesetadd town 1");
        run("/selectruleset town", "/ruleseteditor set price 50");
        told("console");
        assertEquals(50, query("SELECT price FROM " + table("_rules") + " WHERE ruleset='town'"));
        run("/ruleseteditor");
        assertTrue(told("console").contains("Price: 50 Dollars, price in XP: 0"));
        run("/ruleseteditor delete");
        assertTrue(told("console").contains("The ruleset was deleted."));
        assertNull(query("SELECT ruleset FROM " + table("_rules")));
    }

    // /makesell traces the ground, stores the lot free with its floor, places sign and sponge.
    @Test
    void makesell() throws Exception {
        int id = makeLot();
        assertEquals("town -5 60 -5 5 70 5 0 61 0 100", query("SELECT CONCAT_WS(' ', ruleset, bx, `by`, bz, tx, ty, tz, blockx, blocky, blockz, price) FROM "
                + table("") + " WHERE id=? AND ownerid IS NULL", id));
        assertEquals("allthesame,1,0", query("SELECT floor FROM " + table("_floors") + " WHERE id=?", id));
        assertEquals(Material.SPONGE, at(0, 62, 0));
        String line = null;
        for (BlockFace face : new BlockFace[] {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block b = console.world().getBlockAt(0, 61, 0).getRelative(face);
            if (b.getType() == Material.WALL_SIGN) {
                line = ((Sign) b.getState()).getLine(0);
            }
        }
        assertEquals("[For sale]", line);
    }

    // /selectlot selects a lot by id; an unknown id is reported and keeps the selection.
    @Test
    void selectlot() throws Exception {
        int id = makeLot();
        run("join bob", "bob /selectlot " + id);
        assertEquals(List.of("Lot selected."), told("bob"));
        run("bob /selectlot 999");
        assertEquals(List.of("The lot was not found."), told("bob"));
        assertEquals(id, plugin.getHelper().getPlayerSession(player("bob").getUniqueId()).getSelectedArea().getId());
    }

    // /buylot takes the price and gives the lot.
    @Test
    void buylot() throws Exception {
        int id = makeLot();
        run("join bob", "money bob 500", "bob /selectlot " + id, "bob /buylot");
        assertTrue(told("bob").contains("You are now the owner of the lot."));
        assertEquals(400.0, balance("bob"));
        assertEquals("bob", query("SELECT p.name FROM " + table("") + " m JOIN " + table("_players") + " p ON p.id=m.ownerid WHERE m.id=?", id));
        assertTrue(plugin.getHelper().getArea(id).isOwner(player("bob")));
    }

    // /selllot shows the price, /selllot yes pays it back, clears the lot (floor restored) and frees it.
    @Test
    void selllot() throws Exception {
        int id = bobsLot();
        run("break bob 1 60 1", "bob /selllot");
        assertEquals(Material.AIR, at(1, 60, 1));
        assertEquals(List.of("Selling this lot changes your balance by 100 Dollars. Type /selllot yes to sell it."), told("bob"));
        run("bob /selllot yes");
        assertTrue(told("bob").contains("You sold the lot."));
        assertEquals(500.0, balance("bob"));
        assertEquals(Material.STONE, at(1, 60, 1));
        assertNull(query("SELECT ownerid FROM " + table("") + " WHERE id=?", id));
        assertFalse(plugin.getHelper().getArea(id).hasOwner());
    }

    // /upgradelot charges the next level's price and moves the lot to that level.
    @Test
    void upgradelot() throws Exception {
        otherWorldLot();
        int id = bobsLot();
        run("/rulesetadd town 2");
        run("/selectruleset town 2", "/ruleseteditor set price 30");
        run("bob /upgradelot");
        assertEquals(370.0, balance("bob"));
        assertEquals(2, plugin.getHelper().getArea(id).getLevel());
        assertEquals(2, query("SELECT level FROM " + table("") + " WHERE id=?", id));
    }

    // /givelot <player> hands the selected lot over (a NULL pass column too), /givelot clears and frees it;
    // both refuse a lot whose world is not loaded.
    @Test
    void givelot() throws Exception {
        int id = makeLot();
        update("UPDATE " + table("") + " SET pass=NULL WHERE id=?", id);
        update("UPDATE " + table("_rules") + " SET autocleartype=2");
        otherWorldLot();
        run("/kbreload", "admin /selectlot " + id, "join bob");
        told("admin");
        run("admin /givelot bob");
        assertEquals(List.of("The lot now belongs to bob."), told("admin"));
        assertEquals("bob", query("SELECT buyer FROM " + table("") + " WHERE id=?", id));
        run("admin /givelot");
        assertEquals(List.of("The lot was cleared and is free again."), told("admin"));
        assertNull(query("SELECT ownerid FROM " + table("") + " WHERE id=?", id));
        run("admin /selectlot " + (id + 1), "admin /givelot bob", "admin /givelot");
        String refused = "The lot could not be given: Lot has no interact block.";
        assertEquals(List.of("Lot selected.", refused, refused), told("admin"));
    }

    // The owner sets a lot password; another player who enters it may build there.
    @Test
    void lotpassword() throws Exception {
        int id = bobsLot();
        run("bob /setlotpassword secret");
        assertTrue(told("bob").contains("The lot password was changed."));
        assertEquals("secret", query("SELECT pass FROM " + table("") + " WHERE id=?", id));
        run("join carol", "place carol 2 61 2 STONE");
        assertEquals(Material.AIR, at(2, 61, 2));
        run("carol /lotpassword secret");
        run("place carol 2 61 2 STONE");
        assertEquals(Material.STONE, at(2, 61, 2));
    }

    // /listlots lists the lots at the player's position, /listlots <player> that player's lots.
    @Test
    void listlots() throws Exception {
        int id = bobsLot();
        String line = "Lot " + id + ": owner bob, ruleset town, level 1, size 11x11";
        run("bob /listlots");
        assertEquals(List.of("Lots at your position:", line), told("bob"));
        run("/listlots bob");
        assertEquals(List.of("Lots of bob:", line), told("console"));
    }

    // /findfreelot and /findlot point the compass at a free and at an own lot.
    @Test
    void findlot() throws Exception {
        int id = makeLot();
        run("join bob", "give bob COMPASS", "tp bob 30 64 30", "bob /findfreelot town");
        assertEquals(List.of("Your compass now points to the lot."), told("bob"));
        assertEquals("0 61 0", pos(player("bob").getCompassTarget()));
        player("bob").setCompassTarget(null);
        run("money bob 500", "bob /selectlot " + id, "bob /buylot", "bob /findfreelot town");
        assertTrue(told("bob").contains("No lot found."));
        run("bob /findlot town");
        assertEquals(List.of("Your compass now points to the lot."), told("bob"));
        assertEquals("0 61 0", pos(player("bob").getCompassTarget()));
    }

    // /tpfreelot and /tplot teleport onto the interact block.
    @Test
    void tplot() throws Exception {
        int id = makeLot();
        run("join bob", "tp bob 30 64 30", "bob /tpfreelot town");
        assertEquals(List.of("You were teleported to the lot."), told("bob"));
        assertEquals("0 62 0", pos(player("bob").getLocation()));
        run("tp admin 30 64 30", "admin /tplot " + id);
        assertEquals("0 62 0", pos(player("admin").getLocation()));
    }

    // /freelots counts the free lots of the selected ruleset.
    @Test
    void freelots() throws Exception {
        int id = makeLot();
        run("admin /freelots");
        assertEquals(List.of("There are 1 free lots of ruleset town, level 1."), told("admin"));
        run("join bob", "money bob 500", "bob /selectlot " + id, "bob /buylot");
        run("admin /freelots");
        assertEquals(List.of("There are 0 free lots of ruleset town, level 1."), told("admin"));
    }

    // /destroylot removes the selected lot and its blocks, /delalllots every lot of the ruleset.
    @Test
    void destroylot() throws Exception {
        makeLot();
        run("admin /destroylot");
        assertEquals(List.of("The lot was destroyed."), told("admin"));
        assertEquals(0L, query("SELECT COUNT(*) FROM " + table("")));
        assertEquals(Material.AIR, at(0, 61, 0));
        assertEquals(Material.AIR, at(0, 62, 0));
        run("set 0 61 0 BEDROCK", "click admin right 0 61 0", "admin /makesell", "wait 10");
        assertEquals(1L, query("SELECT COUNT(*) FROM " + table("")));
        told("admin");
        run("admin /delalllots", "wait 8");
        assertEquals(List.of("1 lots were deleted."), told("admin"));
        assertEquals(0L, query("SELECT COUNT(*) FROM " + table("")));
    }

    // /neverloselot keeps the lot through the owner's logins, /noloselot only until the next one.
    @Test
    void neverloselot() throws Exception {
        int id = bobsLot();
        String noloose = "SELECT noloose FROM " + table("") + " WHERE id=?";
        run("admin /neverloselot", "quit bob", "join bob");
        assertEquals(List.of("The lot is now never lost."), told("admin"));
        assertEquals(2, query(noloose, id));
        run("admin /noloselot");
        assertEquals(1, query(noloose, id));
        run("quit bob", "join bob");
        assertEquals(0, query(noloose, id));
    }

    // /autoclearlots frees a lot whose owner stayed away longer than the ruleset's autofree days.
    @Test
    void autoclearlots() throws Exception {
        int id = bobsLot();
        run("quit bob");
        update("UPDATE " + table("_rules") + " SET autofree=1");
        run("/kbreload", "/autoclearlots");
        assertTrue(plugin.getHelper().getArea(id).hasOwner());
        update("UPDATE " + table("_players") + " SET lastonline=UNIX_TIMESTAMP()-172800 WHERE name='bob'");
        update("UPDATE " + table("") + " SET lastonline=UNIX_TIMESTAMP()-172800 WHERE id=?", id);
        told("console");
        run("/autoclearlots", "wait 8");
        assertEquals(List.of("Auto-clear of the lots was queued."), told("console"));
        assertFalse(plugin.getHelper().getArea(id).hasOwner());
        assertNull(query("SELECT ownerid FROM " + table("") + " WHERE id=?", id));
    }

    // A command the plug-in does not know gets the usages the sender may run.
    @Test
    void helpForUnknownCommand() {
        run("join bob");
        plugin.getCommand("buylot").getExecutor().onCommand(player("bob"), new Command("kb"), "kb", new String[0]);
        List<String> help = told("bob");
        assertTrue(help.containsAll(List.of("/buylot", "/selllot [yes]", "/listlots [player]")), help.toString());
        assertFalse(help.contains("/kbreload [x]"));
        assertFalse(help.contains("/makesell [price]"));
        run("join admin", "op admin");
        plugin.getCommand("buylot").getExecutor().onCommand(player("admin"), new Command("kb"), "kb", new String[] {"x"});
        assertTrue(told("admin").containsAll(List.of("/kbreload [x]", "/buylot")));
    }
}
