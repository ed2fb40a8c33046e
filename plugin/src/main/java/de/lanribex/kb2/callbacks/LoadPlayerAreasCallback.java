/*
 * Runs once a player's lot ids have been loaded and gives the player's session access to each lot,
 * restoring the owner's permissions on the lot. For owned lots whose ruleset charges rent, it
 * bills every full day since the last payment. A player with a free-rent permission is billed
 * nothing, one who can pay has the money withdrawn, and otherwise the lot is cleared and freed.
 * Paid or exempt lots get lastpay reset in memory, and an update of the same field is queued for
 * the database.
 */
package de.lanribex.kb2.callbacks;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.Main;
import de.lanribex.kb2.api.UserSession;
import de.lanribex.kb2.database.operations.DatabaseModificationOperation;
import de.lanribex.kb2.database.operations.ParameterizedCallback;
import de.lanribex.kb2.models.Area;
import de.lanribex.kb2.models.PlayerSession;
import de.lanribex.util.LanguageManager;
import de.lanribex.util.configManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class LoadPlayerAreasCallback extends BukkitRunnable implements ParameterizedCallback {

    private final HashMap<String, Object> parameters = new HashMap<String, Object>();
    private final UUID target;
    /**
     * Held weakly, so run() ends quietly if the manager has been collected.
     */
    private final WeakReference<LotManager> helper;

    public LoadPlayerAreasCallback(UUID target, LotManager helper) {
        this.target = target;
        this.helper = new WeakReference<LotManager>(helper);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        LotManager actualHelper = this.helper.get();
        if (actualHelper == null || this.target == null || !this.parameters.containsKey("lots")) {
            return;
        }

        List<Integer> ids = (List<Integer>) this.parameters.get("lots");
        UserSession genericSession = actualHelper.getPlayerSessionSoft(this.target);

        // Only a full PlayerSession with a live command sender goes on; any other session type is
        // ignored.
        if (ids == null || genericSession == null || !(genericSession instanceof PlayerSession) || genericSession.getCommandSender() == null) {
            return;
        }

        PlayerSession session = (PlayerSession) genericSession;
        Player player = session.getPlayer();
        for (int lotId : ids) {
            Area a = actualHelper.getArea(lotId);
            // An owner gets back the permissions of the lot; they are taken again if it is freed below.
            if (a.isOwner(this.target)) {
                a.addTransientPermissions(player);
            }
            // Lots without rent, and lots the player does not own, just get access and are never
            // billed.
            if (!(a.getRuleset().hasRent() && a.isOwner(this.target))) {
                session.addAreaAccess(a);
                continue;
            }
            // Full days since the last rent payment
            int days = (int) Math.floor((LotManager.getTimestamp() - a.lastpay) / (24.0d * 60 * 60));
            // A lot paid 23 hours ago gives 0 days and is not charged; 49 hours gives 2.
            if (days < 1) {
                session.addAreaAccess(a);
                continue;
            }
            int daily = a.getRuleset().getRent(a.getPrice());
            // Example: a daily rent of 10 over 3 days gives a price of 30.
            int price = daily * days;
            Main plugin = (Main) actualHelper.getPluginInstance();
            Economy economy = plugin.econ;
            // Exempt players are told the amount they would owe, nothing is withdrawn, and their
            // lastpay is still moved forward.
            if (player.hasPermission("kb.freerent") || player.hasPermission(a.getRuleset().getFreeRentPermission())) {
                LanguageManager.getInstance().sendMessage(player, "info_freeloader", new String[]{Integer.toString(price), economy.currencyNamePlural(), Integer.toString(days)});
            } else if (economy.getBalance(player.getName()) >= price) {
                economy.withdrawPlayer(player.getName(), price);
                LanguageManager.getInstance().sendMessage(player, "info_payrent", new String[]{Integer.toString(price), economy.currencyNamePlural(), Integer.toString(days)});
            } else {
                // Without enough money the lot is cleared and freed, it gets no session access,
                // and no lastpay update is made.
                a.clear(a.getRuleset().getAutoClearType());
                actualHelper.freeLot(a.getId());
                continue;
            }
            session.addAreaAccess(a);
            // lastpay is set in memory and in the table, so the next load charges from now on.
            a.lastpay = LotManager.getTimestamp();
            HashMap<Integer, Object> params = new HashMap<Integer, Object>();
            params.put(1, lotId);
            // The update is only queued, not run here; the row is picked by the lot id bound to
            // parameter 1, and the database stamps its own time, not the one set in memory above.
            this.helper.get().queueDatabaseOperation(new DatabaseModificationOperation(null, "UPDATE " + configManager.getSQLTable() + "_krimbuy SET lastpay=UNIX_TIMESTAMP() WHERE id = ? LIMIT 1", params));
        }
    }

    @Override
    public void setParameter(String key, Object value) {
        this.parameters.put(key, value);
    }
}
