// Stand-in for Bukkit's Hanging: an entity hung on a block (item frame, painting).
package org.bukkit.entity;

public interface Hanging extends Entity {
}
