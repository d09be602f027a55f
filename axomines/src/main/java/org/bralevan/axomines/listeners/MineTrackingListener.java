package org.bralevan.axomines.listeners;

import org.bralevan.axomines.api.event.MineEnterEvent;
import org.bralevan.axomines.api.event.MineLeaveEvent;
import org.bralevan.axomines.mines.Mine;
import org.bralevan.axomines.mines.MineManager;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Keeps each player's current mine up to date and fires the leave and enter events when it
 * changes. Quit is handled by PlayerLifecycleListener.
 */
public final class MineTrackingListener implements Listener {
    private final MineManager mineManager;

    public MineTrackingListener(final MineManager mineManager) {
        this.mineManager = mineManager;
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        track(event.getPlayer(), event.getPlayer().getLocation());
    }

    /**
     * Moves inside one block cannot change the mine, so only block changes are looked up.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(final PlayerMoveEvent event) {
        if (event.hasChangedBlock()) {
            track(event.getPlayer(), event.getTo());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(final PlayerTeleportEvent event) {
        track(event.getPlayer(), event.getTo());
    }

    @EventHandler
    public void onWorldChange(final PlayerChangedWorldEvent event) {
        track(event.getPlayer(), event.getPlayer().getLocation());
    }

    /**
     * The old mine is left before the new one is entered.
     */
    private void track(final Player player, final Location to) {
        final Mine previous = mineManager.currentMine(player.getUniqueId()).orElse(null);
        final Mine next = mineManager.mineAt(to).orElse(null);
        if (previous == next) {
            return;
        }
        if (previous != null) {
            Bukkit.getPluginManager().callEvent(new MineLeaveEvent(previous, player));
        }
        if (next != null) {
            Bukkit.getPluginManager().callEvent(new MineEnterEvent(next, player));
        }
        mineManager.setCurrentMine(player.getUniqueId(), next);
    }
}
