/*
 * Event pairing a mine with a player leaving it. Its static HandlerList, returned by both
 * getHandlers and getHandlerList, is separate from the one MineEnterEvent uses.
 */
package org.bralevan.axomines.api.event;

import org.bralevan.axomines.mines.Mine;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class MineLeaveEvent extends MineEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public MineLeaveEvent(Mine mine, Player player) {
        super(mine);
        this.player = player;
    }

    public Player player() { return player; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
