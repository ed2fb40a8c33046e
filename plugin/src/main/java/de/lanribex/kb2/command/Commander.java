/*
 * Dispatches the plugin's chat commands for lots and rulesets to handler methods found by
 * reflection, and implements those handlers. registerCommands collects every public method
 * annotated with BaseCommand into a map keyed by lowercase name. onCommand resolves the typed
 * command, also as "base first-argument", and applies the requirement annotations for player,
 * ruleset, lot selection and argument count. It then invokes the handler with the sender, the
 * remaining arguments and the sender's UserSession. Handlers work through the LotManager, the
 * economy and XP vaults, or queued database operations whose callbacks report back later, and the
 * ruleset editor sets Ruleset fields through a name-to-setter table built in the constructor.
 */
package de.lanribex.kb2.command;

import de.lanribex.kb2.LotManager;
import de.lanribex.kb2.Main;
import de.lanribex.kb2.api.UserSession;
import de.lanribex.kb2.callbacks.CompassSetterCallback;
import de.lanribex.kb2.callbacks.DeleteLotCallback;
import de.lanribex.kb2.callbacks.TeleportCallback;
import de.lanribex.kb2.database.operations.DatabaseModificationOperation;
import de.lanribex.kb2.database.operations.LotListOperation;
import de.lanribex.kb2.database.operations.SelectLotOperation;
import de.lanribex.kb2.database.operations.SelectLotsByRulesetOperation;
import de.lanribex.kb2.models.Area;
import de.lanribex.kb2.models.AutoClearType;
import de.lanribex.kb2.models.BlockMask;
import de.lanribex.kb2.models.LossMode;
import de.lanribex.kb2.models.Ruleset;
import de.lanribex.util.LanguageManager;
import de.lanribex.util.SendMessageRunnable;
import de.lanribex.util.configManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;

public class Commander implements CommandExecutor {
    private final Main plugin;
    private final LotManager helper;

    /**
     * Maps each lowercase BaseCommand value to its handler. It stays null until registerCommands
     * runs, so that call must come before onCommand dispatches anything.
     */
    private Map<String, Method> commands;

    public Commander(Main plugin) {
        this.plugin = plugin;
        this.helper = plugin.getHelper();
        // The rulesetProperties map filled here is created by its field initializer further down,
        // which Java runs before this constructor body. Each key is the property word typed after
        // "ruleseteditor set", bound to a one-argument Ruleset setter whose parameter type decides
        // how the typed text is parsed. If one getMethod fails, the puts after it are skipped and
        // those keys stay unregistered.
        try {
            rulesetProperties.put("acquisition", new RulesetProperty(Ruleset.class.getMethod("setAcquisitionPermission", String.class)));
            rulesetProperties.put("price", new RulesetProperty(Ruleset.class.getMethod("setDefaultPrice", int.class)));
            rulesetProperties.put("priceexp", new RulesetProperty(Ruleset.class.getMethod("setDefaultPriceXP", int.class)));
            rulesetProperties.put("height", new RulesetProperty(Ruleset.class.getMethod("setMaxBuildingHeight", int.class)));
            rulesetProperties.put("depth", new RulesetProperty(Ruleset.class.getMethod("setMaxBuildingDepth", int.class)));
            rulesetProperties.put("autoclear", new RulesetProperty(Ruleset.class.getMethod("setAutoClearType", AutoClearType.class)));
            rulesetProperties.put("control-block-height", new RulesetProperty(Ruleset.class.getMethod("setControlBlockHeight", int.class)));
            rulesetProperties.put("everyone-can-build", new RulesetProperty(Ruleset.class.getMethod("setAllowBuildingForEveryone", boolean.class)));
            rulesetProperties.put("roof-required", new RulesetProperty(Ruleset.class.getMethod("setRequiresRoof", boolean.class)));
            rulesetProperties.put("buying-allowed", new RulesetProperty(Ruleset.class.getMethod("setAllowBuying", boolean.class)));
            rulesetProperties.put("selling-allowed", new RulesetProperty(Ruleset.class.getMethod("setAllowSelling", boolean.class)));
            rulesetProperties.put("forbidden", new RulesetProperty(Ruleset.class.getMethod("setForbiddenBlocks", BlockMask.class)));
            rulesetProperties.put("ground-blocks", new RulesetProperty(Ruleset.class.getMethod("setGroundBlocks", BlockMask.class)));
            rulesetProperties.put("give-perms", new RulesetProperty(Ruleset.class.getMethod("setGivePermissions", ArrayList.class)));
        } catch (NoSuchMethodException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh map on each call. getMethods returns only public methods, so a handler must
     * be public to be found. Names are lowercased, so two annotations differing only in case share
     * one entry and the later method seen wins.
     */
    public void registerCommands() {
        commands = new HashMap<String, Method>();
        for (Method m : this.getClass().getMethods()) {
            if (m.isAnnotationPresent(BaseCommand.class)) {
                String cmd = m.getAnnotation(BaseCommand.class).value();
                commands.put(cmd.toLowerCase(), m);
            }
        }
    }

    /**
     * Sends one usage line for each command in the plugin description that the sender passes
     * silently, with the "<command>" placeholder replaced by the command's name.
     */
    public void showHelp(CommandSender sender, int page) {
        for (String name : plugin.getDescription().getCommands().keySet()) {
            PluginCommand command = plugin.getCommand(name);
            if (command != null && command.testPermissionSilent(sender)) {
                sender.sendMessage(command.getUsage().replaceAll("\\<command\\>", name));
            }
        }
    }

    @BaseCommand("kbreload")
    public void kbreload(final CommandSender sender, String[] args, UserSession session) {
        // Any argument at all limits the reload to the language files in the data folder. Only a
        // bare command reloads the whole plugin.
        if (args.length != 0) {
            LanguageManager.getInstance().reloadFiles(plugin.getDataFolder());
            LanguageManager.getInstance().sendMessage(sender, "info_reload_lang");
            return;
        }
        plugin.reload();
        LanguageManager.getInstance().sendMessage(sender, "info_reload");
    }

    @BaseCommand("autoclearlots")
    public void autoclearlots(final CommandSender sender, String[] args, UserSession session) {
        // Runs the LotManager's Tick directly in the command thread and confirms once it has
        // returned.
        helper.Tick();
        LanguageManager.getInstance().sendMessage(sender, "info_autoclearlot");
    }


    @BaseCommand("givelot")
    @BaseCommandRequireLotSelection
    public void givelot(final CommandSender sender, String[] args, UserSession session) {
        try {
            // Without a player name the selected lot is first cleared using its ruleset's
            // auto-clear type and then freed by id.
            if (args.length == 0) {
                session.getSelectedArea().clear(session.getSelectedArea().getRuleset().getAutoClearType());
                helper.freeLot(session.getSelectedArea().getId());
                LanguageManager.getInstance().sendMessage(sender, "info_lotwasfreed");
                return;
            }

            // getPlayerExact matches only the full name. An unknown or offline player leaves the
            // lot unchanged and the name is echoed in the error.
            Player player = Bukkit.getPlayerExact(args[0]);
            if (player == null || !player.isOnline()) {
                LanguageManager.getInstance().sendMessage(sender, "error_notonline", args[0]);
                return;
            }

            helper.obtainLot(session.getSelectedArea().getId(),
                    player.getUniqueId(), false);
            LanguageManager.getInstance().sendMessage(sender, "info_lotisnowownedby", args[0]);
        } catch (IllegalArgumentException | IllegalAccessError e) {
            LanguageManager.getInstance().sendMessage(sender, "error_givelot", e.getMessage());
        }

    }

    @BaseCommand("freelots")
    @BaseCommandRequireRuleset
    public void freelots(final CommandSender sender, String[] args, UserSession session) {
        // Counts free lots for the session's ruleset name and level together, so other levels of
        // the same ruleset are not included.
        int amount = helper.howManyFreeLots(session.getRuleset().getName(), session.getRuleset().getLevel());
        LanguageManager.getInstance().sendMessage(sender, "info_freelots",
                new String[]{Integer.toString(amount), session.getRuleset().getName(), Integer.toString(session.getRuleset().getLevel())});
    }


    @BaseCommand("lotpassword")
    @BaseCommandRequirePlayer
    @BaseCommandArguments(1)
    public void lotpassword(final CommandSender sender, String[] args, UserSession session) {
        // Only the session keeps this password; no lot is touched here.
        session.setCurrentPassword(args[0]);
        LanguageManager.getInstance().sendMessage(sender, "info_lotpassword");
    }

    @BaseCommand("setlotpassword")
    @BaseCommandRequireLotSelection
    @BaseCommandArguments(1)
    public void setlotpassword(final CommandSender sender, String[] args, UserSession session) {
        try {
            // The console owns no lot, so it is refused like any other non-owner.
            session.getSelectedArea().setPassword(args[0], (sender instanceof Player) ? ((Player) sender).getUniqueId() : null);
        } catch (IllegalArgumentException e) {
            LanguageManager.getInstance().sendMessage(sender, e.getMessage());
            return;
        }
        // The session password changes only after setPassword accepted it, so a refused change
        // leaves the session as it was.
        session.setCurrentPassword(args[0]);
        LanguageManager.getInstance().sendMessage(sender, "info_setlotpassword");
    }

    @BaseCommand("listlots")
    public void listlots(final CommandSender sender, String[] args, UserSession session) {
        try {
            // The listing runs as a queued database operation that answers the sender itself. An
            // IllegalStateException's message is sent as a language key, while an
            // IllegalArgumentException ends the command with no reply.
            helper.queueDatabaseOperation(new LotListOperation(sender, args));
        } catch (IllegalStateException e) {
            LanguageManager.getInstance().sendMessage(sender, e.getMessage());
        } catch (IllegalArgumentException e) {
            return;
        }
    }

    @BaseCommand("findlot")
    @BaseCommandRequirePlayer
    @BaseCommandArguments(1)
    public void findlot(final CommandSender sender, String[] args, UserSession session) {
        Inventory inventory = ((Player) sender).getInventory();
        // contains(Material) is true if at least one compass is anywhere in the inventory; the
        // compass is checked but not consumed.
        if (!inventory.contains(Material.COMPASS)) {
            LanguageManager.getInstance().sendMessage(sender, "error_needcompass");
            return;
        }
        // The lot is looked up in the database; the callback then points the player's compass at it.
        helper.queueDatabaseOperation(new SelectLotOperation(new CompassSetterCallback(((Player) sender).getUniqueId()), (Player) sender, args[0], false));
    }

    @BaseCommand("findfreelot")
    @BaseCommandRequirePlayer
    @BaseCommandArguments(1)
    public void findfreelot(final CommandSender sender, String[] args, UserSession session) {
        // Same flow as findlot; only the last flag passed to SelectLotOperation is true here
        // instead of false.
        Inventory inventory = ((Player) sender).getInventory();
        if (!inventory.contains(Material.COMPASS)) {
            LanguageManager.getInstance().sendMessage(sender, "error_needcompass");
            return;
        }
        // The lot is looked up in the database; the callback then points the player's compass at it.
        helper.queueDatabaseOperation(new SelectLotOperation(new CompassSetterCallback(((Player) sender).getUniqueId()), (Player) sender, args[0], true));
    }

    @BaseCommand("tpfreelot")
    @BaseCommandRequirePlayer
    @BaseCommandArguments(1)
    public void tpfreelot(final CommandSender sender, String[] args, UserSession session) {
        // Unlike the find commands, no compass is needed. The teleport callback acts on whatever
        // lot the queued lookup yields.
        helper.queueDatabaseOperation(new SelectLotOperation(new TeleportCallback(((Player) sender).getUniqueId()), (Player) sender, args[0], true));
    }

    @BaseCommand("tplot")
    @BaseCommandRequirePlayer
    @BaseCommandArguments(1)
    public void tplot(final CommandSender sender, String[] args, UserSession session) {
        // Only a non-negative integer id is queued: "abc" yields error_integer and "-3" yields
        // error_invalid_id.
        int id = -1;
        try {
            id = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            LanguageManager.getInstance().sendMessage(sender, "error_integer");//Übergebene id ist keine zahl
            return;
        }
        if (id < 0) {
            LanguageManager.getInstance().sendMessage(sender, "error_invalid_id");
            return;
        }
        helper.queueDatabaseOperation(new SelectLotOperation(new TeleportCallback(((Player) sender).getUniqueId()), id));
    }

    @BaseCommand("destroylot")
    @BaseCommandRequireLotSelection
    public void destroylot(final CommandSender sender, String[] args, UserSession session) {
        try {
            // An IllegalArgumentException from destroyLot is reported as lot_not_found, and the
            // success message is skipped.
            helper.destroyLot(session.getSelectedArea().getId());
            LanguageManager.getInstance().sendMessage(sender, "destroylot_suc");
        } catch (IllegalArgumentException e) {
            LanguageManager.getInstance().sendMessage(sender, "lot_not_found");
        }
    }

    @BaseCommand("neverloselot")
    @BaseCommandRequireLotSelection
    public void neverloselot(final CommandSender sender, String[] args, UserSession session) {
        // Only the loss mode of the selected lot changes; noloselot below sets SAFE_UNTIL_LOGIN
        // instead.
        session.getSelectedArea().setLossMode(LossMode.SAFE_PERMANENTLY);
        LanguageManager.getInstance().sendMessage(sender, "suc_neverloselot");
    }

    @BaseCommand("noloselot")
    @BaseCommandRequireLotSelection
    public void noloselot(final CommandSender sender, String[] args, UserSession session) {
        session.getSelectedArea().setLossMode(LossMode.SAFE_UNTIL_LOGIN);
        LanguageManager.getInstance().sendMessage(sender, "suc_noloselot");
    }


    /**
     * Every check runs before anything is charged. XP is taken before money and given back when
     * the money withdrawal fails; the lot is assigned only after it succeeds.
     */
    @BaseCommand("buylot")
    @BaseCommandRequirePlayer
    @BaseCommandRequireLotSelection
    public void buylot(final CommandSender sender, String[] args, UserSession session) {
        // Buying a lot
        Area area = session.getSelectedArea();
        if (!area.getRuleset().isBuyingAllowed()) {
            LanguageManager.getInstance().sendMessage(sender, "error_buyingnotallowed");
            return;
        }

        if (area.hasOwner()) {
            LanguageManager.getInstance().sendMessage(sender, "error_alreadysold");
            return;
        }

        // The money balance is read through the offline player for the sender's name and compared
        // with the lot price; the XP price is checked separately further down.
        double bankBalance = plugin.econ.getBalance(Bukkit.getServer().getOfflinePlayer(sender.getName()));

        if (bankBalance < area.getPrice()) {
            LanguageManager.getInstance().sendMessage(sender, "error_economy_insuffcient");
            return;
        }

        // An empty acquisition permission means no permission is needed to buy.
        if ((!area.getRuleset().getAcquisitionPermission().isEmpty()) && (!helper.hasPerm(((Player) sender), area.getRuleset().getAcquisitionPermission()))) {
            LanguageManager.getInstance().sendMessage(sender, "error_noperms", new String[]{area.getRuleset().getAcquisitionPermission()});
            return;
        }

        // A player lot limit of 0 means unlimited. Otherwise the lots the player already owns in
        // this ruleset name and group are counted: with a limit of 2 and 2 owned, buying is
        // refused.
        if ((area.getRuleset().getPlayerLotLimit() != 0) &&
                (area.getRuleset().getPlayerLotLimit() <= helper.getLotAmount((Player) sender, area.getRuleset().getName(), area.getRuleset().getGroup()))) {
            LanguageManager.getInstance().sendMessage(sender, "error_too_many_already", new String[]{Integer.toString(area.getRuleset().getPlayerLotLimit())});
            return;
        }

        // Without an XP vault no XP is charged, as in upgradelot.
        final boolean chargesXP = area.getPriceXP() > 0 && plugin.XPVault != null;
        if (chargesXP) {
            if (plugin.XPVault.getBalance(sender.getName()) < area.getPriceXP()) {
                LanguageManager.getInstance().sendMessage(sender, "error_exp_insuffcient");
                return;
            }
            plugin.XPVault.withdrawPlayer(sender.getName(), area.getPriceXP());
        }

        if (!plugin.econ.withdrawPlayer(Bukkit.getServer().getOfflinePlayer(sender.getName()), area.getPrice()).transactionSuccess()) {
            if (chargesXP) {
                plugin.XPVault.depositPlayer(sender.getName(), area.getPriceXP());
            }
            LanguageManager.getInstance().sendMessage(sender, "error_economy_failed");
            return;
        }

        // Ownership goes to the buyer's UUID only after both charges have gone through.
        helper.obtainLot(area.getId(), ((Player) sender).getUniqueId(), false);
    }

    @BaseCommand("delalllots")
    @BaseCommandRequireRuleset
    public void delalllots(final CommandSender sender, String[] args, UserSession session) {
        // Deletion is asynchronous: all lots of the selected ruleset name and level are looked up,
        // and DeleteLotCallback deletes them through the helper and reports to the sender.
        helper.queueDatabaseOperation(new SelectLotsByRulesetOperation(new DeleteLotCallback(sender, helper),
                session.getRuleset().getName(), session.getRuleset().getLevel()));
    }

    @BaseCommand("selectruleset")
    @BaseCommandArguments(1)
    public void kbruleset(final CommandSender sender, String[] args, UserSession session) {
        // Collects the rulesets stored under the given name; none found ends the command with an
        // error.
        final List<Ruleset> rulesets = helper.getRulesets(args[0]);
        if (rulesets == null || rulesets.isEmpty()) {
            LanguageManager.getInstance().sendMessage(sender, "kbruleset_no_such_ruleset", args[0]);
            return;
        }

        // The optional second argument is a 1-based position in that list, clamped to its bounds:
        // with three entries, "0" selects the first and "5" the third. A non-numeric value throws
        // NumberFormatException, which onCommand receives wrapped in InvocationTargetException.
        Ruleset rs = rulesets.get((args.length == 2) ? Math.min(rulesets.size() - 1, Math.max(Integer.parseInt(args[1]) - 1, 0)) : 0);

        session.changeRuleset(rs);
        LanguageManager.getInstance().sendMessage(sender, "kbruleset_selected", new String[]{
                rs.getName(), Integer.toString(rs.getLevel())});
    }

    @BaseCommand("selllot")
    @BaseCommandRequirePlayer
    @BaseCommandRequireLotSelection
    public void sellot(final CommandSender sender, String[] args, UserSession session) {
        final Area area = session.getSelectedArea();
        // The sale value starts from the lot price and adds the default price of every level from
        // the current one down to 2 of the same ruleset name. For example, price 100 at level 3
        // with defaults 50 (level 3) and 30 (level 2) gives 180. A missing level aborts the sale.
        int price = area.getPrice();
        if (area.getRuleset().getLevel() > 1) {
            for (int i = area.getRuleset().getLevel(); i > 1; i--) {
                Ruleset rs = helper.getRuleset(area.getRuleset().getName(), i);
                if (rs == null) {
                    LanguageManager.getInstance().sendMessage(sender, "should_never_happen");
                    return;
                }
                price += rs.getDefaultPrice();
            }

        }
        // Floored after scaling: 180 times a modificator of 0.5 gives 90, and 0.33 gives 59.
        int amount = (int) Math.floor(price * area.getRuleset().getSellingModificator());

        // Without arguments only the amount is shown as a confirmation prompt; any argument
        // confirms the sale.
        if (args.length == 0) {
            LanguageManager.getInstance().sendMessage(sender, "sellot_are_you_sure", Integer.toString(amount));
            return;
        }

        if (!area.isInside(((Player) sender).getLocation())) {
            LanguageManager.getInstance().sendMessage(sender, "has_to_be_inside_to_sell", new String[]{
                    Integer.toString(area.getId()), area.getRuleset().getName()});
            // When the lot has an XP price, an extra notice about XP follows the inside-the-lot
            // error.
            if (area.getPriceXP() > 0)
                LanguageManager.getInstance().sendMessage(sender, "no_exp_returned");
            return;
        }

        if ((!area.hasOwner()) || (!area.isOwner(sender))) {
            LanguageManager.getInstance().sendMessage(sender, "requires_ownership");
            return;
        }

        if (!area.getRuleset().isSellingAllowed()) {
            LanguageManager.getInstance().sendMessage(sender, "selling_not_allowed");
            return;
        }

        double balance = plugin.econ.getBalance(Bukkit.getServer().getOfflinePlayer(sender.getName()));

        // A negative amount is a fee: the seller must hold at least its absolute value, so -40
        // needs a balance of 40. Zero or more is paid out to the seller.
        if (amount < 0 && balance < Math.abs(amount)) {
            LanguageManager.getInstance().sendMessage(sender, "insufficient_funds", Integer.toString(amount));
            return;
        }

        if (amount < 0) {
            plugin.econ.withdrawPlayer(Bukkit.getServer().getOfflinePlayer(sender.getName()), Math.abs(amount));
        } else {
            plugin.econ.depositPlayer(Bukkit.getServer().getOfflinePlayer(sender.getName()), amount);
        }

        Bukkit.getLogger().info("[KB] Player " + sender.getName() + " sold his lot. (Econ+: " + Integer.toString(amount) + ")");
        LanguageManager.getInstance().sendMessage(sender, "econ_change_sold", Integer.toString(amount));

        // Money moves and the log line is written before the lot is cleared with its auto-clear
        // type and freed.
        area.clear(area.getRuleset().getAutoClearType());
        helper.freeLot(area.getId());

        LanguageManager.getInstance().sendMessage(sender, "sold_lot");
    }

    @BaseCommand("upgradelot")
    @BaseCommandRequirePlayer
    public void upgradelot(final CommandSender sender, String[] args, UserSession session) {
        // The lot to upgrade is the one the player stands in, not the session's selected lot.
        Area oldArea = helper.getAreaByLocation(((Player) sender).getLocation());
        if (oldArea == null) {
            LanguageManager.getInstance().sendMessage(sender, "has_to_be_inside_to_upgrade");
            return;
        }

        if (!oldArea.isOwner(sender)) {
            LanguageManager.getInstance().sendMessage(sender, "has_to_be_owner_to_upgrade");
            return;
        }

        Ruleset rs = oldArea.getRuleset();
        // The upgrade target is the same ruleset name at the next level; no such ruleset means the
        // lot is already at its top level.
        Ruleset upgradeRs = helper.getRuleset(rs.getName(), rs.getLevel() + 1);
        if (upgradeRs == null) {
            LanguageManager.getInstance().sendMessage(sender, "no_upgrade_available");
            return;
        }

        double balance = plugin.econ.getBalance(Bukkit.getServer().getOfflinePlayer(sender.getName()));
        if (balance < upgradeRs.getDefaultPrice()) {
            LanguageManager.getInstance().sendMessage(sender, "insufficient_funds", Integer.toString(upgradeRs.getDefaultPrice()));
            return;
        }

        // Money is withdrawn before XP is checked, and an XP shortage refunds it. Without an XP
        // vault the upgrade costs money only.
        if (!plugin.econ.withdrawPlayer(Bukkit.getServer().getOfflinePlayer(sender.getName()), upgradeRs.getDefaultPrice()).transactionSuccess()) {
            LanguageManager.getInstance().sendMessage(sender, "econ_error");
            return;
        }

        if (plugin.XPVault != null) {
            double expBalance = plugin.XPVault.getBalance(sender.getName());
            if (expBalance < upgradeRs.getDefaultPriceXP()) {
                // Give back the money already withdrawn for the upgrade
                plugin.econ.depositPlayer(Bukkit.getServer().getOfflinePlayer(sender.getName()), upgradeRs.getDefaultPrice());
                LanguageManager.getInstance().sendMessage(sender, "insufficient_exp_funds", Integer.toString(upgradeRs.getDefaultPriceXP()));
                return;
            }
            plugin.XPVault.withdrawPlayer(sender.getName(), upgradeRs.getDefaultPriceXP());
        }

        // The level changes and the sign is refreshed only after every charge succeeded.
        oldArea.setLevel(upgradeRs.getLevel());
        oldArea.updateSign();
    }

    @BaseCommand("makesell")
    @BaseCommandRequirePlayer
    @BaseCommandRequireRuleset
    public void makesell(final CommandSender sender, String[] args, UserSession session) {
        // The last block the player interacted with anchors the new lot; without one the command
        // stops.
        Block interactBlock = session.getLastInteractBlock();
        if (interactBlock == null) {
            LanguageManager.getInstance().sendMessage(sender, "error_nolotselected");
            return;
        }

        Ruleset ruleset = session.getRuleset();
        int price = 0;
        try {
            // A typed price overrides the ruleset's default price, while the XP price is always
            // the ruleset default.
            price = (args.length > 0) ? Integer.parseInt(args[0]) : ruleset.getDefaultPrice();
        } catch (NumberFormatException e) {
            LanguageManager.getInstance().sendMessage(sender, "nono_integer");
            return;
        }
        // Creation needs kb.create plus either kb.create.<ruleset name> or the wildcard
        // kb.create.*; failing that, both required nodes are named in the reply.
        if (sender.hasPermission("kb.create") &&
                (sender.hasPermission("kb.create." + ruleset.getName()) || sender.hasPermission("kb.create.*"))) {
            helper.createLot((Player) sender, null, interactBlock, ruleset, price, ruleset.getDefaultPriceXP());
        } else {
            LanguageManager.getInstance().sendMessage(sender, "kbruleset_noperm", new String[]{
                    "kb.create." + ruleset.getName(), "kb.create"
            });
        }
    }

    /**
     * Pairs one Ruleset setter with its parameter type, so typed text can be converted and passed
     * by reflection.
     */
    private class RulesetProperty {
        Method method;
        Class<?> cl;

        public RulesetProperty(Method method) {
            super();
            this.method = method;
            // Every registered setter takes exactly one parameter; its type picks the parser in
            // setValueInternal.
            this.cl = method.getParameterTypes()[0];
        }


        private void setValueInternal(final CommandSender sender, String param, final Ruleset ruleset) throws IllegalArgumentException, NumberFormatException, InvocationTargetException, IllegalAccessException {
            // int uses parseInt, which may throw NumberFormatException. boolean uses parseBoolean,
            // so anything but "true" in any case becomes false. ArrayList splits on commas, so
            // "a,b" becomes ["a","b"]. Any other type is rejected with no_known_type.
            if (cl.equals(Integer.TYPE)) {
                method.invoke(ruleset, Integer.parseInt(param));
            } else if (cl.equals(String.class)) {
                method.invoke(ruleset, param);
            } else if (cl.equals(Boolean.TYPE)) {
                method.invoke(ruleset, Boolean.parseBoolean(param));
            } else if (cl.equals(BlockMask.class)) {
                method.invoke(ruleset, new BlockMask(param));
            } else if (cl.equals(AutoClearType.class)) {
                method.invoke(ruleset, AutoClearType.fromString(param));
            } else if (cl.equals(ArrayList.class)) {
                method.invoke(ruleset, new ArrayList<String>(Arrays.asList(param.split(","))));
            } else
                throw new IllegalArgumentException("no_known_type");
        }

        /**
         * Returns true only if the setter ran without an exception, so callers save the ruleset
         * only then. NumberFormatException is a subclass of IllegalArgumentException, so
         * unparsable numbers land in the first handler, which names the expected type.
         */
        public boolean setValue(final CommandSender sender, String param, final Ruleset ruleset) {
            try {
                try {
                    setValueInternal(sender, param, ruleset);
                } catch (InvocationTargetException e) {
                    // The setter's own exception is handled below as if it were thrown here.
                    if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                    // Causes that are not RuntimeExceptions stay wrapped and reach the last
                    // handler, which only prints the message to standard output.
                    throw e;
                }
                return true;
            } catch (IllegalArgumentException e) {
                sender.sendMessage(ChatColor.RED + "Error: " + ChatColor.GOLD + "Required parameter type is " + ChatColor.RED + cl.getName());
                sender.sendMessage(ChatColor.RED + "Additional info: " + ChatColor.RED + e.getMessage());
                return false;
            } catch (IllegalStateException e) {
                sender.sendMessage(ChatColor.RED + "The ruleset you're trying to edit was not loaded correctly from the database. " +
                        "Hence you can't edit it until the error is resolved.");
                return false;
            } catch (InvocationTargetException | IllegalAccessException e) {
                System.out.println(e.getMessage());
                return false;
            }
        }
    }

    /**
     * Keys are lowercase property names; ruleseteditorSet lowercases the typed key before the
     * lookup.
     */
    private final HashMap<String, RulesetProperty> rulesetProperties = new HashMap<String, RulesetProperty>();

    private void ruleseteditorSet(final CommandSender sender, final Ruleset ruleset, String[] args) {
        // The word "override" after "set" shifts key and value one place right: "set price 100"
        // gives key price and value 100, while "set override height 10" gives key height and value
        // 10.
        int argIdx = 1;
        if (args[1].equalsIgnoreCase("override"))
            argIdx = 2;
        // Fewer than two words after the key position only sends the confirmation prompt.
        if ((args.length - argIdx) < 2) {
            LanguageManager.getInstance().sendMessage(sender, "ruleseteditor_set_are_you_sure");
            return;
        }
        // These checks look at args[1]. When override is given, args[1] is "override", so depth,
        // height and everyone-can-build get past them only with override.
        if (args[1].equalsIgnoreCase("depth") || args[1].equalsIgnoreCase("height")) {
            LanguageManager.getInstance().sendMessage(sender, "ruleseteditor_set_are_you_sure");
            return;
        }
        if (args[1].equalsIgnoreCase("everyone-can-build")) {
            LanguageManager.getInstance().sendMessage(sender, "ruleseteditor_set_are_you_sure_2");
            return;
        }

        String key = args[argIdx];
        String value = args[argIdx + 1];

        // For an unknown key, every allowed key is listed in HashMap order, each followed by ", ".
        RulesetProperty rp = rulesetProperties.get(key.toLowerCase());
        if (rp == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(ChatColor.RED + "Allowed keys: ");
            for (Map.Entry<String, RulesetProperty> prop : rulesetProperties.entrySet()) {
                sb.append(prop.getKey()).append(", ");
            }
            sender.sendMessage(sb.toString());
            return;

        }
        // Depth and height are validated as non-negative ints before the setter runs, so a
        // negative value never reaches the ruleset.
        if (key.equalsIgnoreCase("depth") || key.equalsIgnoreCase("height")) {
            int olddepth = ruleset.getMaxBuildingDepth();
            int oldheight = ruleset.getMaxBuildingHeight();
            try {
                int val = Integer.parseInt(value);
                if (val < 0)
                    throw new NumberFormatException();
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Error: " + ChatColor.GOLD + "Required parameter type is " + ChatColor.RED + "int greater or equal zero");
                return;
            }
            if (!rp.setValue(sender, value, ruleset))
                return;
            // Serialization is queued; only a player gets a completion message, while the console
            // passes a null runnable.
            ruleset.queueSerialization(helper,
                    (sender instanceof Player) ?
                            new SendMessageRunnable(sender,
                                    LanguageManager.getInstance().getTranslatedFor(sender, "ruleseteditor_set_dbu")) : null);
            LanguageManager.getInstance().sendMessage(sender, "ruleseteditor_set_success");
            int newdepth = ruleset.getMaxBuildingDepth();
            int newheight = ruleset.getMaxBuildingHeight();

            // Deltas are new minus old, so depth going from 5 to 8 with height unchanged at 20
            // gives dd 3 and dh 0.
            int dd = newdepth - olddepth;
            int dh = newheight - oldheight;

            LanguageManager.getInstance().sendMessage(sender, "ruleseteditor_deltas", new String[]{Integer.toString(dd), Integer.toString(dh)});

            // Keys 1 to 4 fill the statement's placeholders in order. It lowers `by` by dd and
            // raises `ty` by dh in every main-table row with this ruleset name and level.
            Map<Integer, Object> params = new HashMap<Integer, Object>();
            params.put(1, dd);
            params.put(2, dh);
            params.put(3, ruleset.getName());
            params.put(4, ruleset.getLevel());
            helper.queueDatabaseOperation(new DatabaseModificationOperation(
                    new SendMessageRunnable(sender, LanguageManager.getInstance().getTranslatedFor(sender, "ruleseteditor_set_dbu_update")),
                    "UPDATE `" + configManager.getMainTableName() + "` SET `by`=`by`-?, `ty`=`ty`+? WHERE ruleset=? AND level=?", params));
            LanguageManager.getInstance().sendMessage(sender, "ruleseteditor_schedule_reload");
            // The reload runs right after the update is queued, and this branch returns, skipping
            // the generic save below.
            plugin.reload();
            LanguageManager.getInstance().sendMessage(sender, "ruleseteditor_schedule_reload_cmp");
            return;
        }
        // For all other keys the ruleset is saved only when the setter reported success.
        if (rp.setValue(sender, value, ruleset)) {
            ruleset.queueSerialization(helper,
                    (sender instanceof Player) ?
                            new SendMessageRunnable(sender,
                                    LanguageManager.getInstance().getTranslatedFor(sender, "ruleseteditor_set_dbu")) : null);
            LanguageManager.getInstance().sendMessage(sender, "ruleseteditor_set_success");
        }

        // For everyone-can-build, public areas are recomputed after 200 ticks (ten seconds at the
        // normal 20 ticks per second), whether or not the setter succeeded.
        if (key.equalsIgnoreCase("everyone-can-build")) {
            Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                @Override
                public void run() {
                    helper.loadPubAreas();
                    LanguageManager.getInstance().sendMessage(sender, "recalc_pub_areas");
                }
            }, 200L);
        }
    }

    @BaseCommand("ruleseteditor")
    @BaseCommandRequireRuleset
    public void ruleseteditor(final CommandSender sender, String[] args, UserSession session) {
        Ruleset ruleset = session.getRuleset();
        if (args.length > 0) {
            // This ruleset editor has got special instructions
            if (args[0].equalsIgnoreCase("set") && (args.length >= 3)) {
                ruleseteditorSet(sender, ruleset, args);
                return;
            } else if (args[0].equalsIgnoreCase("delete")) {
                // This counts every lot of the ruleset and level, free or not. Deletion is only
                // allowed when that count is zero.
                int lots = helper.howManyLots(ruleset.getName(), ruleset.getLevel());
                if (lots != 0) {
                    LanguageManager.getInstance().sendMessage(sender, "ruleseteditor_stillinuse",
                            new String[]{Integer.toString(lots), ruleset.getName(), Integer.toString(ruleset.getLevel())});
                    return;
                }
                // A false result reports delete_failure at once. Otherwise delete_suc is sent now,
                // and the runnable carries delete_suc_update for the queued database work.
                if (!helper.deleteRuleset(ruleset,
                        new SendMessageRunnable(sender,
                                LanguageManager.getInstance().getTranslatedFor(sender, "delete_suc_update")))) {
                    LanguageManager.getInstance().sendMessage(sender, "delete_failure");
                    return;
                }
                LanguageManager.getInstance().sendMessage(sender, "delete_suc");
                return;
            } else {
                LanguageManager.getInstance().sendMessage(sender, "error_ruleseteditor");
                return;
            }
        }

        // With no arguments an overview is shown. The array order must match the placeholders of
        // the ruleset_main template: booleans become "true" or "false", and give-perms are joined
        // with commas.
        String[] params = new String[]{
                ruleset.getName(), ruleset.getGroup(),
                ruleset.getAcquisitionPermission(),
                ruleset.isBuildingAllowedForEveryone() ? "true" : "false",
                ruleset.isBuyingAllowed() ? "true" : "false",
                ruleset.isSellingAllowed() ? "true" : "false",
                Integer.toString(ruleset.getControlBlockHeight()),
                ruleset.getAutoClearType().toString(),
                ruleset.isRoofRequired() ? "true" : "false",
                ruleset.getFreeRentPermission(),
                Integer.toString(ruleset.getMaxBuildingDepth()),
                Integer.toString(ruleset.getMaxBuildingHeight()),
                Integer.toString(ruleset.getDefaultPrice()),
                Integer.toString(ruleset.getDefaultPriceXP()),
                ruleset.getForbiddenBlocks().toString(),
                ruleset.getGroundBlocks().toString(),
                Integer.toString(ruleset.getLevel()),
                StringUtils.join(ruleset.getGivePermissions(), ',')
        };
        // Always uses the English template. Literal backslash-n sequences in the text become line
        // breaks, and each line is sent as its own message.
        sender.sendMessage(LanguageManager.
                getInstance().
                GetTranslated("en", "ruleseteditor_main", "NONE", params).
                replaceAll("\\\\n", "\n").
                split("\n"));
    }

    @BaseCommand("rulesetadd")
    @BaseCommandArguments(2)
    public void rulesetadd(final CommandSender sender, String[] args, UserSession session) {
        // The level must parse as an int and be at least 1.
        int level = 0;
        try {
            level = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            LanguageManager.getInstance().sendMessage(sender, "nono_integer");
            return;
        }
        if (level <= 0) {
            LanguageManager.getInstance().sendMessage(sender, "error_level_bounds");
            return;
        }
        // Placeholders 1 and 3 both take the name, so the ruleset and group columns get the same
        // value, and 2 takes the level. bottom is fixed to '1' and blocks to an empty string.
        HashMap<Integer, Object> params = new HashMap<Integer, Object>();
        params.put(1, args[0]);
        params.put(3, args[0]);
        params.put(2, level);
        // Once the insert is done, all rulesets are refetched before the creator is told, so the
        // new one comes from the database like the rest.
        helper.queueDatabaseOperation(new DatabaseModificationOperation(
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        helper.fetchAllRulesets();
                        LanguageManager.getInstance().sendMessage(sender, "ruleset_created");
                    }
                },
                "INSERT INTO `" + configManager.getRulesTableName()
                        + "` (`ruleset`,`level`,`bottom`,`blocks`,`group`) VALUES (?,?,'1','',?)", params));
    }

    @BaseCommand("selectlot")
    @BaseCommandArguments(1)
    public void selectlot(final CommandSender sender, String[] args, UserSession session) {
        // Select a specific lot
        Area area;
        // NumberFormatException is listed before IllegalArgumentException because it is a
        // subclass; other IllegalArgumentExceptions from getArea are reported as lot not found.
        try {
            int id = Integer.parseInt(args[0]);
            // getArea returns null for an unknown id. The selection only changes when a lot is
            // found.
            area = helper.getArea(id);
            if (area == null) {
                LanguageManager.getInstance().sendMessage(sender, "error_lotnotfound");
                return;
            }
            session.setSelectedArea(area);
        } catch (NumberFormatException e) {
            LanguageManager.getInstance().sendMessage(sender, "nono_integer");
            return;
        } catch (IllegalArgumentException e) {
            LanguageManager.getInstance().sendMessage(sender, "error_lotnotfound");
            return;
        }
        LanguageManager.getInstance().sendMessage(sender, "lot_selected");
    }

    /**
     * Resolves the command name, checks permission and the handler's annotations in a fixed order,
     * then invokes the handler. Every path returns true, so Bukkit never prints its own usage
     * text.
     */
    public boolean onCommand(CommandSender cs, Command command, String commandLabel, String[] args) {
        String commandName = command.getName();
        String[] arguments = args;

        PluginCommand pluginCommand = plugin.getCommand(commandName);
        // A command name that is not a registered plugin command is combined with its first
        // argument: "kb buylot 5" resolves to "kb buylot" with arguments ["5"]. Without arguments,
        // help is shown instead.
        if (pluginCommand == null) {
            if (args.length == 0) {
                showHelp(cs, 0);
                return true;
            } else {
                // Our ghetto /kb [command]
                commandName = command.getName() + " " + args[0];
                pluginCommand = plugin.getCommand(commandName);
                arguments = new String[args.length - 1];
                System.arraycopy(args, 1, arguments, 0, arguments.length);
            }
        }

        if (pluginCommand == null) {
            //Befehl Unbekannt.
            showHelp(cs, 0);
            return true;
        }
        if (!pluginCommand.testPermissionSilent(cs)) {
            LanguageManager.getInstance().sendMessage(cs, "nono_rights");//Derzeit hast du es nicht erlaubt
            return true;
        }
        // A usage string starting with "#" is a language key (the text after "#") translated with
        // the sender's name. The "<command>" placeholder then becomes the command label.
        String usage = (pluginCommand.getUsage().startsWith("#")) ?
                LanguageManager.getInstance().GetTranslated(null, pluginCommand.getUsage().substring(1), cs.getName())
                : pluginCommand.getUsage();
        usage = usage.replaceAll("\\<command\\>", pluginCommand.getLabel());


        // The handler is found by the lowercased resolved name; null means no method carries that
        // BaseCommand value.
        final Method m = commands.get(commandName.toLowerCase());
        if (m == null) {
            cs.sendMessage(ChatColor.RED + "This should never occur. " + commandName + ". Please notify the server administrators of this message.");
            return true;
        }

        // The checks run in order: player, ruleset, lot selection, argument count. A failure
        // replies and stops, so a console sender never reaches the session-based checks of
        // player-only handlers.
        if (m.isAnnotationPresent(BaseCommandRequirePlayer.class) && (!(cs instanceof Player))) {
            cs.sendMessage(ChatColor.RED + "This command is not supposed to be run from a non-player!");
            return true;
        }

        // The console's session is looked up with a null UUID.
        UserSession us = helper.getPlayerSession((cs instanceof Player) ? ((Player) cs).getUniqueId() : null);

        if (m.isAnnotationPresent(BaseCommandRequireRuleset.class) && (us.getRuleset() == null)) {
            cs.sendMessage(ChatColor.RED + "Please select a ruleset with /kbruleset [Ruleset-Name] [Ruleset-Level] first.");
            return true;
        }

        if (m.isAnnotationPresent(BaseCommandRequireLotSelection.class) && (us.getSelectedArea() == null)) {
            LanguageManager.getInstance().sendMessage(cs, "error_nolotselected");
            return true;
        }

        BaseCommandArguments argRequirements = m.getAnnotation(BaseCommandArguments.class);
        // BaseCommandArguments is a minimum, not an exact count; extra arguments are passed
        // through.
        if (argRequirements != null && (arguments.length < argRequirements.value())) {
            cs.sendMessage(ChatColor.YELLOW + "Invalid parameters. Correct usage: " + ChatColor.GREEN + usage);
            return true;
        }

        // Exceptions thrown inside a handler arrive wrapped in InvocationTargetException and take
        // the first branch. The IllegalArgumentException branch catches only invoke's own argument
        // mismatch.
        try {
            m.invoke(this, cs, arguments, us);
            return true;
        } catch (IllegalAccessException | InvocationTargetException e) {
            cs.sendMessage(ChatColor.RED + "Command error: " + e.getMessage());
            e.printStackTrace();
            return true;
        } catch (IllegalArgumentException e) {
            cs.sendMessage(ChatColor.YELLOW + "Wrong arguments: " + e.getMessage());
            cs.sendMessage(ChatColor.YELLOW + "Correct usage: " + ChatColor.GREEN + usage);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
