/*
 * Lets other plug-ins look up player sessions, lots by id or by location, and rulesets by name and
 * level. It also lets them change who owns a lot (obtain, free, destroy), create lots and delete
 * rulesets, with a runnable passed to the deletion.
 */
package de.lanribex.kb2.api;

import de.lanribex.kb2.models.Area;
import de.lanribex.kb2.models.Ruleset;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The lot manager as other plug-ins reach it through Main.getHelper().
 */
public interface KrimBuyInterface {
    UserSession getPlayerSession(UUID uuid);
    UserSession getPlayerSessionSoft(UUID uuid);
    Area getArea(int id);
    Area getAreaByLocation(Location l);
    void obtainLot(int id, UUID playerUUID, boolean takexp) throws IllegalArgumentException, IllegalAccessError;
    void freeLot(int id) throws IllegalArgumentException;
    void destroyLot(int id) throws IllegalArgumentException;
    List<Ruleset> getRulesets(String id);
    Ruleset getRuleset(String id, int level);
    boolean deleteRuleset(Ruleset ruleset, BukkitRunnable callback);
    void createLot(Player creator, Player designatedOwner, Block interactBlock, Ruleset ruleset, int price, int pricexp) throws IllegalArgumentException;
}
