// Stand-in for Bukkit's CommandSender: who types commands and receives messages.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    void sendMessage(String[] messages);

    boolean hasPermission(String node);
}
