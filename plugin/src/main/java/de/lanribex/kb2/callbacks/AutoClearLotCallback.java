/*
 * Runs as a Bukkit task that clears and then frees each lot id passed in the "ids" parameter,
 * reusing one LotManager for both lookup and release.
 */
package de.lanribex.kb2.callbacks;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.database.operations.ParameterizedCallback;
import de.lanribex.kb2.models.Area;

import java.util.ArrayList;
import java.util.HashMap;

import org.bukkit.scheduler.BukkitRunnable;

public class AutoClearLotCallback extends BukkitRunnable implements ParameterizedCallback {

    private final HashMap<String, Object> parameters = new HashMap<String, Object>();
    private final LotManager helper;

    public AutoClearLotCallback(LotManager helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        @SuppressWarnings("unchecked")
        ArrayList<Integer> ids = (ArrayList<Integer>) this.parameters.get("ids");
        // With no "ids" list set, the task does nothing.
        if (ids == null) {
            return;
        }
        for (Integer i : ids) {
            Area area = this.helper.getArea(i);
            // The clear type comes from each lot's own ruleset, so lots in one batch can be
            // cleared differently; freeing only happens after the clear has returned.
            area.clear(area.getRuleset().getAutoClearType());
            this.helper.freeLot(i);
            System.out.println("[KB] Autoclear lot #" + i);
        }
    }

    @Override
    public void setParameter(String key, Object value) {
        this.parameters.put(key, value);
    }
}
