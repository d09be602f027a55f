package org.bralevan.axomines.api.event;

import org.bralevan.axomines.mines.Mine;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Fired before a new mine is stored; cancelling it makes the creation fail before anything is kept.
 */
public final class MineCreateEvent extends MineEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    public MineCreateEvent(Mine mine) { super(mine); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
