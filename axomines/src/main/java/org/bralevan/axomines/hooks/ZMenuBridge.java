/*
 * Records once, at construction, whether zMenu is enabled, checking both capitalisations of its
 * name. isAvailable returns that snapshot, so a new instance is needed to see later changes.
 */
package org.bralevan.axomines.hooks;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class ZMenuBridge {
    private final Plugin plugin;
    private boolean available;

    public ZMenuBridge(Plugin plugin) {
        this.plugin = plugin;
        this.available = Bukkit.getPluginManager().isPluginEnabled("zMenu")
                || Bukkit.getPluginManager().isPluginEnabled("zmenu");
    }

    public boolean isAvailable() {
        return available;
    }
}
