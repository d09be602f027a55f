/*
 * Connects optional external plugins to the mine plugin: PlaceholderAPI, Vault and LuckPerms are
 * each gated on a config flag and on that plugin being enabled, while zMenu is gated only on being
 * enabled. reload can be called repeatedly because it first tears down the previous PlaceholderAPI
 * registration; initialize is simply the first reload. Other services deposit money and query hook
 * availability here, and get false or unchanged text when a hook is absent.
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
    private ZMenuBridge zMenuBridge;

    public HookService(Plugin plugin, ConfigurationService configurationService, PlaceholderService placeholderService) {
        this.plugin = plugin;
        this.configurationService = configurationService;
        this.placeholderService = placeholderService;
    }

    public void initialize() {
        reload();
    }

    public void reload() {
        // Unregistering first keeps a repeated reload from leaving an old PlaceholderAPI expansion
        // registered beside the new one.
        shutdown();
        if (configurationService.placeholderApiEnabled()
                && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            placeholderApiBridge = new PlaceholderApiBridge(
                    plugin,
                    placeholderService,
                    configurationService.externalPlaceholderCacheMillis()
            );
            placeholderApiBridge.register();
            // Text resolved externally is routed through PlaceholderAPI, using the cache duration
            // passed to the bridge.
            placeholderService.setExternalResolver(placeholderApiBridge::setPlaceholders);
            plugin.getLogger().info("PlaceholderAPI hook enabled.");
        } else {
            // An identity resolver is installed when the hook is off, so the placeholder service
            // always has one and returns text unchanged.
            placeholderService.setExternalResolver((player, text) -> text);
        }

        // Cleared before the check so that turning Vault off in config drops the previous bridge
        // on reload; deposit then returns false.
        vaultBridge = null;
        if (configurationService.vaultEnabled()
                && Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            vaultBridge = new VaultBridge(plugin);
            // The bridge is kept even without an economy provider; isAvailable only changes the
            // log message here.
            plugin.getLogger().info("Vault hook " + (vaultBridge.isAvailable() ? "enabled." : "detected without economy provider."));
        }

        // LuckPerms is only recorded as a flag; no bridge object is created.
        luckPermsAvailable = configurationService.luckPermsEnabled()
                && Bukkit.getPluginManager().isPluginEnabled("LuckPerms");
        if (luckPermsAvailable) {
            plugin.getLogger().info("LuckPerms hook detected and ready for future permission contexts.");
        }
        // zMenu has no config switch, and a fresh bridge is built on every reload so its enabled
        // check is current.
        zMenuBridge = new ZMenuBridge(plugin);
        if (zMenuBridge.isAvailable()) {
            plugin.getLogger().info("zMenu hook detected and placeholders enabled for conditional menus.");
        }
    }

    /**
     * Only the PlaceholderAPI bridge is torn down; the Vault, LuckPerms and zMenu state is left
     * until the next reload replaces it.
     */
    public void shutdown() {
        if (placeholderApiBridge != null) {
            placeholderApiBridge.unregister();
            placeholderApiBridge = null;
        }
    }

    public boolean deposit(Player player, double amount) {
        // Short-circuits to false when no Vault bridge exists; otherwise the bridge decides the
        // result.
        return vaultBridge != null && vaultBridge.deposit(player, amount);
    }

    public boolean placeholderApiAvailable() {
        return placeholderApiBridge != null;
    }

    public boolean luckPermsAvailable() {
        return luckPermsAvailable;
    }
}
