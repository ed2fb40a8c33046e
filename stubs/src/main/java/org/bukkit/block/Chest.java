// Stand-in for Bukkit's Chest state: its inventory is the one the block keeps.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    public Chest(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() { return block.inventory(); }
}
