// Stand-in for Bukkit's Entity: something with an id standing at a location.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    int getEntityId();

    Location getLocation();

    World getWorld();
}
