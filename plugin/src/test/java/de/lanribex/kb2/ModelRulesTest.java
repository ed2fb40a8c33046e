/*
 * Checks the rules behind permissions, block masks, rulesets and translated texts. The perm helper
 * runs setup lines and then asks hasPerm about player "p"; permissions set in one call stay set,
 * so each assertion in hasPermEntries builds on the state left by the ones before it. The ruleset
 * test writes through queueSerialization and reads back through fetch, which loads a new Ruleset
 * straight from the database. The language test writes its own tags into en.txt and reloads them
 * before translating.
 */
package de.lanribex.kb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.MaterialData;
import org.junit.jupiter.api.Test;

import de.lanribex.kb2.models.BlockMask;
import de.lanribex.kb2.models.Ruleset;
import de.lanribex.util.LanguageManager;

class ModelRulesTest extends ServerHarness {
    private boolean perm(String entries, String... lines) {
        run(lines);
        // Asks about the same player "p" every time, so permissions granted or revoked earlier in
        // a test still apply.
        return plugin.getHelper().hasPerm(player("p"), entries);
    }

    // Plain entries are or-ed, "&" entries must all be held, "!" entries deny; "" grants.
    @Test
    void hasPermEntries() {
        run("join p");
        assertTrue(perm(""));
        assertFalse(perm("x.a,x.b"));
        assertTrue(perm("x.a,x.b", "perm p x.b true"));
        assertFalse(perm("&x.a,&x.b"));
        assertTrue(perm("&x.a,&x.b", "perm p x.a true"));
        // x.c is not held, but the "&" entry x.a is held, which is enough to grant.
        assertTrue(perm("x.c,&x.a"));
        // x.a is held, yet the required "&" entry x.c is missing, so the check is refused.
        assertFalse(perm("x.a,&x.c"));
        assertTrue(perm("!x.d"));
        // x.d is not held, but the plain entry x.z is not held either, so the check is refused.
        assertFalse(perm("!x.d,x.z"));
        assertTrue(perm("x.a,!x.d"));
        assertFalse(perm("x.a,!x.d", "perm p x.d true"));
        assertFalse(perm("!x.d"));
        // x.d was granted at the earlier call, so the "!" entry now denies even though x.a and x.b
        // are held.
        assertFalse(perm("x.a,&x.b,!x.d"));
        assertTrue(perm("x.a,&x.b,!x.d", "perm p x.d false"));
        assertFalse(perm("x.a,&x.b", "perm p x.b false"));
    }

    // "!" inverts, "id:data" matches that data only, a bare id only data 0; toString reads back.
    @Test
    void blockMaskParsingAndMatching() {
        BlockMask plain = new BlockMask("3,35:14");
        assertTrue(plain.appliesTo(new MaterialData(Material.DIRT)));
        assertFalse(plain.appliesTo(new MaterialData(Material.DIRT, (byte) 2)));
        assertTrue(plain.appliesTo(new MaterialData(Material.WOOL, (byte) 14)));
        assertFalse(plain.appliesTo(new MaterialData(Material.WOOL)));
        assertFalse(plain.appliesTo(new MaterialData(Material.STONE)));
        assertTrue(plain.appliesTo(new ItemStack(Material.WOOL, 1, (byte) 14)));
        BlockMask inverse = new BlockMask("!1,35:14");
        assertFalse(inverse.appliesTo(new MaterialData(Material.STONE)));
        assertFalse(inverse.appliesTo(new MaterialData(Material.WOOL, (byte) 14)));
        assertTrue(inverse.appliesTo(new MaterialData(Material.WOOL)));
        assertTrue(inverse.appliesTo(new MaterialData(Material.DIRT)));
        // A null stack is refused even though the mask is inverted.
        assertFalse(inverse.appliesTo((ItemStack) null));
        assertFalse(new BlockMask("").appliesTo(new MaterialData(Material.STONE)));
        assertEquals("", new BlockMask("").toString());
        // An entry with data 0 is written back as the bare id.
        assertEquals("1", new BlockMask("1:0").toString());
        String text = inverse.toString();
        assertTrue(text.startsWith("!"));
        // The order of the entries is not fixed, so they are compared as a set after the "!".
        assertEquals(Set.of("1", "35:14"), Set.of(text.substring(1).split(",")));
        BlockMask back = new BlockMask(text);
        assertFalse(back.appliesTo(new MaterialData(Material.WOOL, (byte) 14)));
        assertTrue(back.appliesTo(new MaterialData(Material.WOOL)));
        // An entry that is not a number makes the constructor throw.
        assertThrows(NumberFormatException.class, () -> new BlockMask("1,x"));
    }

    // private and buyingprohibited are stored inverted; cansell gives selling allowed and the modificator.
    @Test
    void rulesetWrittenAndReadBack() throws Exception {
        run("/rulesetadd town 1");
        Ruleset r = plugin.getHelper().getRuleset("town", 1);
        r.setAllowBuildingForEveryone(true);
        r.setAllowBuying(false);
        r.setSellingModificator(0.333);
        r.setGivePermissions(new ArrayList<>(List.of("kb.a", "kb.b")));
        r.setForbiddenBlocks(new BlockMask("!35:14"));
        r.queueSerialization(plugin.getHelper(), null);
        // run with no lines only waits, which gives the queued write time to finish.
        run();
        String where = " FROM " + table("_rules") + " WHERE ruleset='town' AND level=1";
        // Building for everyone is stored as private 0, and buying not allowed as buyingprohibited
        // 1.
        assertEquals(0, query("SELECT private" + where));
        assertEquals(1, query("SELECT buyingprohibited" + where));
        // The modificator 0.333 is stored as 34.0 and read back as 0.34.
        assertEquals(34.0, query("SELECT cansell" + where));
        assertEquals("kb.a,kb.b", query("SELECT giveperms" + where));
        Ruleset back = fetch();
        assertTrue(back.isBuildingAllowedForEveryone());
        assertFalse(back.isBuyingAllowed());
        assertTrue(back.isSellingAllowed());
        assertEquals(0.34, back.getSellingModificator(), 1e-9);
        assertEquals(List.of("kb.a", "kb.b"), back.getGivePermissions());
        assertEquals("!35:14", back.getForbiddenBlocks().toString());
        r.setAllowSelling(false);
        r.queueSerialization(plugin.getHelper(), null);
        run();
        assertEquals(0.0, query("SELECT cansell" + where));
        assertFalse(fetch().isSellingAllowed());
        // There is no WHERE clause because this ruleset is the only row in the table.
        update("UPDATE " + table("_rules") + " SET cansell=1");
        assertTrue(fetch().isSellingAllowed());
        // A stored 1 reads as selling allowed at modificator 1.0, not 0.01; a stored 7 is written
        // back unchanged, and a stored 0.01 reads as selling not allowed.
        assertEquals(1.0, fetch().getSellingModificator());
        update("UPDATE " + table("_rules") + " SET cansell=7");
        fetch().queueSerialization(plugin.getHelper(), null);
        run();
        assertEquals(7.0, query("SELECT cansell" + where));
        update("UPDATE " + table("_rules") + " SET cansell=0.01");
        assertFalse(fetch().isSellingAllowed());
    }

    private Ruleset fetch() throws Exception {
        Ruleset r = new Ruleset("town", 1);
        r.fetchFromDatabase(plugin.getSQL().getConnection());
        return r;
    }

    private String tr(String tag, String... args) {
        // Translates for language "en" with "pat" as the player name that $player takes.
        return LanguageManager.getInstance().GetTranslated("en", tag, "pat", args);
    }

    // $1..$10 from the highest down, #-tokens, $currency, $player, $$ and ^(op|param|test|ifTrue|ifFalse).
    @Test
    void languagePlaceholdersAndConditionals() throws Exception {
        Files.writeString(workDir.resolve("plugins/KrimBuy/lang/en.txt"), String.join("\n",
                "t_args#$1 $2 $10 $3 costs 5$$ $currency to $player",
                "t_if#^(eq|$1|yes|Y|N) ^(empty|x|$2|E|F) ^(>|$3|9|G|g) ^(<|$3|9|L|l) ^(>|$4|abc|Q|q) ^(xx|a|a|T|U)",
                "t_nest#^(eq|a|$1|^(eq|b|$2|X|Y)|Z)", "t_hash#[$1]", ""));
        run("/kbreload x");
        // With ten arguments $10 becomes "j" and not "a0", so the higher numbers are replaced
        // first; the "#x" argument comes out as "x", "$$" as "$" and $currency as "Dollars".
        assertEquals("a b j x costs 5$ Dollars to pat",
                tr("t_args", "a", "b", "#x", "d", "e", "f", "g", "h", "i", "j"));
        assertEquals("[This lot is not for sale.]", tr("t_hash", "#lot_not_for_sale"));
        // In order: $1 equals "yes", $2 is empty, 10 > 9, 10 is not < 9, the comparison of "abc"
        // with "abc" takes its true branch, and the unknown operator "xx" takes its false branch.
        assertEquals("Y E G l Q U", tr("t_if", "yes", "", "10", "abc"));
        assertEquals("N F g L q U", tr("t_if", "no", "z", "8", "abd"));
        // A conditional inside a branch is worked out as well: "a" and "b" both match, so the
        // inner result "X" is returned.
        assertEquals("X", tr("t_nest", "a", "b"));
        assertEquals("Y", tr("t_nest", "a", "c"));
        assertEquals("Z", tr("t_nest", "q", "b"));
        // An unknown tag comes back as its own name followed by the arguments.
        assertEquals("no_such_tag u v", tr("no_such_tag", "u", "v"));
        assertEquals("This lot cannot be sold.", tr("sell_description_2", "1", "x", "NOSELL"));
        assertEquals("Type /selllot to sell it.", tr("sell_description_2", "1", "x", "100"));
    }
}
