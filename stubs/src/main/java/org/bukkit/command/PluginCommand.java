// Stand-in for Bukkit's PluginCommand: a command declared in plugin.yml and the executor that runs it.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Reads usage, permission and lower-cased aliases from the plugin.yml entry. Unlike Bukkit,
 * execute checks no permission and logs an executor's exception instead of throwing, always
 * returning true.
 */
public class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage, permission;
    private final List<String> aliases = new ArrayList<>();
    private CommandExecutor executor;

    /** Made from the command's entry in plugin.yml (usage, permission, aliases). */
    public PluginCommand(String name, Plugin owner, Map<String, Object> entry) {
        super(name);
        this.owner = owner;
        usage = entry.get("usage") == null ? "/<command>" : entry.get("usage").toString();
        permission = entry.get("permission") == null ? null : entry.get("permission").toString();
        Object a = entry.get("aliases");
        for (Object alias : a instanceof List ? (List<?>) a : a == null ? List.of() : List.of(a)) {
            aliases.add(alias.toString().toLowerCase());
        }
        executor = owner instanceof CommandExecutor ? (CommandExecutor) owner : null;
    }

    public String getUsage() { return usage; }

    public List<String> getAliases() { return aliases; }

    public CommandExecutor getExecutor() { return executor; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public boolean testPermissionSilent(CommandSender sender) {
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Runs the executor; a false answer sends the usage. Errors are logged. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        try {
            if (executor != null && !executor.onCommand(sender, this, label, args) && !usage.isEmpty()) {
                sender.sendMessage(usage.replace("<command>", label));
            }
        } catch (Throwable t) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", t);
        }
        return true;
    }
}
