// Stand-in for Bukkit's InventoryHolder: something with an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
