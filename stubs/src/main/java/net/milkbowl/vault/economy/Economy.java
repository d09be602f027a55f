// Stand-in for the Vault API (net.milkbowl.vault.economy.Economy): only what AxoMines and the stand-in server use.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * An economy provider, found through the services manager.
 */
public interface Economy {
    double getBalance(OfflinePlayer player);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
