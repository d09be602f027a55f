/*
 * Event pairing a mine with a player entering it. Its own static HandlerList keeps its listeners
 * separate from those of the other mine events, including MineLeaveEvent.
 */
package org.bralevan.axomines.api.event;

import org.bralevan.axomines.mines.Mine;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class MineEnterEvent extends MineEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public MineEnterEvent(Mine mine, Player player) {
        super(mine);
        this.player = player;
    }

    public Player player() { return player; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
