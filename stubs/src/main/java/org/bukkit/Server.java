// Stand-in for the Paper server API (org.bukkit.Server): only what AxoMines and the stand-in server use.
package org.bukkit;

import java.util.Collection;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/**
 * The running server; standin.StandInServer is the one implementation.
 */
public interface Server {
    World getWorld(String name);
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    OfflinePlayer getOfflinePlayer(String name);
    /** Throws IllegalArgumentException unless size is a multiple of 9 from 9 to 54. */
    Inventory createInventory(InventoryHolder holder, int size, Component title);
    /** Runs a command line (no leading slash); false, after telling the sender, when no command has that label. */
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    /** Stand-in: where JavaPlugin.registerCommand lands; taken labels and aliases are kept by their first owner. */
    void registerCommand(Plugin plugin, String label, String description, Collection<String> aliases, BasicCommand command);
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    AsyncScheduler getAsyncScheduler();
}
