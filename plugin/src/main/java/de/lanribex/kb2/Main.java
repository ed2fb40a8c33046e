/*
 * Starts and stops the plug-in. onEnable loads config.yml into configManager, looks up the Vault
 * economy and permission services and the XP vault service, loads the language files, makes the
 * tables, builds the LotManager, gives every command declared in plugin.yml to one Commander, and
 * registers the listeners and the autoclear check. onDisable deregisters the LotManager, and
 * reload runs disable and then enable, so all of this is built again.
 */
package de.lanribex.kb2;

import de.lanribex.brauxp.XPVaultProcessor;
import de.lanribex.kb2.command.Commander;
import de.lanribex.kb2.database.Database;
import de.lanribex.kb2.listeners.BlockListener;
import de.lanribex.kb2.listeners.DisplayNameUpdateListener;
import de.lanribex.util.AutoClearTimer;
import de.lanribex.util.LanguageManager;
import de.lanribex.util.configManager;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in class the server loads.
 */
public class Main extends JavaPlugin {
    /**
     * Stays null when no plug-in registers an economy service, so the currency name below is set
     * only when one exists.
     */
    public Economy econ = null;
    public Permission permission = null;
    public XPVaultProcessor XPVault = null;

    private Database sql;
    private LotManager helper;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Reads config.yml from disk again, so a reload sees edits made since the server started.
        reloadConfig();
        // Must come before the Database is made, because its connection settings and table prefix
        // are read from configManager.
        configManager.load(getConfig());
        econ = getProvider(Economy.class);
        permission = getProvider(Permission.class);
        XPVault = getProvider(XPVaultProcessor.class);
        LanguageManager.getInstance().reloadFiles(getDataFolder());
        if (econ != null) {
            LanguageManager.getInstance().setCurrencyName(econ.currencyNamePlural());
        }
        sql = new Database();
        sql.createTables();
        helper = new LotManager(this);

        Commander commander = new Commander(this);
        commander.registerCommands();
        for (String command : getDescription().getCommands().keySet()) {
            getCommand(command).setExecutor(commander);
        }
        getServer().getPluginManager().registerEvents(new BlockListener(this), this);
        getServer().getPluginManager().registerEvents(new DisplayNameUpdateListener(), this);
        // Checked once a minute; the timer itself waits 12 hours between two autoclears.
        getServer().getScheduler().runTaskTimer(this, new AutoClearTimer(this), 1200L, 1200L);
    }

    @Override
    public void onDisable() {
        // Null when onEnable stopped before the LotManager was built.
        if (helper != null) {
            helper.deregister();
        }
    }

    // Settings, language files, rulesets and lots are all read anew.
    public void reload() {
        // disablePlugin also cancels this plug-in's scheduled tasks, so once onEnable has run
        // again only one autoclear timer is left.
        getServer().getPluginManager().disablePlugin(this);
        getServer().getPluginManager().enablePlugin(this);
    }

    public LotManager getHelper() {
        return helper;
    }

    public Database getSQL() {
        return sql;
    }

    private <T> T getProvider(Class<T> type) {
        RegisteredServiceProvider<T> provider = getServer().getServicesManager().getRegistration(type);
        // Null when no provider is registered for the type.
        return provider == null ? null : provider.getProvider();
    }
}
