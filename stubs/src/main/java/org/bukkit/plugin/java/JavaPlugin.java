// Stand-in for Bukkit's JavaPlugin: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private volatile boolean enabled;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Called by the plugin manager once the plug-in's class is made. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        description.getCommands().forEach((name, entry) -> commands.put(name.toLowerCase(), new PluginCommand(name, this, entry)));
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    /** Turns the plug-in on or off, calling onEnable or onDisable. */
    public final void setEnabled(boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public final PluginDescriptionFile getDescription() { return description; }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public final Server getServer() { return server; }

    @Override
    public final Logger getLogger() { return Server.logger(getName()); }

    /** The plug-in's command by name or alias, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand c = commands.get(name.toLowerCase());
        for (PluginCommand other : commands.values()) {
            if (c == null && other.getAliases().contains(name.toLowerCase())) {
                c = other;
            }
        }
        return c;
    }

    /** A file at the root of the plug-in's jar or folder, or null. */
    public InputStream getResource(String name) {
        try {
            return description.open(name);
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies config.yml from the plug-in into the data folder when it is not there yet. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            dataFolder.mkdirs();
            if (in != null) {
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml of the data folder; missing keys fall back to the plug-in's own config.yml. */
    public void reloadConfig() {
        FileConfiguration defaults = null;
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                defaults = new FileConfiguration(in, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        File file = new File(dataFolder, "config.yml");
        try (InputStream in = file.isFile() ? Files.newInputStream(file.toPath()) : null) {
            config = in != null ? new FileConfiguration(in, defaults) : defaults != null ? defaults : new FileConfiguration(null, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
