// Stand-in for Bukkit's AsyncPlayerPreLoginEvent: a player is about to log in.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED }

    private final String name;
    private final UUID uuid;

    public AsyncPlayerPreLoginEvent(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uuid; }

    public Result getLoginResult() { return Result.ALLOWED; }
}
