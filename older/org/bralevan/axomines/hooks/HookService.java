/*
 * Turns the PlaceholderAPI, Vault and LuckPerms hooks on or off, based on the config flags and on
 * whether each plugin is enabled, and offers their results to the rest of the plugin. reload()
 * rebuilds all three hooks each time, and initialize() is the same call. PlaceholderService always
 * ends up with an external resolver: the bridge when PlaceholderAPI is hooked, otherwise one that
 * returns text unchanged.
 */
package org.bralevan.axomines.hooks;

import org.bralevan.axomines.config.ConfigurationService;
import org.bralevan.axomines.placeholders.PlaceholderService;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class HookService {
    private final Plugin plugin;
    private final ConfigurationService configurationService;
    private final PlaceholderService placeholderService;
    private PlaceholderApiBridge placeholderApiBridge;
    private VaultBridge vaultBridge;
    private boolean luckPermsAvailable;

    public HookService(Plugin plugin, ConfigurationService configurationService, PlaceholderService placeholderService) {
        this.plugin = plugin;
        this.configurationService = configurationService;
        this.placeholderService = placeholderService;
    }

    public void initialize() {
        reload();
    }

    public void reload() {
        // Unregisters the old expansion first, so a reload never leaves two expansions registered
        // or reuses old cached results.
        shutdown();

        if (configurationService.placeholderApiEnabled() && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            this.placeholderApiBridge = new PlaceholderApiBridge(plugin, placeholderService, configurationService.externalPlaceholderCacheMillis());
            placeholderApiBridge.register();
            // The method reference is bound to this new bridge, so the cache it uses is the one
            // that unregister() later clears.
            placeholderService.setExternalResolver(placeholderApiBridge::setPlaceholders);
            plugin.getLogger().info("PlaceholderAPI hook enabled.");
        } else {
            placeholderService.setExternalResolver((player, text) -> text);
        }

        // Cleared first, so Vault turned off in config drops the bridge of an earlier reload.
        this.vaultBridge = null;
        if (configurationService.vaultEnabled() && Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            this.vaultBridge = new VaultBridge(plugin);
            // The bridge is kept even without an economy provider; deposits then fail inside it.
            plugin.getLogger().info("Vault hook " + (vaultBridge.isAvailable() ? "enabled." : "detected without economy provider."));
        }

        // Only recorded as a flag; nothing here calls LuckPerms.
        this.luckPermsAvailable = configurationService.luckPermsEnabled() && Bukkit.getPluginManager().isPluginEnabled("LuckPerms");
        if (luckPermsAvailable) {
            plugin.getLogger().info("LuckPerms hook detected and ready for future permission contexts.");
        }
    }

    /**
     * Only the PlaceholderAPI side is torn down; the Vault bridge and the LuckPerms flag keep
     * their values.
     */
    public void shutdown() {
        if (placeholderApiBridge != null) {
            placeholderApiBridge.unregister();
            placeholderApiBridge = null;
        }
    }

    public boolean deposit(Player player, double amount) {
        // Returns false when Vault is off or absent, when there is no economy, when the amount is
        // 0 or less, or when the transaction fails.
        return vaultBridge != null && vaultBridge.deposit(player, amount);
    }

    public boolean placeholderApiAvailable() {
        return placeholderApiBridge != null;
    }

    public boolean luckPermsAvailable() {
        return luckPermsAvailable;
    }
}
