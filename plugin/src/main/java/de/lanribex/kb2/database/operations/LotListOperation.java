/*
 * Builds a chat listing of lots for a command sender: either the lots covering the sender's
 * current block, or the lots whose buyer name contains a search string. The constructor checks
 * access, picks the query and its single parameter, and fetches the translated line template and
 * the no-result text. execute formats one line per row. It then hands all lines to a task on the
 * server's main thread that sends them to the sender.
 */
package de.lanribex.kb2.database.operations;

import de.lanribex.util.LanguageManager;
import de.lanribex.util.SendMessageRunnable;
import de.lanribex.util.configManager;

import java.lang.ref.WeakReference;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LotListOperation extends DatabaseOperation {

    private final String query;
    private final String param;
    /**
     * Held through a WeakReference, so get() may return null once nothing else references the
     * sender.
     */
    private final WeakReference<CommandSender> sender;
    private final String tag;
    private final String error;
    private final ArrayList<String> lines = new ArrayList<>();

    public LotListOperation(CommandSender sender, String[] args) throws IllegalStateException {
        super(null);
        this.sender = new WeakReference<>(sender);

        // Only a player with no arguments lists by location; console senders and players who give
        // a name take the search branch.
        if (args.length == 0 && sender instanceof Player) {
            Location loc = ((Player) sender).getLocation();
            LanguageManager.getInstance().sendMessage(sender, "info_listlots");
            // A lot matches when the block lies inside its bounds on all three axes, edges
            // included; rows whose six bounds are all zero are left out.
            query = "SELECT * FROM "+configManager.getSQLTable()+"_krimbuy WHERE tx >= "+loc.getBlockX()+" AND ty >= "+loc.getBlockY()+" AND tz >= "+loc.getBlockZ()+" AND bx <= "+loc.getBlockX()+" AND `by` <= "+loc.getBlockY()+" AND bz <= "+loc.getBlockZ()+" AND world = ? AND NOT (bx=0 AND `by` = 0 AND bz = 0 AND tx = 0 AND ty = 0 AND tz=0)";
            param = loc.getWorld().getName();
        } else {
            if (!sender.hasPermission("kb.listlots.player")) {
                LanguageManager.getInstance().sendMessage(sender, "nono_rights");
                // The sender has already been told about the missing permission; the exception
                // stops construction, so no operation is created.
                throw new IllegalArgumentException();
            }
            if (args.length == 0) {
                // The exception message is a language key rather than finished text.
                throw new IllegalStateException("info_console_needs_argument");
            }
            LanguageManager.getInstance().sendMessage(sender, "info_listlotsofplayer", args[0]);
            query = "SELECT * FROM "+configManager.getSQLTable()+"_krimbuy WHERE buyer LIKE ?";
            // Wrapped in % so LIKE matches the name anywhere in buyer; for example, "ann" matches
            // "Joanna".
            param = "%" + args[0] + "%";
        }
        // The template is fetched with the literal markers %1 to %5 as its arguments, so execute
        // can later substitute row values into them.
        tag = LanguageManager.getInstance().getTranslatedFor(sender, "info_listlots_format", "%1", "%2", "%3", "%4", "%5");
        error =  LanguageManager.getInstance().getTranslatedFor(sender, "errror_nolotnotfound");

    }

    @Override
    public void execute() {

        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, param);
            ResultSet rs = ps.executeQuery();
            boolean found = false;
            while (rs.next()) {

                // A null or empty buyer is shown as "No one".
                String owner = rs.getString("buyer") == null ? "No one" : rs.getString("buyer");
                if (owner.isEmpty()) {
                    owner = "No one";
                }

                String line = tag;
                line = line.replaceAll("%1", Integer.toString(rs.getInt("id")));
                line = line.replaceAll("%2", owner);
                line = line.replaceAll("%3", rs.getString("ruleset"));
                line = line.replaceAll("%4", Integer.toString(rs.getInt("level")));
                // Size is inclusive width by depth: bx 10 and tx 19 with bz 0 and tz 4 give
                // "10x5". Height is not shown.
                line = line.replaceAll("%5", Integer.toString(rs.getInt("tx") - rs.getInt("bx") + 1) + "x" + Integer.toString(rs.getInt("tz") - rs.getInt("bz") + 1));

                lines.add(line);
                found = true;
            }

            // An empty result yields one line with the not-found text instead of no output.
            if (!found) {
                lines.add(error);
            }

        } catch (SQLException e) {
            // The sender is still told, below, that the list failed.
            lines.add(LanguageManager.getInstance().getTranslatedFor(sender.get(), "error_seeconsole"));
            System.out.println("[KB] Exception executing LotListOperation: " + e.getMessage());
        }

        // The lines go out from a task scheduled under the plugin registered as KrimBuy, not from
        // this thread.
        Bukkit.getScheduler().runTask(Bukkit.getServer().getPluginManager().getPlugin("KrimBuy"), new SendMessageRunnable(sender.get(), lines));

        executeCallback();
    }
}
