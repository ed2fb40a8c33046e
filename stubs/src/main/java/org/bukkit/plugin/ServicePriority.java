// Stand-in for Bukkit's ServicePriority: how strongly a service provider is preferred.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
