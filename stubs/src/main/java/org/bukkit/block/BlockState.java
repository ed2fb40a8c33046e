// Stand-in for Bukkit's BlockState: a snapshot of a block's type and data.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

public class BlockState {
    protected final Block block;
    private final Material type;
    private final byte data;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
        this.data = block.getData();
    }

    public Material getType() { return type; }

    public MaterialData getData() { return new MaterialData(type, data); }
}
