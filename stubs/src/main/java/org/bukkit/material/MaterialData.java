// Stand-in for Bukkit's MaterialData: a material and a data byte, equal by both.
package org.bukkit.material;

import java.util.Objects;

import org.bukkit.Material;

public class MaterialData {
    private final Material type;
    private final byte data;

    public MaterialData(Material type) {
        this(type, (byte) 0);
    }

    public MaterialData(Material type, byte data) {
        this.type = type;
        this.data = data;
    }

    public Material getItemType() { return type; }

    public int getItemTypeId() { return type.getId(); }

    public byte getData() { return data; }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaterialData && ((MaterialData) o).type == type && ((MaterialData) o).data == data;
    }

    @Override
    public int hashCode() { return Objects.hash(type, data); }

    /**
     * Bukkit prints the data in brackets after the type even when it is zero, while this prints it
     * after a colon only when it is nonzero.
     */
    @Override
    public String toString() { return type + (data != 0 ? ":" + data : ""); }
}
