// Stand-in for the Minecraft server: worlds, players, scheduler, plug-ins, services and commands.
package org.bukkit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Keeps worlds by name, and every player ever made by lower-case name, along with one scheduler,
 * plug-in manager, services manager and console. player() creates a player offline at 0 64 0 in
 * the first added world, so a world must be added first. Unlike Bukkit, getOfflinePlayer returns
 * the remembered Player even while that player is offline, so callers that test for Player see an
 * offline one too. dispatchCommand splits the line on spaces and only looks up enabled plug-ins'
 * commands by the first word.
 */
public class Server {
    private final File workDir;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Every player that ever joined, by lower-case name. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server(File workDir) {
        this.workDir = workDir;
    }

    public File getWorkDir() { return workDir; }

    public synchronized World addWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public synchronized World getWorld(String name) { return name == null ? null : worlds.get(name); }

    public synchronized List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /** The player with this name, made when new (offline, at 0 64 0 in the first world). */
    public synchronized Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), k -> new Player(this, name, new Location(getWorlds().get(0), 0, 64, 0)));
    }

    /** A player the server knows, online or not, or null. */
    public synchronized Player getKnownPlayer(String name) { return players.get(name.toLowerCase()); }

    public synchronized Collection<Player> getOnlinePlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : players.values()) {
            if (p.isOnline()) {
                list.add(p);
            }
        }
        return list;
    }

    public synchronized Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    public synchronized Player getPlayerExact(String name) {
        Player p = getKnownPlayer(name);
        return p != null && p.isOnline() ? p : null;
    }

    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        Player p = getKnownPlayer(name);
        return p != null ? p : new OfflinePlayer(name);
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public Logger getLogger() { return logger("Server"); }

    /** Runs a command line (without "/") for the sender; false when no enabled plug-in has the command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        for (Plugin p : pluginManager.getPlugins()) {
            PluginCommand c = p.isEnabled() ? ((JavaPlugin) p).getCommand(words[0]) : null;
            if (c != null) {
                return c.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        return false;
    }

    /** A logger printing "[LEVEL] [name] message" to standard output. */
    public static Logger logger(String name) {
        Logger log = Logger.getLogger(name);
        synchronized (Server.class) {
            if (log.getHandlers().length == 0) {
                log.setUseParentHandlers(false);
                log.addHandler(new Handler() {
                    @Override
                    public void publish(LogRecord r) {
                        String text = "[" + r.getLevel() + "] [" + name + "] " + r.getMessage();
                        if (r.getThrown() != null) {
                            StringWriter w = new StringWriter();
                            r.getThrown().printStackTrace(new PrintWriter(w));
                            text += "\n" + w;
                        }
                        System.out.println(text);
                    }

                    @Override
                    public void flush() {
                    }

                    @Override
                    public void close() {
                    }
                });
            }
        }
        return log;
    }
}
