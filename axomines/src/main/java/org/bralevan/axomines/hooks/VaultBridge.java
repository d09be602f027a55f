/*
 * Looks up the Vault Economy provider once, at construction, so a provider registered later is not
 * seen. Without a provider, deposit() returns false; it also returns false for amounts of 0 or
 * less. Otherwise it reports whether the economy accepted the deposit.
 */
package org.bralevan.axomines.hooks;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

final class VaultBridge {
    private final Economy economy;

    VaultBridge(Plugin plugin) {
        RegisteredServiceProvider<Economy> provider = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        this.economy = provider == null ? null : provider.getProvider();
    }

    boolean isAvailable() {
        return economy != null;
    }

    boolean deposit(Player player, double amount) {
        if (economy == null || amount <= 0D) {
            return false;
        }
        EconomyResponse response = economy.depositPlayer(player, amount);
        return response.transactionSuccess();
    }
}
