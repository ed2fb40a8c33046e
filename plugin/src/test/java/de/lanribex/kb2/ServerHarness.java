package de.lanribex.kb2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.Console;

/**
 * Runs the plug-in in the stand-in server against MariaDB, as the README's start command does.
 * Every test starts a new server on empty tables of its class's own table prefix.
 */
public abstract class ServerHarness {
    protected Console console;
    protected Main plugin;
    protected Path workDir;
    protected String prefix;

    @BeforeEach
    void startServer() throws IOException, SQLException {
        prefix = "t_" + getClass().getSimpleName().toLowerCase();
        workDir = Files.createTempDirectory("kb");
        Path data = Files.createDirectories(workDir.resolve("plugins/KrimBuy"));
        Files.writeString(data.resolve("config.yml"), Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("table: kb", "table: " + prefix) + config());
        try (Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://localhost:3306/kb", "kb", "kb");
             Statement st = c.createStatement()) {
            for (String t : new String[] {"", "_rules", "_floors", "_players"}) {
                st.execute("DROP TABLE IF EXISTS `" + prefix + "_krimbuy" + t + "`");
            }
        }
        start();
    }

    /** Settings a test class adds to config.yml. */
    protected String config() {
        return "";
    }

    /** A new server on the same data folder and database: a restart (the world starts empty). */
    protected void restart() {
        console.close();
        start();
    }

    private void start() {
        console = new Console(workDir.toFile());
        plugin = (Main) console.load(new File("target/classes"));
    }

    @AfterEach
    void stopServer() {
        console.close();
    }

    /** Runs console lines, then lets database callbacks reach the main thread. */
    protected void run(String... lines) {
        for (String line : lines) {
            console.line(line);
        }
        console.line("wait 8");
    }

    /** What the player (or "console") was told since the last call, without colour codes. */
    protected List<String> told(String name) {
        List<String> messages = name.equals("console") ? console.server().getConsoleSender().messages : player(name).messages;
        List<String> lines;
        synchronized (messages) {
            lines = new ArrayList<>(messages);
            messages.clear();
        }
        lines.replaceAll(l -> l.replaceAll("\u00A7.", ""));
        return lines;
    }

    protected String toldText(String name) {
        return String.join("\n", told(name));
    }

    protected Player player(String name) {
        return console.player(name);
    }

    protected String table(String suffix) {
        return prefix + "_krimbuy" + suffix;
    }

    protected Material at(int x, int y, int z) {
        return console.world().getBlockAt(x, y, z).getType();
    }

    /** Runs an INSERT, UPDATE or DELETE with its parameters. */
    protected void update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = plugin.getSQL().getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    protected int lastId() throws SQLException {
        return ((Number) query("SELECT MAX(id) FROM " + table(""))).intValue();
    }

    /** The first column of the first row, or null. */
    protected Object query(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = plugin.getSQL().getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /**
     * Ruleset "town" level 1, a stone floor -5..5 at y 60 with the interact block at 0 61 0, and
     * the lot made there by the op "admin". Returns the lot id.
     */
    protected int makeLot(String... rulesetEdits) throws SQLException {
        run("/rulesetadd town 1");
        for (String edit : rulesetEdits) {
            run("/selectruleset town", "/ruleseteditor set " + edit);
        }
        run("fill -5 60 -5 5 60 5 STONE", "set 0 61 0 BEDROCK", "join admin", "op admin",
                "admin /selectruleset town", "click admin right 0 61 0", "admin /makesell 100", "wait 10");
        told("admin");
        told("console");
        return lastId();
    }

    /** A free lot of ruleset "town" over the box of makeLot, in the world "other" that the server has not loaded. */
    protected void otherWorldLot() throws SQLException {
        update("INSERT INTO " + table("") + " (world, blockx, blocky, blockz, ruleset, bx, `by`, bz, tx, ty, tz) VALUES ('other', 0, 61, 0, 'town', -5, 50, -5, 5, 80, 5)");
    }

    /** The lot of makeLot, bought by bob, who joins with 500. Returns the lot id. */
    protected int bobsLot(String... rulesetEdits) throws SQLException {
        int id = makeLot(rulesetEdits);
        run("join bob", "money bob 500", "bob /selectlot " + id, "bob /buylot", "wait 10");
        told("bob");
        return id;
    }
}
