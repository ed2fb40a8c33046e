// Stand-in for Bukkit's Event: what listeners are called with; here every event can be cancelled.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public String getEventName() { return getClass().getSimpleName(); }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
