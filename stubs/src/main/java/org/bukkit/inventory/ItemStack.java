// Stand-in for Bukkit's ItemStack: a material, a data value and an amount.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

public class ItemStack {
    private final Material type;
    private final short damage;
    private int amount;

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        this.amount = amount;
        this.damage = damage;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public MaterialData getData() { return new MaterialData(type, (byte) damage); }

    /**
     * Only type and damage are compared, while Bukkit's isSimilar also compares item meta.
     */
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && o.damage == damage; }

    @Override
    public ItemStack clone() { return new ItemStack(type, amount, damage); }

    @Override
    public String toString() { return type + (damage != 0 ? ":" + damage : "") + " x" + amount; }
}
