// Stand-in for Bukkit's InventoryClickEvent: a player clicks in an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class InventoryClickEvent extends Event {
    private final Player who;

    public InventoryClickEvent(Player who) {
        this.who = who;
    }

    public Player getWhoClicked() { return who; }
}
