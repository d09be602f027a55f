/*
 * Drops per-player state when a player leaves: the selection held by the selection service and the
 * player's current-mine entry in the mine manager, both keyed by UUID, so neither keeps entries
 * for players who are offline.
 */
package org.bralevan.axomines.listeners;

import org.bralevan.axomines.mines.MineManager;
import org.bralevan.axomines.selection.SelectionService;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerLifecycleListener implements Listener {
    private final SelectionService selectionService;
    private final MineManager mineManager;

    public PlayerLifecycleListener(SelectionService selectionService, MineManager mineManager) {
        this.selectionService = selectionService;
        this.mineManager = mineManager;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        selectionService.clear(event.getPlayer().getUniqueId());
        mineManager.clearPlayer(event.getPlayer().getUniqueId());
    }
}
