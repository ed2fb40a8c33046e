// Stand-in for Bukkit's Inventory: numbered slots of item stacks, at most 64 items a stack.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;

/**
 * This is a plain class sized by its constructor, whereas Bukkit's Inventory is an interface.
 */
public class Inventory {
    private final ItemStack[] slots;

    public Inventory(int size) {
        slots = new ItemStack[size];
    }

    public synchronized ItemStack getItem(int i) { return slots[i]; }

    public synchronized void setItem(int i, ItemStack item) { slots[i] = item; }

    /**
     * A null material just gives false here, where Bukkit's Inventory throws
     * IllegalArgumentException.
     */
    public synchronized boolean contains(Material m) {
        for (ItemStack s : slots) {
            if (s != null && s.getType() == m) {
                return true;
            }
        }
        return false;
    }

    public synchronized int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** Adds copies, filling similar stacks first; returns what did not fit, by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            int rest = items[n].getAmount();
            for (int i = 0; i < slots.length && rest > 0; i++) {
                // Every stack is capped at 64 here, whatever its material, while Bukkit caps each
                // at the smaller of the inventory's and the material's maximum stack size.
                if (items[n].isSimilar(slots[i]) && slots[i].getAmount() < 64) {
                    int move = Math.min(rest, 64 - slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() + move);
                    rest -= move;
                }
            }
            for (int i = firstEmpty(); i >= 0 && rest > 0; i = firstEmpty()) {
                slots[i] = items[n].clone();
                slots[i].setAmount(Math.min(rest, 64));
                rest -= slots[i].getAmount();
            }
            if (rest > 0) {
                ItemStack l = items[n].clone();
                l.setAmount(rest);
                left.put(n, l);
            }
        }
        return left;
    }

    /** Takes away as many similar items as each stack holds; returns what was not found. */
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n].clone();
            int rest = item.getAmount();
            for (int i = 0; i < slots.length && rest > 0; i++) {
                if (item.isSimilar(slots[i])) {
                    int take = Math.min(rest, slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() - take);
                    rest -= take;
                    if (slots[i].getAmount() <= 0) {
                        slots[i] = null;
                    }
                }
            }
            if (rest > 0) {
                item.setAmount(rest);
                left.put(n, item);
            }
        }
        return left;
    }

    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public synchronized String toString() {
        List<String> list = new ArrayList<>();
        for (ItemStack s : slots) {
            if (s != null) {
                list.add(s.toString());
            }
        }
        return list.toString();
    }
}
