// Stand-in for Vault's Economy, with a working economy behind it: one balance per player name.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;

public class Economy {
    private final Map<String, Double> balances = new HashMap<>();

    public String currencyNamePlural() { return "Dollars"; }

    public synchronized double getBalance(String name) { return balances.getOrDefault(name, 0.0); }

    public double getBalance(OfflinePlayer player) { return getBalance(player.getName()); }

    /** Sets a balance (the console's "money" line). */
    public synchronized void setBalance(String name, double amount) { balances.put(name, amount); }

    /** Fails, changing nothing, when the amount is negative or more than the balance. */
    public synchronized EconomyResponse withdrawPlayer(String name, double amount) {
        double balance = getBalance(name);
        if (amount < 0 || balance < amount) {
            return new EconomyResponse(false);
        }
        balances.put(name, balance - amount);
        return new EconomyResponse(true);
    }

    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return withdrawPlayer(player.getName(), amount); }

    public synchronized EconomyResponse depositPlayer(String name, double amount) {
        double balance = getBalance(name) + amount;
        balances.put(name, balance);
        return new EconomyResponse(true);
    }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return depositPlayer(player.getName(), amount); }
}
