/*
 * Destroys every lot whose id was stored as a parameter value, whatever its key, and then tells
 * the sender how many lots were requested. Each lot that cannot be destroyed gets its own error
 * message, and the loop goes on with the rest.
 */
package de.lanribex.kb2.callbacks;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.database.operations.ParameterizedCallback;
import de.lanribex.util.LanguageManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitRunnable;

public class DeleteLotCallback extends BukkitRunnable implements ParameterizedCallback {

    private final HashMap<String, Object> parameters = new HashMap<String, Object>();
    private final WeakReference<CommandSender> target;
    private final LotManager helper;

    public DeleteLotCallback(CommandSender target, LotManager helper) {
        this.target = new WeakReference<CommandSender>(target);
        this.helper = helper;
    }

    @Override
    public void run() {
        for (Map.Entry<String, Object> param : this.parameters.entrySet()) {
            // Every stored value must be an Integer; the keys are only used to tell the ids apart.
            Integer id = (Integer) param.getValue();
            try {
                this.helper.destroyLot(id);
            } catch (IllegalArgumentException ex) {
                LanguageManager.getInstance().sendMessage(this.target.get(), "generic_error", ex.getMessage());
            }
        }
        // The count is the number of parameters, not successes: three ids with one failure still
        // report 3.
        LanguageManager.getInstance().sendMessage(this.target.get(), "info_lotsdeleted", Integer.toString(this.parameters.size()));
    }

    @Override
    public void setParameter(String key, Object value) {
        this.parameters.put(key, value);
    }
}
