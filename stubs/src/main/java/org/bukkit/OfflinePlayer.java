// Stand-in for the Paper server API (org.bukkit.OfflinePlayer): only what AxoMines calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * A player known to the server, online or not.
 */
public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    /**
     * The online player, or null when offline.
     */
    @Nullable
    Player getPlayer();
}
