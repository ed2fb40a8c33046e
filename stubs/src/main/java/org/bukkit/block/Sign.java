// Stand-in for Bukkit's Sign state: four lines, written back to the block by update().
package org.bukkit.block;

public class Sign extends BlockState {
    private final String[] lines;

    public Sign(Block block) {
        super(block);
        lines = block.lines.clone();
    }

    public String getLine(int i) { return lines[i]; }

    public String[] getLines() { return lines.clone(); }

    public void setLine(int i, String text) { lines[i] = text; }

    public boolean update() {
        if (block.getType() != getType()) {
            return false;
        }
        block.lines = lines.clone();
        return true;
    }
}
