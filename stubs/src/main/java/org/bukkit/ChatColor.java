// Stand-in for Bukkit's ChatColor: the Minecraft colour codes.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() { return "\u00A7" + code; }
}
