/*
 * Restores an area's floor from the serialized data passed as "floor", and falls back to the
 * no-argument reset when that restore returns false.
 */
package de.lanribex.kb2.callbacks;

import de.lanribex.kb2.database.operations.ParameterizedCallback;
import de.lanribex.kb2.models.Area;

import java.util.HashMap;

import org.bukkit.scheduler.BukkitRunnable;

public class FloorResetCallback extends BukkitRunnable implements ParameterizedCallback {

    private final HashMap<String, Object> parameters = new HashMap<String, Object>();
    private final Area target;

    public FloorResetCallback(Area target) {
        this.target = target;
    }

    @Override
    public void run() {
        // If "floor" was never set, null is passed here, and the String overload's result decides
        // whether the fallback runs.
        if (!this.target.resetFloor((String) this.parameters.get("floor"))) {
            this.target.resetFloor();
        }
    }

    @Override
    public void setParameter(String key, Object value) {
        this.parameters.put(key, value);
    }
}
